/*
 * Robolectric tests drive PlaybackService the way the app does: reports go in through
 * MainActivity's Bridge, and commands come back as scripts the WebView evaluates. setUp builds a
 * real MainActivity, and start creates the service only on its first intent, then feeds it each
 * later one as a new start. Robolectric has no media session service, so routeMediaSessions
 * installs proxies before anything is built: the session's setters are recorded in the session
 * map, and a MediaController on the notification's token can call back into the service.
 */
package de.evrenor.dreifragezeichen;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<PlaybackService> service;
  private MainActivity activity;
  /**
   * Raised on every start, so each call looks like a new start to the service.
   */
  private int startId;
  /** What the service last set on its media session, by the setter's name without "set". */
  private final Map<String, Object> session = new HashMap<>();

  @Before public void setUp() {
    // Must run before the activity and service exist, so that any MediaSession they create goes
    // through the proxy manager.
    routeMediaSessions();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test public void updateIntentSetsStateByItsRules() {
    start(update("https://cdn.example/1.mp3", true, 5000, "Folge 1"));
    assertEquals("Folge 1", notification().extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Justus", notification().extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Folge 1", metadata().getString(MediaMetadata.METADATA_KEY_TITLE));
    assertEquals("Justus", metadata().getString(MediaMetadata.METADATA_KEY_ARTIST));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    // Blank URL, negative position and whitespace title: the test expects the default title, a
    // position clamped to 0 and the last non-empty URL still kept in preferences.
    start(update("", true, -500, "  "));
    assertEquals("Die drei ???", notification().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(0, ((PlaybackState) session.get("PlaybackState")).getPosition());
    assertEquals("https://cdn.example/1.mp3", app.getSharedPreferences("native_playback", Context.MODE_PRIVATE).getString(PlaybackService.EXTRA_URL, null));

    // A report that playback stopped must release the wake lock taken while playing.
    start(update("", false, 6000, "Folge 1"));
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test public void pageReportingPlayShowsPauseAndHoldsWakeLock() {
    // Finishing the page injects WATCH, which should contain the bridge call.
    shadowOf(web()).getWebViewClient().onPageFinished(web(), MainActivity.PAGE);
    assertTrue(page().contains(MainActivity.BRIDGE + ".update("));
    report("Folge 1", "");
    assertEquals("Folge 1", notification().extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Justus", notification().extras.getString(Notification.EXTRA_TEXT));
    // While playing, the first action offers Pause.
    assertEquals("Pause", notification().actions[0].title.toString());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test public void notificationActionTogglesPage() {
    report("Folge 1", "");
    // The test expects the first press to send pause and the second to send play, so the action
    // flips the state without a new report from the page.
    run(notification().actions[0].actionIntent);
    assertTrue(page().contains("m.pause()"));
    run(notification().actions[0].actionIntent);
    assertTrue(page().contains("m.play()"));
  }

  @Test public void swipingNotificationAwayStopsPageAndService() {
    report("Folge 1", "");
    // Swiping the notification away must reset the page's element, remove the notification and
    // stop the service.
    run(notification().deleteIntent);
    assertTrue(page().contains("m.pause();m.currentTime=0"));
    assertNull(notification());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void lockScreenControlsReachPage() {
    report("Folge 1", "");
    controller().getTransportControls().seekTo(30000);
    // The session delivers the callback through the main looper, so it is idled before the page is
    // checked; the same holds for pause below.
    shadowOf(getMainLooper()).idle();
    // 30000 ms from the controller arrives on the page as 30.0 seconds.
    assertTrue(page().contains("m.currentTime=30.0"));
    controller().getTransportControls().pause();
    shadowOf(getMainLooper()).idle();
    assertTrue(page().contains("m.pause()"));
  }

  @Test public void notificationOpensPlayer() throws Exception {
    report("Folge 1", "");
    notification().contentIntent.send();
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void artworkReachesSessionAndNotificationUnlessTitleOrAddressChanged() throws Exception {
    // Holds every /slow.png response until released, so that download finishes only after the next
    // report.
    Semaphore slow = new Semaphore(0);
    // Port 0 lets the system choose a free port, read back into base below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try { if (exchange.getRequestURI().getPath().equals("/slow.png")) slow.acquire(); } catch (InterruptedException e) { throw new IOException(e); }
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      // Round one keeps the title and drops the artwork address; round two changes the title and
      // keeps the address. In both rounds the late image must be dropped.
      for (String[] next : new String[][] {{"Folge 1", ""}, {"Folge 2", base + "/slow.png"}}) {
        report("Folge 1", base + "/slow.png");
        report(next[0], next[1]);
        slow.release();
        // Waits up to about ten seconds for the late download to post work to the main looper,
        // then runs it.
        for (int i = 0; i < 1000 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(10);
        shadowOf(getMainLooper()).idle();
        assertNull(notification().getLargeIcon());
        assertNull(metadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
      }
      // This image is not held back, so it should reach both the notification and the session.
      report("Folge 2", base + "/art.png");
      // Idles between sleeps so the result posted from the download thread gets applied while
      // polling.
      for (int i = 0; i < 1000 && notification().getLargeIcon() == null; i++) { Thread.sleep(10); shadowOf(getMainLooper()).idle(); }
      assertNotNull(notification().getLargeIcon());
      assertNotNull(metadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
    } finally {
      server.stop(0);
    }
  }

  @Test public void broadcastsStateEverySecond() {
    List<Intent> heard = new ArrayList<>();
    app.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) { heard.add(intent); }
    }, new IntentFilter(PlaybackService.ACTION_UPDATE), Context.RECEIVER_NOT_EXPORTED);
    report("Folge 1", "");
    heard.clear();
    // Two seconds of looper time must give exactly two broadcasts, each with the reported title,
    // the reported 42000 ms position and the playing flag.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(2, heard.size());
    assertEquals("Folge 1", heard.get(1).getStringExtra(PlaybackService.EXTRA_TITLE));
    assertEquals(42000, heard.get(1).getLongExtra(PlaybackService.EXTRA_POSITION, 0));
    assertTrue(heard.get(1).getBooleanExtra(PlaybackService.EXTRA_PLAYING, false));
  }

  /** Reports that the page plays, as the page's script does, and runs the service start that follows. */
  private void report(String title, String artwork) {
    ((MainActivity.Bridge) shadowOf(web()).getJavascriptInterface(MainActivity.BRIDGE)).update("https://cdn.example/1.mp3", true, 42000, 3600000, title, "Justus", artwork);
    // startService is only recorded under Robolectric, so the recorded intent is taken and started
    // here by hand.
    start(shadowOf(app).getNextStartedService());
  }

  /**
   * Leaves out duration and artwork, so the service sees those extras as missing.
   */
  private Intent update(String url, boolean playing, long position, String title) {
    return new Intent(PlaybackService.ACTION_UPDATE).putExtra(PlaybackService.EXTRA_URL, url).putExtra(PlaybackService.EXTRA_PLAYING, playing)
      .putExtra(PlaybackService.EXTRA_POSITION, position).putExtra(PlaybackService.EXTRA_TITLE, title).putExtra(PlaybackService.EXTRA_ARTIST, "Justus");
  }

  private void start(Intent intent) {
    if (service == null) service = Robolectric.buildService(PlaybackService.class, intent).create();
    service.withIntent(intent).startCommand(0, ++startId);
  }

  /**
   * Assumes the PendingIntent targets the service: its saved intent is started the same way a
   * report is.
   */
  private void run(PendingIntent intent) { start(shadowOf(intent).getSavedIntent()); }
  private WebView web() { return (WebView) shadowOf(activity).getContentView(); }
  private String page() { return shadowOf(web()).getLastEvaluatedJavascript(); }
  /**
   * Looks up the service's notification by its id; it is null once the notification has been
   * cancelled.
   */
  private Notification notification() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2026); }
  private MediaMetadata metadata() { return (MediaMetadata) session.get("Metadata"); }
  /**
   * The controller is built from the session token the notification carries, as a lock screen
   * would get it.
   */
  private MediaController controller() { return new MediaController(app, notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class)); }

  /**
   * Stands in for the phone's media session service, which Robolectric leaves out: it records what the
   * session sets, and the commands of a controller on the session's token reach the session's callback.
   */
  private void routeMediaSessions() {
    // Treats every manager call as session creation and takes the service's callback from the
    // second argument.
    ISessionManager manager = proxy(ISessionManager.class, (p, create, args) -> {
      ISessionCallback callback = (ISessionCallback) args[1];
      ISessionController controller = proxy(ISessionController.class, (q, call, values) -> {
        // Forwards the first argument and the position and fills the two other arguments with 0;
        // every other controller call does nothing.
        if (call.getName().equals("seekTo")) callback.onSeekTo((String) values[0], 0, 0, (Long) values[1]);
        if (call.getName().equals("pause")) callback.onPause((String) values[0], 0, 0);
        return null;
      });
      return proxy(ISession.class, (q, call, values) -> {
        // For example, setMetadata is stored under "Metadata" and setPlaybackState under
        // "PlaybackState", the later call replacing the earlier.
        if (call.getName().startsWith("set")) session.put(call.getName().substring(3), values[0]);
        return call.getName().equals("getController") ? controller : null;
      });
    });
    // Replaces the manager's service field so that sessions created from now on use these proxies.
    ReflectionHelpers.setField(app.getSystemService(MediaSessionManager.class), "mService", manager);
  }

  /**
   * Each proxy has its own Binder: asBinder returns it, Object methods such as equals and hashCode
   * run on it so that the proxy compares and hashes consistently, and every other call goes to the
   * handler.
   */
  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    Binder binder = new Binder();
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
      (p, method, args) -> method.getName().equals("asBinder") ? binder
        : method.getDeclaringClass() == Object.class ? method.invoke(binder, args) : handler.invoke(p, method, args)));
  }
}
