/*
 * Shows a menu screen that has two cached instances, chosen by mode. Mode 1 keeps the two option
 * entries, and OK copies either the focused text or the focused link. Mode 2 replaces the entries
 * with lines about the current page and the runtime's memory. Its detail command passes the value
 * part of the selected line to HistoryForm. Close, and OK in either mode, hand the display back
 * through MainScreen.restoreCurrent.
 */
package mellerix.ui;

import mellerix.UiStrings;
import mellerix.browser.BrowserHelper;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MemoryInfoList extends List
  implements CommandListener
{
  private Command okCommand = new Command(UiStrings.getLabel(1), Command.OK, 1);
  
  private Command closeCommand = new Command(UiStrings.getLabel(13), Command.BACK, 2);
  
  private Command detailCommand = new Command(UiStrings.getLabel(131), Command.ITEM, 1);
  
  /**
   * Set to 1 by getBasicInstance and to 2 by getDetailInstance, and it selects both the entries
   * built and how OK behaves.
   */
  private int mode;
  
  public static final String[] options = { UiStrings.getLabel(183), UiStrings.getLabel(152) };
  
  private static MemoryInfoList basicInstance;
  
  private static MemoryInfoList detailInstance;
  
  MemoryInfoList(int mode)
  {
    super(UiStrings.getLabel(131), List.IMPLICIT, options, null);
    this.mode = mode;
    
    addCommand(this.okCommand);
    addCommand(this.closeCommand);
    // Only mode 2 gets the detail command, the other title and the info lines; any other mode
    // shows the option entries passed to super.
    if (this.mode != 1 && this.mode == 2)
    {
      addCommand(this.detailCommand);
      setTitle(UiStrings.getLabel(184));
      
      fillMemoryInfo();
    }
    setCommandListener(this);
  }
  
  private void fillMemoryInfo()
  {
    deleteAll();
    
    Component item = MainScreen.getInstance().getFirstItem();
    if ((item instanceof BrowserPage))
    {
      BrowserPage page = (BrowserPage)item;
      // Each entry is written as "label: \n value" so that the detail command can cut it at the
      // first newline.
      append(UiStrings.getLabel(132) + ": \n" + page.getLabel(), null);
      
      append(UiStrings.getLabel(133) + ": \n" + page.getUrl(), null);
      
      append(UiStrings.getLabel(136) + ": \n" + BrowserHelper.formatLongSize(page.focusIndex), null);
      
      append(UiStrings.getLabel(134) + ": \n" + BrowserHelper.formatLongSize(Runtime.getRuntime().totalMemory()), null);
      
      // The collector is requested right before freeMemory is read, so the free figure is taken
      // after that request rather than before it.
      System.gc();append(UiStrings.getLabel(135) + ": \n" + BrowserHelper.formatLongSize(Runtime.getRuntime().freeMemory()), null);
    }
  }
  
  public static MemoryInfoList getBasicInstance()
  {
    if (basicInstance == null) {
      basicInstance = new MemoryInfoList(1);
    }
    return basicInstance;
  }
  
  /**
   * After the first call, the cached list is refilled on each call so it shows the page and memory
   * figures of the moment; the basic instance is built once and reused unchanged.
   */
  public static MemoryInfoList getDetailInstance()
  {
    if (detailInstance == null) {
      detailInstance = new MemoryInfoList(2);
    } else {
      detailInstance.fillMemoryInfo();
    }
    return detailInstance;
  }
  
  public void commandAction(Command command, Displayable displayable)
  {
    if (command == this.closeCommand)
    {
      MainScreen.getInstance().restoreCurrent();
    }
    else if (command == this.okCommand)
    {
      // Index 0 copies the focused text and index 1 the focused link; in mode 2 OK only returns.
      if (this.mode == 1)
      {
        if (getSelectedIndex() == 0) {
          BrowserHelper.copyFocusedText();
        } else if (getSelectedIndex() == 1) {
          BrowserHelper.copyFocusedLink();
        }
      }
      MainScreen.getInstance().restoreCurrent();
    }
    else if (command == this.detailCommand && getSelectedIndex() >= 0)
    {
      String s = getString(getSelectedIndex());
      HistoryForm.add(s.substring(s.indexOf('\n') + 1));
    }
  }
}
