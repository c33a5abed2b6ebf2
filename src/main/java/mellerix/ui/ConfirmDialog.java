/*
 * Builds a two-button confirmation dialog on top of MessageBox. setOkButton and setCancelButton
 * store each soft-key label, an optional command string, and the label width used for button
 * layout. A soft-key press first passes through dispatchEvent, which marks the button pressed and
 * repaints the bottom bar so drawButtons shows the pressed style; handleKey then records result 1
 * or 2, runs the stored command through DxCommonBrowser and removes the dialog from MainScreen.
 * Literal backslash-n pairs in the message become line breaks in wrapText before wrapping.
 */
package mellerix.ui;

import mellerix.BrowserConfig;
import mellerix.DxCommonBrowser;
import mellerix.browser.BorderPainter;
import mellerix.browser.BrowserHelper;
import mellerix.browser.TextUtil;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;

import javax.microedition.lcdui.Graphics;

public class ConfirmDialog extends MessageBox {

    private String okAction;
    private String cancelAction;
    private String okLabel;
    private String cancelLabel;

    public ConfirmDialog(String aText) {
        super(aText, (byte) 8, (byte) 2, (byte) 2);
    }

    /**
     * A null label is replaced by a fixed default text; event may stay null, and then confirming
     * only closes the dialog.
     */
    public void setOkButton(String event, String aText) {
        if (aText == null) aText = "确定";
        if (aText != null) {
            okLabel = aText;
            okAction = event;
            leftTextWidth = theme.smallFont.stringWidth(aText);
        }
    }

    public void setCancelButton(String event, String aText) {
        if (aText == null) aText = "取消";
        if (aText != null) {
            cancelLabel = aText;
            cancelAction = event;
            rightTextWidth = theme.smallFont.stringWidth(aText);
        }
    }

    /**
     * Repaints only the bar strip, one line height tall at the bottom of the dialog; the key is
     * still passed on to MessageBox afterwards.
     */
    protected boolean dispatchEvent(int event) {
        if (event == MainScreen.softLeftKey && okLabel != null) {
            leftPressed = true;
            repaintRegion(0, height - theme.lineHeight, width, theme.lineHeight);
        }

        if (event == MainScreen.softRightKey && cancelLabel != null) {
            rightPressed = true;
            repaintRegion(0, height - theme.lineHeight, width, theme.lineHeight);
        }
        return super.dispatchEvent(event);
    }

    public boolean handleKey(int keyCode) {
        // Both soft keys are consumed here even when that button has no label, so they never reach
        // MessageBox.handleKey.
        if (keyCode == MainScreen.softLeftKey || keyCode == MainScreen.softRightKey) {

            if (keyCode == MainScreen.softLeftKey && okLabel != null) {
                result = 1;
                leftPressed = false;
                // The command runs before the dialog is removed from the screen.
                if (okAction != null) {
                    DxCommonBrowser.instance.handleCommand(okAction, (byte) 3);
                }
                MainScreen.getInstance().removeItem(this, true);
                MainScreen.getInstance().repaint();
            } else if (keyCode == MainScreen.softRightKey && cancelLabel != null) {
                result = 2;
                rightPressed = false;
                if (cancelAction != null)
                    DxCommonBrowser.instance.handleCommand(cancelAction, (byte) 3);
                MainScreen.getInstance().removeItem(this, true);
                MainScreen.getInstance().repaint();
            }
            return true;
        }
        return super.handleKey(keyCode);
    }

