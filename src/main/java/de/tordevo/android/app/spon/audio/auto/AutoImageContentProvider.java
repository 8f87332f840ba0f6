package de.tordevo.android.app.spon.audio.auto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import de.android.elffreunde.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read-only provider that serves local PNG and JPEG files by their path. All other operations are unsupported.
 */
public final class AutoImageContentProvider extends ContentProvider {

    public static final Companion companion = new Companion();

    private String authority;

    private void loadAuthority() {
        if (authority == null) {
            authority = getContext().getString(R.string.auto_images_authority);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public String getType(Uri uri) {
        loadAuthority();
        if (authority != null && authority.equals(uri.getAuthority()) && authority.equals(uri.getHost())) {
            if (uri.getPath() != null && uri.getPath().endsWith(".png"))
                return "image/png";
            if (uri.getPath() != null && uri.getPath().endsWith(".jpg"))
                return "image/jpeg";
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.d("logging_audio_auto", "AutoImageContentProvider::openFile: " + uri);
        if (getContext() == null) {
            return null;
        }
        if (getType(uri) == null) {
            throw new FileNotFoundException(uri.getPath());
        }
        File file;
        try {
            file = new File(uri.getPath()).getCanonicalFile();
        } catch (IOException e) {
            throw new FileNotFoundException(uri.getPath());
        }
        if (!isImageFile(file) || !file.isFile()) {
            throw new FileNotFoundException(uri.getPath());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported by this provider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static boolean isImageFile(File file) {
        String name = file.getName();
        return name.endsWith(".png") || name.endsWith(".jpg");
    }

    public static final class Companion {
        private Companion() {
        }

    }
}
