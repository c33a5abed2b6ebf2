/*
 * Callback that runs a file browser step on its target page: mode 0 loads and then shows the
 * roots, mode 1 opens the selection, and any other mode does nothing.
 */
package mellerix.ui;

import mellerix.browser.Callback;

class DeferredAction implements Callback {
   private final String label;
   private final int mode;
   private final FileBrowserPage target;

   DeferredAction(FileBrowserPage target, int mode) {
      this.target = target;
      this.label = null;
      this.mode = mode;
   }

   public void perform() {
      switch(this.mode) {
      case 0:
         FileBrowserPage.loadRoots(this.target);
         FileBrowserPage.showRoots(this.target);
         break;
      case 1:
         FileBrowserPage.openSelected(this.target);
      }

   }
}
