/*
 * Collects the form items of a page, turns their values into name=value text and sends it. Items
 * are added in order with addItem. send may first ask whether to store a single password. doSend
 * then filters the items by kind and state, builds the text and dispatches it. In mode 1, raw
 * pairs go out through the item's screen or a RequestTask thread; in mode 2, the encoded query is
 * added to the url, or used as the body when the method is 2, and handed to
 * DxCommonBrowser.handleUpload. Mode 2 also keeps up to 30 slots of url, method and parameters:
 * setUrl, setHttpMethod, addParam and addPresetParam fill the current slot, and registerRequest
 * then binds a submitting component to it and moves on to the next slot.
 */
package mellerix.net2;

import mellerix.DxCommonBrowser;
import mellerix.ui2.TextItem;
import mellerix.ui2.ItemInfo;
import mellerix.ui2.CheckBox;
import mellerix.ui2.RadioBox;
import mellerix.ui2.TextInputField;
import mellerix.ui2.ActionButton;
import mellerix.ui2.BaseItem;
import mellerix.ui2.ValueItem;
import mellerix.ui2.PopupLabel;
import mellerix.ui.ItemSelectListener;
import mellerix.ui.Component;
import mellerix.ui.ItemListener;
import mellerix.ui.TextSource;
import mellerix.ui.ScrollablePanel;
import mellerix.ui.MessageBox;
import mellerix.ui.ItemActionListener;
import mellerix.ui.MainScreen;
import mellerix.BrowserConfig;
import mellerix.browser.TextUtil;
import mellerix.browser.BrowserHelper;
import mellerix.browser.Log;
import mellerix.UiStrings;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public class HttpRequest implements ItemSelectListener, ItemListener, ItemActionListener {
  private String url;
  private byte httpMethod;
  private byte responseType;
  private String encoding;
  private TextSource context;
  /**
   * Form items in the order they were added; replaceVariables, validate and doSend all walk this
   * list in that order.
   */
  private Vector items;
  private byte mode = 1;
  private ScrollablePanel pendingCommand = null;
  /**
   * Per-slot tables, indexed by the slot numbers stored in indexMap; they exist only in mode 2.
   */
  private Vector[] presetParams;
  private Vector[] params;
  private String[] urls;
  private byte[] methods;
  /**
   * Slot that setUrl, setHttpMethod, addParam and addPresetParam write to; registerRequest
   * advances it.
   */
  private int index;
  /**
   * Maps each registered submitting Component to its Integer slot; doSend looks up the submitting
   * item here.
   */
  public Hashtable indexMap;
  /**
   * Set only by a mode 2 constructor, so it holds the last mode 2 request created.
   */
  public static HttpRequest instance;

  public HttpRequest(String url, byte method, byte responseType, String encoding, byte mode) {
    this.url = url;
    this.httpMethod = method;
    this.responseType = responseType;
    this.encoding = encoding;
    // Shared by every item added through addItem as its default command.
    this.context = new TextSource("", 4, 1);
    this.mode = mode;
    this.items = new Vector();
    // mode 2 keeps url, method and params for up to 30 registered requests
    if (mode == 2) {
      this.presetParams = new Vector[30];
      this.params = new Vector[30];
      this.urls = new String[30];
      this.methods = new byte[30];
      this.indexMap = new Hashtable(30);
      HttpRequest.instance = this;
    }
  }

  /**
   * Prompt created by send; onItemSelected matches it by identity, so answers from any other
   * message box are ignored.
   */
  private MessageBox pendingPrompt;

  public void onItemSelected(MessageBox messageBox) {
    if (pendingPrompt == messageBox) {
      // result 1 sends and stores the credentials, result 2 sends without storing them
      if (pendingPrompt.getResult() == 1) {
        if (pendingRequest != null) {
          // An index of -1 selects type 1 and any other index type 2, the same choice onAction
          // makes; in mode 1, type 2 fetches through the screen and type 1 starts a thread.
          if (((Component) pendingRequest).index == -1) {
            doSend(pendingRequest, true, (byte) 1);
          } else {
            doSend(pendingRequest, true, (byte) 2);
          }
        }
      } else if (pendingPrompt.getResult() == 2) {
        if (pendingRequest != null) {
          if (((Component) pendingRequest).index == -1) {
            doSend(pendingRequest, false, (byte) 1);
          } else {
            doSend(pendingRequest, false, (byte) 2);
          }
        }
      }

      // Any other result keeps the prompt and request, so the same prompt can still be answered
      // later.
      if (pendingPrompt.getResult() == 1 ||
          pendingPrompt.getResult() == 2) {
        pendingRequest = null;
        pendingPrompt = null;
      }
    }
  }

  /**
   * Replaces each '$' reference, which runs to the next '&' or to the end, with the value of the
   * first item whose title equals the cleaned name. Example: in "a=$x&b=1", pos is 2 and end is 4,
   * so the span "$x" is cleaned and looked up. A span with no match becomes "undefined".
   */
  public String replaceVariables(String s) {
    String text = s;
    int pos = text.indexOf('$');

    int size = this.items.size();
    Object description = null;

    while (pos != -1) {
      int end = text.indexOf('&', pos);

      String v;
      // '&' cannot sit at index 0 here because a '$' precedes it, so end > 0 means an '&' was
      // found; otherwise end stays -1.
      if (end > 0) {
        v = text.substring(pos, end);
      } else {
        v = text.substring(pos);
      }

      v = BrowserHelper.cleanSymbolName(v);

      int i;
      for (i = 0; i < size; i++) {
        ItemInfo item = (ItemInfo) this.items.elementAt(i);

        // Buttons and unchecked BaseItems never supply values, so only selected options fill a
        // variable.
        if (item instanceof ActionButton ||
            item instanceof BaseItem && !((BaseItem) item).isChecked()) {
          continue;
        }

        if (item != null && item.getTitle() != null &&
            item.getTitle().equals(v)) {
          String value = item.getValue();

          // An item with a null value does not end the search; later items with the same title may
          // still match.
          if (value != null) {
            text = TextUtil.replaceRange(text, value, pos, end);
            v = value;
            break;
          }
        }
      }

      // i reaches size only when the loop ended without the break, so no item matched.
      if (i == size) {
        // no item supplies this variable
        v = "undefined";
        text = TextUtil.replaceRange(text, v, pos, end);
      }

      // go on after the inserted value, which may hold a '$' itself
      pos = text.indexOf('$', pos + v.length());
    }
    return text;
  }

  /**
   * A preset's value names an item through a '$' reference; doSend uses it to rename that item and
   * wrap its value. Outside mode 2 the call is ignored.
   */
  public void addPresetParam(String name, String v) {
    if (mode != 2) {
      return;
    }
    if (this.presetParams[index] == null) {
      this.presetParams[index] = new Vector(5);
    }
    this.presetParams[index].addElement(new String[] {name, v});
  }

  /**
   * Fixed pairs for the current slot; doSend appends them after the item values, and buildUrl uses
   * only these.
   */
  public void addParam(String name, String v) {
    if (mode != 2) {
      return;
    }
    if (this.params[index] == null) {
      this.params[index] = new Vector(5);
    }
    this.params[index].addElement(new String[] {name, v});
  }

  /**
   * Outside mode 2 this always answers true.
   */
  public boolean hasPresetParams() {
    if (mode != 2) {
      return true;
    }
    return this.presetParams[index] != null;
  }

  /**
   * Needs mode 2 and a url in the current slot. It rebuilds query from the slot's fixed params,
   * each encoded and followed by '&', and adds '?' to the stored url if it lacks one. Example: url
   * "/p" with one param encoding to a=1 gives "/p?a=1&".
   */
  public String buildUrl() {
    query = "";
    if (index >= 0 && params[index] != null) {
      for (int k = 0; k < this.params[index].size(); k++) {
        String[] param = (String[]) this.params[index].elementAt(k);

        query = query + TextUtil.encodeQuery(param[0]) + "=" +
            TextUtil.encodeQuery(param[1]) + "&";
      }
    }

    if (!urls[index].endsWith("?")) {
      urls[index] = urls[index] + "?";
    }

    return this.urls[index] + this.query;
  }

  /**
   * Call after filling the current slot. Once index reaches 29 it stays there, so every later
   * registration shares slot 29.
   */
  public void registerRequest(Component o) {
    if (mode != 2) {
      return;
    }
    this.indexMap.put(o, new Integer(index));

    if (index < 29) {
      index++;
    }
  }

  /**
   * Writes the current slot, so it needs mode 2 and belongs before registerRequest.
   */
  public void setUrl(String url) {
    this.urls[index] = url;
  }

  public void setHttpMethod(byte method) {
    this.methods[index] = method;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  /**
   * Active BaseItems are only listed; every other item also gets the shared context and this
   * object as its key handler.
   */
  public void addItem(Component item) {
    if (item instanceof BaseItem) {
      if (!((BaseItem) item).isActive()) {
        item.setDefaultCommand(this.context);
        item.setKeyHandler(this);
      }
    }
    else {
      item.setDefaultCommand(this.context);
      item.setKeyHandler(this);
    }


    this.items.addElement(item);
  }

  private String query;

  /**
   * In colorMode 1, exactly one password field defers the send until the prompt is answered in
   * onItemSelected, while none or several send without storing. colorMode 2 always stores the
   * credentials and other modes never do.
   */
  public void send(ItemInfo onSubmit, byte type) {
    if (BrowserConfig.colorMode == 1) {
      int passwordFields = 0, size = this.items.size();

      // count password fields (constraint 65536), stopping after the second one
      for (int i = 0; i < size; i++) {
        ItemInfo item = (ItemInfo) this.items.elementAt(i);

        if (!(item instanceof TextInputField)) {
          continue;
        }

        // The constraint must equal PASSWORD exactly, so a field with extra flags is not counted.
        // The counter rises only for password fields and the loop stops at 2, so passwordFields
        // ends as 0, 1 or 2.
        if (item.getConstraints() == TextField.PASSWORD && ++passwordFields > 1) {
          break;
        }
      }

      if (passwordFields == 1) {
        // a single password field: ask before sending
        pendingPrompt = MessageBox.create(UiStrings.getLabel(128),
                                        (byte) 3,
                                        (byte) 2);
        pendingPrompt.setListener((ItemSelectListener) this);
        pendingRequest = onSubmit;
      } else {
        doSend(onSubmit, false, type);
      }
    } else if (BrowserConfig.colorMode == 2) {
      doSend(onSubmit, true, type);
    } else {
      doSend(onSubmit, false, type);
    }
  }

  /**
   * Item that submitted while the password prompt is open; onItemSelected sends it and clears it.
   */
  private ItemInfo pendingRequest = null;

  /**
   * Returns false at the first BaseItem that disallows empty input and has a null or empty value.
   * Other items are ignored, and an empty list is valid.
   */
  public boolean validate() {
    boolean isValid = true;

    int size = this.items.size();
    for (int i = 0; i < size; i++) {
      Object item = this.items.elementAt(i);

      if (item == null || !(item instanceof BaseItem)) {
        continue;
      }

      BaseItem entry = (BaseItem) item;

      if (!entry.isEmptyAllowed() && (entry.getValue() == null || entry.getValue().length() == 0)) {
        isValid = false;
        break;
      }
    }
    return isValid;
  }

  /**
   * Items of the last doSend whose value was non-null at send time; doSend replaces all three
   * vectors on each call.
   */
  Vector files;
  /**
   * Multi-row text inputs as {title, value}; they are kept out of the query and the pairs.
   */
  Vector multiValues;
  /**
   * Raw "name=value" strings collected in mode 1.
   */
  Vector pairs;

  /**
   * Also receives whether to store the page's user name and password and the send type used in
   * mode 1.
   */
  public void doSend(ItemInfo onSubmit, boolean storeUserName,
                      byte type) {
    // Slot 0 holds the user name candidate and slot 1 the password found after it.
    String userAndPassword[] = new String[2];

    // The default is written back to the field, so later sends and the accessor see "utf-8".
    if (this.encoding == null) {
      this.encoding = "utf-8";
    }

    try {
      this.query = "";
      String value;

      int size;

      this.files = new Vector(2);
      this.multiValues = new Vector(2);
      this.pairs = new Vector(5);

      size = this.items.size();

      // Shadows the field: -1 unless mode 2 finds the submitting item in indexMap, in which case
      // the slot's url and method replace the constructor's.
      int index = -1;

      if (mode == 2) {
        Integer integer = (Integer) indexMap.get(onSubmit);

        if (integer != null) {
          index = integer.intValue();
        }

        if (index >= 0) {
          this.url = urls[index];
          this.httpMethod = this.methods[index];
        }
      }

      for (int i = 0; i < size; i++) {
        ItemInfo item = (ItemInfo) this.items.elementAt(i);

        // Untitled items are never sent.
        String k = item.getTitle();
        if (k == null) {
          continue;
        }

        value = item.getValue();
        if (value == null) {
          value = "";
        }

        // any other item before the password is found drops the remembered user name
        if (storeUserName && userAndPassword[1] == null && ! (item instanceof TextInputField)) {
          userAndPassword[0] = null;
        }

        // Radio boxes and check boxes are sent only when checked.
        if (item instanceof RadioBox) {
          if (!( (RadioBox) item).isChecked()) {
            continue;
          }
        }
        else if (item instanceof CheckBox) {
          if (!( (CheckBox) item).isChecked()) {
            continue;
          }
        }
        else if (item instanceof ActionButton ||
                 item instanceof ValueItem) { //send selected option only
          // Buttons and value items are sent only when they are the item that submitted.
          if (onSubmit != item) {
            continue;
          }
        }
        else if (item instanceof TextItem) {
          if (! ( (TextItem) item).isChecked()) {
            continue;
          }
        }
        else if (item instanceof PopupLabel) {
          // collected separately, not added to the query
          if (item.getValue() != null) {
            this.files.addElement(item);
          }
          continue;
        }
        else if (item instanceof TextInputField) {
          TextInputField input = (TextInputField) item;

          // Multi-row inputs skip both the query and credential tracking.
          if (input.getRows() > 1) {
            multiValues.addElement(new String[] {k, value});
            continue;
          }
          else {
            // A single-row non-password input seen before any password becomes the user name. A
            // password is taken only if a user name exists and no later item has the PASSWORD
            // constraint; otherwise the user name is dropped.
            if (storeUserName) {
              if (item.getConstraints() == TextField.PASSWORD && userAndPassword[0] != null) {
                // only the last password item in the page counts
                boolean found = true;

                if (i + 1 < size) {
                  for (int j = i + 1; j < size; j++) {
                    if ( ( (ItemInfo) this.items.elementAt(j)).getConstraints() ==
                        TextField.PASSWORD) {
                      found = false;
                      break;
                    }
                  }
                }

                if (found) {
                  userAndPassword[1] = item.getValue();
                }
                else {
                  userAndPassword[0] = null;
                }
              }
              else if (item.getConstraints() != TextField.PASSWORD &&
                       userAndPassword[1] == null) {
                userAndPassword[0] = item.getValue();
              }
            }
          }
        }

        // With presets for the slot, an item is sent only if a preset refers to it. The item is
        // then renamed to the preset's name, and the value is wrapped in the text before the '$'
        // and after the ')'. Example: preset value "id-$(x)-end" gives s 3 and s2 6, so a value of
        // 42 becomes "id-42-end".
        if (mode == 2 && index >= 0 &&
            this.presetParams[index] != null) {
          boolean found = false;

          for (int j = 0; j < this.presetParams[index].size(); j++) {
            String[] param = (String[]) this.presetParams[index].elementAt(j);

            if (! (k.equals(BrowserHelper.cleanSymbolName(param[1])))) {
              continue;
            }

            int s = param[1].indexOf('$');

            if (s > 0) {
              value = param[1].substring(0, s) + value;
            }

            int s2 = param[1].indexOf(')', s);

            if (s2 != -1 && s2 < param[1].length() - 1) {
              value = value + param[1].substring(s2 + 1);
            }

            k = param[0];
            found = true;
            break;
          }

          if (!found) {
            continue;
          }
        }

        // Outside mode 1, both query branches append the same URL-encoded "name=value&"; in mode 1
        // the pair is kept unencoded in pairs and logged.
        if (httpMethod != 2 && mode != 1) {
          this.query = this.query + TextUtil.urlEncode(k.getBytes(this.encoding)) +
              "=" +
              TextUtil.urlEncode(value.getBytes(this.encoding)) + "&";
        }
        else if (mode == 1) {
          this.pairs.addElement(k + "=" + value);
          Log.log(k + "=" + value);
        }
        else { //into another request
          this.query = this.query + TextUtil.urlEncode(k.getBytes(this.encoding)) +
              "=" +
              TextUtil.urlEncode(value.getBytes(this.encoding)) + "&";
        }
      }

      //store the param as a form
      if (storeUserName && userAndPassword[0] != null && userAndPassword[1] != null &&
          onSubmit instanceof Component) {
        BrowserHelper.storeFormEntry(((Component) onSubmit).
                                     findScreen().getHost(),
                                     userAndPassword[0],
                                     userAndPassword[1]);
      }

      // index stays -1 outside mode 2, so fixed params are appended only there, after all item
      // values.
      if (index >= 0 && this.params[index] != null) {
        for (int j = 0; j < this.params[index].size(); j++) {
          String[] param = (String[]) this.params[index].elementAt(j);

          if (httpMethod != 2 && mode != 1) {
            this.query = this.query +
                TextUtil.urlEncode(param[0].getBytes(this.encoding)) +
                "=" +
                TextUtil.urlEncode(param[1].getBytes(this.encoding)) + "&";
          }
          else if (mode == 1) {
            this.pairs.addElement(param[0] + "=" + param[1]);
          }
          else { //into another request
            this.query = this.query +
                TextUtil.urlEncode(param[0].getBytes(this.encoding)) +
                "=" +
                TextUtil.urlEncode(param[1].getBytes(this.encoding)) + "&";
          }
        }
      }
    }

    catch (Exception e) {
      // e.g. an encoding the phone lacks: send no partial query
      BrowserHelper.showErrorMessage(0);
      return;
    }

    // onSubmit must be a Component here. Type 2 fetches through its screen on the calling thread,
    // and any other type sends on a new thread.
    if (mode == 1) {
      if (type == 2) {
        Component item = (Component) onSubmit;
        item.findScreen().fetchItems(item.index, item.busyCount); //TODO():add support for command cancel
      }
      else { // send on a background thread
        Component item = (Component) onSubmit;

        new Thread(new RequestTask(this, item)).start();
      }
    }
    else if(mode == 2) {
      byte[] dataTosend = null;
      // The query always ends with '&', which is cut off. Example: "a=1&b=2&" is sent as
      // "a=1&b=2", as the body when the method is 2 and otherwise after '?' in the url.
      if (this.query.length() > 0) {
        if (this.httpMethod == 2) {
          try {
            dataTosend = this.query.substring(0, this.query.length() - 1).getBytes(
                this.encoding);
          }
          catch (UnsupportedEncodingException ex) {
          }
        }
        else {
          if (!this.url.endsWith("?")) {
            this.url = this.url + "?";
          }

          this.url = this.url + this.query.substring(0, this.query.length() - 1);
        }
      }
      // dataTosend is null for an empty query or when the query went into the url.
      DxCommonBrowser.instance.handleUpload(this.url, this.httpMethod,
                                            dataTosend, this.responseType,
                                            this.encoding);
    }
  }

  /**
   * Used by the reset command; each item's activate decides what it restores.
   */
  public void refreshItems() {
    for (int i = 0; i < this.items.size(); i++) {
      ( (ItemInfo) this.items.elementAt(i)).activate();
    }
  }

  /**
   * Command 2 validates and then sends with a type chosen by the button's index, and command 3
   * resets. A radio box becomes the only checked box among those with its title. A value item
   * sends at once as type 1, without validation.
   */
  public void onAction(TextSource context, Component item) {
    if (item instanceof ActionButton) {
      ActionButton button = (ActionButton) item;

      int commandId = button.getCommand();

      if (commandId == 2) { //do send
        if (this.validate()) {
          if (button.index == -1) {
            send( (BaseItem) item, (byte) 1);
          }
          else {
            send( (BaseItem) item, (byte) 2);
          }
        }
        else {
          BrowserHelper.showErrorMessage(12);
        }
      }
      else if (commandId == 3) { //reset
        refreshItems();
      }
    }
    else if (item instanceof RadioBox) { //remove previous checked status
      RadioBox radioBox = (RadioBox) item;

      for (int i = 0; i < this.items.size(); i++) {
        Object o = this.items.elementAt(i);
        BaseItem e = o instanceof BaseItem ? (BaseItem) o : null;
        // Radio boxes sharing a title form one group; only the first checked one is cleared, which
        // may be the clicked box itself before it is set again.
        if (e instanceof RadioBox && e.getTitle().equals(radioBox.getTitle())) {
          if (e.isChecked()) {
            e.setChecked(false);
            e.repaint2();
            break;
          }
        }
      }

      //set the new checked radiobox
      radioBox.setChecked(true);

      radioBox.repaint2();
      return;
    }
    else if (item instanceof ValueItem) {
      send( (ItemInfo) item, (byte) 1);
    }
  }

  public void commandAction(Command command, Displayable displayable) {
  }

  /**
   * A left or right game action removes the pending command from the main screen.
   */
  public void onItemSelect(int itemIndex, Component item) {
    if (pendingCommand != null) {
      switch (MainScreen.getInstance().getGameAction(itemIndex)) {
        case Canvas.LEFT:
        case Canvas.RIGHT:
          MainScreen.getInstance().detachItem(pendingCommand);
          pendingCommand = null;
      }
    }
  }

  public boolean onItemHold(int itemIndex, Component item) {
    return false;
  }

  public void onItemRelease(int itemIndex, Component item) {
  }

  /**
   * Package accessors for the current request values, which doSend may have replaced with a mode 2
   * slot's url and method.
   */
  static String getUrl(HttpRequest request) {
    return request.url;
  }

  static byte getHttpMethod(HttpRequest request) {
    return request.httpMethod;
  }

  static byte getResponseType(HttpRequest request) {
    return request.responseType;
  }

  static String getEncoding(HttpRequest request) {
    return request.encoding;
  }


}
