/*
 * Smoke run without assertions: it drives MainActivity through create, start and resume, then
 * prints the loaded page URL, whether the Native bridge is attached and which permissions were
 * requested.
 */
package com.velsaza.foxplayer;

import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity as the launcher would, with Robolectric as the host. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() {
        // Unlike setup(), this chain skips postCreate and visible.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        System.out.println("page: " + shadowOf(a.web).getLastLoadedUrl());
        System.out.println("bridge: " + (shadowOf(a.web).getJavascriptInterface("Native") != null ? "Native" : "none"));
        System.out.println("asked: " + Arrays.toString(shadowOf(a).getLastRequestedPermission().requestedPermissions));
    }
}
