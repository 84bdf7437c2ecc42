/*
 * Keeps browsing history, bookmarks and typed link rows in three SQLite tables. History rows are
 * unique by URL and carry a visit time; link rows pair a numeric type code with a text value.
 * Callers write through saveHistory and addLink, and read link values back as sets through
 * getUrlsByLinkType.
 */
package app.proxy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import ydt.wujie.LaunchPad;
import ydt.wujie.MyWebView;

/**
 * SQLite store for browsing history, bookmarks and typed link entries. database is assigned in
 * onCreate and onUpgrade and by LaunchPad, which opens it writable; the query and write methods
 * use it directly.
 */
public final class LocalStoreDb extends SQLiteOpenHelper {

    // Database Info
    private static final String DATABASE_NAME = "LOCALSTORE";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; that method only
     * ensures the two history indexes and leaves table columns as they are.
     */
    private static final int DATABASE_VERSION = 4;

    // Table Name
    private static final String TABLE_NAME_HISTORY = "history";
    private static final String TABLE_NAME_BOOKMARK = "bookmark";
    private static final String TABLE_NAME_LINK = "link";

    // Column Name
    private static final String COLUMN_NAME_ID = "_id";
    private static final String COLUMN_NAME_TITLE = "title";
    private static final String COLUMN_NAME_URL = "url";
    private static final String COLUMN_NAME_DATE = "date";

    private static final String COLUMN_NAME_LINKTYPE = "linktype";

    // Table create statement
    private static final String TABLE_CREATE_HISTORY =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_HISTORY + " ("
                    + COLUMN_NAME_ID + " INTEGER primary key autoincrement, "
                    + COLUMN_NAME_TITLE + " TEXT, "
                    + COLUMN_NAME_URL + " TEXT NOT NULL UNIQUE, "
                    + COLUMN_NAME_DATE + " INTEGER);";

    private static final String TABLE_CREATE_BOOKMARK =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_BOOKMARK + " ("
                    + COLUMN_NAME_ID + " INTEGER primary key autoincrement, "
                    + COLUMN_NAME_TITLE + " TEXT, "
                    + COLUMN_NAME_URL + " TEXT NOT NULL UNIQUE);";

    /**
     * Unlike history and bookmark, link values are not unique, so one type can hold several rows,
     * duplicates included.
     */
    private static final String TABLE_CREATE_LINK =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_LINK + " ("
                    + COLUMN_NAME_ID + " INTEGER primary key autoincrement, "
                    + COLUMN_NAME_LINKTYPE + " INTEGER, "
                    + COLUMN_NAME_URL + " TEXT NOT NULL);";

    // Table create index
    private static final String INDEX_CREATE_HISTORY_DATE =
            "CREATE INDEX IF NOT EXISTS " + "histdate" + " on " + TABLE_NAME_HISTORY + " (" + COLUMN_NAME_DATE + ");";

    private static final String INDEX_CREATE_HISTORY_URL =
            "CREATE INDEX IF NOT EXISTS " + "histurl" + " on " + TABLE_NAME_HISTORY + " (" + COLUMN_NAME_URL + ");";

    /**
     * Codes stored in the linktype column to tell link rows apart; getUrlsByLinkType and the
     * delete in resetUiConfigured filter on them.
     */
    public static final int LINKTYPE_HOMEPAGE = 0;
    public static final int LINKTYPE_DISC_DOMAIN = 1;
    public static final int LINKTYPE_DISC_IP = 2;
    public static final int LINKTYPE_PROMO_LINK = 3;
    public static final int LINKTYPE_FC1 = 4;
    public static final int LINKTYPE_START_WARNING = 5;
    public static final int LINKTYPE_LATEST_VER = 6;
    public static final int LINKTYPE_SERVE_IP = 7;
    public static final int LINKTYPE_DISCO_ORDER_STR = 8;
    public static final int LINKTYPE_DISCO_FILE_PATH = 9;
    public static final int LINKTYPE_START_UI_CHOICE = 10;
    public static final int LINKTYPE_TV_MODE = 11;
    public static final int LINKTYPE_UI_CONFIGURED = 12;
    public static final int LINKTYPE_SHOW_NEW_FEATURE = 24;
    public static final int LINKTYPE_FIRST_RUN = 29;

