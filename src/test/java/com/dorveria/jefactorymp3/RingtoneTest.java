/*
 * Checks setting a playlist track as the ringtone, notification or alarm through the activity's
 * context menu. A receiver records the result broadcasts, and stored() compares each one with the
 * system default and reads back the MediaStore row and file size. One test covers a bundled asset,
 * a file served by a local HTTP server and a missing file. The others walk the write-settings and
 * storage-permission dialogs and the checks that end in a toast.
 */
package com.dorveria.jefactorymp3;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static com.dorveria.jefactorymp3.TrackInfoTest.item;
import static com.dorveria.jefactorymp3.TrackInfoTest.playlist;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set as ringtone / notification / alarm (context menu groups 1, 2, 3).
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String PREFIX = "com.dorveria.jefactorymp3.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh Host.
     */
    private final Host host = new Host();
    private final List<Intent> results = new ArrayList<>();

    private Audio504110 launch() {
        Audio504110 activity = host.launch().get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records RINGTONE_SET and ERROR broadcasts in arrival order.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        return activity;
    }

    private void canWrite(boolean allowed) {
        // Sets the write-settings app op for this app's uid and package to allowed or errored.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default sound of a type and what MediaStore holds for it: title, folder, name, flag, size. */
    private String stored(int type, String flag) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The most recent broadcast must carry the URI that is now the default for this type.
        assertEquals(uri, results.get(results.size() - 1).getParcelableExtra(PREFIX + "RINGTONE_URI"));
        ContentResolver resolver = host.app.getContentResolver();
        Cursor c = resolver.query(uri, new String[]{MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.DISPLAY_NAME, flag}, null, null, null);
        assertTrue(c.moveToFirst());
        InputStream in = resolver.openInputStream(uri);
        int size = 0;
        // Reads byte by byte to count the stored file's size.
        while (in.read() != -1) {
            size++;
        }
        // For example "Track One Ringtones/track1.mp3 1 31791": title, relative path joined with
        // the display name, the flag column, and the byte count.
        return c.getString(0) + " " + new File(c.getString(1), c.getString(2)) + " " + c.getInt(3) + " " + size;
    }

    @Test
    public void storesRegistersAndSetsDefault() throws Exception {
        // Port 0 lets the OS pick a free port, read back below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/tone.mp3");
                // /tone.mp3 gets 200 with the five bytes "tone!"; any other path gets 404, and -1
                // means no body.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? 5 : -1);
                if (found) {
                    exchange.getResponseBody().write("tone!".getBytes());
                }
                exchange.close();
            }
        });
        server.start();
        try {
            // Storage is mounted and permission granted, so only the copy itself can fail.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(host.app).grantPermissions(STORAGE);
            Audio504110 activity = launch();

            // a bundled track as the ringtone
            activity.onContextItemSelected(item(1, 0));
            host.run();
            assertEquals(PREFIX + "RINGTONE_SET", results.get(0).getAction());
            assertEquals("Track One Ringtones/track1.mp3 1 31791", stored(RingtoneManager.TYPE_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE));

            // a remote file as the alarm
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            playlist(activity, base + "/tone.mp3", "REMOTE");
            activity.onContextItemSelected(item(3, 0));
            host.run();
            // The remote file is stored under Alarms with the five bytes the server sent.
            assertEquals("Radio Alarms/tone.mp3 1 5", stored(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM));
            Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);

            // a missing file: ERROR, the default stays
            playlist(activity, base + "/gone.mp3", "REMOTE");
            activity.onContextItemSelected(item(3, 0));
            host.run();
            // The third broadcast: the server answered 404, and the alarm default is still the
            // previous URI.
            assertEquals(PREFIX + "ERROR", results.get(2).getAction());
            assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void permissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings denied, so the first action must lead to the settings page.
        canWrite(false);
        Audio504110 activity = launch();
        ShadowActivity shadow = shadowOf(activity);

        // write-settings: confirm, the settings page, back with the right granted
        activity.onContextItemSelected(item(2, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult page = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        // The settings page is opened for result with request code 50.
        assertEquals(50, page.requestCode);
        // Granting before receiveResult lets the activity see the right as given when it handles
        // the result.
        canWrite(true);
        shadow.receiveResult(page.intent, Activity.RESULT_OK, null);

        // then the storage permission, asked under the group's code
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals("Track Two Notifications/track2.mp3 1 47637", stored(RingtoneManager.TYPE_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

        // the rationale first, then a denial: nothing is set
        shadowOf(host.app).denyPermissions(STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onContextItemSelected(item(3, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(3, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        // Only the notification broadcast from earlier arrived, and no alarm default was ever set.
        assertEquals(1, results.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void checksShowToasts() {
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio504110 activity = launch();

        // Storage was never mounted in this test.
        activity.onContextItemSelected(item(2, 0));
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device with no phone type is refused a ringtone.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(item(1, 0));
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // A STREAM track is refused as an alarm.
        playlist(activity, "http://127.0.0.1:1/stream", "STREAM");
        activity.onContextItemSelected(item(3, 0));
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // None of the refusals started a service, so there are no broadcasts.
        host.run();
        assertTrue(results.isEmpty());
    }
}
