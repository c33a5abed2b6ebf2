package mellerix.browser;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A collection of text manipulation methods
 */
public final class TextUtil
{
    public static final Hashtable entities = new Hashtable();
    /**
     * Layout is base + ch for ch below 256, where base = (isBold << 8) + (sizeIdx << 9); bold
     * medium 'A' (65) sits at 256 + 512 + 65 = 833, and the largest index is 1280 + 255 = 1535. A
     * zero entry means "not measured yet".
     */
    public static byte[] widthCache = new byte[384 << 2];	//Width cache of the English characters in different font
    /**
     * Indexed by isBold + (sizeIdx << 1), so 0..5. One measured character above 255 stands for the
     * width of every character above 255.
     */
    public static byte[] charWidthCache = new byte[6];		//Cache one Chinese character's width

    static
    {
        // Keys are entity names without the leading '&' and trailing ';'.
        entities.put("amp", "&");
        entities.put("apos", "'");
        entities.put("gt", ">");
        entities.put("lt", "<");
        entities.put("quot", "\"");
        entities.put("nbsp", " ");
        entities.put("copy", "?");
        entities.put("laquo", "?");
        entities.put("raquo", "?");
        entities.put("reg", "?");
        entities.put("hellip", "\u2026");
        entities.put("ldquo", "\u201c");
        entities.put("rdquo", "\u201d");
        entities.put("lsquo", "\u2018");
        entities.put("rsquo", "\u2019");
        entities.put("mdash", "\u2014");
        entities.put("ndash", "\u2014");
    }

    /**
     * URL-encodes the values of the query parameters as UTF-8.
     * Parameters that already contain '%' are kept as they are.
     *
     * @param query The query string to be URLEncoded.
     * @return The URLEncoded query string.
     */
    public static String encodeQuery(String query)
    {
        // Null or empty input gives "", not null.
        if (null == query || "".equals(query))
        {
            return "";
        }

        StringBuffer q = new StringBuffer(query.length() * 2);
        Vector v = splitTokens(query, "&");
        int l = v.size();

        if (l <= 0)
        {
            return query;
        }

        for (int i = 0; i < l; i++)
        {
            String pa = (String) v.elementAt(i);
            Log.log("pa:" + pa);

            int ei = pa.indexOf("=");

            // A value is encoded only when the parameter has a non-empty name before '=' and no
            // '%' anywhere, so an already encoded parameter is not encoded twice. "q=a b" becomes
            // "q=" followed by the encoded "a b".
            if (ei > 0 && pa.indexOf("%") < 0)
            {
                String value = pa.substring(ei + 1);
                Log.log("value:" + value);
                q.append(pa.substring(0, ei));
                q.append('=').append(UrlEncoder.encode(value, "utf-8"));
            }
            else
            {
            	//append other un-modified string
            	q.append(pa);
            }

            // Tokens are rejoined with single '&'; splitTokens has already merged runs of '&'.
            if (i < l - 1)
            {
                q.append('&');
            }
        }

        return q.toString().trim();
    }

    /**
     * Percent-encodes the given bytes, keeping letters, digits and the
     * legal URL characters as they are ('+' too is encoded: a query reads it as a space).
     *
     * @param str The bytes to encode
     * @return The URL-encoded string.
     */
    public static String urlEncode(byte[] str)
    {
    	char	ch;
    	// Space, '&', '+' and '%' are absent from this set, so each of them is escaped.
    	final String legalCharSet = ":/?=@$-_.!*\'(),";

        StringBuffer sb = new StringBuffer();

        for (int i = 0, limit = str.length; i < limit; i++)
        {
            ch = (char) BrowserHelper.toUnsigned(str[i]);

            if ((ch >= '0' && ch <= '9') ||
                    (ch >= 'A' && ch <= 'Z') ||
                    (ch >= 'a' && ch <= 'z') ||
                    legalCharSet.indexOf(ch) >= 0)
            {
                sb.append(ch);
            }
            else
            {
                // Values below 0x10 get a leading zero so every escape has two hex digits: 0x0A
                // gives "%0a", 0x20 gives "%20". Integer.toHexString yields lowercase letters.
                sb.append(ch < 0x10 ? "%0" : "%").append(Integer.toHexString(ch));
            }
        }

        return sb.toString();
    }

    /**
     * Appends %20 for each spaces in the input text.
     *
     * @param strSource The source text
     * @return The encoded text which spaces are replaced by %20.
     */
    public static String encodeSpaces(String strSource)
    {
        StringBuffer strDest = new StringBuffer();

        // Only ' ' is replaced; '%' and every other character pass through as they are.
        for (int i = 0; i < strSource.length(); ++i)
        {
            final char	ch;
            
            ch = strSource.charAt(i);

            if (ch == ' ')
            {
                strDest.append("%20");
            }
            else
            {
                strDest.append(ch);
            }
        }

        return strDest.toString();
    }

