/*
 * Robolectric tests play queues through the Native bridge and check the PlayerService that
 * results. play() calls the bridge, takes the service intent that the activity started, builds the
 * service from it and idles the main looper, after which p exposes the live players, session,
 * effects and settings. ShadowMediaPlayer gives every source 10 s of audio and a 100 ms prepare,
 * so timed idles move playback through song ends, gapless handovers and crossfades. State comes
 * back as JSON from getState, read for playing, idx, pos, dur and id.
 */
package com.velsaza.foxplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback jobs through the bridge, with the service started from the intent that ensure() sends. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Three-song queue; only the first has an artist, and ids end up as the last path segment of
     * each source URI (see the id 4 check below).
     */
    static final String Q = "[{\"id\":1,\"title\":\"A\",\"artist\":\"X\"},{\"id\":2,\"title\":\"B\"},{\"id\":3,\"title\":\"C\"}]";
    /**
     * sc stays null until play() runs, which is why down() checks it before destroying.
     */
    MainActivity a; MainActivity.Bridge n; ServiceController<PlayerService> sc; PlayerService p;

    @Before public void up() {
        // The second value is a 100 ms prepare delay, which the 200 ms idles after each start
        // cover.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 100)); // 10 s songs
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        n = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Native");
    }
    @After public void down() { if (sc != null) sc.destroy(); }

    void play(String q, int idx, long pos, boolean auto) {
        n.play(q, idx, pos, auto);
        // n.play only starts the service; Robolectric records the intent without creating
        // anything, so the test builds the service from that same intent.
        Intent it = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), it.getComponent().getClassName());
        // The first command uses startId 1; command() later sends further ones with 2.
        sc = Robolectric.buildService(PlayerService.class, it).create().startCommand(0, 1);
        p = sc.get();
        // 200 ms covers the 100 ms prepare, so the song is playing when play() returns.
        idle(200);
    }
    /**
     * Runs main-looper tasks due within ms, advancing the shadow players' clocks by the same
     * amount.
     */
    void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }
    JSONObject st() throws Exception { return new JSONObject(n.getState()); }
    boolean playing() throws Exception { return st().getBoolean("playing"); }
    int idx() throws Exception { return st().getInt("idx"); }
    /**
     * Delivers another intent, such as a notification action, to the same running service.
     */
    void command(Intent i) { sc.withIntent(i).startCommand(0, 2); idle(200); }

    @Test public void playLoadsTheSongInTheForeground() throws Exception {
        // Starts index 1 (id 2, title B) at 2000 ms; of the 200 ms idle, about 100 ms is play time
        // after the prepare, so pos lands between 2000 and 2500.
        play(Q, 1, 2000, true);
        JSONObject s = st();
        assertTrue(s.getBoolean("playing"));
        assertEquals(1, s.getInt("idx")); assertEquals(2, s.getLong("id"));
        assertEquals(10000, s.getInt("dur"));
        assertTrue(s.getInt("pos") >= 2000 && s.getInt("pos") < 2500);
        Notification nt = shadowOf(p).getLastForegroundNotification();
        // The foreground notification is titled with the current song.
        assertEquals("B", nt.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void playWithoutAutoplayLoadsPaused() throws Exception {
        // With auto false the seek is applied but playback stays paused, so pos is exactly 3000.
        play(Q, 0, 3000, false);
        assertFalse(playing());
        assertEquals(3000, st().getInt("pos"));
    }

    @Test public void bundledSongPlaysAndUnopenableSongIsSkipped() throws Exception {
        // Negative ids are bundled songs; the first cannot be opened, so the service moves on to
        // index 1.
        play("[{\"id\":-1005},{\"id\":-1000}]", 0, 0, true);   // there is no songs/s5.mp3
        assertEquals(1, idx());
        assertTrue(playing());
        n.play("[{\"id\":-1005},{\"id\":-1006}]", 0, 0, true); idle(200);   // none opens: it stops
        assertNull(p.cur); assertFalse(playing());
        // Every source now needs 60 s to prepare, so none becomes ready and only the error
        // listener moves playback on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 60000));
        n.play(Q, 0, 0, true); idle(200);
        Object c = null;                                       // none prepares: it stops once each has failed
        // Each error moves to another song; the third error, on the last untried one, leaves cur
        // as it was instead of starting over.
        for (int k = 0; k < 3; k++) { c = p.cur; shadowOf(p.cur).invokeErrorListener(1, 0); idle(200); }
        assertSame(c, p.cur);
    }

    @Test public void emptyQueueOrBadIndexLoadsNothing() throws Exception {
        play("[]", 0, 0, true);
        assertNull(p.cur);
        // Index 3 is past the end of the three-song queue, so nothing loads and idx reports -1.
        n.play(Q, 3, 0, true); idle(200);
        assertNull(p.cur);
        assertEquals(-1, idx());
    }

    @Test public void transport() throws Exception {
        play(Q, 0, 0, true);
        n.toggle(); assertFalse(playing());
        n.toggle(); assertTrue(playing());
        // idle(0) runs only tasks already due, so pos is exactly the seek target.
        n.seek(5000); idle(0);
        assertEquals(5000, st().getInt("pos"));
        n.next(); idle(200);
        assertEquals(1, idx()); assertTrue(playing());
    }

    @Test public void skipRules() throws Exception {
        play(Q, 2, 0, true);
        n.next(); idle(200);
        assertEquals(0, idx());                       // next wraps
        // 3.5 s into the song prev restarts it; 200 ms in, as below, it changes song instead.
        idle(3500); n.prev(); idle(0);
        assertEquals(0, idx()); assertTrue(st().getInt("pos") < 100);   // restarted
        n.prev(); idle(200);
        assertEquals(0, idx());                       // first song, repeat off
        // Repeat 1 is repeat-all, so prev on the first song wraps to the last.
        n.setRepeat(1); n.prev(); idle(200);
        assertEquals(2, idx());                       // repeat all wraps back
        n.prev(); idle(200);
        assertEquals(1, idx());
    }

    @Test public void endOfQueueFollowsRepeat() throws Exception {
        play(Q, 2, 0, true);
        // With repeat off the last song runs out after 10 s: playback stops, idx stays 2 and pos
        // goes back to 0.
        idle(10000);
        assertFalse(playing()); assertEquals(2, idx()); assertEquals(0, st().getInt("pos"));
        // Repeat-all: toggle plays from 0, and 10.1 s later the end wraps to index 0.
        n.setRepeat(1); n.toggle(); idle(10100);
        assertEquals(0, idx()); assertTrue(playing());
        // Repeat 2 repeats one song: after another 10 s idx is still 0 and pos is back near the
        // start.
        n.setRepeat(2); idle(10000);
        assertEquals(0, idx()); assertTrue(playing()); assertTrue(st().getInt("pos") < 500);
    }

    @Test public void replacedQueueKeepsSongAndFeedsTheNext() throws Exception {
        play(Q, 0, 0, true);
        android.media.MediaPlayer cur = p.cur;
        // The new queue holds the current song (id 1) at index 1, so the running player is kept,
        // and id 4 now follows it.
        n.setQueue("[{\"id\":3},{\"id\":1},{\"id\":4}]", 1);
        assertSame(cur, p.cur); assertTrue(playing());
        idle(10000);
        // When the kept song ends, playback follows the new queue: index 2, source ending in 4.
        assertEquals(2, idx()); assertEquals("4", shadowOf(p.cur).getSourceUri().getLastPathSegment());
    }

    @Test public void gaplessHandsOverToThePreparedPlayer() throws Exception {
        play(Q, 0, 0, true);
        // With no setting changed, the following song is already prepared on nextPlayer.
        android.media.MediaPlayer next = p.nextPlayer;
        assertTrue(p.nxtReady);
        // 9900 ms plus the 200 ms from play() passes the 100 ms prepare and the 10 s song, so the
        // handover has happened.
        idle(9900);
        assertSame(next, p.cur);
        assertTrue(next.isPlaying()); assertEquals(1, idx());
    }

    @Test public void crossfadeCrossesVolumes() throws Exception {
        // Crossfade length in seconds, set before the service exists, so the service must take it
        // from stored settings when it starts.
        n.setSetting("cross", "3");
        play(Q, 0, 0, true);
        idle(8400);                                    // halfway into the last 3 s
        assertTrue(p.crossfading && p.nextPlayer.isPlaying());
        // Play began after the 100 ms prepare, so at 8600 ms it is 8500 ms in, 1500 ms into the 3
        // s window that opens at 7000 ms: both volumes near 0.5.
        assertEquals(0.5f, shadowOf(p.cur).getLeftVolume(), 0.05f);
        assertEquals(0.5f, shadowOf(p.nextPlayer).getLeftVolume(), 0.05f);
    }

    @Test public void settingsAreKeptAndApplied() throws Exception {
        play(Q, 0, 0, true);
        // normalize 1 turns on the loudness enhancer with a 700 mB target gain.
        n.setSetting("normalize", "1");
        assertEquals("1", n.getSetting("normalize", "0"));
        assertEquals(700, p.loud.getTargetGain(), 0.1);
        assertTrue(p.loud.getEnabled());
        n.setSetting("cross", "4");
        // cross is taken as whole seconds.
        assertEquals(4, p.crossSec);
    }

    @Test public void settingValueRules() {
        play(Q, 0, 0, true);
        // Unparsable cross leaves 0, no keeps gapless on and yes leaves normalize off; 0, below,
        // does turn gapless off.
        n.setSetting("cross", "x"); n.setSetting("gapless", "no"); n.setSetting("normalize", "yes");
        assertEquals(0, p.crossSec);
        assertTrue(p.gapless); assertFalse(p.normalize);
        n.setSetting("gapless", "0");
        assertFalse(p.gapless);
    }

    @Test public void equalizerShowsTheLiveLevel() throws Exception {
        play(Q, 0, 0, true);
        // Sets band 2 to 600 mB; getEq reports the level held by the equalizer in use.
        n.setEqBand(2, 600);
        assertEquals(600, new JSONObject(n.getEq()).getJSONArray("bands").getJSONObject(2).getInt("level"));
    }

    @Test public void notificationAndSessionDriveThePlayer() throws Exception {
        play(Q, 0, 0, true);
        Notification nt = shadowOf(p).getLastForegroundNotification();
        // Actions are previous, play/pause and next; the middle title follows the playing state.
        assertEquals("Previous", nt.actions[0].title); assertEquals("Pause", nt.actions[1].title); assertEquals("Next", nt.actions[2].title);
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(nt.contentIntent).getSavedIntent().getComponent().getClassName());
        // Sending the action only records a service start; command() delivers it to the service.
        nt.actions[1].actionIntent.send();
        command(shadowOf(a.getApplication()).getNextStartedService());
        assertFalse(playing());
        // Pausing leaves the foreground, but notification 1 stays posted, now offering Play.
        assertTrue(shadowOf(p).isForegroundStopped());
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Play", shadowOf(nm).getNotification(1).actions[1].title);
        nt.actions[2].actionIntent.send();
        command(shadowOf(a.getApplication()).getNextStartedService());
        assertEquals(1, idx()); assertTrue(playing());
        button(KeyEvent.KEYCODE_MEDIA_PAUSE);          // headset and lock screen reach the session
        assertFalse(playing());
        button(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, idx()); assertTrue(playing());
    }

    void button(int key) throws Exception {
        // Takes MediaSession's private callback stub to inject a media button the way the system
        // does.
        Field f = MediaSession.class.getDeclaredField("mCbStub"); f.setAccessible(true);
        Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        ((ISessionCallback) f.get(p.session)).onMediaButton("system", 0, 0, i, 0, null);
        idle(200);
    }

    @Test public void unplugPausesUnlessTurnedOff() throws Exception {
        play(Q, 0, 0, true);
        // Becoming noisy, as when headphones are unplugged, pauses playback by default.
        a.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); idle(10);
        assertFalse(playing());
        // unplug 0 turns that off; toggle resumes first so the second broadcast has something to
        // pause.
        n.setSetting("unplug", "0"); n.toggle();
        a.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); idle(10);
        assertTrue(playing());
    }

    @Test public void focusLossPausesAndGainDoesNotResume() throws Exception {
        play(Q, 0, 0, true);
        // The focus listener is the one the service passed with its last focus request.
        AudioManager.OnAudioFocusChangeListener l = shadowOf(p.audioManager).getLastAudioFocusRequest().listener;
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playing());
        // Regaining focus after a permanent loss leaves playback paused.
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playing());
    }
}