    /**
     * Paints the bar one line height tall just above barY, from the skin's bar image when present,
     * else a gradient border. A pressed button takes slot 2 of the "menu_icon_bg" widget style for
     * its background and text color; without that style its text keeps bottomBarColor.
     */
    protected void drawButtons(Graphics g, SkinManager theme2, int barWidth, int barY) {
        g.setClip(0, barY - theme2.lineHeight, barWidth, theme2.lineHeight);
        int y = barY - theme2.lineHeight;

        if (theme2.bottomBarImage != null) {
            g.drawImage(theme2.bottomBarImage, 0, y, Graphics.TOP | Graphics.LEFT);
        } else {
            BorderPainter.paint(g, theme2.pageBorderGradient[0], theme2.pageBorderGradient[1], 0, y, barWidth, theme2.lineHeight, 0,
                    false);
        }

        int barHeight = theme2.lineHeight;
        int leftColor = theme2.bottomBarColor;
        int rightColor = theme2.bottomBarColor;
        if (leftPressed && okLabel != null) {
            WidgetStyle menustyle = (WidgetStyle) SkinManager.widgetCache.get("menu_icon_bg");
            if (menustyle != null && menustyle.imageNames[2] != null) {
                BrowserHelper.drawTextElement(g, theme2, menustyle.imageNames[2], menustyle.vertFormats[2], menustyle.horzFormats[2], 0,
                        barY - barHeight + 1, leftTextWidth > BrowserConfig.defaultRows ? leftTextWidth
                                : BrowserConfig.defaultRows, barHeight - 2);
            }
            if (menustyle != null)
                leftColor = menustyle.foreColors[2];
        } else if (rightPressed && cancelLabel != null) {
            WidgetStyle menustyle = (WidgetStyle) SkinManager.widgetCache.get("menu_icon_bg");
            if (menustyle != null && menustyle.imageNames[2] != null) {
                BrowserHelper
                        .drawTextElement(
                                g,
                                theme2,
                                menustyle.imageNames[2],
                                menustyle.vertFormats[2],
                                menustyle.horzFormats[2],
                                barWidth - BrowserConfig.defaultRows,
                                barY - barHeight + 1,
                                leftTextWidth > BrowserConfig.defaultRows ? leftTextWidth : BrowserConfig.defaultRows,
                                barHeight - 2);
            }
            if (menustyle != null)
                rightColor = menustyle.foreColors[2];
        }
        g.setClip(0, barY - theme2.lineHeight, barWidth, theme2.lineHeight);

        g.setFont(theme2.smallFont);
        if (okLabel != null) {
            g.setColor(leftColor);
            // Each button is at least BrowserConfig.defaultRows wide with its label centered: a
            // label 30 wide with defaultRows 40 is centered at x = 20, the cancel label at
            // barWidth - 20. Vertically, (lineHeight - font height) >> 1 centers the text.
            int lw = leftTextWidth < BrowserConfig.defaultRows ? BrowserConfig.defaultRows : leftTextWidth;
            g.drawString(okLabel, lw >> 1, y + ((barHeight - theme2.smallFont.getHeight()) >> 1), Graphics.TOP | Graphics.HCENTER);
        }
        if (cancelLabel != null) {
            g.setColor(rightColor);
            int rw = rightTextWidth < BrowserConfig.defaultRows ? BrowserConfig.defaultRows : rightTextWidth;
            g.drawString(cancelLabel, barWidth - (rw >> 1), y + ((barHeight - theme2.smallFont.getHeight()) >> 1),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void show2() {
        MainScreen.getInstance().pushItem(this);
    }

    /**
     * Replaces each backslash-n character pair with a real newline, but only when the first pair
     * lies past position 0; otherwise text stays unchanged. For the characters a, backslash, n, b
     * the pair is found at i = 2, giving "a", a newline and "b".
     */
    private void convertNewlines() {
        int i0 = text.indexOf("\\n");
        if (i0 > 0) {
            StringBuffer sbuf = new StringBuffer(text.length());
            int start = 0;
            int i;
            for (i = i0; i < text.length(); ++i) {
                if (text.charAt(i - 1) == '\\' && text.charAt(i) == 'n') {
                    sbuf.append(text.substring(start, i - 1));
                    sbuf.append('\n');
                    start = i + 1;
                }
            }
            if (start < text.length()) sbuf.append(text.substring(start));
            text = sbuf.toString();
        }
    }

    /**
     * Escapes are converted first so wrapping sees real newlines; lines are then fitted to the
     * dialog width minus 6 pixels in the default font.
     */
    public void wrapText() {
        convertNewlines();
        lines = TextUtil.wrapLines(text, BrowserConfig.defaultFont, dialogWidth - 6, dialogWidth - 6);
    }
}
