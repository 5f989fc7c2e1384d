/*
 * Saves base64 data from the web layer as a file in an app subfolder of shared Pictures or
 * Downloads, and opens a given URI in another app. saveFile asks for the legacy write permission
 * on Android 9 and below and resumes in storagePermissionCallback; both routes reach persistFile,
 * which checks options and decodes in a background task. Android 10 and later publish a pending
 * MediaStore row once it is written. Older versions write a real file under a free numbered name,
 * scan it and return a FileProvider URI.
 */
package com.midelia.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Base64InputStream;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(
        name = "MediaFileSaver",
        permissions = {
                @Permission(strings = {Manifest.permission.WRITE_EXTERNAL_STORAGE}, alias = "storage")
        }
)
public class MediaFileSaverPlugin extends Plugin {
    // Must equal the alias in the @CapacitorPlugin permission list; package-private so other
    // classes in the package can share it.
    static final String STORAGE_PERMISSION = "storage";
    // Subfolder name that both save paths append under Pictures or Downloads.
    private static final String APP_MEDIA_DIRECTORY = "幻彩拼豆";
    private static final int BUFFER_SIZE = 8192;

    @PluginMethod
    public void saveFile(PluginCall call) {
        // Only API 28 and below need the runtime grant here; newer versions write through
        // MediaStore and go straight to persistFile.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && getPermissionState(STORAGE_PERMISSION) != PermissionState.GRANTED) {
            // Capacitor keeps the call and invokes storagePermissionCallback with it once the user
            // answers.
            requestPermissionForAlias(STORAGE_PERMISSION, call, "storagePermissionCallback");
            return;
        }

        persistFile(call);
    }

    @PluginMethod
    public void openFile(PluginCall call) {
        String uriValue = call.getString("uri");
        String mimeType = call.getString("mimeType");
        if (uriValue == null || mimeType == null) {
            call.reject("Missing file open options");
            return;
        }

        Uri uri = Uri.parse(uriValue);
        // The read grant lets the chosen viewer open a content URI such as the one saveFile
        // resolves with.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mimeType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("No app can open this file type");
        }
    }

    @PermissionCallback
    private void storagePermissionCallback(PluginCall call) {
        if (getPermissionState(STORAGE_PERMISSION) != PermissionState.GRANTED) {
            call.reject("Storage permission is required to save this file");
            return;
        }

        persistFile(call);
    }

    private void persistFile(final PluginCall call) {
        final String filename = call.getString("filename");
        final String mimeType = call.getString("mimeType");
        final String base64Data = call.getString("base64Data");
        final String destination = call.getString("destination");

        // All four options are required; any destination other than exactly "pictures" is treated
        // as Downloads.
        if (filename == null || mimeType == null || base64Data == null || destination == null) {
            call.reject("Missing file save options");
            return;
        }

        // Decoding and writing run through execute rather than on the calling thread, and the call
        // is resolved or rejected from inside that task.
        execute(() -> {
            try {
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = saveWithMediaStore(filename, mimeType, base64Data, destination);
                } else {
                    uri = saveLegacy(filename, mimeType, base64Data, destination);
                }

                JSObject result = new JSObject();
                result.put("uri", uri.toString());
                call.resolve(result);
            } catch (IOException | IllegalArgumentException error) {
                call.reject("Unable to save file", error);
            }
        });
    }

    private Uri saveWithMediaStore(
            String filename,
            String mimeType,
            String base64Data,
            String destination
    ) throws IOException {
        boolean saveToPictures = "pictures".equals(destination);
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, sanitizeFilename(filename));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                (saveToPictures ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS)
                        + "/"
                        + APP_MEDIA_DIRECTORY
        );
        // While IS_PENDING is 1 the entry stays hidden from other apps, so a partly written file
        // is never visible.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // The collection has to match the top-level folder in RELATIVE_PATH: images under
        // Pictures, downloads under Downloads.
        Uri collection = saveToPictures
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("MediaStore insert failed");
        }

        try {
            try (OutputStream output = resolver.openOutputStream(uri)) {
                if (output == null) {
                    throw new IOException("MediaStore output stream unavailable");
                }
                writeBase64(output, base64Data);
            }

            ContentValues completed = new ContentValues();
            completed.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, completed, null, null);
            return uri;
        } catch (IOException | IllegalArgumentException error) {
            // Removes the pending row so a failed save leaves no empty entry, then rethrows for
            // persistFile to reject.
            resolver.delete(uri, null, null);
            throw error;
        }
    }

    private Uri saveLegacy(
            String filename,
            String mimeType,
            String base64Data,
            String destination
    ) throws IOException {
        String publicDirectory = "pictures".equals(destination)
                ? Environment.DIRECTORY_PICTURES
                : Environment.DIRECTORY_DOWNLOADS;
        // Resolves to, say, the public Downloads folder plus the subfolder; mkdirs returning false
        // means it could not be created.
        File directory = new File(Environment.getExternalStoragePublicDirectory(publicDirectory), APP_MEDIA_DIRECTORY);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Unable to create export directory");
        }

        File file = resolveAvailableFile(directory, sanitizeFilename(filename));
        try (OutputStream output = new FileOutputStream(file)) {
            writeBase64(output, base64Data);
        } catch (IOException | IllegalArgumentException error) {
            // Remove the half-written file, as the MediaStore path removes its row.
            file.delete();
            throw error;
        }

        // Asks the media scanner to index the file so gallery apps list it; with a null callback
        // the scan is not awaited.
        MediaScannerConnection.scanFile(
                getContext(),
                new String[]{file.getAbsolutePath()},
                new String[]{mimeType},
                null
        );
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException if the file lies outside the provider's configured paths.
        return FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
        );
    }

    private void writeBase64(OutputStream output, String base64Data) throws IOException {
        // Decodes while streaming: the string's ASCII bytes feed Base64InputStream and each
        // decoded chunk is written to output, which the caller closes.
        try (InputStream encoded = new ByteArrayInputStream(base64Data.getBytes(StandardCharsets.US_ASCII));
             InputStream decoded = new Base64InputStream(encoded, Base64.DEFAULT)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;
            while ((bytesRead = decoded.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        }
    }

    private String sanitizeFilename(String filename) {
        // getName drops any directory part, then reserved and control characters become
        // underscores, so "../a/b:c?.png" gives "b_c_.png"; a name of only spaces trims to empty
        // and is refused.
        String basename = new File(filename).getName()
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                .trim();
        if (basename.isEmpty()) {
            throw new IllegalArgumentException("Filename is empty");
        }

        return basename;
    }

    private File resolveAvailableFile(File directory, String filename) {
        File candidate = new File(directory, filename);
        if (!candidate.exists()) {
            return candidate;
        }

        // Numbers the name before its extension until a free one appears: if "pattern.png" and
        // "pattern (1).png" exist, "pattern (2).png" is returned; a leading dot, as in ".cfg", is
        // not taken as an extension.
        int extensionIndex = filename.lastIndexOf('.');
        String stem = extensionIndex > 0 ? filename.substring(0, extensionIndex) : filename;
        String extension = extensionIndex > 0 ? filename.substring(extensionIndex) : "";
        int suffix = 1;
        while (candidate.exists()) {
            candidate = new File(directory, stem + " (" + suffix + ")" + extension);
            suffix += 1;
        }

        return candidate;
    }
}
