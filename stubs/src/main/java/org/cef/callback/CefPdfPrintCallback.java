// Stand-in for JCEF: told when printing to PDF ended.
package org.cef.callback;

public interface CefPdfPrintCallback {
    void onPdfPrintFinished(String path, boolean ok);
}
