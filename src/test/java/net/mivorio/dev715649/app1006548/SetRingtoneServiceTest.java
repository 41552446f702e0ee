package net.mivorio.dev715649.app1006548;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String SERVICE_PREFIX = "net.mivorio.dev715649.app1006548.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    @Before
    public void listen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SERVICE_PREFIX + "RINGTONE_SET");
        filter.addAction(SERVICE_PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(SERVICE_PREFIX.length()));
            }
        }, filter);
    }

    /** Runs SetRingtoneService on the intent, as its worker thread would. */
    private void run(Intent intent) {
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    private ContentValues lastMediaRow() {
        List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts =
                shadowOf(app.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    /** The bytes of the sound the system setting names. */
    private byte[] soundOfType(String setting) throws Exception {
        Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; )
                out.write(b);
            return out.toByteArray();
        }
    }

    @Test
    public void ringtoneFromContextMenuIsCopiedAndSet() throws Exception {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio566383 screen = AudioServiceTest.startScreen(Robolectric.buildService(AudioService.class).create().get());

        AudioScreensTest.choose(screen, 0, screen.getString(R.string.audio_context_menu_ringtone));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!SetRingtoneService.class.getName().equals(start.getComponent().getClassName()));
        run(start);
        assertEquals("[RINGTONE_SET]", replies.toString());
        assertEquals(screen.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
        byte[] tone;
        try (InputStream in = app.getAssets().open("Audio566383/tone_a.wav")) {
            tone = new byte[in.available()];
            assertEquals(tone.length, in.read(tone));
        }
        assertArrayEquals(tone, soundOfType(Settings.System.RINGTONE));
        ContentValues row = lastMediaRow();
        assertEquals("tone_a.wav", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_RINGTONES, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void remoteSoundsAreFetchedAndFailuresReplyError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bell.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{1, 2, 3, 4});
            }
        });
        server.start();
        AudioScreensTest.bindServices();
        Audio566390 screen = AudioScreensTest.open(Audio566390.class);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Intent intent = new Intent(app, SetRingtoneService.class);
            intent.putExtra(SERVICE_PREFIX + "AUDIO_ITEM", new AudioItem(base + "/bell.mp3", "Bell", "", AudioItem.TrackType.REMOTE));
            intent.putExtra(SERVICE_PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
            run(intent);
            assertArrayEquals(new byte[]{1, 2, 3, 4}, soundOfType(Settings.System.NOTIFICATION_SOUND));
            assertTrue(lastMediaRow().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            assertEquals(screen.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());

            intent.putExtra(SERVICE_PREFIX + "AUDIO_ITEM", new AudioItem(base + "/missing.mp3", "Gone", "", AudioItem.TrackType.REMOTE));
            run(intent);
            assertEquals(screen.getString(R.string.unable_to_set_ringtone), ShadowToast.getTextOfLatestToast());
            intent.putExtra(SERVICE_PREFIX + "AUDIO_ITEM", new AudioItem(base + "/bell.mp3", "Bell", "", AudioItem.TrackType.REMOTE));
            intent.putExtra(SERVICE_PREFIX + "RINGTONE_TYPE", 3);
            run(intent);
            assertEquals("[RINGTONE_SET, ERROR, ERROR]", replies.toString());
        } finally {
            server.stop(0);
        }
    }
}
