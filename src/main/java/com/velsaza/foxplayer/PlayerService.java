/*
 * Runs music playback as a foreground service that keeps going without the UI. A JSON queue comes
 * in through setQueue, loadCurrent opens the current song in a MediaPlayer, and that player's
 * prepared callback starts playback, wires completion and pre-prepares the following song through
 * prepareNext. onDone then either swaps in that ready player or loads the next song afresh, while
 * the tick loop on the main handler crossfades the two players when a fade length is set. Every
 * player shares one audio session id, so the equalizer and loudness enhancer made in onCreate
 * affect all of them. Controls arrive from the media session, from notification buttons through
 * onStartCommand, and from other code through the static instance I, and most state changes end in
 * update, which republishes session state, metadata and the notification.
 */
package com.velsaza.foxplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background playback service. Owns all audio so playback continues without the UI.
 *
 *  - Gapless: the next MediaPlayer is prepared ahead and chained with
 *    setNextMediaPlayer.
 *  - Optional crossfade between tracks.
 *  - Equalizer and LoudnessEnhancer on a shared audio session id, so they
 *    apply to every player we create.
 *  - Pause on headphone unplug.
 *  - Media notification artwork from assets/logo.jpg.
 */
public class PlayerService extends Service {

    /**
     * Notification channel id, created in onCreate and used by buildNotif.
     */
    static final String channelId = "fox_play";
    /**
     * Intent actions sent by the notification buttons and dispatched in onStartCommand.
     */
    static final String A_TOGGLE = "fox.toggle";
    static final String A_NEXT = "fox.next";
    static final String A_PREV = "fox.prev";

    /**
     * Running instance, set in onCreate and cleared first thing in onDestroy; null while the
     * service is not alive.
     */
    public static PlayerService I;

    /**
     * Queue entry: a negative id names a bundled asset (see make), any other id is a MediaStore
     * audio row id.
     */
    static class Song {
        long id; String title; String artist;
    }

    // queue
    List<Song> queue = new ArrayList<>();
    /**
     * Position of the current song in queue; -1 until a valid setQueue, and every read of it is
     * bounds-checked against queue.size().
     */
    int idx = -1;
    /**
     * Reset to 0 whenever a song prepares, and also when skipFailed gives up.
     */
    int fails = 0;                  // songs in a row that could not be opened
    int repeat = 0;                 // 0 off, 1 all, 2 one

    // players
    MediaPlayer cur, nextPlayer;    // nextPlayer is pre-prepared for gapless
    /**
     * curReady and nxtReady guard every call that needs a prepared player; crossfading is set by
     * tick once the next player has been started under the fading current one.
     */
    boolean curReady = false, nxtReady = false, crossfading = false;
    /**
     * Playback the user asked for, not what the player is doing: it survives an unprepared player
     * and drives the session state, the notification and the foreground status.
     */
    boolean wantPlay = false;

    // audio system
    AudioManager audioManager;
    AudioFocusRequest focusReq;
    /**
     * Generated once in onCreate and handed to every MediaPlayer in make, so effects bound to it
     * follow track changes.
     */
    int audioSessionId;
    Equalizer equalizer;
    LoudnessEnhancer loud;

    MediaSession session;
    Handler handler = new Handler(Looper.getMainLooper());
    Bitmap largeIcon;
    boolean foreground = false;
    /**
     * Position in ms to apply once the current song prepares; -1 means none, and only values above
     * 0 are applied.
     */
    long pendingSeek = -1;

    // settings
    boolean gapless = true, pauseUnplug = true, normalize = false;
    /**
     * Crossfade length in seconds; 0 disables fading and lets prepareNext chain players gaplessly
     * instead.
     */
    int crossSec = 0;

