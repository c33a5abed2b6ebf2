/*
 * Runnable that sends one HttpRequest through the browser's form submission on whichever thread
 * runs it. The component supplies the cookie host, and the page containing that component supplies
 * the cookie domain.
 */
package mellerix.net2;

import mellerix.DxCommonBrowser;
import mellerix.ui.BrowserPage;
import mellerix.ui.Component;

public class RequestTask implements Runnable {

    private final HttpRequest request;
    private final Component item;

    public RequestTask(HttpRequest request, Component item) {
        this.request = request;
        this.item = item;
    }

    public void run() {
        // findScreen can return null when the component is on no page; the cookie domain is then
        // passed as null.
        BrowserPage page = this.item.findScreen();
        DxCommonBrowser.instance.submitForm(HttpRequest.getUrl(this.request), this.item.cookieHost,
                page == null ? null : page.cookieDomain, HttpRequest.getHttpMethod(this.request), null,
                HttpRequest.getResponseType(this.request), HttpRequest.getEncoding(this.request),
                this.request.files, this.request.multiValues, this.request.pairs);
    }
}
