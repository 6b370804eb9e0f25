/*
 * Restricts the game WebView's top-level pages to the asset game page, the bundled co-op entry
 * page and one pages.dev site chosen at runtime, and serves co-op files from app assets. The first
 * matching pages.dev URL navigated to from the game page becomes selectedHost; only that subdomain
 * then passes allowed() until the game page finishes loading again and clears it. The override and
 * onPageStarted callbacks turn other main-frame URLs away, shouldInterceptRequest answers 403 or
 * serves assets for the appassets origin, and onPageFinished injects the menu script into allowed
 * pages.
 */
package com.garsafen.supervivencia;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/** Keeps the play WebView inside local assets or one explicit fixed Pages site. */
final class LocalGameClient extends WebViewClient {
  static final String PAGES_URL = "^https://([a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)\\.pages\\.dev(?::443)?(?:/(?:index\\.html)?)?(?:\\?sala=[A-Za-z0-9]{10})?$";
  static final String BUNDLED_ORIGIN = "https://appassets.androidplatform.net";
  static final String BUNDLED_INDEX = BUNDLED_ORIGIN + "/coop/index.html";
  static final String RETURN_TO_SOLO = BUNDLED_ORIGIN + "/coop/volver";
  /**
   * Full-match names only: no dots or slashes inside a name, so no subdirectories or "..".
   */
  private static final String ASSET_PATH =
      "/coop/(?:[a-z][a-z0-9-]*\\.(?:js|css|html)|assets/[a-z0-9-]+\\.(?:png|webp|woff2)|vendor/supabase\\.js)";
  private final AssetManager assets;
  /**
   * Volatile because shouldInterceptRequest runs off the UI thread while the other callbacks run
   * on it.
   */
  private volatile String selectedHost;

  LocalGameClient(AssetManager assets) { this.assets = assets; }

  private boolean bundledEntry(String url) {
    // Exact matches only; any other query or fragment is refused.
    return BUNDLED_INDEX.equals(url) || (BUNDLED_INDEX + "?coop=1").equals(url);
  }

  private WebResourceResponse deny() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
        Collections.singletonMap("Cache-Control", "no-store"), null);
  }

  private WebResourceResponse bundledAsset(WebResourceRequest request) {
    String path = request.getUrl().getEncodedPath();
    if (!"GET".equals(request.getMethod()) || path == null || !path.matches(ASSET_PATH))
      return deny();
    // ASSET_PATH admits only these extensions, so png is the remaining case, e.g.
    // "/coop/assets/x.webp" gives image/webp.
    String type = path.endsWith(".html") ? "text/html" : path.endsWith(".js")
        ? "application/javascript" : path.endsWith(".css") ? "text/css"
        : path.endsWith(".woff2") ? "font/woff2" : path.endsWith(".webp")
        ? "image/webp" : "image/png";
    try {
      // Drops the leading slash, so "/coop/app.js" opens asset "coop/app.js".
      InputStream body = assets.open(path.substring(1));
      String encoding = type.startsWith("text/") || path.endsWith(".js") ? "UTF-8" : null;
      return new WebResourceResponse(type, encoding, 200, "OK",
          Collections.singletonMap("Cache-Control", "no-store"), body);
    } catch (IOException missing) {
      return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
          Collections.singletonMap("Cache-Control", "no-store"), null);
    }
  }

  private String slug(String url) {
    // The pattern is anchored, so replacing with $1 reduces the whole URL to its subdomain.
    return url == null || !url.matches(PAGES_URL) ? null : url.replaceFirst(PAGES_URL, "$1");
  }

  private boolean allowed(String url) {
    return GameActivity.GAME_URL.equals(url) || bundledEntry(url)
        || slug(url) != null && slug(url).equals(selectedHost);
  }

  private boolean blockNavigation(WebView view, String url) {
    // The return URL never loads; from the bundled entry page it sends the view back to the game
    // page.
    if (RETURN_TO_SOLO.equals(url) && bundledEntry(view.getUrl())) {
      view.loadUrl(GameActivity.GAME_URL);
      return true;
    }
    if (allowed(url)) return false;
    String host = slug(url);
    // The first pages.dev link followed from the game page picks the site; any other pages.dev
    // host is refused until the game page reloads.
    if (host != null && selectedHost == null && GameActivity.GAME_URL.equals(view.getUrl())) {
      selectedHost = host;
      return false;
    }
    return true;
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
    // All subframe navigations are blocked.
    return !request.isForMainFrame() || blockNavigation(view, request.getUrl().toString());
  }

  @Override
  @SuppressWarnings("deprecation")
  public boolean shouldOverrideUrlLoading(final WebView view, String url) {
    return blockNavigation(view, url);
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
    Uri uri = request.getUrl();
    if (request.isForMainFrame() && !allowed(uri.toString())) return deny();
    if (!BUNDLED_ORIGIN.substring(8).equals(uri.getHost())) return null;
    // Requires https and an authority equal to the bare host, so a port or user info gets 403.
    return "https".equals(uri.getScheme()) && BUNDLED_ORIGIN.substring(8).equals(uri.getEncodedAuthority())
        ? bundledAsset(request) : deny();
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap icon) {
    // Catches any main-frame page that starts without passing allowed() and returns to the game
    // page.
    if (!allowed(url)) {
      view.stopLoading();
      view.loadUrl(GameActivity.GAME_URL);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    // Reaching the game page clears the chosen site so another can be picked.
    if (GameActivity.GAME_URL.equals(url)) selectedHost = null;
    if (allowed(url)) view.evaluateJavascript(GameActivity.PREPARE_MENU, null);
  }
}