    /**
     * Decodes a UTF-16 "multilingual" encoded string.
     *
     * @param buffer The String to be decoded
     * @param offset Offset of the input string
     * @param length The length of the input string
     * @return The resulting multilingual string.
     */
    public static String decodeUtf16(byte[] buffer, int offset, int length)
    {
        // A non-positive length, or one above 0x0fffffff, gives "".
        if (length <= 0 || length > 0x0fffffff)
        {
            return "";
        }

        StringBuffer sb = new StringBuffer((length >> 1) + 1);

        for (int i = offset, limit = offset + length; i < limit; )
        {
            int low = buffer[i++];

            if (low < 0)
            {
                low += 256;
            }

            int high = buffer[i++];

            if (high < 0)
            {
                high += 256;
            }

            sb.append((char) (low + (high << 8)));
        }

        return sb.toString();
    }

    /**
     * Measure the length of the string length in the current font.
     * If the previous font width had been recorded in the current font
     * configuration, the function will only return the cached data instead
     * of calculating the string length from the <code>Font</code> class.
     *
     *
     * @param str The string to measure the width in a given font.
     * @param font The font which the width to be calculated.
     * @return The width of the given string in the given font.
     */
    public static int measureWidth(String str, Font font)
    {
    	//Font type and size index
    	final int	isBold 	= font.isBold() ? 1 : 0;
    	// Any size other than small or medium counts as large (index 2).
    	final int	sizeIdx = font.getSize() == Font.SIZE_SMALL ? 0 : 
    					font.getSize() == Font.SIZE_MEDIUM ? 1 : 2;
    	
        final int length = str.length();
        // Bold medium gives 1 + (1 << 1) = 3.
        final byte	cacheIdx = (byte)(isBold + (sizeIdx << 1));
        final short	widthCacheBase = (short)((isBold << 8) + (sizeIdx << 9));
        int width, cw, cf;

        // Zero means this font's width for characters above 255 has not been measured yet.
        if (charWidthCache[cacheIdx] > 0)
        {
        	cf = charWidthCache[cacheIdx];
        }
        else
        {
        	cf = font.charWidth('\u5668');
        	charWidthCache[cacheIdx] = (byte)cf;
        }
        
        width = cw = 0;
        
        // Strings over 100 characters are copied to an array once, rather than calling charAt for
        // each character.
        if (length > 100)
        {
             char[] sarr = str.toCharArray();

            for (int i = 0; i < length; i++)
            {
                // Characters above 255 are only counted here; they are charged at cf each when the
                // result is formed.
                if (sarr[i] > 255)
                {
                    cw++;
                }
                else
                {
                    if (widthCache[widthCacheBase + sarr[i]] == 0)
                    {
                        widthCache[widthCacheBase + sarr[i]] = (byte)font.charWidth(sarr[i]);
                    }

                    width += widthCache[widthCacheBase + sarr[i]];
                }
            }
        }
        else if (length > 0)
        {
            char ch;

            for (int i = 0; i < length; i++)
            {
                ch = str.charAt(i);

                if (ch > 255)
                {
                    cw++;
                }
                else
                {
                    if (widthCache[widthCacheBase + ch] == 0)
                    {
                        widthCache[widthCacheBase + ch] = (byte)font.charWidth(ch);
                    }

                    width += widthCache[widthCacheBase + ch];
                }
            }
        }
        else
        {
            // Only the empty string reaches this branch.
            return font.stringWidth(str);
        }

        // Example: "ab" plus two characters above 255, with cf = 12, gives w('a') + w('b') + 24.
        return width + cw * cf;
    }

    /**
     * Truncate text with ellipsises appended.
     *
     * @param str The string to calculate
     * @param f The font to use
     * @param width The maximize width
     * @return The resulting string.
     */
    public static String truncateText(String str, Font f, int width)
    {
        // Room for "..." is reserved in advance: width 100 with a 3-pixel '.' leaves 91.
        final int maxWidth = width - f.charWidth('.') * 3;	//space for three '.'

        final int length = str.length();
        
    	final int	isBold = f.isBold() ? 1 : 0;
    	final int	sizeIdx = f.getSize() == Font.SIZE_SMALL ? 0 : 
    					f.getSize() == Font.SIZE_MEDIUM ? 1 : 2;
    	final byte	cacheIdx =(byte)(isBold + (sizeIdx << 1));
    	final short	widthCacheBase = (short)((isBold << 8) + (sizeIdx << 9));
        
        String retVal = str;
        int w = 0;
        int cw, i;

        if (charWidthCache[cacheIdx] > 0)
        {
        	cw = charWidthCache[cacheIdx];
        }
        else
        {
        	cw = f.charWidth('\u5668');
        	charWidthCache[cacheIdx] = (byte)cw;
        }

        if (length > 0)
        {
            for (i = 0; i < length; i++)
            {
                final char ch = str.charAt(i);

                if (ch > 255)
                {
                    w += cw;
                }
                else
                {
                    if (widthCache[widthCacheBase + ch] == 0)
                    {
                        widthCache[widthCacheBase + ch] = (byte)f.charWidth(ch);
                    }
                    w += widthCache[widthCacheBase + ch];
                }

                // Example: 10-pixel characters with maxWidth 91 reach w = 100 at i = 9, so the
                // first 8 characters are kept and "..." is added.
                if (w < maxWidth)
                {
                    continue;
                }
                else if (i > 0)
                {
                    retVal = str.substring(0, i - 1);
                }

                break;
            }

            // "..." is added only when characters were actually cut.
            if (retVal.length() < str.length())
            {
                retVal += "...";
            }

            return retVal;
        }

        return retVal;
    }

