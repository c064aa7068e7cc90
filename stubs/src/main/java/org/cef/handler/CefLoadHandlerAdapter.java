// Stand-in for JCEF: a load handler that ignores what it does not override.
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;

public abstract class CefLoadHandlerAdapter implements CefLoadHandler {
    @Override public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {}
}
