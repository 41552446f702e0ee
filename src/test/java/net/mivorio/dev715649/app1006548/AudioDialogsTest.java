/*
 * Drives the audio screens' permission dialog and toolbar refresh spinner through real activities,
 * reusing AudioScreensTest's static helpers to open screens, choose context-menu entries, drain
 * the main looper and run the playlist manager. Each test starts from services bound afresh in
 * setUp, and the permission check is written once and run against both audio screens.
 */
package net.mivorio.dev715649.app1006548;

import static net.mivorio.dev715649.app1006548.AudioScreensTest.choose;
import static net.mivorio.dev715649.app1006548.AudioScreensTest.idle;
import static net.mivorio.dev715649.app1006548.AudioScreensTest.open;
import static net.mivorio.dev715649.app1006548.AudioScreensTest.runPlaylistManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The audio screens' permission dialog and refresh spinner, opened through the screens. The
 * track-info dialogs are covered by AudioScreensTest, the website spinner by WebsiteTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDialogsTest {
    /**
     * The Robolectric application, whose shadow records started activities and whose app-ops
     * service is set here to refuse write-settings access.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Binds fresh AudioService and AudioCacheService instances before each test, so screens
        // opened here reach working services.
        AudioScreensTest.bindServices();
    }

    /** Cancel drops the request; OK sends the user to the write-settings screen. */
    private void checkPermissionDialog(Activity activity) {
        // As on a device where the app may not yet write system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With write-settings access refused, choosing the notification-sound entry is expected to
        // raise the permission dialog rather than set the sound.
        choose(activity, 0, activity.getString(R.string.audio_context_menu_notification_sound));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancel must close the dialog and start no activity; the looper is drained first so that
        // any posted start would already be recorded.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The menu is opened again because the first dialog was dismissed; this time OK is
        // pressed.
        choose(activity, 0, activity.getString(R.string.audio_context_menu_notification_sound));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings intent carries this app's package as a package: URI, so the system screen
        // opens for this app.
        assertEquals("package:net.mivorio.dev715649.app1006548", settings.getDataString());
    }

    @Test
    public void permissionDialogOfBothAudioScreens() {
        // The app-op mode is set again inside each call, so the check on the second screen does
        // not depend on the first.
        checkPermissionDialog(open(Audio566383.class));
        checkPermissionDialog(open(Audio566390.class));
    }

    @Test
    public void refreshSpinnerTurnsWhilePlaylistExpands() {
        Audio566390 playlist = open(Audio566390.class);
        MenuItem refresh = playlist.toolbar.getMenu().findItem(R.id.refresh);
        // No action view before the click shows that the spinner seen after it comes from the
        // refresh itself.
        assertNull(refresh.getActionView());

        assertTrue(shadowOf(playlist).clickMenuItem(R.id.refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // The spinner stays until the playlist manager's queued intents are handled, after which
        // the action view is cleared.
        runPlaylistManager();
        assertNull(refresh.getActionView());
    }
}