    /**
     * Replaces all the text between <code>startIndex</code> and
     * <code>endIndex</code> with replacement text.
     *
     * @param srcText the source text
     * @param repText the replacement text
     * @param startIndex the start of the text to be replaced
     * @param endIndex the end of the text to be replaced
     * @return the substituted text
     */
    public static String replaceRange(String srcText, String repText, int startIndex, int endIndex)
    {
        StringBuffer sb = new StringBuffer(srcText.length() << 1);

        sb.append(srcText.substring(0, startIndex));
        sb.append(repText);

        String s = null;

        // A negative endIndex drops everything after startIndex. Otherwise text from endIndex on
        // is kept: ("abcdef", "X", 1, 3) gives "aXdef".
        if (endIndex >= 0)
        {
            s = srcText.substring(endIndex);
        }

        if (s != null)
        {
            sb.append(s);
        }

        return sb.toString();
    }

    /**
     * Wraps the given text into several text lines.
     *
     * @param str   the text
     * @param f     the font
     * @param x     the max width of the first line
     * @param width the max width
     * @param fc    not used
     * @return the resulting text lines
     */
    public static TextLines wrapText(String str, Font f, int x, int width, int fc)
    {
    	final int	isBold = f.isBold() ? 1 : 0;
    	final int	sizeIdx = f.getSize() == Font.SIZE_SMALL ? 0 : 
    					f.getSize() == Font.SIZE_MEDIUM ? 1 : 2;
    	final byte	cacheIdx = (byte)(isBold + (sizeIdx << 1));
    	final short	widthCacheBase = (short)((isBold << 8) + (sizeIdx << 9));
    	
        TextLines e;
        char ch;
        int i, len, cw, chWidth, t;
        char[] sarr;

        if (charWidthCache[cacheIdx] > 0)
        {
        	cw = charWidthCache[cacheIdx];
        }
        else
        {
        	cw = f.charWidth('\u5668');
        	charWidthCache[cacheIdx] = (byte)cw;
        }
        
        // Strings over 100 characters are read from a copied array, shorter ones through charAt.
        sarr = (len = (str = str).length()) > 100 ? str.toCharArray() : null;
        // t estimates characters per line from the width of a character above 255. It is used only
        // as a buffer capacity and a line-count hint: width 120 with cw 12 gives 11.
        t = (width / cw) + 1;
        e = new TextLines((len / t) + 1);

        // A width narrower than one character above 255 gives no lines at all.
        if (width < cw || str == null || str.length() == 0)
        {
            return e;
        }

        chWidth = 0;
        StringBuffer subSb = new StringBuffer(t);
        boolean first = true;								//first line mode
        int lineWidth = 0;									//real line width

        // The first line is limited by x, and every later line by width.
        int maxWidth = x;
        for (i = 0; i < len; i++)
        {
            ch = (sarr != null) ? sarr[i] : str.charAt(i);
 
            //skip the spaces at the start of a wrapped line
            if (first || lineWidth != chWidth || (ch != ' ' && ch != (char)160 && ch != (char)12288))
            {
                if(ch > 255)
                {
             	   chWidth = cw;
                }
                else
                {
               	    if (widthCache[widthCacheBase + ch] == 0)
               	    {
               		    widthCache[widthCacheBase + ch] = (byte)f.charWidth(ch);
               	    }
               	    chWidth = widthCache[widthCacheBase + ch];
                }
                
                // '\n' ends the line and is never stored, even though its width was measured
                // above.
                if (ch == '\n')
                {
                    lineWidth = 0;
                    e.add(subSb.toString());					//add line
                    first = false;
                    maxWidth = width;
                    subSb = new StringBuffer(t);
                    continue;
                }
                else
                {
                	lineWidth += chWidth;
                }

                // A character fits only while the running width stays below the limit. The
                // overflowing character starts the next line unless it is a space.
                if (lineWidth < maxWidth)
                {
                	subSb.append(ch);
                }
                else
                {
                	lineWidth = chWidth;
                    e.add(subSb.toString());
                    first = false;
                    maxWidth = width;
                    subSb = new StringBuffer(t);
                    if( ch != (char)160 && ch != ' ' && ch != (char)12288)
                    {
                        subSb.append(ch);
                    }
                }
            }
        }
        
        // The final partial line is kept; an empty tail adds no line.
        if (subSb.length() > 0)
        {
            e.add(subSb.toString());
        }

        return e;
    }

