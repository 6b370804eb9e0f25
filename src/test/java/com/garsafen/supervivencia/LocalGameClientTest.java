/*
 * Tests for the LocalGameClient that the launched activity installs on its web view. Fake requests
 * are built with a chosen URL, method and frame, and are passed straight to the client. The first
 * test checks which bundled asset requests are served and which get 404 or 403. The second follows
 * the navigation rules after the game page finishes: one pages.dev room URL is let through to the
 * network, and other sites are blocked or sent back to the game.
 */
package com.garsafen.supervivencia;

import static com.garsafen.supervivencia.GameActivity.GAME_URL;
import static com.garsafen.supervivencia.LocalGameClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalGameClientTest {
  /**
   * JUnit makes a new instance for each test, so every test gets a freshly launched activity and
   * client.
   */
  private final GameActivity activity = GameActivityTest.launch().get();
  private final WebView view = GameActivityTest.gameView(activity);
  private final LocalGameClient client = (LocalGameClient) shadowOf(view).getWebViewClient();

  private static WebResourceRequest request(String url, String method, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      // Gesture and redirect are fixed, so only the URL, method and frame vary between cases.
      public boolean hasGesture() { return true; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /**
   * Used for subresource requests. It assumes the client always returns a response, since a null
   * would throw here.
   */
  private int status(String url, String method) {
    return client.shouldInterceptRequest(view, request(url, method, false)).getStatusCode();
  }

  @Test
  public void servesOnlyListedAssetsFromTheBundledOrigin() throws Exception {
    WebResourceResponse page = client.shouldInterceptRequest(view, request(BUNDLED_INDEX, "GET", true));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    // The served body must match the packaged asset byte for byte.
    try (InputStream asset = activity.getAssets().open("coop/index.html"); InputStream body = page.getData()) {
      assertArrayEquals(asset.readAllBytes(), body.readAllBytes());
    }
    assertEquals(404, status(BUNDLED_ORIGIN + "/coop/app.js", "GET"));
    assertEquals(403, status(BUNDLED_INDEX, "POST"));
    // The percent-encoded path is refused even though it decodes to the listed index, so only the
    // exact path is matched.
    assertEquals(403, status(BUNDLED_ORIGIN + "/coop/%69ndex.html", "GET"));
    assertEquals(403, status(BUNDLED_ORIGIN + "/index.html", "GET"));
    // A non-default port or plain http on the same host is refused, so the scheme, host and port
    // must all match the bundled origin.
    assertEquals(403, status("https://appassets.androidplatform.net:8443/coop/index.html", "GET"));
    assertEquals(403, status("http://appassets.androidplatform.net/coop/index.html", "GET"));
  }

  @Test
  public void pinsOnePagesSiteFromTheGameAndKeepsOthersOut() {
    String pages = "https://mi-sala.pages.dev/?sala=AbCdE12345", other = "https://otra.pages.dev/";
    // Finishing GAME_URL runs PREPARE_MENU and, in what follows, lets main-frame navigation to the
    // room URL pass. Interception returns null for it, so the web view fetches it itself.
    client.onPageFinished(view, GAME_URL);
    assertEquals(GameActivity.PREPARE_MENU, shadowOf(view).getLastEvaluatedJavascript());
    assertFalse(client.shouldOverrideUrlLoading(view, request(pages, "GET", true)));
    assertNull(client.shouldInterceptRequest(view, request(pages, "GET", true)));
    assertTrue(client.shouldOverrideUrlLoading(view, request(other, "GET", true)));
    assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/"));
    assertEquals(403, client.shouldInterceptRequest(view, request(other, "GET", true)).getStatusCode());
    // The same room URL is still overridden when the request is not for the main frame.
    assertTrue(client.shouldOverrideUrlLoading(view, request(pages, "GET", false)));

    // With the view now on another site, a new finish event does not let the room URL through.
    // RETURN_TO_SOLO is overridden without loading anything.
    view.loadUrl(other);
    client.onPageFinished(view, GAME_URL);
    assertTrue(client.shouldOverrideUrlLoading(view, pages));
    assertTrue(client.shouldOverrideUrlLoading(view, RETURN_TO_SOLO));
    assertEquals(other, shadowOf(view).getLastLoadedUrl());
    // Only when a foreign page starts does the client load GAME_URL again.
    client.onPageStarted(view, other, null);
    assertEquals(GAME_URL, shadowOf(view).getLastLoadedUrl());

    view.loadUrl(BUNDLED_INDEX + "?coop=1");
    // From the bundled coop page, a main-frame RETURN_TO_SOLO request is overridden and loads
    // GAME_URL.
    assertTrue(client.shouldOverrideUrlLoading(view, request(RETURN_TO_SOLO, "GET", true)));
    assertEquals(GAME_URL, shadowOf(view).getLastLoadedUrl());
  }
}
