/*
 * Stand-in for the calendar (com.android.calendar) and contacts (com.android.contacts) providers,
 * parts of Android that Robolectric lacks (test class path only). Rows that a test inserts go into
 * an in-memory SQLite table named by the URI's first path segment, and a query runs the caller's
 * own projection, selection, arguments and sort order against them. A calendar instances URI
 * (instances/when/<begin>/<end>) also keeps to its time range, as the real provider does.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class TableProvider extends ContentProvider {
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        // Calendar: instances and reminders.
        mDatabase.execSQL("CREATE TABLE instances (event_id INTEGER, begin INTEGER, allDay INTEGER,"
                + " title TEXT, visible INTEGER)");
        mDatabase.execSQL("CREATE TABLE reminders (event_id INTEGER, minutes INTEGER, method INTEGER)");
        // Contacts: phone rows of the data table (data1 the number, data2 its type).
        mDatabase.execSQL("CREATE TABLE data (display_name TEXT, data1 TEXT, data2 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0);
        if ("instances".equals(table) && path.size() >= 4) {
            selection = (selection == null ? "" : "(" + selection + ") AND ") + "begin BETWEEN ? AND ?";
            String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 2];
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
            }
            args[args.length - 2] = path.get(2);
            args[args.length - 1] = path.get(3);
            selectionArgs = args;
        }
        return mDatabase.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDatabase.insertOrThrow(uri.getPathSegments().get(0), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
