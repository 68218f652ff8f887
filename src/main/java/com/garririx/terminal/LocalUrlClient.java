package com.garririx.terminal;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the WebView on the local server: the engine's own pages load
 * normally, while any other link opens in an external app instead.
 */
public final class LocalUrlClient extends WebViewClient {
  public final MainActivity activity;

  public LocalUrlClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri url = request.getUrl();
    boolean local = "127.0.0.1".equals(url.getHost()) && url.getPort() == 47830;
    if (!local) {
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
      } catch (Exception ignored) {
        // No app can open the link, drop the navigation quietly.
      }
      // true cancels the WebView load, even when no app took the link.
      return true;
    }
    // false lets the WebView load the local page itself.
    return false;
  }
}
