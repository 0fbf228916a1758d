/*
 * Robolectric tests that build MainActivity and check its WebView setup and its WebViewClient: the
 * loaded page and settings, the error toast, and which link schemes leave the WebView. web()
 * builds the activity lazily unless the launcher test has already built it from the launch intent.
 */
package de.evrenor.dreifragezeichen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;

  /** Also the README's start command: launches the app as the launcher does. */
  @Test public void launcherOpensPlayerPage() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.evrenor.dreifragezeichen");
    // Resolving the class from the launcher intent shows that the launcher entry really opens
    // MainActivity; asSubclass fails if it names another class.
    activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch).setup().get();
    assertEquals(R.style.Theme_DreiFragezeichen, (int) shadowOf(activity).callGetThemeResId());
    assertEquals(MainActivity.PAGE, shadowOf(web()).getLastLoadedUrl());
    assertTrue(web().getSettings().getJavaScriptEnabled());
    assertTrue(web().getSettings().getDomStorageEnabled());
    assertFalse(web().getSettings().getMediaPlaybackRequiresUserGesture());
  }

  @Test public void mainFrameErrorShowsLoadError() {
    client().onReceivedError(web(), WebViewClient.ERROR_HOST_LOOKUP, "offline", MainActivity.PAGE);
    assertEquals(activity.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
  }

  @Test public void onlyWebLinksStayInTheWebView() {
    // A web link returns false, so the WebView loads it itself.
    assertFalse(client().shouldOverrideUrlLoading(web(), "https://audio-player.example/next.html"));
    // With Robolectric's activity check off by default, the start succeeds and is recorded as the
    // next started activity.
    assertTrue(client().shouldOverrideUrlLoading(web(), "mailto:justus@example.org"));
    assertEquals("mailto:justus@example.org", shadowOf(activity).getNextStartedActivity().getDataString());
    // From here on, startActivity throws ActivityNotFoundException for an intent no activity
    // resolves, so the next link reaches the toast branch.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(client().shouldOverrideUrlLoading(web(), "intent-less:episode"));
    assertEquals(activity.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());
  }

  private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
  private WebView web() {
    if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The content view is the WebView itself, because onCreate passes it to setContentView.
    return (WebView) shadowOf(activity).getContentView();
  }
}
