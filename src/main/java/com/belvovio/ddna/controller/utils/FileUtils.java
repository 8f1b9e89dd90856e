package com.belvovio.ddna.controller.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;

import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.Constants;
import com.belvovio.ddna.core.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Files: storage permission, free space, names, MIME types, copies and the app's folders.
 */
public final class FileUtils {

    public static final String PDF_MIMETYPE = Constants.PDF_MIMETYPE;

    private static final int STORAGE_PERMISSION_REQUEST = Constants.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;

    private FileUtils() {
    }

    /**
     * True when the app may use the storage it needs. From Android 10 the app works in its own
     * folders and through the document picker, which need no permission; before, the storage
     * permission is asked for when missing.
     */
    public static boolean requestPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer reaches the activity's onRequestPermissionsResult with
        // STORAGE_PERMISSION_REQUEST. False tells the caller to wait for it.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, STORAGE_PERMISSION_REQUEST);
        return false;
    }

    /** Bytes free on the app's storage. */
    public static long getAvailableFreeSpace() {
        return getFreeSpace(Bit4Application.getAppContext());
    }

    public static long getFreeSpace(Context context) {
        // Usable space counts only what this app may write, which can be less than the disk's free
        // space.
        return context.getFilesDir().getUsableSpace();
    }

    /**
     * The size is found by reading the whole document, so a large file takes as long as a full
     * read.
     */
    public static long getFileLength(Uri uri, Context context) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            return getFileLength(in, context);
        }
    }

    /**
     * Reads to the end and counts bytes; the caller keeps and closes the stream. An empty stream
     * gives 0.
     */
    public static long getFileLength(InputStream in, Context context) throws IOException {
        byte[] buffer = new byte[8192];
        long length = 0;
        int read;
        while ((read = in.read(buffer)) > 0) {
            length += read;
        }
        return length;
    }

    public static String getMimeType(File file) {
        return getMimeType(file.getName());
    }

    /** The MIME type for the path's extension, or null when it has none or it is unknown. */
    public static String getMimeType(String path) {
        // Only the text after the last dot counts: "a.tar.gz" gives "gz".
        int dot = path.lastIndexOf('.');
        if (dot < 0) return null;
        String extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        // Constants.P7M is compared with its dot, hence the added one. It is checked before
        // MimeTypeMap, which is not relied on for it.
        if (("." + extension).equals(Constants.P7M)) return Constants.P7M_MIMETYPE;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /** The display name of a picked document, or the last part of its path. */
    public static String getFileName(Context context, Uri uri) {
        // Only content URIs are asked for the provider's DISPLAY_NAME column.
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0 && cursor.getString(index) != null) {
                        // Wrapping in File keeps only the part after the last slash.
                        return new File(cursor.getString(index)).getName();
                    }
                }
            }
        }
        // Used for non-content URIs and for providers that give no name.
        return new File(uri.getPath()).getName();
    }

    public static String getFileNameAndExtensionOnly(String path) {
        return new File(path).getName();
    }

    public static String getFilePathWithoutExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot counts only after the last slash: "/a.b/c" stays whole, "/a/c.pdf" gives "/a/c".
        return dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
    }

    /** The extension a PAdES-signed copy of the file gets: its own, or .pdf when it has none. */
    public static String getSignedFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The dot is kept: "x.docx" gives ".docx".
        return dot >= 0 ? fileName.substring(dot) : Constants.PDF;
    }

    public static boolean isMSOfficeFile(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) return false;
        // Compared upper-case with the enum constant names, so "file.Docx" matches a constant
        // named DOCX.
        String extension = fileName.substring(dot + 1).toUpperCase(Locale.ROOT);
        for (Constants.MS_OFFICE_EXTENSIONS e : Constants.MS_OFFICE_EXTENSIONS.values()) {
            if (e.name().equals(extension)) return true;
        }
        return false;
    }

    public static boolean isP7M(File file, Context context) {
        return file.getName().toLowerCase(Locale.ROOT).endsWith(Constants.P7M);
    }

    /**
     * Writes the stream to a file: at the given path when it is absolute, else under that name in
     * the cache folder.
     */
    public static File getFileHandler(InputStream in, String name, Context context) throws IOException {
        // A relative name keeps only its last part, so "a/b.pdf" becomes b.pdf in the cache
        // folder. An existing file there is overwritten.
        File file = name.startsWith("/") ? new File(name) : new File(context.getCacheDir(), new File(name).getName());
        File parent = file.getParentFile();
        // The result of mkdirs is not checked. If the folder cannot be made, opening the file
        // throws instead.
        if (parent != null) parent.mkdirs();
        // The given stream is closed here too, so the caller must not use it afterwards.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
        }
        return file;
    }

    public static String getDownloadStorageDir(Context context) {
        return folder(context, Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    /** Where a signed document is saved. */
    public static File getDocumentFilePath(String fileName, Context context) {
        return new File(folder(context, Environment.DIRECTORY_DOCUMENTS), fileName);
    }

    public static File createTempImageFile(Context context) {
        return new File(folder(context, Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    private static File folder(Context context, String type) {
        File dir = context.getExternalFilesDir(type);
        // getExternalFilesDir gives null when shared storage is unavailable. A folder of the same
        // name in internal storage is used instead.
        if (dir == null) dir = new File(context.getFilesDir(), type);
        // mkdirs returns false when the folder already exists, so its result is ignored.
        dir.mkdirs();
        return dir;
    }

    public static boolean copyFile(FileDescriptor source, File destination) {
        // the descriptor stays open: its owner closes it
        try (OutputStream out = new FileOutputStream(destination)) {
            copy(new FileInputStream(source), out);
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }

    public static boolean copyFile(String source, String destination) {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Copies until end of stream. Neither stream is closed here, and out is not flushed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