    public SQLiteDatabase database = null;
    public static LocalStoreDb instance = null;

    public LocalStoreDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Deletes by row id only; an id with no row deletes nothing.
     */
    public void deleteBookmark(BookmarkRecord bookmark) {
        String[] where = {Long.toString(bookmark.id)};
        database.delete(TABLE_NAME_BOOKMARK, COLUMN_NAME_ID + "=?", where);
    }

    /**
     * Returns the values of every link row of the given type. Duplicate values collapse into one
     * entry. With no rows the set is empty, because moveToFirst on an empty cursor leaves it after
     * the last row.
     */
    public Set<String> getUrlsByLinkType(int linkType) {
        Set<String> redirUrl = new HashSet<>();
        final String sql = "select " + COLUMN_NAME_URL + " from " + TABLE_NAME_LINK + " where " + COLUMN_NAME_LINKTYPE + "=?";
        Cursor cursor = database.rawQuery(sql, new String[]{
                Integer.toString(linkType)});

        //iterate over rows
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String url = cursor.getString(0);
            redirUrl.add(url);
            cursor.moveToNext();
        }

        cursor.close();
        return redirUrl;
    }

    /**
     * Inserts a new row on each call without checking for an existing one. Null or blank text
     * returns false, as does an insert that SQLite rejects with -1.
     */
    public boolean addLink(String text, int linkType) {
        if (text == null || text.trim().length() == 0) return false;

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME_LINKTYPE, linkType);

        contentValues.put(COLUMN_NAME_URL, text);

        long result = database.insert(TABLE_NAME_LINK, null, contentValues);
        if (result == -1) return false;

        return true;

    }

    /**
     * Deleting every UI-configured row before adding one leaves a single row with value 1, however
     * often this is called.
     */
    public void resetUiConfigured() {
        database.delete(TABLE_NAME_LINK, COLUMN_NAME_LINKTYPE + "=" + LINKTYPE_UI_CONFIGURED, null);
        addLink("1", LINKTYPE_UI_CONFIGURED);
    }

    /**
     * Closes the handle held in the field, then lets the helper close its own.
     */
    public void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * The URL must parse as a java.net.URL, so a string without a scheme known to Java is
     * rejected. A null title is refused, but an empty one is accepted.
     */
    public boolean saveHistory(String title, String url) {
        if (url == null || url.trim().length() == 0 || title == null)
            return false;
        try {
            URL orgUrl = new URL(url);
        } catch (Exception ex) {
            return false;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_NAME_DATE, System.currentTimeMillis());
        contentValues.put(COLUMN_NAME_TITLE, title);

        String where = COLUMN_NAME_URL + "=?";
        String[] whereArgs = {url};

        // try to update first, if it does not exist, then insert.
        int result = database.update(TABLE_NAME_HISTORY, contentValues, where, whereArgs);

        if (result == 0) {
            contentValues.put(COLUMN_NAME_URL, url);
            long id = database.insert(TABLE_NAME_HISTORY, null, contentValues);
            if (id == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the current tab's page, under its title and URL, before a restart. Does nothing
     * without a tab.
     */
    public void save() {
        if (LaunchPad.currentTab < 0 || LaunchPad.currentTab >= LaunchPad.webViews.size()) return;
        MyWebView page = LaunchPad.webViews.get(LaunchPad.currentTab);
        saveHistory(page.pageTitle == null ? "" : page.pageTitle, page.currentUrl);
    }

    /**
     * Runs only when the database file is first created; assigning database here lets the other
     * methods work at once. IF NOT EXISTS makes each statement harmless to repeat.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        database = db;
        database.execSQL(TABLE_CREATE_HISTORY);
        database.execSQL(TABLE_CREATE_BOOKMARK);
        database.execSQL(TABLE_CREATE_LINK);
        database.execSQL(INDEX_CREATE_HISTORY_DATE);
        database.execSQL(INDEX_CREATE_HISTORY_URL);
    }

    /**
     * Runs when DATABASE_VERSION exceeds the stored version; only the indexes are ensured here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        database = db;
        database.execSQL(INDEX_CREATE_HISTORY_DATE);
        database.execSQL(INDEX_CREATE_HISTORY_URL);
    }
}
