package net.mivorio.dev715649.app1006548;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dialogs and the refresh spinner whose library calls were mended, opened through the
 * screens. The track-info dialogs are covered by AudioScreensTest, the website spinner by
 * WebsiteTest.
 */
@RunWith(RobolectricTestRunner.class)
public class MendedDialogsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindServices() {
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.mivorio.dev715649.app1006548.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Handles the intents sent to Audio566390's playlist manager, as its worker thread would. */
    private void runPlaylistManager() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Audio566390_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(Audio566390_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
                idle();
            }
        }
    }

    /** Long-presses the first row and picks the given entry of its context menu. */
    private static void chooseOnFirstRow(Activity activity, int title) {
        assertTrue(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performLongClick());
        idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(title).equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(title));
    }

    /** Cancel drops the request; OK sends the user to the write-settings screen. */
    private void checkPermissionDialog(Activity activity) {
        // As on a device where the app may not yet write system settings.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        chooseOnFirstRow(activity, R.string.audio_context_menu_notification_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        chooseOnFirstRow(activity, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:net.mivorio.dev715649.app1006548", settings.getDataString());
    }

    @Test
    public void permissionDialogOfBothAudioScreens() {
        Audio566383 sounds = Robolectric.buildActivity(Audio566383.class).setup().get();
        idle();
        checkPermissionDialog(sounds);

        Audio566390 playlist = Robolectric.buildActivity(Audio566390.class).setup().get();
        idle();
        runPlaylistManager();
        checkPermissionDialog(playlist);
    }

    @Test
    public void refreshSpinnerTurnsWhilePlaylistExpands() {
        Audio566390 playlist = Robolectric.buildActivity(Audio566390.class).setup().get();
        idle();
        runPlaylistManager();
        MenuItem refresh = playlist.toolbar.getMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());

        assertTrue(shadowOf(playlist).clickMenuItem(R.id.refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        runPlaylistManager();
        assertNull(refresh.getActionView());
    }
}