    /**
     * Receives ACTION_AUDIO_BECOMING_NOISY, which the system sends when audio output is about to
     * switch to the speaker.
     */
    BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            if (pauseUnplug && wantPlay) pause();   // headphones unplugged
        }
    };

    /**
     * Starting with startForegroundService obliges the service to call startForeground soon, which
     * onCreate does.
     */
    static void ensure(Context c) {
        if (I == null) {
            Intent it = new Intent(c, PlayerService.class);
            c.startForegroundService(it);
        }
    }

    // ---------------- Equalizer ----------------
    static String eqInfo(Context c) {
        // A throwaway player and Equalizer read the band count, centre frequencies and level range
        // even when the service is not running; the finally block releases both.
        MediaPlayer tmp = null; Equalizer e = null;
        try {
            tmp = new MediaPlayer();
            e = new Equalizer(0, tmp.getAudioSessionId());
            JSONObject a = new JSONObject();
            JSONArray bands = new JSONArray();
            short[] range = e.getBandLevelRange();
            for (short i = 0; i < e.getNumberOfBands(); i++) {
                JSONObject b = new JSONObject();
                // getCenterFreq reports milliHertz, so dividing by 1000 gives Hz.
                b.put("freq", e.getCenterFreq(i) / 1000);
                // report the live level when the service's equalizer exists
                PlayerService service = I;
                if (service != null && service.equalizer != null) {
                    b.put("level", service.equalizer.getBandLevel(i));
                } else {
                    b.put("level", e.getBandLevel(i));
                }
                bands.put(b);
            }
            a.put("bands", bands);
            a.put("min", range[0]);
            a.put("max", range[1]);
            return a.toString();
        } catch (Exception ignored) {
            // Fallback when the effect cannot be created: an empty band list with a default range.
            return "{\"bands\":[],\"min\":-1500,\"max\":1500}";
        } finally {
            if (e != null) e.release();
            if (tmp != null) tmp.release();
        }
    }

    void applySettings() {
        // Every setting is stored as a string. gapless and unplug are on for any value but "0",
        // while normalize is on only for exactly "1".
        SharedPreferences sp = getSharedPreferences("s", MODE_PRIVATE);
        gapless = !"0".equals(sp.getString("gapless", "1"));
        pauseUnplug = !"0".equals(sp.getString("unplug", "1"));
        normalize = "1".equals(sp.getString("normalize", "0"));
        // A non-numeric cross value falls back to 0, which turns crossfading off.
        try { crossSec = Integer.parseInt(sp.getString("cross", "0")); }
        catch (Exception ignored) { crossSec = 0; }
        try {
            if (loud != null) {
                // The target gain is in millibels, so 700 is +7 dB while normalizing and 0
                // otherwise.
                loud.setTargetGain(normalize ? 700 : 0);
                loud.setEnabled(normalize);
            }
        } catch (Exception ignored) {}
        // Rebuilds the upcoming player so a changed gapless or crossfade setting decides again
        // whether it is chained with setNextMediaPlayer.
        if (curReady) prepareNext();
    }

    void setBand(int band, int level) {
        // Levels are in millibels and should lie within the min and max that eqInfo reports; both
        // arguments are narrowed to short.
        try { if (equalizer != null) equalizer.setBandLevel((short) band, (short) level); }
        catch (Exception ignored) {}
    }

    // ---------------- Service lifecycle ----------------
    @Override public void onCreate() {
        super.onCreate();
        I = this;

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Must come before the effects below, since they attach to this id rather than to any
        // single player.
        audioSessionId = audioManager.generateAudioSessionId();  // shared by all players

        try { equalizer = new Equalizer(0, audioSessionId); equalizer.setEnabled(true); }
        catch (Exception e) { equalizer = null; }
        // The enhancer starts disabled; applySettings later sets its gain and enables it when
        // normalize is on.
        try { loud = new LoudnessEnhancer(audioSessionId); }
        catch (Exception e) { loud = null; }

        try (InputStream in = getAssets().open("logo.jpg")) {
            largeIcon = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {}

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(channelId, "Playback",
                NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);

        // Session callbacks map system and headset media buttons onto the same control methods the
        // notification uses.
        session = new MediaSession(this, "FoxPlayer");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { play(); }
            @Override public void onPause() { pause(); }
            @Override public void onSkipToNext() { skip(1); }
            @Override public void onSkipToPrevious() { skip(-1); }
            @Override public void onSeekTo(long pos) { seekTo((int) pos); }
        });
        session.setActive(true);
        setSessionActivity();

        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // Runs after the effects exist so the loudness setting reaches loud.
        applySettings();
        // Needed soon after startForegroundService; update later toggles foreground status with
        // wantPlay.
        startForeground(1, buildNotif());
        foreground = true;
        // Starts the crossfade polling loop, which reschedules itself until onDestroy clears the
        // handler.
        handler.post(tick);
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null && i.getAction() != null) {
            switch (i.getAction()) {
                case A_TOGGLE: toggle(); break;
                case A_NEXT: skip(1); break;
                case A_PREV: skip(-1); break;
                default: break;
            }
        }
        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Nothing to do: playback continues when the task is removed.
    }

    @Override public void onDestroy() {
        I = null;
        // Removes the pending tick so the loop stops.
        handler.removeCallbacksAndMessages(null);
        try { unregisterReceiver(noisy); } catch (Exception ignored) {}
        release(cur); release(nextPlayer);
        if (equalizer != null) equalizer.release();
        if (loud != null) loud.release();
        session.release();
        super.onDestroy();
    }

    // ---------------- Queue ----------------
    List<Song> parse(String json) {
        // Missing title or artist become empty strings through optString. Any parse error ends the
        // loop and returns the songs read so far, so malformed JSON gives an empty queue.
        List<Song> l = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Song s = new Song();
                s.id = o.getLong("id");
                s.title = o.optString("title");
                s.artist = o.optString("artist");
                l.add(s);
            }
        } catch (Exception ignored) {}
        return l;
    }

    void setQueue(String json, int startIndex, long seekPos, boolean play) {
        // The queue is replaced even when the start index is rejected; in that case the existing
        // players are left untouched.
        queue = parse(json);
        if (queue.isEmpty() || startIndex < 0 || startIndex >= queue.size()) return;
        idx = startIndex; pendingSeek = seekPos;
        wantPlay = play;
        loadCurrent();
    }

    /** Swap the queue's song list without interrupting current playback. */
    void replaceQueue(String json, int newIndex) {
        // Only the upcoming player is rebuilt for the new order, so the song now playing continues
        // uninterrupted.
        queue = parse(json);
        idx = newIndex;
        if (curReady) prepareNext();
    }

    // ---------------- Playback core ----------------
    MediaPlayer make(Song s) {
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            // Joining the shared session makes the equalizer and loudness enhancer apply to this
            // player.
            mp.setAudioSessionId(audioSessionId);
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // Keeps the CPU awake while this player plays with the screen off.
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            if (s.id < 0) {
                // bundled asset: id = -(1000 + n) maps to songs/s<n>.mp3
                long n = -s.id - 1000L;
                // The descriptor is closed as soon as setDataSource returns or fails.
                try (AssetFileDescriptor afd = getAssets().openFd("songs/s" + n + ".mp3")) {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                mp.setDataSource(this,
                        Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(s.id)));
            }
            return mp;
        } catch (Exception e) {
            // On any failure the half-built player is released and null tells callers the song
            // cannot be opened.
            release(mp);
            return null;
        }
    }

    void release(MediaPlayer mp) {
        // Clearing the completion listener first keeps onDone from seeing this player again;
        // exceptions are swallowed so it can be called on a player in any state.
        if (mp != null) { try { mp.setOnCompletionListener(null); mp.release(); } catch (Exception ignored) {} }
    }

    /**
     * Counts consecutive failures against the queue length: with 3 songs that all fail, fails goes
     * 1 and 2 with a skip each, then reaches 3, resets to 0, and playback stays stopped.
     */
    void skipFailed() { if (++fails < queue.size()) skip(1); else fails = 0; }

    void loadCurrent() {
        // Both players are dropped, so any crossfade or gapless chain in progress ends here.
        release(cur); release(nextPlayer);
        cur = null; nextPlayer = null; curReady = false; nxtReady = false; crossfading = false;
        Song s = queue.get(idx);
        final MediaPlayer mp = make(s);
        // A track that cannot be opened is skipped only when another song exists and not every
        // song has failed in a row. Otherwise playback stays stopped.
        if (mp == null) { skipFailed(); return; }
        cur = mp;
        mp.setOnPreparedListener(player -> {
            // Ignores a late prepare from a player that a newer loadCurrent has already replaced.
            if (cur != player) return;
            curReady = true; fails = 0;
            if (pendingSeek > 0) { player.seekTo((int) pendingSeek); pendingSeek = -1; }
            // If focus is refused, wantPlay is cleared so the UI shows paused instead of waiting.
            if (wantPlay && requestFocus()) player.start(); else wantPlay = false;
            // The completion listener is attached only after preparing, so onDone only ever sees
            // prepared players.
            wire(player);
            prepareNext();          // gapless: pre-prepare the upcoming track
            update();
        });
        mp.setOnErrorListener((player, what, extra) -> {
            // Returning true marks the error as handled, so no completion callback follows. With a
            // single song, or once every song has failed in a row, playback just stops.
            if (cur == player) skipFailed();
            return true;
        });
        try { mp.prepareAsync(); } catch (Exception ignored) {}
        // Publishes the new title at once, before preparing finishes; curReady is still false, so
        // position and duration show 0.
        update();
    }

    void wire(MediaPlayer player) {
        player.setOnCompletionListener(this::onDone);
    }

    /**
     * Reached when a track ends naturally. Repeat-one restarts the same player, the queue end
     * rewinds and stops, and otherwise playback moves to nextIndex.
     */
    void onDone(MediaPlayer done) {
        if (done != cur) return;
        if (repeat == 2) { try { cur.seekTo(0); cur.start(); } catch (Exception ignored) {} return; }
        int nxt = nextIndex();
        // Leaves the finished song loaded at position 0 and shows the paused state.
        if (nxt < 0) { wantPlay = false; try { cur.seekTo(0); } catch (Exception ignored) {} update(); return; }

        if (nextPlayer != null && nxtReady) {
            // GAPLESS: swap in the pre-prepared player; no reset, no gap.
            MediaPlayer old = cur;
            cur = nextPlayer; nextPlayer = null; curReady = true; nxtReady = false;
            idx = nxt; crossfading = false;
            // Volume is reset because a crossfade leaves the new player below full volume. start
            // is skipped when setNextMediaPlayer or tick already started it.
            try { cur.setVolume(1f, 1f); if (!cur.isPlaying()) cur.start(); } catch (Exception ignored) {}
            wire(cur);
            release(old);
            prepareNext();
            update();
        } else {
            // No ready next player, so the next song is opened from scratch and starts once
            // prepared.
            idx = nxt; pendingSeek = -1; wantPlay = true; loadCurrent();
        }
    }

    /**
     * Wraps to 0 only under repeat-all: with 4 songs and idx 3 it returns 0 when repeat is 1 and
     * -1 otherwise.
     */
    int nextIndex() {
        if (queue.isEmpty()) return -1;
        if (idx + 1 < queue.size()) return idx + 1;
        if (repeat == 1) return 0;
        return -1;
    }

    /** Pre-prepare the next track so the transition is instant (gapless). */
    void prepareNext() {
        // Any earlier chain is undone first so the current player never hands off to a released
        // player.
        release(nextPlayer); nextPlayer = null; nxtReady = false;
        try { if (cur != null && curReady) cur.setNextMediaPlayer(null); } catch (Exception ignored) {}
        if (repeat == 2) return;                      // repeat-one handled in onDone
        int nxt = nextIndex();
        // Under repeat-all with a one-song queue the next song is the current one, so nothing is
        // prepared and onDone reloads it instead.
        if (nxt < 0 || (nxt == idx && queue.size() == 1)) return;
        final MediaPlayer np = make(queue.get(nxt));
        if (np == null) return;
        nextPlayer = np;
        np.setOnPreparedListener(player -> {
            if (nextPlayer != player) return;
            nxtReady = true;
            // Hands off through setNextMediaPlayer only when gapless is on and crossfade is off.
            // With a crossfade, tick starts this player, and with neither, onDone starts it after
            // the current one completes.
            if (gapless && crossSec == 0 && cur != null && curReady) {
                try { cur.setNextMediaPlayer(player); } catch (Exception ignored) {}
            }
        });
        try { np.prepareAsync(); } catch (Exception ignored) {}
    }

    // ---------------- Audio focus ----------------
    boolean requestFocus() {
        // The request is built once and reused by later calls.
        if (focusReq == null) {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(aa)
                    .setOnAudioFocusChangeListener(focusChange -> {
                        // Loss of focus pauses playback but, with no gain branch, nothing resumes
                        // it when focus returns.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            if (wantPlay) pause();
                        }
                    }).build();
        }
        return audioManager.requestAudioFocus(focusReq) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    // ---------------- Controls ----------------
    void play() {
        if (cur == null || !curReady) {
            // Not prepared yet: remember the intent; onPrepared starts playback.
            wantPlay = true;
            return;
        }
        if (!requestFocus()) return;
        wantPlay = true;
        // During a crossfade both players were paused together, so both resume.
        try { cur.start(); if (crossfading && nextPlayer != null) nextPlayer.start(); } catch (Exception ignored) {}
        update();
    }

    void pause() {
        wantPlay = false;
        try {
            if (cur != null && cur.isPlaying()) cur.pause();
            // The next player is only playing during a crossfade.
            if (nextPlayer != null && nextPlayer.isPlaying()) nextPlayer.pause();
        } catch (Exception ignored) {}
        update();
    }

    /**
     * Uses both wantPlay and isPlaying, so a play request still waiting on preparation is repeated
     * rather than cancelled.
     */
    void toggle() { if (wantPlay && cur != null && cur.isPlaying()) pause(); else play(); }

    void skip(int dir) {
        if (queue.isEmpty()) return;
        if (dir < 0) {
            // Previous restarts the current song when it is past 3 seconds; otherwise it moves
            // back one song.
            try { if (cur != null && curReady && cur.getCurrentPosition() > 3000) {
                cur.seekTo(0); update(); return; } } catch (Exception ignored) {}
        }
        int n = idx + dir;
        // Moving forward past the end wraps to 0 whatever the repeat mode. Moving back from 0 goes
        // to the last song under repeat-all and otherwise reloads song 0.
        if (n >= queue.size()) n = 0;
        if (n < 0) n = (repeat == 1) ? queue.size() - 1 : 0;
        idx = n; pendingSeek = -1; wantPlay = true; loadCurrent();
    }

    void seekTo(int ms) {
        // Seeks requested before preparation are dropped, unlike the pendingSeek passed to
        // setQueue.
        try { if (cur != null && curReady) { cur.seekTo(ms); update(); } } catch (Exception ignored) {}
    }

    // ---------------- State ----------------
    String stateJson() {
        try {
            JSONObject o = new JSONObject();
            int pos = 0, dur = 0; boolean playing = false;
            if (cur != null && curReady) {
                // During a crossfade the current player may be fading out; counting wantPlay keeps
                // the state reported as playing.
                playing = cur.isPlaying() || (wantPlay && crossfading);
                pos = cur.getCurrentPosition(); dur = cur.getDuration();
            }
            o.put("playing", playing); o.put("pos", pos); o.put("dur", dur);
            // id is -1 when idx does not point into the queue.
            o.put("idx", idx); o.put("id", idx >= 0 && idx < queue.size() ? queue.get(idx).id : -1);
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    // ---------------- Crossfade ----------------
    Runnable tick = new Runnable() {
        @Override public void run() {
            try {
                // Fades only while the current song plays, a crossfade length is set and the next
                // player is prepared.
                if (cur != null && curReady && wantPlay && cur.isPlaying()
                        && crossSec > 0 && nextPlayer != null && nxtReady) {
                    int remain = cur.getDuration() - cur.getCurrentPosition();
                    int fadeMs = crossSec * 1000;
                    if (remain <= fadeMs && remain > 0) {
                        // t runs from 0 to 1 over the fade. With crossSec 3, fadeMs is 3000; at
                        // 1500 ms left t is 0.5 and both volumes are 0.5, and at 600 ms left the
                        // current player is at 0.2 and the next at 0.8.
                        float t = 1f - ((float) remain / fadeMs);
                        // The next player starts silent once, on the first tick inside the fade
                        // window; onDone later promotes it when the current song completes.
                        if (!crossfading) { crossfading = true; nextPlayer.setVolume(0f, 0f); nextPlayer.start(); }
                        cur.setVolume(1f - t, 1f - t);
                        nextPlayer.setVolume(t, t);
                    }
                }
            } catch (Exception ignored) {}
            // Polls every 150 ms on the main looper, also after an exception, so state is never
            // touched from another thread.
            handler.postDelayed(this, 150);
        }
    };

    // ---------------- Notification / session ----------------
    void update() {
        // The state reported follows the requested playback, not the player's live status.
        boolean playing = wantPlay;
        Song s = (idx >= 0 && idx < queue.size()) ? queue.get(idx) : null;
        long pos = 0, dur = 0;
        try { if (cur != null && curReady) { pos = cur.getCurrentPosition(); dur = cur.getDuration(); } } catch (Exception ignored) {}

        PlaybackState.Builder ps = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        pos, 1f);
        // The set of advertised actions is constant, whatever the queue holds.
        session.setPlaybackState(ps.build());

        MediaMetadata.Builder md = new MediaMetadata.Builder();
        if (s != null) { md.putString(MediaMetadata.METADATA_KEY_TITLE, s.title);
            md.putString(MediaMetadata.METADATA_KEY_ARTIST, s.artist); }
        md.putLong(MediaMetadata.METADATA_KEY_DURATION, dur);
        if (largeIcon != null) md.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, largeIcon);
        session.setMetadata(md.build());

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification n = buildNotif();
        if (playing) {
            // Foreground while playing keeps the service alive. If startForeground throws, the
            // notification is still posted.
            try { startForeground(1, n); foreground = true; }
            catch (Exception e) { nm.notify(1, n); }
        } else {
            // stopForeground(false) drops foreground status but keeps the notification, which is
            // then refreshed as paused.
            if (foreground) { stopForeground(false); foreground = false; }
            nm.notify(1, n);
        }
    }

    PendingIntent act(String action, int req) {
        // Button intents come back to this service and are dispatched by onStartCommand.
        Intent i = new Intent(this, PlayerService.class).setAction(action);
        return PendingIntent.getService(this, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    Notification buildNotif() {
        Song s = (idx >= 0 && idx < queue.size()) ? queue.get(idx) : null;
        Notification.Builder b = new Notification.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(s != null ? s.title : "Cap Music")
                .setContentText(s != null ? s.artist : "Ready")
                .setOngoing(wantPlay).setVisibility(Notification.VISIBILITY_PUBLIC);
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        b.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        b.addAction(android.R.drawable.ic_media_previous, "Previous", act(A_PREV, 1))
         .addAction(wantPlay ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                 wantPlay ? "Pause" : "Play", act(A_TOGGLE, 2))
         .addAction(android.R.drawable.ic_media_next, "Next", act(A_NEXT, 3));
        Notification.MediaStyle ms = new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);
        b.setStyle(ms);
        if (largeIcon != null) b.setLargeIcon(largeIcon);
        return b.build();
    }

    void setSessionActivity() {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the system media controls open the app's main screen.
        session.setSessionActivity(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
    }
}
