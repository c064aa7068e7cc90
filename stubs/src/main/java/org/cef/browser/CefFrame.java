// Stand-in for JCEF: a frame of a page.
package org.cef.browser;

public interface CefFrame {
    boolean isMain();
}
