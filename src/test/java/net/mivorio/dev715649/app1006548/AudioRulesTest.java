/*
 * Checks the rules behind the audio screens' actions: the share text built from a track's set
 * tags, the refusal toast for a live stream for each sound type, the three-step repeat cycle, and
 * how a stream's status page is read and located. The screen tests use AudioScreensTest's helpers
 * with services bound in setUp, while the status-page checks call ShoutcastInfoTask's static
 * methods directly.
 */
package net.mivorio.dev715649.app1006548;

import static net.mivorio.dev715649.app1006548.AudioScreensTest.choose;
import static net.mivorio.dev715649.app1006548.AudioScreensTest.item;
import static net.mivorio.dev715649.app1006548.AudioScreensTest.open;
import static net.mivorio.dev715649.app1006548.AudioScreensTest.sharedText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the audio jobs rest on: share texts, sound-type names, the repeat cycle and the
 * stream status page.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {
    @Before
    public void setUp() {
        AudioScreensTest.bindServices();
    }

    @Test
    public void shareTextAddsTheTagsThatAreSetAndTheUriOfRemoteTracks() {
        Audio566383 screen = open(Audio566383.class);
        // Tags are written straight onto the adapter's live items, so the next share reads them as
        // set here.
        item(screen, 0).artist = "Artist";
        item(screen, 0).year = "1999";
        choose(screen, 0, "Share");
        // Artist and year set on the first row appear in brackets after the title, comma
        // separated.
        assertEquals("Listening to Tone A (Artist, 1999)", sharedText());

        item(screen, 1).album = "Album";
        item(screen, 1).year = "2001";
        choose(screen, 1, "Share");
        // The second row is remote, so its URI follows the bracketed tags.
        assertEquals("Listening to Remote tone (Album, 2001) https://example.com/Audio566383/remote_tone.mp3",
                sharedText());

        // With the title emptied, the text falls back to the file name and, as the assertion
        // shows, the artist and year set earlier are left out.
        item(screen, 0).title = "";
        choose(screen, 0, "Share");
        assertEquals("Listening to tone_a.wav", sharedText());
    }

    @Test
    public void liveStreamRefusalNamesEachSoundType() {
        Context app = RuntimeEnvironment.getApplication();
        // Write-settings access, storage permission and a mounted card are all granted, so the
        // only ground for refusal is that the third row is a live stream.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                        AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio566383 screen = open(Audio566383.class);
        choose(screen, 2, "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        choose(screen, 2, "Set as notification sound");
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        choose(screen, 2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesOffOneAllOff() {
        Audio566383 screen = open(Audio566383.class);
        // Starting from off, three presses step through one track, all tracks and back to off;
        // each toast and service mode is checked at the same index.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < toasts.length; i++) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], AudioScreensTest.audioService.getRepeatMode());
        }
    }

    @Test
    public void statusPageIsEmptyWhenItIsNoStatusPageAndSitsBesideTheStream() {
        // Neither input is a well-formed status page, and each must give the shared empty
        // instance, compared by identity rather than equality.
        assertSame(ShoutcastMetadata.empty(), ShoutcastInfoTask.parseStatusPage("<html><body>Not found</body></html>"));
        assertSame(ShoutcastMetadata.empty(), ShoutcastInfoTask.parseStatusPage("3,1,9,x,2,128,Song"));
        // The status URL keeps the stream's scheme, host and port and replaces its path, here
        // /live;, with /7.html.
        assertEquals("http://127.0.0.1:8000/7.html", ShoutcastInfoTask.getStatusPageUrl("http://127.0.0.1:8000/live;"));
    }
}
