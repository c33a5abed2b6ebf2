/*
 * Horizontal tab strip across the screen width. addTab records each title with a pixel width of
 * text plus 12, and an optional list of content Blocks kept in step with it. invalidate and
 * computeVisibleRange choose the window firstVisible to lastVisible of tabs that fit within the
 * bar width less 30, each tab taking its width plus a 3 pixel gap. Left and right keys or taps
 * change selected2, flip the setSelected state of the old and new Blocks and report direction 1 or
 * 2 to the listener.
 */
package mellerix.ui;

import mellerix.browser.BrowserHelper;
import mellerix.skin.ImageEntry;
import mellerix.skin.SkinManager;
import mellerix.skin.WidgetStyle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TabBar extends Component {
   /**
    * Titles in tab order, parallel to tabWidths and, when present, tabItems.
    */
   protected Vector items;
   public Vector tabItems;
   /**
    * Integer width of each tab in pixels.
    */
   protected Vector tabWidths;
   /**
    * Inclusive index range of the tabs drawn.
    */
   protected int firstVisible;
   protected int lastVisible;
   public int selected2;
   protected ByteListener listener;
   /**
    * Sum of the tab widths, without gaps.
    */
   protected int totalWidth = 0;
   /**
    * Extra padding added on both sides of each tab when drawing and hit testing.
    */
   protected int tabGap = 0;
   /**
    * Tab selected before the last change, or -1 when a key press changed nothing.
    */
   public int previousIndex = -1;

   public TabBar() {
      this(MainScreen.getTheme().getFont());
   }

   public TabBar(Font font) {
      this.font = font;
      // Height is the font height plus 8, the same height paint gives each tab.
      this.setSize(MainScreen.getInstance().getWidth(), font.getHeight() + 8);
   }

   public void setFont(Font font) {
      this.setHeight(font.getHeight() + 8);
      super.setFont(font);
   }

   public boolean isFocusable() {
      return true;
   }

   public void setListener(ByteListener listener) {
      this.listener = listener;
   }

   /**
    * Rebuilds the visible window around selected2 when items exist and either the bar is not dirty
    * or force is set; force also sets everFocused, which paint requires.
    */
   public void invalidate(boolean force) {
      if(this.items != null && this.tabWidths != null) {
         if(!this.dirty || force) {
            if(!this.everFocused && force) {
               this.everFocused = true;
            }

            int used = 3;
            int barWidth = this.getWidth2();
            int count = this.tabWidths.size();
            this.firstVisible = 0;
            this.lastVisible = count - 1;
            // An out-of-range selection falls back to the first tab.
            if(this.selected2 >= count) {
               this.selected2 = 0;
            }

            int start = this.selected2;

            // Example: bar width 200 gives a limit of 170; with widths of 50 and selected2 3, used
            // runs 3, 56, 109, 162, 215 at index 0, so firstVisible becomes 1 and lastVisible
            // stays at 3.
            for(int index = start; index >= 0; --index) {
               used += ((Integer)this.tabWidths.elementAt(index)).intValue();
               used += 3;
               if(used > barWidth - 30) {
                  this.firstVisible = index + 1;
                  break;
               }
            }

            // If the leftward walk left room, the window extends right until the limit; otherwise
            // it ends at the selected tab.
            if(used < barWidth - 30) {
               start = this.selected2 + 1;

               for(int index = start; index < count; ++index) {
                  used += ((Integer)this.tabWidths.elementAt(index)).intValue();
                  used += 3;
                  if(used > barWidth - 30) {
                     this.lastVisible = index - 1;
                     break;
                  }
               }
            } else {
               this.lastVisible = this.selected2;
            }

            this.dirty = true;
         }
      }
   }

   /**
    * Creates the lists on first use; creating tabWidths also resets totalWidth.
    */
   public void addTab(String title) {
      if(this.items == null) {
         this.items = new Vector(5);
      }

      if(this.tabWidths == null) {
         this.totalWidth = 0;
         this.tabWidths = new Vector(5);
      }

      this.items.addElement(title);
      int tabWidth = this.font.stringWidth(title) + 12;
      this.totalWidth += tabWidth;
      this.tabWidths.addElement(new Integer(tabWidth));
   }

   /**
    * Ignores a null title or content. The first call creates tabItems and always selects the new
    * tab; when selecting, the old block gets setSelected(true, false) and the new one
    * setSelected(false, false).
    */
   public void addTab(String title, Block content, boolean select) {
      if(title != null && content != null) {
         this.addTab(title);
         boolean selectNew = select;
         if(this.tabItems == null) {
            this.tabItems = new Vector(5);
            selectNew = true;
         }

         this.tabItems.addElement(content);
         if(selectNew) {
            // selected2 still names the old tab here; on the first call with selected2 0 it is the
            // new content itself and is skipped.
            Block current = (Block)this.tabItems.elementAt(this.selected2);
            if(current != null && current != content) {
               current.setSelected(true, false);
            }

            content.setSelected(false, false);
            this.selected2 = this.tabItems.size() - 1;
         } else {
            content.setSelected(true, false);
         }

      }
   }

   /**
    * Going forward keeps firstVisible and extends lastVisible as far as fits; going back keeps
    * lastVisible and pulls firstVisible back, with the same start, gaps and limit as invalidate.
    */
   protected void computeVisibleRange(boolean forward) {
      int used = 3;
      int barWidth = this.getWidth2();
      if(forward) {
         int count = this.tabWidths.size();
         this.lastVisible = count - 1;

         for(int index = this.firstVisible; index < count; ++index) {
            used += ((Integer)this.tabWidths.elementAt(index)).intValue();
            used += 3;
            if(used > barWidth - 30) {
               this.lastVisible = index - 1;
               return;
            }
         }

      } else {
         this.firstVisible = 0;

         for(int index = this.lastVisible; index >= 0; --index) {
            used += ((Integer)this.tabWidths.elementAt(index)).intValue();
            used += 3;
            if(used > barWidth - 30) {
               this.firstVisible = index + 1;
               break;
            }
         }

      }
   }

   /**
    * Direction 1 moves left and 2 right. At either end previousIndex stays -1, so the Block
    * updates and repaint are skipped, but the listener is still told.
    */
   protected void moveSelection(byte direction) {
      this.previousIndex = -1;
      if(direction == 1) {
         if(this.selected2 > 0) {
            // When the selection sits on the window's edge the window shifts by one tab and is
            // recomputed from that edge.
            if(this.selected2 == this.firstVisible) {
               this.firstVisible = this.selected2 - 1;
               this.computeVisibleRange(true);
            }

            this.previousIndex = this.selected2;
            this.selected2--;
         }
      } else if(direction == 2) {
         if(this.selected2 < this.items.size() - 1) {
            if(this.selected2 == this.lastVisible) {
               this.lastVisible = this.selected2 + 1;
               this.computeVisibleRange(false);
            }

            this.previousIndex = this.selected2;
            this.selected2++;
         }
      }

      Block block;
      if(this.tabItems != null && this.previousIndex >= 0) {
         block = (Block)this.tabItems.elementAt(this.previousIndex);
         if(block != null && block.getChildCount() > 0) {
            block.setSelected(true, true);
         }

         block = (Block)this.tabItems.elementAt(this.selected2);
         if(block != null && block.getChildCount() > 0) {
            block.setSelected(false, true);
         }

         this.repaint2();
      }

      if(this.listener != null) {
         this.listener.onValue(direction);
      }

   }

   /**
    * A press on a bar that is not selected only calls show.
    */
   protected void onPointerPressed(int x, int y) {
      if(!this.isSelected()) {
         this.show();
      } else {
         super.onPointerPressed(x, y);
      }

   }

   /**
    * Hit tests x against the visible tabs, each spanning its width plus 3 plus twice tabGap and
    * starting 3 pixels before the previous end; with widths 40 and 50 and tabGap 0, tab 0 covers 0
    * to 43 and tab 1 covers 40 to 96, so the earlier tab wins the overlap.
    */
   protected void onPointerReleased(int x, int y) {
      if(this.isSelected()) {
         int tabStart = 0;
         int tabEnd = 0;
         this.previousIndex = this.selected2;
         int direction = 1;

         for(int index = this.firstVisible; index <= this.lastVisible; ++index) {
            tabEnd += ((Integer)this.tabWidths.elementAt(index)).intValue() + 3 + this.tabGap * 2;
            if(x <= tabEnd && x >= tabStart && this.selected2 != index && this.selected2 >= 0) {
               if(this.tabItems != null) {
                  Block block = (Block)this.tabItems.elementAt(this.selected2);
                  if(block != null && block.getChildCount() > 0) {
                     block.setSelected(true, true);
                  }

                  block = (Block)this.tabItems.elementAt(index);
                  if(block != null && block.getChildCount() > 0) {
                     block.setSelected(false, true);
                  }
               }

               // Direction uses moveSelection's codes: 2 when the tapped tab is right of the old
               // selection, else 1.
               if(index > this.selected2) {
                  direction = 2;
               }

               this.selected2 = index;
               this.repaint2();
               if(this.listener != null) {
                  this.listener.onValue((byte)direction);
               }
               break;
            }

            tabStart = tabEnd - 3;
         }

      } else {
         super.onPointerReleased(x, y);
      }
   }

   /**
    * The game action is mapped through toCommandCode before being compared with LEFT and RIGHT;
    * other keys go to the parent.
    */
   public boolean handleKey(int keyCode) {
      switch(BrowserHelper.toCommandCode(MainScreen.getInstance().getGameAction(keyCode))) {
      case Canvas.LEFT:
         this.moveSelection((byte)1);
         return true;
      case Canvas.RIGHT:
         this.moveSelection((byte)2);
         return true;
      default:
         return super.handleKey(keyCode);
      }
   }

   /**
    * Draws nothing until everFocused is set or while the window is empty. Tabs left of the clip
    * are skipped but still advance x, and drawing stops at the first tab past the clip's right
    * edge.
    */
   public void paint(Graphics graphics) {
      if(this.everFocused && this.firstVisible <= this.lastVisible) {
         graphics.setFont(this.font);
         SkinManager theme = MainScreen.getTheme();
         int barWidth = this.getWidth2();
         int barHeight = this.getHeight2();
         graphics.getTranslateX();
         graphics.getTranslateY();
         int clipX = graphics.getClipX();
         graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         graphics.getClipHeight();
         int count = this.items.size();
         if(count == 0) {
            return;
         }

         int fontHeight = this.font.getHeight();
         int x = 3 + this.tabGap;
         int tabHeight = fontHeight + 8;
         int styleIndex = 0;
         int textColor = theme.tableZero2Color;
         int top = 3;
         // With a cached tabbar style, tabs use style state 1 for the selected tab while the bar
         // is selected, 0 for it otherwise and 3 for other tabs, and the text color comes from the
         // same state.
         WidgetStyle tabStyle = (WidgetStyle)SkinManager.widgetCache.get("tabbar");

         for(int index = this.firstVisible; index <= this.lastVisible; ++index) {
            String title = (String)this.items.elementAt(index);
            int tabWidth = ((Integer)this.tabWidths.elementAt(index)).intValue();
            if(x + tabWidth + 3 < clipX) {
               x += tabWidth + 3 + this.tabGap * 2;
            } else {
               if(x + tabWidth + 3 + this.tabGap > clipX + clipWidth) {
                  break;
               }

               if(index == this.selected2) {
                  if(tabStyle != null) {
                     if(this.selected) {
                        styleIndex = 1;
                     } else {
                        styleIndex = 0;
                     }
                  } else if(!this.selected) {
                     // Without a style the selected tab is drawn one pixel right of the others,
                     // with the table gradient and border color while the bar is selected and the
                     // list header gradient otherwise.
                     BrowserHelper.drawRoundedFrame(graphics, theme.listHeaderGradient, theme.tableColor, x + 1, top, tabWidth, tabHeight, 1, false, (byte)2);
                  } else {
                     BrowserHelper.drawRoundedFrame(graphics, theme.tableGradient, theme.tableBorderColor, x + 1, top, tabWidth, tabHeight, 2, false, (byte)2);
                  }
               } else if(tabStyle != null) {
                  styleIndex = 3;
               } else {
                  BrowserHelper.drawRoundedFrame(graphics, theme.tableStripeGradient, theme.tableColor, x, top, tabWidth, tabHeight, 1, false, (byte)2);
               }

               if(tabStyle != null) {
                  if(tabStyle.imageNames[styleIndex] != null) {
                     BrowserHelper.drawTextElement(graphics, theme, tabStyle.imageNames[styleIndex], tabStyle.vertFormats[styleIndex], tabStyle.horzFormats[styleIndex], x, top, tabWidth, barHeight - top);
                  }

                  textColor = tabStyle.foreColors[styleIndex];
               }

               graphics.setColor(textColor);
               // Text is indented 6 pixels, half of the 12 added to each tab width.
               graphics.drawString(title, x + 6, 4, Graphics.TOP | Graphics.LEFT);
               x += tabWidth + 3 + this.tabGap * 2;
            }
         }

         // scroll arrows only when some tabs are hidden
         if(barWidth - 8 - 6 - 12 - 6 < clipX + clipWidth && (this.firstVisible > 0 || this.lastVisible < count - 1)) {
            // Each arrow uses state 0 when tabs are hidden on its side and state 3 otherwise.
            WidgetStyle leftStyle = (WidgetStyle)SkinManager.widgetCache.get("tabbar_arrow_left");
            if(leftStyle != null) {
               int state = this.firstVisible > 0 ? 0 : 3;
               ImageEntry image = (ImageEntry)SkinManager.imageCache.get(leftStyle.imageNames[state]);
               // Skin arrows are placed from the right: the right arrow 8 pixels in, the left one
               // a further 12 plus its width, both 8 pixels above the tab bottom.
               BrowserHelper.drawBoxElement(graphics, theme, leftStyle, (byte)state, barWidth - 8 - image.width - 12 - image.width, tabHeight - image.height - 8, image.width, image.height);
            } else {
               // Fallback arrows are 6 by 11 at the same offsets, in tableZeroColor when more tabs
               // lie that way and tableLineColor otherwise.
               BrowserHelper.drawArrow(graphics, barWidth - 8 - 6 - 12 - 6, tabHeight - 11 - 8, 6, 11, this.firstVisible > 0 ? theme.tableZeroColor : theme.tableLineColor, (byte)0);
            }

            WidgetStyle rightStyle = (WidgetStyle)SkinManager.widgetCache.get("tabbar_arrow_right");
            if(rightStyle != null) {
               int state = this.lastVisible == count - 1 ? 3 : 0;
               ImageEntry image = (ImageEntry)SkinManager.imageCache.get(rightStyle.imageNames[state]);
               BrowserHelper.drawBoxElement(graphics, theme, rightStyle, (byte)state, barWidth - 8 - image.width, tabHeight - image.height - 8, image.width, image.height);
            } else {
               BrowserHelper.drawArrow(graphics, barWidth - 8 - 6, tabHeight - 11 - 8, 6, 11, this.lastVisible == count - 1 ? theme.tableLineColor : theme.tableZeroColor, (byte)1);
            }
         }

      }
   }
}
