/*
 * Contract for a host that shows and hides full-screen custom views from a WebChromeClient, is
 * told before a layout comes to the front, and is asked to close.
 */
package cn.fensadex.browser;

import android.view.View;
import android.webkit.WebChromeClient;

public interface CustomViewListener {
    void onShowCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();

    void beforeTopFront(View layout);

    void onClose();
}