    /**
     * Wraps the given text into several text lines.
     *
     * @param str   the text
     * @param f     the font
     * @param x     the max width of the first line
     * @param width the max width
     * @return the resulting text lines
     */
    public static Vector wrapLines(String str, Font f, int x, int width)
    {
        char ch;
        int i, cw, len, t;
        char[] sarr;

        // The width of 'W' serves only to size buffers. It is overwritten by per-character widths
        // below.
        cw = f.charWidth('W');
        sarr = (len = (str = str).length()) > 100 ? str.toCharArray() : null;
        t = (width / cw) + 1;

        Vector v = new Vector(len / t + 1);

        if (str == null || str.length() == 0)
        {
            return v;
        }

        cw = i = 0;
        StringBuffer subSb = new StringBuffer(t);
        int lineWidth = 0;

        for (i = 0; i < len; i++)
        {
            ch = (sarr != null) ? sarr[i] : str.charAt(i);
            cw = f.charWidth(ch);

            lineWidth += cw;
            // A line breaks once its width reaches x. A newline breaks it too and is not stored.
            // Unlike wrapText, spaces are kept and no width cache is used.
            if (lineWidth >= x || ch == '\n')
            {
                if (ch == '\n')
                {
                    lineWidth = 0;
                    v.addElement(subSb.toString());
                    // From the second line on, x holds the later-line limit.
                    x = width;
                    subSb = new StringBuffer(t);
                    continue;
                }
                else
                {
                    lineWidth = cw;
                    v.addElement(subSb.toString());
                    x = width;
                    subSb = new StringBuffer(t);
                    subSb.append(ch);
                }
            }
            else
            {
                subSb.append(ch);
            }
        }
        
        if (subSb.length() > 0)
        {
            v.addElement(subSb.toString());
        }

        return v;
    }

    /**
     * Splits the given string into several tokens using the given delimiter.
     *
     * @param srcStr    the source string
     * @param delimiter one or more delimiters in a string;
     *                  e.g. "\t, " means finds one or more delimiters from TAB, comma, or SPACE.
     * @return the tokens
     */
    public static Vector splitTokens(String srcStr, String delimiter)
    {
        Vector vector = new Vector();
        // Each character of delimiter is a separate delimiter, and a run of them counts as one
        // break: "a&&b" gives ["a", "b"].
        char[] delimiterChars = delimiter.toCharArray();
        StringBuffer subSb = new StringBuffer();

        // srcStr must be non-empty. A leading delimiter yields a " " first token: "&a" gives [" ",
        // "a"].
        if (containsChar(srcStr.charAt(0), delimiterChars))
        {
            subSb.append(' ');
        }

        boolean isNextLine = false;
        char ch = 0;

        for (int i = 0; i < srcStr.length(); i++)
        {
            /* Skip substr delimiter if exists */

            for (; i < srcStr.length() && containsChar(ch = srcStr.charAt(i), delimiterChars); i++)
            {
                isNextLine = true;
            }

            if (isNextLine)
            {
                isNextLine = false;

                if (subSb.length() > 0)
                {
                    vector.addElement(subSb.toString());
                    subSb = new StringBuffer();
                    subSb.append(ch);
                }
            }
            else
            {
                subSb.append(ch);
            }
        }

        // When the string ends in delimiters, the inner loop leaves the last delimiter in subSb.
        // That leftover is dropped here.
        if ((subSb.length() > 0) && !containsChar(subSb.charAt(0), delimiterChars))
        {
            vector.addElement(subSb.toString());
        }

        // A trailing delimiter is shown as a space on the last token: "a&" gives ["a "].
        if (vector.size() > 0
                && containsChar(srcStr.charAt(srcStr.length() - 1), delimiterChars))
        {
            String str = (String) vector.lastElement();
            vector.removeElementAt(vector.size() - 1);
            vector.addElement(str + " ");
        }

        return vector;
    }

    /**
     * Checks the char array if contains the given char.
     *
     * @param ch        the char
     * @param charArray the array of char
     * @return if the char array contains the char
     */
    public static boolean containsChar(char ch, char[] charArray)
    {
        for (int i = 0; i < charArray.length; i++)
        {
            if (ch == charArray[i])
            {
                return true;
            }
        }
        return false;
    }
}
