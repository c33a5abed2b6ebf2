/*
 * Receives request status codes, response screens, optionally with their page parser, and typed
 * data.
 */
package mellerix.net2;

import mellerix.ui.WidgetGroup;

public interface Callback {
  void onStatus(int status);
  void onResponse(WidgetGroup screen);
  void onResponseWith(WidgetGroup screen, WmlPageParser parser);
  void onData(int dataType, Object data);
}
