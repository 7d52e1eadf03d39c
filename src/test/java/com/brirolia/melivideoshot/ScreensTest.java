/*
 * Opens the app's launcher screens through AppStart.openLaunchers and checks each one's first
 * state. The audio screen shows no track, a time of 0:00, a visible play button and a disabled
 * seek bar. The web screen has loaded its bundled index.html and shows Up. Screens come back in a
 * fixed order with audio first, and the casts by index rely on that order.
 */
package com.brirolia.melivideoshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    @Test
    public void startOpensEachLauncherScreen() throws Exception
    {
        List<ActivityController<? extends Activity>> screens = AppStart.openLaunchers();
        // Exactly two launchers are expected; another launcher activity would change this count
        // and could shift the indexes used below.
        assertEquals(2, screens.size());

        Audio226415 audio = (Audio226415) screens.get(0).get();
        assertEquals("Audio", ((AppCompatActivity) audio).getSupportActionBar().getTitle());
        assertEquals("no track", ((TextView) audio.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) audio.findViewById(R.id.time_current)).getText().toString());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.play).getVisibility());
        assertFalse(audio.findViewById(R.id.seekbar).isEnabled());

        Html101822 web = (Html101822) screens.get(1).get();
        // The page is loaded from the app's bundled assets, not fetched over the network.
        assertEquals("file:///android_asset/Html101822/index.html",
                shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());
        // Up is shown on the web page, whose parent is the audio screen
        assertTrue((web.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
