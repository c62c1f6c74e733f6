/*
 * Writes a Bitmap to shared storage using a fixed compression format and quality, and reports the
 * outcome through SaveCallback. saveImage chooses the path by API level. Below Android Q it first
 * asks PermissionHelper for WRITE_EXTERNAL_STORAGE; once granted, it writes a uniquely named file
 * into a public folder and returns a FileProvider URI. From Q on it inserts a pending MediaStore
 * entry, streams the image into it and then clears the pending flag. The Context is held weakly,
 * so the saver does not keep it alive.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

final class ImageSaver {

    /**
     * Carries a save's result: onSaved receives the new URI, onCancelled means permission was
     * refused, and onError receives I/O or runtime failures.
     */
    interface SaveCallback {
        void onSaved(final Uri uri);
        void onCancelled();
        void onError(Exception e);
    }

    private final WeakReference<Context> contextRef;
    private final PermissionHelper permissionRequester;
    private final Bitmap.CompressFormat format;
    /**
     * Passed straight to Bitmap.compress, which takes 0 to 100 and ignores the value for PNG.
     */
    private final int quality;

    ImageSaver(final Context context, final PermissionHelper permissionRequester,
               final Bitmap.CompressFormat format, final int quality) {
        contextRef = new WeakReference<>(context);
        this.permissionRequester = permissionRequester;
        this.format = format;
        this.quality = quality;
    }

    /**
     * From Q on, the row is created with IS_PENDING = 1 and the flag is cleared only after
     * compress succeeds. If compress fails, the row is deleted and a RuntimeException is thrown.
     * Below Q the legacy external volume is used and no pending flag is set.
     */
    private Uri insertIntoMediaStore(final Bitmap image, final String baseName)
            throws IOException {
        final String extension = extensionFor(format);
        // For example, baseName "shot" with JPEG gives "shot.jpg".
        final String fileName = String.format(Locale.US, "%s.%s", baseName, extension);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeTypeFor(format));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        final Context context = contextRef.get();
        final ContentResolver resolver = context.getContentResolver();
        final Uri location = resolver.insert(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
                        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL),
                values);
        // The stream is closed only when compress returns; an exception inside compress leaves it
        // open. An entry that gets no image is deleted.
        final OutputStream os;
        try {
            os = resolver.openOutputStream(location);
        } catch (IOException e) {
            resolver.delete(location, null, null);
            throw e;
        }
        final boolean resultCompress = image.compress(format, quality, os);
        os.close();
        if (!resultCompress) {
            resolver.delete(location, null, null);
            throw new RuntimeException("Cannot compress image");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // values is cleared so the update touches only IS_PENDING and does not rewrite the
            // name or MIME type set earlier.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(location, values, null, null);
        }
        return location;
    }

    /**
     * Creates the SoundAnalyzer folder under public external storage if needed, then finds a free
     * name by appending _1, _2 and so on: shot.jpg, then shot_1.jpg. If createNewFile finds that
     * the name was taken in the meantime, it returns false and a RuntimeException is thrown. After
     * writing, the file is announced to the media scanner both by broadcast and through
     * MediaScannerConnection.
     */
    private Uri saveToExternalDirectory(final Bitmap image, final String baseName)
            throws IOException {
        final File baseDir = Environment.getExternalStoragePublicDirectory("SoundAnalyzer");
        // && binds tighter than ||, so this fails when the folder is missing and mkdir fails, or
        // when the path exists but is not a directory.
        if (!baseDir.exists() && !baseDir.mkdir() || !baseDir.isDirectory()) {
            throw new RuntimeException("Cannot create directory");
        }
        String extension = extensionFor(format);
        String fileName = String.format(Locale.US, "%s.%s", baseName, extension);
        File file = new File(baseDir, fileName);
        for (int i = 1; file.exists(); ++i) {
            fileName = String.format(Locale.US, "%s_%d.%s", baseName, i, extension);
            file = new File(baseDir, fileName);
        }
        if (!file.createNewFile()) {
            throw new RuntimeException("Cannot create file");
        }
        final OutputStream os = new FileOutputStream(file);
        final boolean resultCompress = image.compress(format, quality, os);
        os.close();
        if (!resultCompress) {
            // The partly written file is removed so that a failed compress leaves no empty image
            // behind.
            file.delete();
            throw new RuntimeException("Cannot compress image");
        }
        final Context context = contextRef.get();
        final Uri location =
                FileProvider.getUriForFile(context,
                        "jp.branotix.nobapp.soundanalyzer.free.fileProvider",
                        file);
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, location);
        context.sendBroadcast(intent);
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{mimeTypeFor(format)}, null);
        return location;
    }

    private String mimeTypeFor(final Bitmap.CompressFormat format) {
        // JPEG's MIME subtype is "jpeg", not its extension "jpg".
        return "image/" + (format == Bitmap.CompressFormat.JPEG ? "jpeg" : extensionFor(format));
    }

    /**
     * Both WebP variants share the webp extension. Any other format throws AssertionError, an
     * Error that passes through saveImage's catch of IOException and RuntimeException to the
     * caller.
     */
    private String extensionFor(final Bitmap.CompressFormat format) {
        switch (format) {
            case JPEG:
                return "jpg";
            case PNG:
                return "png";
            case WEBP_LOSSLESS:
            case WEBP_LOSSY:
                return "webp";
            default:
                throw new AssertionError();
        }
    }

    /**
     * True only when external storage is mounted read-write; a read-only mount reports
     * MEDIA_MOUNTED_READ_ONLY and gives false.
     */
    static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From Q on, no runtime permission is requested and onGranted runs synchronously on the
     * caller's thread, so the write finishes before saveImage returns. Below Q, when it runs
     * depends on PermissionHelper. A denial and a rationale request both end in onCancelled,
     * followed by holder.resume(false).
     */
    void saveImage(final Bitmap image, final String baseName, final SaveCallback callback) {
        final PermissionHelper.PermissionCallback permissionCallback =
                new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        try {
                            final Uri location;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                location = saveToExternalDirectory(image, baseName);
                            } else {
                                location = insertIntoMediaStore(image, baseName);
                            }
                            callback.onSaved(location);
                        } catch (final IOException | RuntimeException e) {
                            callback.onError(e);
                        }
                    }
                    @Override
                    public void onDenied(final PermissionHelper.PermissionCallbackHolder holder) {
                        callback.onCancelled();
                        holder.resume(false);
                    }
                    @Override
                    public void onRationale(final PermissionHelper.PermissionCallbackHolder holder) {
                        callback.onCancelled();
                        holder.resume(false);
                    }};
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionRequester.requestPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCallback);
        } else {
            permissionCallback.onGranted();
        }
    }
}
