/*
 * Robolectric tests that start the activity from the package's launch intent and check the web
 * view it puts first under the content root: the URL it loads, its settings, the keep-screen-on
 * flag and its client, the scripts run on pause and resume, and the back-key exchange with the
 * page. LocalGameClientTest reuses launch and gameView to build its own fixtures.
 */
package com.garsafen.supervivencia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  /** Starts the app as the launcher does, from the manifest's launch intent. */
  static ActivityController<GameActivity> launch() {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.garsafen.supervivencia");
    // Fails early if the launch intent resolves to any activity other than GameActivity, so every
    // test runs the same entry point as the launcher.
    assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(GameActivity.class, intent).setup();
  }

  static WebView gameView(GameActivity activity) {
    // Relies on the web view being the first child of the content root. A different layout makes
    // this cast throw, not return null.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static void back(GameActivity activity) {
    // Sends a full press, down then up, so the test holds whichever of the two events the activity
    // reacts to.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void launcherStartsTheGameFullScreen() {
    GameActivity activity = launch().get();
    WebView view = gameView(activity);
    assertEquals(GameActivity.GAME_URL, shadowOf(view).getLastLoadedUrl());
    WebSettings settings = view.getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getDomStorageEnabled());
    assertFalse(settings.getAllowFileAccess());
    // A non-zero result of the mask means the keep-screen-on bit is set in the window flags.
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertTrue(shadowOf(view).getWebViewClient() instanceof LocalGameClient);
  }

  @Test
  public void pauseSavesAndResumeShowsTheGameAgain() {
    ActivityController<GameActivity> controller = launch();
    ShadowWebView view = shadowOf(gameView(controller.get()));
    controller.pause();
    assertEquals(GameActivity.SAVE_GAME, view.getLastEvaluatedJavascript());
    controller.resume();
    assertEquals(GameActivity.RESUME_GAME, view.getLastEvaluatedJavascript());
  }

  @Test
  public void backAsksThePageOnceAndFollowsItsAnswer() {
    GameActivity activity = launch().get();
    WebView view = gameView(activity);
    back(activity);
    assertEquals(GameActivity.HANDLE_BACK, shadowOf(view).getLastEvaluatedJavascript());
    assertSame(activity, shadowOf(view).getLastEvaluatedJavascriptCallback());
    // Runs a marker script so the next assertion can show that a second back press, made while the
    // first answer is pending, evaluates nothing new.
    view.evaluateJavascript("void 0", null);
    back(activity);
    assertEquals("void 0", shadowOf(view).getLastEvaluatedJavascript());

    // A "false" answer means the page dealt with back. The activity stays open, and the next press
    // asks the page again.
    activity.onReceiveValue("false");
    assertFalse(activity.isFinishing());
    back(activity);
    assertEquals(GameActivity.HANDLE_BACK, shadowOf(view).getLastEvaluatedJavascript());
    // With the bundled index showing, a "true" answer reloads GAME_URL instead of finishing. The
    // second "true", now on GAME_URL, finishes the activity.
    view.loadUrl(LocalGameClient.BUNDLED_INDEX);
    activity.onReceiveValue("true");
    assertEquals(GameActivity.GAME_URL, shadowOf(view).getLastLoadedUrl());
    assertFalse(activity.isFinishing());
    activity.onReceiveValue("true");
    assertTrue(activity.isFinishing());
  }
}
