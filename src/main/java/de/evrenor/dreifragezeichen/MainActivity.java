/*
 * Shows the player page in a WebView and connects it with PlaybackService in both directions.
 * After every page load the injected WATCH script reports media events through Bridge, which
 * forwards them to the service as ACTION_UPDATE starts. The service's play, pause, stop and seek
 * broadcasts come back through the commands receiver and become scripts that media runs against
 * the page's first audio or video element. The receiver lives from onCreate to onDestroy, and both
 * directions go through the single web field.
 */
package de.evrenor.dreifragezeichen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class MainActivity extends Activity {
  static final String PAGE = "https://audio-player.example/st659oip9876hjnbv33.html";
  /**
   * The page script calls the bridge by this name, and WATCH builds its calls from the same
   * constant, so addJavascriptInterface and the script always agree.
   */
  static final String BRIDGE = "AndroidPlayback";
  /**
   * Media events do not bubble, so the listeners capture them on the document, for elements the page
   * adds later too. The guard keeps one set of them when a page reports finishing more than once.
   */
  private static final String WATCH = "(function(){if(window.__watched)return;window.__watched=true;"
    + "function report(e){var m=e.target,d=navigator.mediaSession&&navigator.mediaSession.metadata,a=d&&d.artwork&&d.artwork[0];"
    + BRIDGE + ".update(m.currentSrc||m.src||'',!m.paused&&!m.ended,Math.round(m.currentTime*1000),"
    + "isFinite(m.duration)?Math.round(m.duration*1000):0,d&&d.title||document.title,d&&d.artist||'',a&&a.src||'');}"
    + "['play','pause','ended','seeked','durationchange'].forEach(function(t){document.addEventListener(t,report,true);});})()";

  private WebView web;

  /**
   * Each broadcast becomes a short script on the element m; an unknown action is ignored.
   */
  private final BroadcastReceiver commands = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (PlaybackService.ACTION_PLAY_WEB.equals(action)) media("m.play()");
      else if (PlaybackService.ACTION_PAUSE_WEB.equals(action)) media("m.pause()");
      else if (PlaybackService.ACTION_STOP_WEB.equals(action)) media("m.pause();m.currentTime=0");
      else if (PlaybackService.ACTION_SEEK_WEB.equals(action)) media("m.currentTime=" + intent.getLongExtra(PlaybackService.EXTRA_POSITION, 0) / 1000.0);
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that it applies before any view is built.
    setTheme(R.style.Theme_DreiFragezeichen);
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Without this, the m.play() sent by a notification or lock screen command would be refused
    // for lacking a tap on the page.
    settings.setMediaPlaybackRequiresUserGesture(false);
    web.addJavascriptInterface(new Bridge(), BRIDGE);
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) { view.evaluateJavascript(WATCH, null); }
      // The request-based overload calls this one for main-frame errors only.
      @Override public void onReceivedError(WebView view, int code, String description, String url) { toast(R.string.load_error); }
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Web links load in the WebView itself; every other scheme is handed to whatever app can
        // view it.
        if (url.startsWith("http://") || url.startsWith("https://")) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) { toast(R.string.no_app_found); }
        // True on both branches, so the WebView never tries to load a non-web scheme itself, even
        // when no app took it.
        return true;
      }
    });
    setContentView(web);
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {PlaybackService.ACTION_PLAY_WEB, PlaybackService.ACTION_PAUSE_WEB, PlaybackService.ACTION_STOP_WEB, PlaybackService.ACTION_SEEK_WEB}) filter.addAction(action);
    // On API 33 and up the flag keeps other apps from sending these commands.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(commands, filter, RECEIVER_NOT_EXPORTED);
    else registerReceiver(commands, filter);
    web.loadUrl(PAGE);
  }

  @Override protected void onDestroy() {
    // The receiver goes first so that no command can reach media after the WebView is destroyed.
    unregisterReceiver(commands);
    web.destroy();
    super.onDestroy();
  }

  /**
   * querySelector picks the first audio or video element in document order; with none on the page
   * the script does nothing.
   */
  private void media(String script) { web.evaluateJavascript("(function(m){if(m){" + script + "}})(document.querySelector('audio,video'))", null); }
  private void toast(int text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

  /**
   * The page calls this on a WebView thread; it hands the media state to PlaybackService.
   */
  final class Bridge {
    /**
     * Position and duration arrive in whole milliseconds, and WATCH sends duration 0 when it is
     * not finite; playing is true only while the element is neither paused nor ended.
     */
    @JavascriptInterface public void update(String url, boolean playing, long position, long duration, String title, String artist, String artwork) {
      startService(new Intent(MainActivity.this, PlaybackService.class).setAction(PlaybackService.ACTION_UPDATE)
        .putExtra(PlaybackService.EXTRA_URL, url).putExtra(PlaybackService.EXTRA_PLAYING, playing)
        .putExtra(PlaybackService.EXTRA_POSITION, position).putExtra(PlaybackService.EXTRA_DURATION, duration)
        .putExtra(PlaybackService.EXTRA_TITLE, title).putExtra(PlaybackService.EXTRA_ARTIST, artist)
        .putExtra(PlaybackService.EXTRA_ARTWORK, artwork));
    }
  }
}
