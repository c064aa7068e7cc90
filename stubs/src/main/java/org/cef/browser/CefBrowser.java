// Stand-in for JCEF: the native browser behind a JBCefBrowser.
package org.cef.browser;

import org.cef.callback.CefPdfPrintCallback;
import org.cef.misc.CefPdfPrintSettings;

public interface CefBrowser {
    /** The address of the page shown; null before one is loaded. */
    String getURL();

    /** Prints the page shown to a PDF file at [path]; [callback] is told the path and whether it worked. */
    void printToPDF(String path, CefPdfPrintSettings settings, CefPdfPrintCallback callback);
}
