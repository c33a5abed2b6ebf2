/*
 * Holds a command label either as a String or as UTF-8 bytes, plus a mode. getText prefers the
 * string and otherwise decodes the bytes. It returns "" when neither is set or decoding throws.
 */
package mellerix.ui;

public class TextSource {

    byte[] data;
    String text;
    int mode=0;
    public TextSource(String text,int type,int mode) {
        this.text=text;
        this.mode=mode;
    }
     /**
      * Neither constructor stores type, and this one leaves mode at 0.
      */
     public TextSource(byte[] data,int type,int mode) {
        this.data=data;
    }
    public String getText(){
        try{
            if(null!=text) return text;
            if(data==null) return "";
           return new String(data,"utf-8");
        }catch(Exception e){
        }
        return "";
    }

    public String getLabel(){
        return getText();
    }

    public int getMode(){
        return mode;
    }

}
