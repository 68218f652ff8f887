/*
 * Checks LocalUrlClient's shouldOverrideUrlLoading. URLs on the local server return false and stay
 * in the WebView. Any other URL returns true and goes out as an ACTION_VIEW intent, and when no
 * app can open it the link is dropped without an exception.
 */
package com.garririx.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalUrlClientTest {
  private MainActivity activity;
  private WebViewClient client;

  @Before
  public void openWithNotificationsGranted() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    client = shadowOf(activity.webView).getWebViewClient();
  }

  @Test
  public void localLinksStayAndOthersOpenOutside() {
    // Returning false lets the WebView load the URL itself, and no outside activity may be
    // started.
    assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("http://127.0.0.1:47830/trades")));
    assertNull(shadowOf(activity).getNextStartedActivity());

    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/help")));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("https://example.org/help"), view.getData());
  }

  @Test
  public void aLinkNothingCanOpenIsDroppedQuietly() {
    // checkActivities makes starting an unresolvable intent throw, so the client must catch that
    // failure, still return true and start nothing.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/help")));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  private static WebResourceRequest request(String url) {
    // The proxy answers every WebResourceRequest method with the parsed Uri. Only getUrl fits that
    // type; any other method the client calls would throw ClassCastException.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
      new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
  }
}
