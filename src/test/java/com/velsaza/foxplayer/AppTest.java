/*
 * Robolectric tests drive MainActivity through its WebView and the JavaScript bridge object named
 * Native, and check what the page is told and what the activity starts. Each test gets a fully
 * set-up activity from up(), which takes the bridge from the shadow WebView. Helpers grant the
 * audio permission, insert rows into the media provider, register fake apps with intent filters
 * and open the WebView's file chooser. Assertions read Robolectric shadows: the loaded URL, the
 * last evaluated script and its callback, started activities, permission requests and toasts.
 */
package com.velsaza.foxplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import phone.MediaLibrary;

/** Jobs that the activity answers itself: start, permission, library, back, picker, links, dev copy. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * a is the activity under test; n is the object the page reaches as Native, called here
     * directly from the test thread.
     */
    MainActivity a; MainActivity.Bridge n;

    @Before public void up() {
        // setup() runs create, start, postCreate, resume and visible, so the page load, the
        // permission request and the resume script have all happened before any test body.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        n = (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("Native");
    }
    /**
     * Grants READ_MEDIA_AUDIO only, at application level, so later permission checks by the
     * activity see it as held.
     */
    void grant() { shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO); }

    @Test public void startLoadsPageWithBridgeAndAsksPermissions() {
        assertEquals("file:///android_asset/index.html", shadowOf(a.web).getLastLoadedUrl());
        assertNotNull(n);
        // Both permissions are asked for in one request, audio first.
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        // With no song loaded the state is idle, with idx -1.
        assertEquals("{\"playing\":false,\"pos\":0,\"dur\":0,\"idx\":-1}", n.getState());
    }

    @Test public void permissionIsReportedAndRecheckedByThePage() {
        // Resume evaluates this script; the guard makes it do nothing when the page defines no
        // onPerm.
        assertEquals("window.onPerm&&onPerm()", shadowOf(a.web).getLastEvaluatedJavascript()); // on resume
        assertFalse(n.perm());
        ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
        // askPerm must issue a new request, so assertNotSame proves a second ask rather than the
        // one from start.
        n.askPerm();
        assertNotSame(first, shadowOf(a).getLastRequestedPermission());
        grant();
        // The result arrays are empty, so perm() turning true below must come from re-checking the
        // grant, not from these results.
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        // A dummy script overwrites the last evaluated one, so the assertion below proves a fresh
        // onPerm call after the result, not the one from resume.
        a.web.evaluateJavascript("x", null);
        // The onPerm call is only seen after the looper idles, so the result handler posts it
        // rather than evaluating it at once.
        ShadowLooper.idleMainLooper();
        assertEquals("window.onPerm&&onPerm()", shadowOf(a.web).getLastEvaluatedJavascript());
        assertTrue(n.perm());
    }

    /**
     * Inserts one audio row through the content resolver, using MediaLibrary's column names; music
     * 0 marks a file that is not music.
     */
    void song(String title, String artist, String album, String path, int music) {
        ContentValues v = new ContentValues();
        v.put("title", title); v.put("artist", artist); v.put("album", album);
        v.put("duration", 1000); v.put("_data", path); v.put("is_music", music);
        a.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    @Test public void songsComeFromTheLibraryOnlyWithPermission() throws Exception {
        Robolectric.setupContentProvider(MediaLibrary.class, MediaStore.AUTHORITY);
        song("beta", "<unknown>", "B", "/m/x/b.mp3", 1);
        song("Alpha", null, null, "/m/y/a.mp3", 1);
        song("Gamma", "G", "C", "/m/z/g.mp3", 1);
        song("ring", "R", "R", "/m/r.ogg", 0);
        // Without the permission the bridge gives an empty JSON array even though rows exist.
        assertEquals("[]", n.getSongs());
        grant();
        // Three of four rows come back, the is_music 0 row dropped, sorted by title ignoring case:
        // Alpha, beta, Gamma (a case-sensitive sort would put beta last).
        JSONArray s = new JSONArray(n.getSongs());
        assertEquals(3, s.length());
        JSONObject al = s.getJSONObject(0), be = s.getJSONObject(1);
        assertEquals("Alpha", al.getString("title"));
        // A null artist and the literal <unknown> both become Unknown Artist; a null album becomes
        // Unknown Album.
        assertEquals("Unknown Artist", al.getString("artist"));
        assertEquals("Unknown Album", al.getString("album"));
        // folder is the parent directory of _data: /m/y/a.mp3 gives /m/y.
        assertEquals("/m/y", al.getString("folder"));
        assertEquals(1000, al.getLong("dur"));
        assertEquals("beta", be.getString("title"));
        assertEquals("Unknown Artist", be.getString("artist"));
        assertEquals("Gamma", s.getJSONObject(2).getString("title"));
    }

    /**
     * No service has started yet, and the layout still comes from the PhoneEqualizer shadow; its
     * milliHertz centres are reported in Hz, 60000 as 60 and 14000000 as 14000.
     */
    @Test public void equalizerLayoutWithoutService() throws Exception {
        JSONObject e = new JSONObject(n.getEq());
        JSONArray b = e.getJSONArray("bands");
        assertEquals(5, b.length());
        assertEquals(60, b.getJSONObject(0).getInt("freq"));
        assertEquals(14000, b.getJSONObject(4).getInt("freq"));
        assertEquals(-1500, e.getInt("min"));
        assertEquals(1500, e.getInt("max"));
    }

    @Test public void backGoesToPageThenToBackground() {
        a.onBackPressed();
        // Back first asks the page; the string handed to the callback decides what happens next.
        assertEquals("window.onBack?onBack():false", shadowOf(a.web).getLastEvaluatedJavascript());
        ValueCallback<String> cb = shadowOf(a.web).getLastEvaluatedJavascriptCallback();
        // true means the page handled back, so the task stays in front.
        cb.onReceiveValue("true");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        cb.onReceiveValue("false");
        // false moves the task to the background instead of finishing the activity.
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    /**
     * Every value handed to the page's file callback, in order; a null entry means the chooser was
     * answered with nothing.
     */
    List<Uri[]> got = new ArrayList<>();
    boolean choose() {
        // Calls the chooser on the WebView's WebChromeClient with null params; the return says
        // whether a picker was launched.
        return shadowOf(a.web).getWebChromeClient().onShowFileChooser(a.web, v -> got.add(v), null);
    }

    @Test public void imagePickerAnswersThePage() {
        assertTrue(choose());
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Request code 77 is how the result is matched back to the file chooser.
        assertEquals(77, r.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        Uri u = Uri.parse("content://pics/1");
        // RESULT_OK with data hands exactly that one uri to the callback.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(u));
        assertArrayEquals(new Uri[]{ u }, got.get(0));
    }

    @Test public void imagePickerCancelSecondRequestAndNoPicker() {
        choose();
        choose();                                    // the pending request is answered first
        assertEquals(1, got.size()); assertNull(got.get(0));
        // Cancelling the still-open picker answers the second callback with null too.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, got.size()); assertNull(got.get(1));
        // With checkActivities on, startActivity throws when nothing resolves, and no picker app
        // is registered here.
        shadowOf(a.getApplication()).checkActivities(true);
        assertFalse(choose());
        // chooser is cleared, so no callback is left pending after the failed launch.
        assertNull(a.chooser);
    }

    /**
     * Registers a fake app whose activity handles VIEW for the given scheme, so resolving the
     * intent can find it.
     */
    void app(String pkg, String scheme) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT); f.addDataScheme(scheme);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test public void contactLinksFallThroughToTheNextApp() {
        // Activity checks are on, so a link no app resolves fails instead of starting.
        shadowOf(a.getApplication()).checkActivities(true);
        app("com.whatsapp.w4b", "whatsapp");
        app("org.chromium.browser", "https");
        // A wa.me link is rewritten to a whatsapp send URI with only the digits, +1 (555) 0100
        // giving 15550100, and pinned to the package that handles the whatsapp scheme.
        n.openUrl("https://wa.me/+1 (555) 0100");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("whatsapp://send?phone=15550100", i.getDataString());
        assertEquals("com.whatsapp.w4b", i.getPackage());
        // The trailing ! is stripped from the handle, and with no app for a t.me rewrite the https
        // link goes out with no package.
        n.openUrl("https://t.me/fox_team!");
        i = shadowOf(a).getNextStartedActivity();
        assertEquals("https://t.me/fox_team", i.getDataString());
        assertNull(i.getPackage());
        // This link starts nothing and ends in a toast instead; idling the looper lets a posted
        // toast show before it is read.
        n.openUrl("https://example.com/");
        ShadowLooper.idleMainLooper();
        assertEquals("Can't open link", ShadowToast.getTextOfLatestToast());
    }

    @Test public void devCopyKeepsEdits() throws Exception {
        // The user's index.html is written into the FoxPlayer folder before the copy runs.
        File d = new File(Environment.getExternalStorageDirectory(), "FoxPlayer");
        d.mkdirs();
        Files.writeString(new File(d, "index.html").toPath(), "mine");
        // prepareDevFolder keeps files already there, so mine survives, while the missing images
        // are copied from assets byte for byte.
        a.prepareDevFolder();
        assertEquals("mine", Files.readString(new File(d, "index.html").toPath()));
        assertArrayEquals(a.getAssets().open("bg.jpg").readAllBytes(), Files.readAllBytes(new File(d, "bg.jpg").toPath()));
        assertArrayEquals(a.getAssets().open("logo.jpg").readAllBytes(), Files.readAllBytes(new File(d, "logo.jpg").toPath()));
        // Having the folder alone does not make isDev true.
        assertFalse(n.isDev());
    }
}
