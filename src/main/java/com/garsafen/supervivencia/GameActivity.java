/*
 * Runs the game page from bundled assets in one full-screen WebView and passes Android lifecycle
 * and back-button events to the page's scripts. onPause and onResume dispatch pagehide and
 * pageshow events to the page around pausing and resuming the WebView. A back press runs
 * HANDLE_BACK asynchronously, and onReceiveValue acts on its result by staying, finishing, or
 * reloading the game page. Which pages may load is decided by LocalGameClient.
 */
package com.garsafen.supervivencia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class GameActivity extends Activity implements ValueCallback<String> {
  static final String GAME_URL = "file:///android_asset/index.html";
  static final String SAVE_GAME = "window.dispatchEvent(new Event('pagehide'));";
  /**
   * pageshow fires only while the document is visible.
   */
  static final String RESUME_GAME = "if (!document.hidden) window.dispatchEvent(new Event('pageshow'));";
  /**
   * Hides the fullscreen control, collapsing its parent grid to one column, and the offline link,
   * each only if present.
   */
  static final String PREPARE_MENU = """
      (function(){var f=document.getElementById('fullscreen');if(f){f.style.display='none';f.parentElement.style.gridTemplateColumns='1fr';}var d=document.getElementById('offline-link');if(d)d.style.display='none';})();""";
  /**
   * Checks in order: the server, co-op and shop dialogs (closing the open one), then the placement
   * guide (clicking cancel), then tries to open the pause menu; each handled case returns false,
   * otherwise it fires pagehide and returns true.
   */
  static final String HANDLE_BACK = """
      (function(){var d=document.getElementById('online-server-dialog');if(d&&d.open){d.close();return false;}var l=document.getElementById('coop-dialog');\
      if(l&&l.open){l.close();return false;}var s=document.getElementById('shop-dialog');if(s&&s.open){s.close();return false;}\
      var p=document.getElementById('placement-guide'),c=document.getElementById('cancel-placement');if(p&&!p.hidden&&c){c.click();return false;}\
      var a=document.getElementById('pause-dialog'),m=document.getElementById('menu');if(a&&!a.open&&m&&!m.disabled){m.click();if(a.open)return false;}\
      window.dispatchEvent(new Event('pagehide'));return true;})();""";

  private WebView gameView;
  /**
   * True while a HANDLE_BACK evaluation is pending, so extra back presses are ignored until
   * onReceiveValue clears it.
   */
  private boolean handlingBack;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android requires window features to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    enterFullscreen();
    gameView = new WebView(this);
    gameView.setBackgroundColor(0xff121a14);
    WebSettings settings = gameView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setBlockNetworkLoads(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(true);
    gameView.setWebViewClient(new LocalGameClient(getAssets()));
    setContentView(gameView);
    gameView.loadUrl(GAME_URL);
  }

  private void enterFullscreen() {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Reapplied whenever focus returns so the system bars are hidden again.
    if (focused) enterFullscreen();
  }

  @Override
  protected void onPause() {
    // The save event is queued before the WebView is paused.
    gameView.evaluateJavascript(SAVE_GAME, null);
    gameView.onPause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    gameView.onResume();
    // The page is told to resume only after the WebView itself is running again.
    gameView.evaluateJavascript(RESUME_GAME, null);
  }

  @Override
  public void onBackPressed() {
    if (!handlingBack) {
      handlingBack = true;
      gameView.evaluateJavascript(HANDLE_BACK, this);
    }
  }

  @Override
  public void onReceiveValue(String leave) {
    handlingBack = false;
    // The result arrives JSON-encoded, so "false" means the page handled the press; any other
    // value, including "null" from a failed script, falls through.
    if ("false".equals(leave)) return;
    // On the game page back closes the activity; on any other allowed page it returns to the game
    // page.
    if (GAME_URL.equals(gameView.getUrl())) finish();
    else gameView.loadUrl(GAME_URL);
  }

  @Override
  protected void onDestroy() {
    // Detached from its parent before destroy.
    ViewParent parent = gameView.getParent();
    if (parent != null) ((ViewGroup) parent).removeView(gameView);
    gameView.destroy();
    super.onDestroy();
  }
}
