/*
 * Drives the MediaFileSaver plugin's saveFile and openFile methods through the PluginBridge
 * helpers, and reads back each JSON reply or its error message. At the runner's default SDK level,
 * saves go to MediaStoreProvider, registered under the media authority, where the tests inspect
 * its rows and the pending flag seen at write time. At Android 9, saves go through the storage
 * permission prompt and end up as real files in the public Pictures folder. Each test starts its
 * own activity, and any provider must be set up before the call that uses it.
 */
package com.midelia.app;

import static com.midelia.app.PluginBridge.call;
import static com.midelia.app.PluginBridge.error;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaFileSaverPluginTest {
    /**
     * Builds saveFile options as single-quoted JSON, which call turns into double quotes, so no
     * value may contain an apostrophe; the MIME type is always image/png.
     */
    static String saveOptions(String filename, String base64Data, String destination) {
        return "{'filename':'" + filename + "','mimeType':'image/png','base64Data':'" + base64Data
                + "','destination':'" + destination + "'}";
    }

    @Test
    public void savesThroughMediaStoreToPicturesOrDownloads() throws Exception {
        // MediaStore collection URIs use the media authority, so the plugin's inserts and writes
        // reach this provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity activity = PluginBridge.start();
        // Each case pairs a destination with the expected collection and relative path prefix; for
        // example, documents lands in Downloads under Download/ followed by the app folder.
        String[][] cases = {
                {"pictures", MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), "Pictures/"},
                {"documents", MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString(), "Download/"},
        };
        for (String[] expected : cases) {
            JSObject reply = call(activity, "saveFile", saveOptions("a.png", "aGVsbG8=", expected[0]));
            Uri uri = Uri.parse(reply.getJSObject("data").getString("uri"));
            // The provider appends an increasing id (.../1, then .../2), so the trailing digits
            // are stripped before the URI is compared with the collection.
            assertEquals(expected[1], uri.toString().replaceAll("/\\d+$", ""));
            ContentValues row = media.rows.get(uri);
            assertEquals("a.png", row.getAsString(MediaColumns.DISPLAY_NAME));
            assertEquals("image/png", row.getAsString(MediaColumns.MIME_TYPE));
            assertEquals(expected[2] + "幻彩拼豆", row.getAsString(MediaColumns.RELATIVE_PATH));
            // IS_PENDING was 1 when the file was opened for writing and 0 afterwards, so the
            // content is written while the row is hidden and only then published.
            assertEquals(1, (int) media.pendingWhenWritten);
            assertEquals(0, (int) row.getAsInteger(MediaColumns.IS_PENDING));
            assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(media.file(uri).toPath()));
        }
    }

    @Test
    public void rejectsMissingOptionsAndFailedSavesLeavingNoRow() throws Exception {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity activity = PluginBridge.start();
        assertEquals("Missing file save options", error(call(activity, "saveFile", "{'filename':'a.png'}")));
        // This payload makes the save fail, and the empty row map below shows that a failed save
        // leaves no inserted row behind.
        assertEquals("Unable to save file", error(call(activity, "saveFile", saveOptions("a.png", "a=", "pictures"))));
        assertTrue(media.rows.isEmpty());
    }

    /** Android 9: the plugin asks for the storage permission and resumes when Android answers. */
    static JSObject saveLegacyAnswering(int grantResult) throws Exception {
        // Reporting Android 9 forces the legacy path, and pointing external storage at the parent
        // of Pictures makes the storage root and the public Pictures folder agree.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        MainActivity activity = PluginBridge.start();
        // There is no reply yet, because the call waits while Android shows the permission prompt.
        assertNull(call(activity, "saveFile", saveOptions("a.png", "aGVsbG8=", "pictures")));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Granting in the shadow application before the result is delivered makes permission
        // checks agree with the answer, both now and for later calls in the same test.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grantResult});
        // Reads the reply for the same callback id, which is produced only after the permission
        // answer arrives.
        return PluginBridge.reply(activity);
    }

    @Test
    public void legacySaveRejectsWhenPermissionIsRefused() throws Exception {
        assertEquals("Storage permission is required to save this file",
                error(saveLegacyAnswering(PackageManager.PERMISSION_DENIED)));
    }

    @Test
    public void legacySaveWritesToThePublicFolderWithAFreeName() throws Exception {
        JSObject reply = saveLegacyAnswering(PackageManager.PERMISSION_GRANTED);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "幻彩拼豆");
        // On the legacy path the reply carries a FileProvider content URI, not a MediaStore one.
        assertTrue(reply.getJSObject("data").getString("uri").startsWith("content://com.midelia.app.fileprovider/"));
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(new File(folder, "a.png").toPath()));

        // A fresh activity in the same test still reports Android 9 and still has the permission
        // granted, so these calls write directly without a prompt.
        MainActivity activity = PluginBridge.start();
        call(activity, "saveFile", saveOptions("a.png", "aGVsbG8=", "pictures"));
        call(activity, "saveFile", saveOptions("a.png", "aGVsbG8=", "pictures"));
        call(activity, "saveFile", saveOptions("../x/a:b.png", "aGVsbG8=", "pictures"));
        // A taken name gets a counter before the extension: a.png already exists, so the next two
        // saves become a (1).png and a (2).png. The name ../x/a:b.png keeps only its last segment,
        // with : replaced by _, giving a_b.png.
        assertTrue(new File(folder, "a (1).png").exists());
        assertTrue(new File(folder, "a (2).png").exists());
        assertTrue(new File(folder, "a_b.png").exists());
    }

    @Test
    public void opensAFileInAViewer() throws Exception {
        MainActivity activity = PluginBridge.start();
        ShadowApplication application = shadowOf(activity.getApplication());
        String options = "{'uri':'content://com.midelia.app.fileprovider/a.png','mimeType':'image/png'}";
        assertTrue(call(activity, "openFile", options).getBoolean("success"));
        Intent intent = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.midelia.app.fileprovider/a.png", intent.getDataString());
        assertEquals("image/png", intent.getType());
        // Exactly these two flags must be set, so the viewer starts in its own task and is allowed
        // to read the content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());

        // Without mimeType the plugin rejects the call before starting any activity.
        assertEquals("Missing file open options", error(call(activity, "openFile", "{'uri':'content://a'}")));
        // From here on, startActivity throws when no activity resolves the intent, and the plugin
        // reports that as the error below.
        application.checkActivities(true);
        assertEquals("No app can open this file type", error(call(activity, "openFile", options)));
    }
}
