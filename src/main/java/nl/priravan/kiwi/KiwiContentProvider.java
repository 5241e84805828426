package nl.priravan.kiwi;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

//simple content provider backed by an sqlite database
public class KiwiContentProvider extends ContentProvider {

    private SQLiteDatabase database;
    static final String PROVIDER_NAME = "nl.priravan.kiwi.KiwiContentProvider";
    static final String URL = "content://" + PROVIDER_NAME + "/main";
    static final Uri contentUri = Uri.parse(URL);
    private static HashMap<String, String> projectionMap;
    static final int uriCode = 1;
    static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // main and main/<anything> share one code, so the trailing segment never picks rows; the
        // selection arguments decide which rows are read, changed or deleted.
        uriMatcher.addURI(PROVIDER_NAME, "main", uriCode);
        uriMatcher.addURI(PROVIDER_NAME, "main/*", uriCode);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        //delete from database
        switch (uriMatcher.match(uri)) {
            case uriCode:
                // A null selection deletes every row in flags; the return value is the number of
                // rows removed.
                int rowsDeleted = database.delete("flags", selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsDeleted;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            //return content types of uri
            case uriCode:
                return "vnd.android.cursor.dir/main";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert does not consult uriMatcher. SQLite returns -1 on failure, for example when a
        // name already exists, since name is the primary key, and that ends in the SQLException
        // below.
        long rowID = database.insert("flags", "", values);
        if (rowID > 0) {
            Uri _uri = ContentUris.withAppendedId(contentUri, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        //create database and/or load database if it already exists
        database = dbHelper.getWritableDatabase();
        // getWritableDatabase creates the file and runs DatabaseHelper.onCreate on first use.
        // Returning false reports that the provider failed to start.
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("flags");
        switch (uriMatcher.match(uri)) {
            case uriCode:
                //return rows from table with supplied values
                qb.setProjectionMap(projectionMap);
                //setup default order if not given
                if (sortOrder == null || sortOrder.isEmpty()) {
                    sortOrder = "name";
                }
                Cursor c = qb.query(database, projection, selection,
                        selectionArgs, null, null, sortOrder);
                /**
                 * register to watch a content URI for changes
                 */
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
       switch (uriMatcher.match(uri)) {
            case uriCode:
                //update the database according to given data
                int rowsUpdated = database.update("flags", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsUpdated;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri );
        }
    }

    //sqlite table creation helper
    private static class DatabaseHelper extends SQLiteOpenHelper {
        static final String DATABASE_NAME = "sharedDb"; //name of db file
        static final int DATABASE_VERSION = 1; //db version
        DatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            //create table and defaults on db creation
            String createQuery = " CREATE TABLE flags (name TEXT PRIMARY KEY NOT NULL,  flag INTEGER DEFAULT 0);";
            // name is the primary key, so each flag name can exist only once; flag defaults to 0
            // when an insert leaves it out.
            db.execSQL(createQuery);
            ContentValues initialValues = new ContentValues();

            //put first entry, "notificationEnabled" with "false"
            initialValues.put("name", "notificationEnabled");
            initialValues.put("flag", 0);
            db.insert("flags","", initialValues);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //drop old table and recreate on upgrade
            db.execSQL("DROP TABLE IF EXISTS flags");
            onCreate(db);
        }
    }
}
