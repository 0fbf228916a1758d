package de.evrenor.dreifragezeichen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class MainActivity extends Activity {
  static final String PAGE = "https://audio-player.example/st659oip9876hjnbv33.html";

  private WebView web;

  @Override protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.Theme_DreiFragezeichen);
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    web.setWebViewClient(new WebViewClient() {
      // The request-based overload calls this one for main-frame errors only.
      @Override public void onReceivedError(WebView view, int code, String description, String url) { toast(R.string.load_error); }
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException e) { toast(R.string.no_app_found); }
        return true;
      }
    });
    setContentView(web);
    web.loadUrl(PAGE);
  }

  @Override protected void onDestroy() {
    web.destroy();
    super.onDestroy();
  }

  private void toast(int text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
}
