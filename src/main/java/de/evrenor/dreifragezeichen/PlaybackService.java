/*
 * Mirrors the play state reported by the app's web player into a MediaSession and a media-style
 * notification, and turns controls from the session or notification into package-scoped broadcasts
 * (PLAY_WEB, PAUSE_WEB, STOP_WEB, SEEK_WEB) for the web side. The reported fields hold the last
 * known state: update() overwrites them from ACTION_UPDATE intents, resume, pause and seek change
 * them locally, and state(), metadata() and refresh() publish them. A one-second tick on the main
 * handler republishes the state and broadcasts it. A partial wake lock is held while playing, and
 * artwork is fetched on one background thread and applied on the main thread only if it is still
 * current.
 */
package de.evrenor.dreifragezeichen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlaybackService extends Service {
  /**
   * UPDATE, TOGGLE and HARD_STOP arrive through onStartCommand, and UPDATE is also what
   * broadcast() sends out; the *_WEB actions are only sent, never handled here.
   */
  public static final String ACTION_UPDATE = "de.evrenor.dreifragezeichen.action.UPDATE_MEDIA";
  public static final String ACTION_TOGGLE = "de.evrenor.dreifragezeichen.action.TOGGLE";
  public static final String ACTION_HARD_STOP = "de.evrenor.dreifragezeichen.action.HARD_STOP";
  public static final String ACTION_PLAY_WEB = "de.evrenor.dreifragezeichen.action.PLAY_WEB";
  public static final String ACTION_PAUSE_WEB = "de.evrenor.dreifragezeichen.action.PAUSE_WEB";
  public static final String ACTION_STOP_WEB = "de.evrenor.dreifragezeichen.action.STOP_WEB";
  public static final String ACTION_SEEK_WEB = "de.evrenor.dreifragezeichen.action.SEEK_WEB";

  /**
   * These keys also serve as SharedPreferences keys in save().
   */
  public static final String EXTRA_URL = "url";
  public static final String EXTRA_PLAYING = "playing";
  public static final String EXTRA_POSITION = "position";
  public static final String EXTRA_DURATION = "duration";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_ARTIST = "artist";
  public static final String EXTRA_ARTWORK = "artwork";

  private static final String CHANNEL = "dreifragezeichen_native_playback";
  private static final String PREFS = "native_playback";
  private static final String PREF_ACTIVE = "active";
  /**
   * startForeground, notify and cancel all use this id, so they act on one and the same
   * notification.
   */
  private static final int ID = 2026;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs artwork downloads one at a time, in the order they were requested.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private MediaSession session;
  private PowerManager.WakeLock lock;
  /**
   * Set once startForeground has run; refresh() re-posts the notification only while this is true.
   */
  private boolean foreground;
  private boolean reportedPlaying;
  private long reportedPosition;
  private long reportedDuration;
  private String url = "";
  private String title = "Die drei ???";
  private String artist = "Die drei ???";
  private String artUrl = "";
  private Bitmap artwork;

  /**
   * Reschedules itself, so it runs until removeCallbacksAndMessages(null) in hardStop or
   * onDestroy. It does not move the position forward; only update() and seek() change
   * reportedPosition.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      state();
      broadcast();
      main.postDelayed(this, 1000);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    createChannel();
    session = new MediaSession(this, "DreiFragezeichenPlayback");
    session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    session.setSessionActivity(contentIntent());
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() { resume(); }
      @Override public void onPause() { pause(); }
      @Override public void onStop() { hardStop(); }
      @Override public void onSeekTo(long position) { seek(position); }
    });
    session.setActive(true);
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DreiFragezeichen:WebPlayback");
    // With reference counting off, one release() frees the lock however many times acquire() ran;
    // hold() also checks isHeld first.
    lock.setReferenceCounted(false);
    // Publishes the default titles in the paused state before any update arrives, then starts the
    // tick.
    metadata(); state(); main.post(tick);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is what the system delivers when it recreates a sticky service, so the state
    // is left as it is.
    if (intent == null) { return START_STICKY; }
    String action = intent.getAction();
    // START_NOT_STICKY keeps the system from recreating the service after stopSelf().
    if (ACTION_HARD_STOP.equals(action)) { hardStop(); return START_NOT_STICKY; }
    if (ACTION_UPDATE.equals(action)) update(intent);
    else if (ACTION_TOGGLE.equals(action)) { if (reportedPlaying) pause(); else resume(); }
    return START_STICKY;
  }

  /**
   * A blank URL keeps the previous url. Artwork is fetched again only when its URL changes, so
   * repeated updates with the same URL do not refetch. Position is clamped at 0 (e.g. -5 becomes
   * 0), and duration is stored as given.
   */
  private void update(Intent intent) {
    String nextUrl = clean(intent.getStringExtra(EXTRA_URL));
    boolean playing = intent.getBooleanExtra(EXTRA_PLAYING, false);
    title = fallback(intent.getStringExtra(EXTRA_TITLE), "Die drei ???");
    artist = fallback(intent.getStringExtra(EXTRA_ARTIST), "Die drei ???");
    String nextArt = clean(intent.getStringExtra(EXTRA_ARTWORK));
    reportedPosition = Math.max(0, intent.getLongExtra(EXTRA_POSITION, 0));
    reportedDuration = intent.getLongExtra(EXTRA_DURATION, 0);
    if (!nextUrl.isEmpty()) url = nextUrl;
    // Clearing the bitmap first means the metadata() call below shows no art until the new
    // download lands. An empty URL clears the art and skips the fetch.
    if (!nextArt.equals(artUrl)) { artUrl = nextArt; artwork = null; loadArtwork(nextArt, title); }
    reportedPlaying = playing;
    setActive(playing);
    // The episode is saved only while playing, so the stored values describe the last thing that
    // played.
    if (playing) { save(); enterForeground(); hold(); }
    else releaseLock();
    metadata(); refresh();
  }

  /**
   * Sets the playing state before the web player has reacted; its next UPDATE overwrites these
   * values.
   */
  private void resume() {
    reportedPlaying = true;
    setActive(true);
    enterForeground();
    hold();
    send(ACTION_PLAY_WEB);
    refresh();
  }

  private void pause() {
    reportedPlaying = false;
    setActive(false);
    releaseLock();
    send(ACTION_PAUSE_WEB);
    refresh();
    // Broadcasts at once so listeners see the pause without waiting for the next tick.
    broadcast();
  }

  private void hardStop() {
    reportedPlaying = false;
    setActive(false);
    // Cancels the tick first so it cannot republish or rebroadcast a playing state after the
    // notification is removed.
    main.removeCallbacksAndMessages(null);
    send(ACTION_STOP_WEB);
    releaseLock();
    if (session != null) session.setActive(false);
    foreground = false;
    stopForeground(STOP_FOREGROUND_REMOVE);
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID);
    stopSelf();
  }

  /**
   * Only the session state is refreshed; the notification shows no position.
   */
  private void seek(long position) {
    reportedPosition = Math.max(0, position);
    send(new Intent(ACTION_SEEK_WEB).putExtra(EXTRA_POSITION, position));
    state();
  }

  private void metadata() {
    if (session == null) return;
    MediaMetadata.Builder builder = new MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, title)
      .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
      .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, artist)
      .putString(MediaMetadata.METADATA_KEY_ALBUM, "Die drei ???")
      .putLong(MediaMetadata.METADATA_KEY_DURATION, reportedDuration);
    // The art keys are added only once a download has produced a bitmap.
    if (artwork != null) builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork)
      .putBitmap(MediaMetadata.METADATA_KEY_ART, artwork)
      .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, artwork);
    session.setMetadata(builder.build());
  }

  private void state() {
    if (session == null) return;
    // Speed 1 while playing and 0 while paused; session controllers extrapolate the position from
    // the update time at this speed.
    int state = reportedPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
    session.setPlaybackState(new PlaybackState.Builder()
      .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SEEK_TO)
      .setState(state, reportedPosition, reportedPlaying ? 1f : 0f)
      .build());
  }

  private Notification notification() {
    // Distinct request codes 1 and 2 keep the toggle and stop PendingIntents from being merged
    // into one.
    PendingIntent toggle = PendingIntent.getService(this, 1, new Intent(this, PlaybackService.class).setAction(ACTION_TOGGLE), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, PlaybackService.class).setAction(ACTION_HARD_STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Android O and later require a channel id; older versions use the plain constructor.
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    // Swiping the notification away fires the stop intent, which runs hardStop. The compact view
    // shows action 0, the only action, which is the play/pause toggle.
    builder.setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(title)
      .setContentText(artist)
      .setSubText("Die drei ??? 24/7")
      .setContentIntent(contentIntent())
      .setDeleteIntent(stop)
      .setCategory(Notification.CATEGORY_TRANSPORT)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOnlyAlertOnce(true)
      .setOngoing(false)
      .setAutoCancel(false)
      .addAction(new Notification.Action.Builder(reportedPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, reportedPlaying ? "Pause" : "Wiedergabe", toggle).build())
      .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0));
    if (artwork != null) builder.setLargeIcon(artwork);
    return builder.build();
  }

  /**
   * The first call promotes the service with startForeground; later calls just re-post the
   * notification.
   */
  private void enterForeground() {
    if (!foreground) {
      startForeground(ID, notification());
      foreground = true;
    } else {
      refresh();
    }
  }

  private void refresh() {
    state();
    if (foreground) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID, notification());
  }

  private PendingIntent contentIntent() {
    // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward rather than stacking a new
    // one.
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  private void createChannel() {
    // Channels exist only from Android O onward.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL, "Hörspiel-Wiedergabe", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Die drei ??? läuft bei ausgeschaltetem Bildschirm weiter");
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
  }

  /**
   * Connect and read timeouts are 12 and 15 seconds. Any exception is swallowed and leaves bitmap
   * null, and decodeStream also returns null for data it cannot decode.
   */
  private void loadArtwork(String art, String forTitle) {
    if (art.isEmpty()) return;
    io.execute(() -> {
      Bitmap bitmap = null;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(art).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Referer", "https://audio-player.example/st659oip9876hjnbv33.html");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 Chrome/124 Mobile Safari/537.36");
        try (InputStream input = connection.getInputStream()) { bitmap = BitmapFactory.decodeStream(input); }
        finally { connection.disconnect(); }
      } catch (Exception ignored) {}
      Bitmap result = bitmap;
      main.post(() -> {
        // The result is applied only if the decode produced a bitmap and the title and artwork URL
        // still match the ones at request time, so a slow download for an earlier episode or
        // artwork cannot overwrite newer metadata. Network or decode failures leave artwork null.
        if (forTitle.equals(title) && art.equals(artUrl) && result != null) { artwork = result; metadata(); refresh(); }
      });
    });
  }

  /**
   * Sends the artwork URL, not the bitmap, under EXTRA_ARTWORK.
   */
  private void broadcast() {
    send(new Intent(ACTION_UPDATE)
      .putExtra(EXTRA_PLAYING, reportedPlaying)
      .putExtra(EXTRA_POSITION, reportedPosition)
      .putExtra(EXTRA_DURATION, reportedDuration)
      .putExtra(EXTRA_TITLE, title)
      .putExtra(EXTRA_ARTIST, artist)
      .putExtra(EXTRA_ARTWORK, artUrl));
  }

  /**
   * setPackage limits delivery to receivers in this app.
   */
  private void send(Intent intent) { sendBroadcast(intent.setPackage(getPackageName())); }
  private void send(String action) { send(new Intent(action)); }

  private boolean active() { return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(PREF_ACTIVE, false); }
  /**
   * apply() writes asynchronously, so the call does not block the main thread.
   */
  private void setActive(boolean value) { getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PREF_ACTIVE, value).apply(); }
  private void save() {
    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
      .putString(EXTRA_URL, url).putString(EXTRA_TITLE, title).putString(EXTRA_ARTIST, artist).putString(EXTRA_ARTWORK, artUrl).apply();
  }
  private void hold() { if (lock != null && !lock.isHeld()) lock.acquire(); }
  private void releaseLock() { if (lock != null && lock.isHeld()) lock.release(); }
  /**
   * Maps null to "" so callers can test with isEmpty() alone.
   */
  private static String clean(String value) { return value == null ? "" : value.trim(); }
  /**
   * Blank or whitespace-only input, e.g. "  ", yields the fallback.
   */
  private static String fallback(String value, String fallback) { String cleaned = clean(value); return cleaned.isEmpty() ? fallback : cleaned; }

  @Override public void onTaskRemoved(Intent rootIntent) { }

  /**
   * Removes pending handler work, including the tick, and shutdownNow interrupts a running
   * download.
   */
  @Override public void onDestroy() {
    main.removeCallbacksAndMessages(null);
    releaseLock();
    if (session != null) { session.setActive(false); session.release(); }
    io.shutdownNow();
    super.onDestroy();
  }

  /**
   * Returning null means the service cannot be bound; it is used only through start intents.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
