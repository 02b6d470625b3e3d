/*
 * Hosts the player's HTML interface in a full-screen WebView and exposes a bridge object,
 * registered as Native, that the page calls to list device music, control PlayerService, store
 * settings and open links. The page is loaded from bundled assets, or, when BuildConfigFlag.DEV is
 * set, from an editable copy on external storage. Back presses and permission changes are
 * forwarded to the optional page functions onBack and onPerm. File-input requests from the page go
 * to a system image picker, and the result comes back through the pending chooser callback. Most
 * playback commands do nothing while PlayerService.I is null; play and getEq start the service
 * first.
 */
package com.velsaza.foxplayer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    WebView web;
    /**
     * Pending result callback for the page's file input. At most one is held, and it is set to
     * null once a result has been delivered.
     */
    ValueCallback<Uri[]> chooser;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Window w = getWindow();
        w.setStatusBarColor(Color.parseColor("#050507"));
        w.setNavigationBarColor(Color.parseColor("#050507"));
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#050507"));
        setContentView(web);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(true);
        ws.setAllowUniversalAccessFromFileURLs(true);
        ws.setMediaPlaybackRequiresUserGesture(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE); // always load fresh, never from cache
        // Bridge methods are called on a WebView background thread, not the main thread, so any UI
        // work inside them is posted to the UI thread.
        web.addJavascriptInterface(new Bridge(), "Native");
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // An earlier chooser that never got a result is answered with null, so the page's
                // previous file input is released before the new callback replaces it.
                if (chooser != null) chooser.onReceiveValue(null);
                chooser = cb;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                // If no app handles the picker intent, chooser is cleared and false tells WebView
                // that no chooser was shown. Request code 77 is the one onActivityResult matches.
                try { startActivityForResult(i, 77); } catch (Exception e) { chooser = null; return false; }
                return true;
            }
        });
        // Permissions are requested before the page loads. When the user answers,
        // onRequestPermissionsResult notifies the page through onPerm.
        requestPerms();
        loadUi();
    }

    // external copy of the UI + backgrounds for dev use
    File devDir() { return new File(Environment.getExternalStorageDirectory(), "FoxPlayer"); }
    void prepareDevFolder() {
        try {
            File d = devDir();
            if (!d.exists()) d.mkdirs();
            String[] files = { "index.html", "bg.jpg", "logo.jpg" };
            for (String f : files) {
                File out = new File(d, f);
                // Files that already exist are skipped, so edits survive restarts. If only
                // index.html has been edited, only the two images are copied.
                if (out.exists()) continue; // never overwrite your edits
                InputStream in = getAssets().open(f);
                FileOutputStream fos = new FileOutputStream(out);
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                fos.close(); in.close();
            }
        } catch (Exception e) { /* ignore */ }
    }
    void loadUi() {
        // In dev mode the page loads from the external folder's index.html, and the bundled asset
        // is not used.
        if (BuildConfigFlag.DEV) { prepareDevFolder(); web.loadUrl(Uri.fromFile(new File(devDir(), "index.html")).toString()); return; }
        web.loadUrl("file:///android_asset/index.html");
    }

    void requestPerms() {
        // On API 33 and above, audio read access and notifications are requested. Older versions
        // request only general storage read access.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{ Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS }, 1);
        } else {
            requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
        }
    }
    boolean hasAudioPerm() {
        // This must match the permission that requestPerms asks for on the same API level.
        // Otherwise perm() and getSongs would check the wrong permission.
        String p = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }
    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // The request code and results are ignored. The page is expected to query perm() again
        // from its onPerm handler.
        web.post(() -> web.evaluateJavascript("window.onPerm&&onPerm()", null));
    }

    @Override protected void onActivityResult(int req, int res, Intent d) {
        if (req == 77 && chooser != null) {
            Uri[] r = null;
            if (res == RESULT_OK && d != null && d.getData() != null) r = new Uri[]{ d.getData() };
            chooser.onReceiveValue(r);
            chooser = null;
        }
    }

    @Override public void onBackPressed() {
        // The page's onBack returns true when it has handled the press itself. Any other result,
        // including false when onBack is undefined, moves the task to the background instead of
        // finishing the activity.
        web.evaluateJavascript("window.onBack?onBack():false", v -> {
            if (!"true".equals(v)) moveTaskToBack(true);
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // Rechecking on resume also catches permissions that were granted outside the app, for
        // example in system settings.
        if (web != null) web.evaluateJavascript("window.onPerm&&onPerm()", null); // recheck permissions
    }

    class Bridge {
        @JavascriptInterface public boolean perm() { return hasAudioPerm(); }
        @JavascriptInterface public void askPerm() { runOnUiThread(MainActivity.this::requestPerms); }

        @JavascriptInterface public String getSongs() {
            JSONArray arr = new JSONArray();
            // Without audio permission the page gets an empty JSON array, "[]", and no query is
            // run.
            if (!hasAudioPerm()) return arr.toString();
            try {
                String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA };
                // The selection keeps only rows flagged as music, sorted by title ignoring case.
                // The column indexes used below follow the order of proj.
                Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    proj, "is_music!=0", null, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE");
                if (c != null) {
                    while (c.moveToNext()) {
                        JSONObject o = new JSONObject();
                        o.put("id", c.getLong(0));
                        o.put("title", c.getString(1));
                        String ar = c.getString(2);
                        // The media store reports missing artists as the literal "<unknown>". That
                        // value and null are both shown as Unknown Artist.
                        o.put("artist", (ar == null || ar.equals("<unknown>")) ? "Unknown Artist" : ar);
                        String al = c.getString(3);
                        o.put("album", al == null ? "Unknown Album" : al);
                        o.put("dur", c.getLong(4));
                        String path = c.getString(5);
                        // folder is the directory that contains the file, or an empty string when
                        // the row has no path.
                        o.put("folder", path == null ? "" : new File(path).getParent());
                        arr.put(o);
                    }
                    c.close();
                }
            } catch (Exception e) { /* ignore */ }
            return arr.toString();
        }

        @JavascriptInterface public void play(String q, int idx, long pos, boolean autoplay) {
            PlayerService.ensure(MainActivity.this);
            final Handler h = new Handler(Looper.getMainLooper());
            // wait for the service instance to come up, retrying a limited number of times
            h.post(new Runnable() { int t = 0;
                public void run() {
                    // The first attempt runs at once. Each retry waits 150 ms, and after 30
                    // retries (about 4.5 seconds) the request is dropped without notice.
                    if (PlayerService.I != null) PlayerService.I.setQueue(q, idx, pos, autoplay);
                    else if (t++ < 30) h.postDelayed(this, 150);
                }
            });
        }
        @JavascriptInterface public void setQueue(String q, int idx) {
            // Unlike play, this does not start the service, so it has no effect until the service
            // exists.
            if (PlayerService.I != null) PlayerService.I.replaceQueue(q, idx);
        }
        @JavascriptInterface public void toggle() { if (PlayerService.I != null) PlayerService.I.toggle(); }
        @JavascriptInterface public void next() { if (PlayerService.I != null) PlayerService.I.skip(+1); }
        @JavascriptInterface public void prev() { if (PlayerService.I != null) PlayerService.I.skip(-1); }
        @JavascriptInterface public void seek(int ms) { if (PlayerService.I != null) PlayerService.I.seekTo(ms); }
        @JavascriptInterface public void setRepeat(int m) { if (PlayerService.I != null) PlayerService.I.repeat = m; }

        @JavascriptInterface public String getState() {
            // This fallback uses the same keys as the live state, with idx -1 meaning no track is
            // selected.
            if (PlayerService.I == null) return "{\"playing\":false,\"pos\":0,\"dur\":0,\"idx\":-1}";
            return PlayerService.I.stateJson();
        }

        @JavascriptInterface public void setSetting(String k, String v) {
            // Settings are stored as strings in the private preferences file "s" and saved
            // asynchronously. A running service then reloads them through applySettings.
            getSharedPreferences("s", MODE_PRIVATE).edit().putString(k, v).apply();
            if (PlayerService.I != null) PlayerService.I.applySettings();
        }
        @JavascriptInterface public String getSetting(String k, String def) {
            return getSharedPreferences("s", MODE_PRIVATE).getString(k, def);
        }

        /**
         * The service is started first, but eqInfo is a static call given this context, so it does
         * not wait for the service instance.
         */
        @JavascriptInterface public String getEq() { PlayerService.ensure(MainActivity.this); return PlayerService.eqInfo(MainActivity.this); }
        @JavascriptInterface public void setEqBand(int b, int mb) {
            if (PlayerService.I != null) PlayerService.I.setBand(b, mb);
        }
        @JavascriptInterface public boolean isDev() { return BuildConfigFlag.DEV; }
        // opens a link in an external app; true if an activity was started
        boolean tryOpen(String url, String pkg) {
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // With a null package, the system chooses any app that can handle the URL.
                if (pkg != null) it.setPackage(pkg);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // startActivity throws when no activity matches. The exception is caught and
                // turned into false so the caller can try its next candidate.
                startActivity(it);
                return true;
            } catch (Exception e) { return false; }
        }
        @JavascriptInterface public void openUrl(String url) {
            boolean ok = false;
            if (url.startsWith("https://wa.me/")) {
                String num = url.substring("https://wa.me/".length()).replaceAll("[^0-9]", "");
                String deep = "whatsapp://send?phone=" + num;
                // The app deep link is tried with two package names, then the https link is tried
                // with any handler. The first launch that succeeds stops the chain.
                ok = tryOpen(deep, "com.whatsapp")
                  || tryOpen(deep, "com.whatsapp.w4b")
                  || tryOpen("https://wa.me/" + num, null);
            } else if (url.startsWith("https://t.me/")) {
                // Only letters, digits and underscores are kept, so "name?start=x" becomes
                // "namestartx".
                String nick = url.substring("https://t.me/".length()).replaceAll("[^A-Za-z0-9_]", "");
                String deep = "tg://resolve?domain=" + nick;
                ok = tryOpen(deep, "org.telegram.messenger")
                  || tryOpen(deep, "org.telegram.messenger.web")
                  || tryOpen(deep, "org.thunderdog.challegram")
                  || tryOpen("https://t.me/" + nick, null);
            }
            // URLs with any other prefix are never tried, so ok stays false and the toast appears.
            // The toast is shown through runOnUiThread because this method runs on the bridge
            // thread.
            if (!ok) runOnUiThread(() -> Toast.makeText(MainActivity.this, "Can't open link", Toast.LENGTH_SHORT).show());
        }
    }
}
