/*
 * Stands in for the phone's MediaStore: a ContentProvider registered under the MediaStore
 * authority keeps image rows in a static list, and each row points at a file IMG_n.jpg in a DCIM
 * folder of the app cache. install() must run first; it empties the rows, creates the folder and
 * registers the provider. add() and photo() both copy a picture into a row's file through save().
 * Queries return only rows whose file exists, so a row that was inserted but never filled stays
 * hidden.
 */
package com.seltarix.icm.csdlxy;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The phone's picture store (MediaStore rows over files in a folder) and its camera app, for the console and the tests. */
public class PhoneMedia extends ContentProvider {

    /**
     * The row with _ID n sits at index n-1. Rows are never removed, so ids and positions stay
     * aligned.
     */
    private static final List<ContentValues> ROWS = new ArrayList<ContentValues>();
    private static File dir;

    /** Puts the phone's MediaStore in place, empty; call once the app is created. */
    public static void install() {
        ROWS.clear();
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
        dir.mkdirs();
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
    }

    /** A picture saved on the phone: a copy of FILE in the store. */
    public static Uri add(File file) throws Exception {
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        save(uri, file);
        return uri;
    }

    /** The camera app's answer (console: photo FILE): FILE is the picture taken into the capture's EXTRA_OUTPUT row, then RESULT_OK with no data. */
    public static void photo(Activity activity, File file) throws Exception {
        // Peeking does not consume the request. The camera intent must be the most recent activity
        // started for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            throw new IllegalStateException("no camera was opened");
        }
        // The EXTRA_OUTPUT uri must be one this provider issued, because save() finds the row by
        // its id.
        save((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), file);
        // The result carries no data intent, so the app has to read the picture from the uri it
        // passed.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    private static void save(Uri uri, File file) throws Exception {
        // A uri ending in /3 reads ROWS index 2, whose path is DCIM/IMG_3.jpg.
        String path = ROWS.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.Images.Media.DATA);
        Files.copy(file.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Ids run from 1 in insert order; the first insert gets id 1 and the file IMG_1.jpg. Any
        // _ID or DATA in the given values is overwritten.
        row.put(MediaStore.Images.Media._ID, ROWS.size() + 1);
        row.put(MediaStore.Images.Media.DATA, new File(dir, "IMG_" + (ROWS.size() + 1) + ".jpg").getPath());
        ROWS.add(row);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ROWS.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // A uri ending in digits selects one row. The collection uri yields id 0, which matches
        // all rows. Selection, its arguments and the sort order are ignored.
        long id = uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : 0;
        for (ContentValues row : ROWS) {
            if ((id == 0 || row.getAsLong(MediaStore.Images.Media._ID) == id) && new File(row.getAsString(MediaStore.Images.Media.DATA)).exists()) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // A column the row lacks comes back as null.
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri reports the same JPEG type.
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted; the call reports zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is changed; the call reports zero rows.
        return 0;
    }
}
