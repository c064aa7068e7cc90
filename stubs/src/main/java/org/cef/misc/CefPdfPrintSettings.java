// Stand-in for JCEF: how a page is printed to PDF.
package org.cef.misc;

public class CefPdfPrintSettings {
    /** Print background colours and images. */
    public boolean print_background;
}
