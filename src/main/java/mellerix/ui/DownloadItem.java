/*
 * Runs one file download as a list row. It starts an HttpTask, takes the length, data and
 * completion through the ProgressListener callbacks, and writes each chunk into the file at folder
 * plus fileName. It paints the name, a size line, a status label and a progress bar. Each callback
 * reports to the host BrowserMenu, which saves the download list when the length arrives, is told
 * of progress and finishing, and drops the item from its queue when a write fails. toBytes gives
 * the fields needed to restore a download, and loadStoredSize followed by start(true) continues a
 * partial file.
 */
package mellerix.ui;

import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;
import mellerix.browser.TextUtil;
import mellerix.io.FileUtil;
import mellerix.io.ProgressListener;
import mellerix.net.HttpTask;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class DownloadItem extends Component implements ProgressListener {

	BrowserMenu host;

	private String fileName = "temp";

	private HttpTask request;
	private long totalSize;
	private int progress=0;
	FileUtil output;
	private int storedSize;
	int barHeight=25;
	
	private String folder;
	
	public byte kind;
	
	private ProgressBar progressBar;
	
	private String url;
	
	private boolean finished;
	
	public boolean stopped=false;
	
	private int frame;
	
	/**
	 * Writes url, fileName, folder, totalSize and finished in that order, so a reader must use the
	 * same order; returns null if writing throws IOException.
	 */
	public byte[]toBytes(){
		ByteArrayOutputStream baos=null;
		try{
			baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			 dos.writeUTF(url);
			 dos.writeUTF(fileName);
			 dos.writeUTF(folder);
			 dos.writeLong(totalSize);
			 dos.writeBoolean(finished);
			return baos.toByteArray();
		}catch(IOException e){
		e.printStackTrace();
		}
		
		return null;
		
		
	}
	
	public void paint(Graphics g) {
		
		int tx=g.getTranslateX();
		int ty=g.getTranslateY();
		
		int clipX=g.getClipX();
		int clipY=g.getClipY();
		int clipW=g.getClipWidth();
		int clipH=g.getClipHeight();
		
		
		SkinManager theme=MainScreen.getTheme();
		
		g.setFont(font);
	
	int style=0;
	
	
	WidgetStyle st=(WidgetStyle)SkinManager.widgetCache.get("download_item");
	
	if(isSelected()) {
		style=1;
		
		if(st!=null){
			BrowserHelper.drawBoxElement(g, theme, st,(byte) style, 0, 0, width-1, height-1);
		}else
	    {
		
		BrowserHelper.drawRoundedFrame(g,theme.focusGradient,theme.focusBorderColor,  0, 0, width-1, height-1, 2,false,(byte)1);

		g.setColor(theme.focusColor);
		g.drawLine(this.width-1,2,this.width-1,this.height-1);
		g.drawLine(2,this.height-1,this.width-1,this.height-1);
		}
		
		
	}else {
		g.setColor(st!=null?st.borderColors[style]:theme.focusColor);
		g.drawLine(2,this.height-1,this.width-2,this.height-1);
	}

	
	// While unfinished, the name is clipped to a third of the clip width to leave room for the
	// status label and progress bar; a finished row uses the full width and truncates the name to
	// fit.
	if(!finished){
		
		g.setClip(clipX,clipY,clipW/3,clipH);

		g.drawString(fileName, 4, 4, Graphics.TOP|Graphics.LEFT);
		
		g.setClip(clipX,clipY,clipW,clipH);
	}else {
		g.setClip(clipX,clipY,clipW,clipH);
		g.drawString(TextUtil.truncateText(fileName, font, width),4,4,Graphics.TOP|Graphics.LEFT);
	}
		
	g.setColor(st!=null?st.foreColors[style]:theme.fontColor);
	
	// A totalSize of 0 means the length is unknown, so a fixed label replaces the "done/total"
	// text.
	if(totalSize>0){
		String progressText=BrowserHelper.formatSize(progress);
		String totalText=BrowserHelper.formatSize((int)totalSize);
		
	g.setColor(theme.disabledColor);
	
	if(finished) {
		g.drawString(totalText+"/"+totalText, 4,8+font.getHeight(),Graphics.TOP|Graphics.LEFT);
	}else {
	g.drawString(progressText+"/"+totalText, 4,8+font.getHeight(),Graphics.TOP|Graphics.LEFT);
	}
	}else{
		g.drawString(UiStrings.getLabel(98), 4,8+font.getHeight(),Graphics.TOP|Graphics.LEFT);
	}
	
	
	if(!finished) {
		int focusColor=theme.shadowColor;
	
	g.setColor(focusColor);
	
	String text="";
	if(stopped) {
		text=UiStrings.getLabel(119);
	}else {
		text=UiStrings.getLabel(74);
	}
	// The x position comes from the width of label 74 in both states, so either status label
	// starts at the same place.
	g.drawString(text,(width-font.stringWidth(UiStrings.getLabel(74)))-4,4,Graphics.TOP|Graphics.LEFT);
	
	g.clipRect(progressBar.getX(), progressBar.getY(), progressBar.getWidth2(),progressBar.getHeight2());
	
	g.translate(progressBar.getX(),progressBar.getY());
	progressBar.paint(g);
	}
	
	frame=0;
	}

	public void start(boolean resume) {
		
		if(finished){
			return;
		}
		
		
		
		// A file already on disk at the full known size counts as finished with no request; a zero
		// total never matches here because the length is still unknown.
		if(storedSize==totalSize&&totalSize!=0){
			finished=true;
			return;
		}
		
		// With resume and a partial file, the request is built with storedSize as an extra
		// argument; otherwise a plain request is built.
		if(resume&&storedSize>0){
		
			request=new HttpTask(url,(byte) 4,null,storedSize,-1);
		}else{
		
		request=new HttpTask(url,(byte) 4,null);
	
		
		}
		// The file is opened before the listener is added and the request submitted, so the first
		// onData finds it open.
		output=new FileUtil(folder+fileName);

		request.addProgressListener(this);
		
		request.submit();
	}
	
public void setSize(int width, int height) {
		
		// Places the bar in the right half: for width 240 it starts at x 130 and is 106 px wide
		// and 7 px high, centred on the second text line.
		progressBar.setBounds((width/2)+10, 8+font.getHeight()+(font.getHeight()/2)-3, (width/2)-14, 7);
		
		super.setSize(width, height);
	}
	
	private void stopRequest(){
	
			if(request!=null){
				request.stop();
				request=null;
			}

	}
	
	public void cancel(){
		
		// The stopped flag makes a second call do nothing; the request is stopped before the file
		// is closed.
		if(!stopped){
		stopped=true;
		stopRequest();
			
			if(output!=null){
				output.close();
				output=null;
			}
			
		}
	}
	
	
	
	/**
	 * Only reloads storedSize from the file and clears stopped; start(true) is what issues the new
	 * request from that size.
	 */
	public void resume(){
		if(stopped){
			loadStoredSize();
			stopped=false;
		}
	}


public int loadStoredSize(){
		
		storedSize=FileUtil.fileSize(folder+fileName);

		return storedSize;
		
	}
	
	public void setTotalSize(long size){
		this.totalSize=size;
	}
	
	public DownloadItem(String url, String name,boolean finished, String target,BrowserMenu host) {
		
		setHasHandler(true);
		this.url=url;
		
		progressBar=new ProgressBar((byte) 4);
		
		this.host=host;
		
		this.fileName=name;
		
		String lc=name.toLowerCase();
		
		// kind is 1 for the listed image extensions, compared in lower case, and 2 for any other
		// name.
		if(lc.endsWith(".bmp")||lc.endsWith(".png")||lc.endsWith(".jpg")||lc.endsWith(".jpeg")||lc.endsWith(".gif")){
			this.kind=1;
		}else{
			this.kind=2;
		}
		
		this.finished=finished;
		
		this.folder=target;
		
	}

	public void onLength(int total){
		// A negative length means unknown and is stored as 0; the host then saves the download
		// list so the size is kept.
		if(total<0) {
			totalSize=0;
		}else {
			totalSize=total;
		}
		notifyHostPaused();
		
	}
	
	public void onData(int offset, byte[] data,int len) {
		
		// Chunks that arrive after cancel are dropped, so nothing is written to the closed file.
		if(this.stopped) {
			return;
		}
		
		if(offset<0){
			
			offset=0;
		}
		
		boolean written;
		// When len covers the whole array, the full array is written; otherwise only its first len
		// bytes are written at the file offset.
		if(len>=data.length){
			written=output.writeAt(data,offset);
		}else{
			written=output.writeAt(data,0,len,offset);
		}
		if(!written){ // e.g. the card is full: the download stops unfinished and gives up its place
			cancel();
			host.removeFromQueue(this);
			repaint2();
			return;
		}
		
		if(this.totalSize<=0){
			progressBar.setPercent(0);
		}else{
			// The percentage counts the end of the chunk: offset 500, len 500 and total 2000 give
			// 1000*100/2000 = 50.
			progressBar.setPercent((int) (((offset+len) * 100) / totalSize));
		}

		this.progress=offset;
		
		notifyHostProgress();
	
	}

	

	/**
	 * Any status code counts as finished: the file is closed, progress is set to the total so
	 * paint shows "total/total", and the host is told.
	 */
	public void onComplete(int code) {
		notifyHostComplete();
		
	}

	private void notifyHostPaused() {
		repaint2();
		host.saveDownloads();
	}

	private void notifyHostProgress() {
		repaint2();
		this.host.onDownloadProgress();

	}

	private void notifyHostComplete() {
		
		output.close();
		
		finished=true;
		
		this.progress=(int)this.totalSize;
		
		repaint2();
		
		this.host.onDownloadFinished(this);

	}
	
}
