/*
 * Draws one history entry as a selectable row and opens that entry's address when it is activated.
 * paint takes its background from the skin's "block_content" widget style when the row is
 * selected. If the skin has no such style it uses a gradient panel plus soft edge lines instead.
 * An unselected row gets an opaque fill, and then column 0 of
 * BrowserConfig.historyEntries[entryIndex] is drawn as the caption. A tap on an unselected row
 * only selects it. A release on a selected row, or the FIRE game action, calls activateAction,
 * which opens column 1 of the same row in the current browser window.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.browser.BrowserHelper;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ActionButton extends Component{
    /**
     * Row of BrowserConfig.historyEntries this button stands for: column 0 is the caption drawn in
     * paint, and column 1 is the address opened by activateAction.
     */
    private int entryIndex;
    public ActionButton(int i){
        entryIndex=i;
    }
    public void paint(Graphics g) {
        int screenColor = backColor;
        SkinManager theme = MainScreen.getTheme();
        if(SkinManager.ignoreFontColor)
            screenColor = theme.screenColor;
        boolean wbg=false;
        // The clip rectangle is captured before any drawing, and the selected background is sized
        // to it rather than to width/height; only the drawBoxElement path uses 0,0,w,h.
        int translateXX = g.getTranslateX();
        int translateYY = g.getTranslateY();
        int clipXX = g.getClipX();
        int clipYY = g.getClipY();
        int clipWidthh = g.getClipWidth();
        int clipHeightt = g.getClipHeight();
        int x=0,y=0,w=width,h=height;
        int idx = 0;
        int edgeColor, fillColor, fontColor;

        g.setFont(font);
        edgeColor = -1;
        fillColor = theme.hintBorderColor;
        idx=0;
        fontColor=0;
        // idx selects the per-state entry in the WidgetStyle arrays: 0 for normal, 1 for selected.
        if(selected) idx = 1;
        WidgetStyle item = SkinManager.getWidget(theme,  "block_content");
        if (null!=item)
            edgeColor = item.borderColors[idx];

        if(selected){
            item = SkinManager.getWidget(theme, "block_content");
            // With no "block_content" style, a gradient panel fills the clip area; item stays
            // null, so the soft edge lines below are drawn as well.
            if (null==item){
                BrowserHelper.drawPanel(g, theme.pageFrameGradient, 
                            clipXX, clipYY, clipWidthh - 1, clipHeightt - 1,
                             2,wbg, (byte) 1);
            } else {
                idx =1;
            }
            if (item != null)
                fontColor=item.foreColors[idx];
            // A style with an image name draws a rounded gradient frame when gradientTypes[idx] is
            // 0 or more, and otherwise lets drawBoxElement render the skin box.
            if (item!=null&&item.imageNames[idx] != null) {
                if (item.gradientTypes[idx] >= 0) {
                    BrowserHelper.drawRoundedFrame(g, item.gradientRanges[idx],
                        item.borderColors[idx], 
                        clipXX, clipYY, clipWidthh - 1, clipHeightt - 1,  
                            2,wbg, (byte) 1);
                } else {
                    BrowserHelper.drawBoxElement(g, theme, item, (byte)idx, x, y, w, h);
                }
            } else {
                // Fallback shading: lines on the right and bottom edges in pageSoftColor, each
                // starting 2 pixels in from the corner.
                g.setColor(theme.pageSoftColor);
                g.drawLine(clipXX + clipWidthh - 1, clipYY + 2, clipXX + clipWidthh -
                            1,
                            clipYY + clipHeightt - 1);
                g.drawLine(clipXX + 2, clipYY + clipHeightt - 1, clipXX + clipWidthh -
                        1,
                        clipYY + clipHeightt - 1);
                g.setColor(theme.pageSoftColor);
                g.drawLine(clipXX + clipWidthh - 1, clipYY + 2, clipXX + clipWidthh -
                        1,
                        clipYY + clipHeightt - 1);
                g.drawLine(clipXX + 2, clipYY + clipHeightt - 1,
                        clipXX + clipWidthh - 1, clipYY + clipHeightt - 1);

            }
        }else{
           // Unselected rows are filled with screenColor only when the component does not use an
           // automatic back color.
           if(!isAutoBackColor()){
            g.setColor(screenColor);
            g.fillRect(clipXX, clipYY, clipWidthh, clipHeightt);
          }
        }

        g.setColor(theme.zeroValue);
        // Narrowing the clip to x 1..width-1 cuts long captions off before the right edge; the
        // full bounds are restored afterward for later drawing.
        g.setClip(1, 1, width - 2, height);
        g.drawString(BrowserConfig.historyEntries[entryIndex][0], 1, 1, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);
    }

    /**
     * The first tap only selects the row and consumes the event; only a tap on an already selected
     * row reaches the superclass.
     */
    protected void onPointerPressed(int x,int y){
        if(!isSelected()){
            show();
            return;
        }
           super.onPointerPressed( x, y);
    }

    protected void onPointerReleased(int x,int y){
          // activateAction returns false for a missing row, and in that case the release falls
          // through to normal handling.
          if(isSelected()&&activateAction()) return;
          super.onPointerReleased( x, y);
    }
   /**
    * Returns true only when entryIndex is below the table length and that row is not null; the
    * row's column 1 is then opened in the current window.
    */
   private boolean activateAction(){
       if(entryIndex<BrowserConfig.historyEntries.length&&
        null!=BrowserConfig.historyEntries[entryIndex]) {
            DxCommonBrowser.instance.getCurrentWindow().
                openAddress(BrowserConfig.historyEntries[entryIndex][1]);
            return true;
        }

        return false;

    }

    public boolean handleKey(int keyCode){
        // Soft keys skip activation entirely so that the screen commands keep working.
        if ((keyCode == MainScreen.softLeftKey) || 
                (keyCode == MainScreen.softRightKey)){
            return super.handleKey( keyCode);
        }

        // FIRE opens the entry, but its result is ignored and the key is still passed to the
        // superclass.
        if(MainScreen.getInstance().getGameAction(keyCode)==Canvas.FIRE){
            activateAction();
        }
        return super.handleKey( keyCode);
    }
}
