/*
 * Gives the app one shared read-write SQLite handle on a database file copied from the bundled
 * assets. openDatabase and releaseDatabase count their callers so the handle is closed only after
 * the last one releases. prepareDatabase marks the database ready at once when the file opens and
 * the bless import is recorded as done; otherwise a background task copies the asset or runs the
 * import before setting AppState.databaseReady. Book names, ids and chapter counts are cached in
 * SharedPreferences after their first query. Stored text is passed through util.decodeText with
 * AppState.textKey. Most query methods use the database field directly, so the handle must already
 * be open.
 */
package app.bible;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import expositors.commentary.AppState;
import expositors.commentary.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Singleton wrapper around one shared SQLiteDatabase handle at the platform's database path. The
 * schema is not built by the framework: the file comes from the bundled "bible.db" asset, so
 * onCreate and onUpgrade do nothing.
 */
public class BibleDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created once by getInstance, so it keeps the Context passed on the first call.
     */
    private static BibleDatabaseHelper instance;
    private Context context;
    /**
     * The shared handle. It stays null until an openDatabase succeeds, and each reopen replaces
     * it.
     */
    private SQLiteDatabase database;
    private final AppUtils util = AppUtils.INSTANCE;
    private final EventTracker logger = EventTracker.INSTANCE;
    /**
     * Reference count of openDatabase callers. The shared handle is opened on the first call, or on
     * a later one while it is not open, and closed only when releaseDatabase brings the count back
     * to zero.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * The database file, where the platform keeps the app's databases.
     */
    private String dbPath = "data/data/expositors.commentary/databases/bible.db";
    /**
     * Read in the constructor and read again in getVerses. It holds the "isUpgraded" and
     * "zchangeEstabl" flags and the lookup caches keyed by book.
     */
    private SharedPreferences prefs;
    /**
     * prepareDatabase uses the value read in the constructor, while applyBlessSql and
     * getRandomBlessing read the preference again before using it.
     */
    private boolean upgraded;

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Registers version 1 with the superclass and loads AppState.textKey, with "DEFAULT" as the
     * fallback. The hard-coded dbPath is replaced whenever getDatabasePath gives a path.
     */
    public BibleDatabaseHelper(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = util.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        AppState.textKey = prefs.getString("drebukedEpaphr", "DEFAULT");

        File db_path = context.getDatabasePath("bible.db");
        if (db_path != null) {
            dbPath = db_path.toString();
        }
    }

    /**
     * Decodes the whole stream as UTF-8 in chunks of 2048 chars and returns it as one string. The
     * input stream is closed in the finally block, even when a read fails.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader r = null;
        Writer writer = new StringWriter();
        char[] buffer = new char[2048];

        try {
            r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;

            while ((n = r.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }

        return writer.toString();
    }

    /**
     * Overwrites the database file with the asset. The loop stops when read returns 0 or -1. An
     * IOException is logged and rethrown as an Error, which a catch of Exception does not catch.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream is = context.getAssets().open("bible.db");
            // FileOutputStream creates or truncates the file. It throws if the databases directory
            // does not exist, and that exception ends up as the Error below.
            OutputStream outputStream = new FileOutputStream(dbPath);
            byte[] buffer = new byte[1024];
            int length;

            while ((length = is.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            outputStream.close();
            is.close();

        } catch (IOException e) {
            logger.trackEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Being synchronized, two threads racing on the first call still get one instance. The Context
     * given to later calls is ignored.
     */
    public static synchronized BibleDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabaseHelper(context);
        }

        return instance;
    }

    /**
     * Creates the bless table and runs bless.sql at most once, as tracked by "isUpgraded". The
     * flag is written in the finally block, so a failed read of bless.sql is not repeated on later
     * calls. The import is committed only when every statement has run. openDatabase and
     * releaseDatabase are paired here to keep openCount balanced.
     */
    private void applyBlessSql() {
        // Read again because the copy branch of CopyDatabaseTask, or an earlier call, may have set
        // the flag after the constructor ran.
        upgraded = prefs.getBoolean("isUpgraded", false);

        if (!upgraded) {
            try {
                openDatabase();
                // The CREATE TABLE runs inside the transaction too, so a rollback also drops a
                // table created here.
                database.beginTransactionNonExclusive();
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (" +
                        "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                        "book int(11) NOT NULL, " +
                        "chapter int(11) NOT NULL, " +
                        "verse TEXT NOT NULL, " +
                        "sent int(4) NOT NULL" +
                        ");");
                // Any IOException from opening or reading the asset skips
                // setTransactionSuccessful, so endTransaction rolls everything back.
                InputStream is = context.getResources().getAssets().open("bless.sql");
                String fileToString = readStream(is);

                Scanner scanner = new Scanner(fileToString);
                // Each line of bless.sql is run as one statement with execSQL. An SQLException
                // from a line is not caught here: the finally block still rolls back, releases and
                // sets the flag, and then the exception propagates.
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    database.execSQL(line);
                }

                scanner.close();
                database.setTransactionSuccessful();
            } catch (IOException e) {
                logger.trackEvent(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                database.endTransaction();
                releaseDatabase();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Returns true only when a regular file exists at dbPath and opens read-write. While it is
     * open, the locale, locking and user_version are set. If SQLiteDatabase.openDatabase throws,
     * db stays null and the result is false. If a later setter throws, db is non-null, so the
     * handle is still closed and the result is true.
     */
    private boolean databaseExists() {
        SQLiteDatabase db = null;

        try {
            File file = new File(dbPath);
            if (file.exists() && !file.isDirectory()) {
                db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                db.setLocale(Locale.getDefault());
                db.setLockingEnabled(true);
                // Writes user_version 1, the same version this helper passes to its superclass.
                db.setVersion(1);
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            logger.trackEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }

        if (db != null) {
            db.close();
        }

        return db != null;
    }

    /**
     * Toggles a verse's mark. An unmarked verse gets mark_id and the method returns true. A marked
     * verse is reset to 0 and the method returns false, whatever mark_id is. For example, a verse
     * with mark 3 and setMark(id, 5) ends with mark 0 and returns false. An unknown id reads as
     * unmarked, so the update touches no rows and the method returns true.
     */
    public boolean setMark(String id, int mark_id) {
        String[] whereArgs = new String[1];
        whereArgs[0] = id;

        boolean result;
        ContentValues cv = new ContentValues();
        if (!isMarked(id)) {
            result = true;
            cv.put("mark", mark_id);
        } else {
            result = false;
            cv.put("mark", "0");
        }

        try {
            database.beginTransaction();
            database.update("versiculos", cv, "_id = ?", whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * Toggles the bis flag between "1" and "0" the same way, returning true when the flag is now
     * set. An unknown id updates nothing and returns true.
     */
    public boolean setBis(String id) {
        boolean result;
        ContentValues cv = new ContentValues();

        if (!isBis(id)) {
            result = true;
            cv.put("bis", "1");
        } else {
            result = false;
            cv.put("bis", "0");
        }

        String[] whereArgs = new String[1];
        whereArgs[0] = id;

        try {
            database.beginTransaction();
            database.update("versiculos", cv, "_id = ?", whereArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    /**
     * The column is compared as text, so only the exact string "1" counts as set. A missing row
     * gives false.
     */
    public boolean isBis(String id) {
        boolean result = false;

        String[] projection = new String[1];
        projection[0] = "bis";

        String[] whereArgs = new String[1];
        whereArgs[0] = id;

        Cursor c = database.query("versiculos", projection, "_id = ?", whereArgs, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getString(0).equals("1");
            }

            c.close();
        }

        return result;
    }

    /**
     * Any nonzero mark value counts as marked.
     */
    public boolean isMarked(String id) {
        boolean result = false;

        String[] projection = new String[1];
        projection[0] = "mark";

        String[] whereArgs = new String[1];
        whereArgs[0] = id;

        Cursor c = database.query("versiculos", projection, "_id = ?", whereArgs, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getInt(0) != 0;
            }

            c.close();
        }

        return result;
    }

    /**
     * DISTINCT folds the table's own row together with rows for its indexes or triggers, which
     * share the same tbl_name, so any count above zero means the name exists.
     */
    public boolean tableExists(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{table});
        if (c != null) {
            int count = c.getCount();
            c.close();
            if (count > 0) {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * A cached 0 counts as not cached, so a book with no verses is queried again on every call.
     * The handle is opened here when it is not already open.
     */
    public int getChapterCount(int book) {
        int chapterCount = prefs.getInt("deightyXacj_" + book, 0);
        if (chapterCount == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database != null && database.isOpen()) {
                // Counts chapters, not verses. For example, a book whose verses span capitulo 1 to
                // 50 gives 50.
                Cursor c = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book, null);
                if (c != null && c.moveToFirst()) {
                    chapterCount = c.getInt(0);
                    prefs.edit().putInt("deightyXacj_" + book, chapterCount).apply();
                }
                if (c != null) {
                    c.close();
                }
            }
        }

        return chapterCount;
    }

    /**
     * Returns 0 when the handle was never set. Unlike the cached lookups, it does not open the
     * database itself.
     */
    public int getBookCount() {
        int bookCount = 0;

        if (database != null) {
            Cursor c = database.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (c != null) {
                if (c.moveToFirst()) {
                    bookCount = c.getInt(0);
                }

                c.close();
            }
        }

        return bookCount;
    }

    /**
     * Maps a book_number to the decoded name in libros. The decoded name is what gets cached. When
     * no row matches, the method returns null and caches nothing, so the next call queries again.
     */
    public String getBookNameByNumber(int book_number) {
        String bookName = prefs.getString("scommitMattan_" + book_number, null);
        if (bookName == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database != null && database.isOpen()) {
                Cursor c = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + book_number, null);
                if (c != null && c.moveToFirst()) {
                    bookName = util.decodeText(c.getString(0), AppState.textKey);
                    prefs.edit().putString("scommitMattan_" + book_number, bookName).apply();
                }
                if (c != null) {
                    c.close();
                }
            }
        }

        return bookName;
    }

    /**
     * Same as getBookNameById's counterpart above but keyed by libros._id, with a separate cache
     * prefix. An unknown id gives null and is not cached.
     */
    public String getBookNameById(int book_id) {
        String bookName = prefs.getString("uamongSaith_" + book_id, null);
        if (bookName == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database != null && database.isOpen()) {
                Cursor c = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + book_id, null);
                if (c != null && c.moveToFirst()) {
                    bookName = util.decodeText(c.getString(0), AppState.textKey);
                    prefs.edit().putString("uamongSaith_" + book_id, bookName).apply();
                }
                if (c != null) {
                    c.close();
                }
            }
        }

        return bookName;
    }

    /**
     * Translates a book_number into the libros._id that versiculos.libro refers to. A result of 0
     * means not found and is never cached, so it is looked up again on each call.
     */
    public int getBookId(int book_number) {
        int result = prefs.getInt("smamreInterpr_" + book_number, 0);
        if (result == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database != null && database.isOpen()) {
                Cursor c = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + book_number, null);
                if (c != null && c.moveToFirst()) {
                    result = c.getInt(0);
                    prefs.edit().putInt("smamreInterpr_" + book_number, result).apply();
                }
                if (c != null) {
                    c.close();
                }
            }
        }

        return result;
    }

    /**
     * The reverse of getBookId, from libros._id to book_number. It has the same rule that 0 means
     * not cached.
     */
    public int getBookNumberById(int book_id) {
        int result = prefs.getInt("hbringeGefax_" + book_id, 0);
        if (result == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }

            if (database != null && database.isOpen()) {
                Cursor c = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + book_id, null);
                if (c != null && c.moveToFirst()) {
                    result = c.getInt(0);
                    prefs.edit().putInt("hbringeGefax_" + book_id, result).apply();
                }
                if (c != null) {
                    c.close();
                }
            }
        }

        return result;
    }

    /**
     * Packs the note as text, date and id joined by "|". For example, a note "Hi" with id 7 gives
     * "Hi|" + date + "|7". Returns null when the verse has no note.
     */
    public String getNoteText(int book_number, int chapter, int verse) {
        String result = null;

        Cursor c = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + book_number + " AND chapter = " + chapter + " AND verse = " + verse, null);

        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getString(1) + "|" + c.getString(2) + "|" + c.getString(0);
            }

            c.close();
        }

        return result;
    }

    /**
     * Returns 0 when no note exists for the verse. saveNote relies on that value to choose between
     * insert and update.
     */
    public int getNoteId(int book_number, int chapter, int verse) {
        int result = 0;
        Cursor c = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + book_number + " AND chapter = " + chapter + " AND verse = " + verse, null);

        if (c != null) {
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }

            c.close();
        }

        return result;
    }

    /**
     * Keeps at most one note per book_number, chapter and verse: it looks up the existing id and
     * then inserts or updates. Each save restamps the date with the device's default locale.
     */
    public void saveNote(int book_number, int chapter, int verse, String text) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date currentTimestamp = new Date();
        int _id = getNoteId(book_number, chapter, verse);
        ContentValues cv = new ContentValues();

        cv.put("book_number", book_number);
        cv.put("chapter", chapter);
        cv.put("verse", verse);
        cv.put("text", text);
        cv.put("date", sdf.format(currentTimestamp));

        // An id of 0 means the verse has no note yet, so a new row is inserted. Otherwise the
        // existing row is overwritten, including its date.
        if (_id == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, cv);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", cv, "_id = " + _id, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * A missing id deletes no rows and throws nothing.
     */
    public void deleteNote(int _id) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + _id, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The fast path makes the database ready on the calling thread. The other path returns at
     * once, and AppState.databaseReady becomes true only in the task's onPostExecute.
     */
    public void prepareDatabase() {
        if (databaseExists() && upgraded) {
            prefs.edit().putBoolean("zchangeEstabl", true).apply();
            AppState.databaseReady = true;
        } else {
            CopyDatabaseTask task = new CopyDatabaseTask(this);
            task.execute();
        }
    }

    public void openDatabase() {
        // The first caller opens, and so does a later one while the handle is not open, as after
        // a failed open; releaseDatabase closes when the count drops back to zero
        if (openCount.incrementAndGet() == 1 || !isDatabaseOpen()) {
            try {
                database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
                // WAL mode lets reads run alongside a write. The mode is stored in the file, so it
                // also holds for later opens.
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                // After a failed open, openCount stays incremented and the database field keeps
                // its earlier value, which may be null.
                logger.trackEvent(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    /**
     * Must be paired with a prior openDatabase. An extra call drives the count below zero, and the
     * last release will then not close.
     */
    public void releaseDatabase() {
        if (openCount.decrementAndGet() == 0 && database != null) {
            database.close();
        }
    }

    public boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }

    /**
     * Closes the shared handle whatever openCount holds, and does not reset the count. A later
     * openDatabase still reopens because the handle is then not open.
     */
    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * Returns five strings: verse number, libros id, chapter, book name and decoded text. It
     * returns an empty list when the handle is null. It also returns an empty list on a call where
     * the flag is unset or the bless table is missing. In that case the import runs only if the
     * table is missing, so a table that exists with the flag unset leads to no work.
     */
    public ArrayList<String> getRandomBlessing() {
        ArrayList<String> result = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);

        if (database != null) {
            if (!upgraded || (upgraded && !tableExists(database, "bless"))) {
                if (!tableExists(database, "bless")) {
                    applyBlessSql();
                }
            } else {
                Cursor cursor = null;
                Cursor c = null;

                try {
                    // Picks the entry with the lowest sent count and breaks ties at random, so
                    // entries rotate as long as each pick finds its verse.
                    c = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            // Columns 1 to 3 are book, chapter and verse in the order the CREATE
                            // TABLE above declares them. The book is treated as a book_number,
                            // which getVerseCursor translates.
                            cursor = getVerseCursor(c.getInt(1), c.getInt(2), c.getInt(3));
                            if (cursor != null && cursor.moveToFirst()) {
                                result.add(cursor.getString(cursor.getColumnIndexOrThrow("numero")));
                                result.add(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                                result.add(cursor.getString(cursor.getColumnIndexOrThrow("capitulo")));
                                result.add(getBookNameById(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")))));
                                result.add(util.decodeText(cursor.getString(cursor.getColumnIndexOrThrow("texto")), AppState.textKey));

                                ContentValues cv = new ContentValues();
                                // The sent count goes up only when the verse was found and added.
                                // A pick that fails leaves the entry in the lowest group.
                                int sent = c.getInt(4) + 1;
                                cv.put("sent", sent);
                                String _id = String.valueOf(c.getInt(0));
                                String[] whereArgs = new String[1];
                                whereArgs[0] = _id;

                                try {
                                    database.beginTransaction();
                                    database.update("bless", cv, "id=?", whereArgs);
                                    database.setTransactionSuccessful();
                                } finally {
                                    database.endTransaction();
                                }
                            }
                        }
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    if (c != null) {
                        c.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // Try another random entry while the shared attempt counter stays below 10
                if (result.isEmpty() && ++AppState.blessingAttempts < 10) {
                    result = getRandomBlessing();
                }
            }
        }

        return result;
    }

    /**
     * The returned cursor is already moved to its first row and must be closed by the caller. With
     * no match it is empty, so callers should check getCount.
     */
    public Cursor getVerse(int id) {
        String[] projection = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor c = database.query("versiculos", projection, "_id = " + id, null, null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Translates the book_number first because versiculos.libro stores libros._id. An unknown book
     * gives an id of 0.
     */
    public Cursor getVerseCursor(int book_number, int chapter, int verse) {
        int bookId = getBookId(book_number);
        String[] projection = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor c = database.query("versiculos", projection, "libro = " + bookId + " AND capitulo = " + chapter + " AND numero = " + verse, null, null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Copies the rows into a MatrixCursor with texto already decoded, then closes the database
     * cursor. For an empty chapter, moveToFirst fails, isAfterLast is true and the loop is
     * skipped.
     */
    public Cursor getVerses(int book, int chapter) {
        prefs = util.getPreferences(context);
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        MatrixCursor result = new MatrixCursor(columns);
        Cursor c = database.query("versiculos", columns, "libro = " + book + " AND capitulo = " + chapter, null, null, null, null);

        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String text = util.decodeText(c.getString(c.getColumnIndexOrThrow("texto")), AppState.textKey);
                int _id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int numero = c.getInt(c.getColumnIndexOrThrow("numero"));
                int capitulo = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int libro = c.getInt(c.getColumnIndexOrThrow("libro"));
                int bis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));

                result.addRow(new Object[]{
                        _id,
                        numero,
                        capitulo,
                        libro,
                        text,
                        bis,
                        mark
                });

                c.moveToNext();
            }

            c.close();
        }

        return result;
    }

    /**
     * Any nonzero mark is included. texto is returned as stored, not passed through decodeText as
     * in getVerses.
     */
    public Cursor getMarkedVerses() {
        String[] projection = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor c = database.query("versiculos", projection, "mark != 0", null, null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    public Cursor getBisVerses() {
        String[] projection = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor c = database.query("versiculos", projection, "bis = 1", null, null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Groups by capitulo, so there is one row per chapter. The _id in each row comes from one of
     * that chapter's verses.
     */
    public Cursor getChapterCursor(int book) {
        String[] projection = {"_id", "capitulo"};
        Cursor c = database.query("versiculos", projection, "libro = " + book, null, "capitulo", null, null, null);

        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    /**
     * Creating the table when it is absent means the query below never fails on a database file
     * without it. Returns null when the verse has no subheading.
     */
    public String getSubheading(int book_number, int chapter, int verse) {
        String result = null;
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "book_number int(11) NOT NULL, " +
                "chapter int(11) NOT NULL, " +
                "verse int(11) NOT NULL, " +
                "subheading text NOT NULL" +
                ");");

        Cursor c = database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book_number + " AND chapter = " + chapter + " AND verse = " + verse, null);

        if (c != null) {
            if (c.moveToFirst()) {
                result = util.decodeText(c.getString(0), AppState.textKey);
            }

            c.close();
        }

        return result;
    }

    /**
     * BETWEEN is inclusive at both ends. Returns null when the handle could not be opened.
     */
    public Cursor getBooksInRange(int min, int max) {
        String[] projection = {"_id", "nombre"};
        Cursor c = null;

        if (database == null || !database.isOpen()) {
            openDatabase();
        }

        if (database != null && database.isOpen()) {
            c = database.query("libros", projection, "_id BETWEEN " + min + " AND " + max, null, null, null, null);

            if (c != null) {
                c.moveToFirst();
            }
        }

        return c;
    }

    /**
     * Matches only a commentary whose range starts exactly at this chapter and verse, so a verse
     * inside a range but not at its start gives null.
     */
    public String getCommentary(int book_number, int chapter, int from) {
        String result = null;

        if (tableExists(database, "comentarios")) {
            Cursor c = database.rawQuery("SELECT text FROM comentarios WHERE book_number = " + book_number + " AND chapter_number_from = " + chapter + " AND verse_number_from = " + from, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    result = util.decodeText(c.getString(0), AppState.textKey);
                }

                c.close();
            }
        }

        return result;
    }

    /**
     * Builds one row per note, in note _id order, from the matching verse's columns plus the note
     * text under "notas" and its date. texto is left as stored.
     */
    public Cursor getNotesCursor() {
        String[] projection_source = {"_id", "book_number", "chapter", "verse", "text", "date"};
        MatrixCursor result = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});

        Cursor c = database.query("notas", projection_source, null, null, null, null, "_id");
        Cursor c2 = null;

        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Closes the previous verse cursor before fetching the next, so only one is open
                // at a time. The last one is closed after the loop.
                if (c2 != null) {
                    c2.close();
                }
                c2 = getVerseCursor(c.getInt(c.getColumnIndexOrThrow("book_number")), c.getInt(c.getColumnIndexOrThrow("chapter")), c.getInt(c.getColumnIndexOrThrow("verse")));
                int _id = c2.getInt(c2.getColumnIndexOrThrow("_id"));
                int numero = c2.getInt(c2.getColumnIndexOrThrow("numero"));
                int capitulo = c2.getInt(c2.getColumnIndexOrThrow("capitulo"));
                int libro = c2.getInt(c2.getColumnIndexOrThrow("libro"));
                String texto = c2.getString(c2.getColumnIndexOrThrow("texto"));
                int bis = c2.getInt(c2.getColumnIndexOrThrow("bis"));
                int mark = c2.getInt(c2.getColumnIndexOrThrow("mark"));
                String date = c.getString(c.getColumnIndexOrThrow("date"));
                // The formatted date is wrapped in parentheses, so formatDate returning X gives
                // "(X)".
                date = "(" + util.formatDate(date) + ")";

                result.addRow(new Object[]{
                        _id,
                        numero,
                        capitulo,
                        libro,
                        texto,
                        bis,
                        mark,
                        c.getString(c.getColumnIndexOrThrow("text")),
                        date
                });

                c.moveToNext();
            }

            c.close();
        }

        if (c2 != null) {
            c2.close();
        }

        return result;
    }

    /**
     * Matches the query as a literal, ignoring case, against the decoded text from getVerses. Each
     * occurrence is wrapped in HTML colored with the app's highlight colors. $0 puts the matched
     * text back in its original case. For example, "lord" in "The LORD is" gives "The <span
     * ...><font ...>LORD</font></span> is". Only verses whose text changed are kept. An empty
     * query matches at every position and so keeps every verse.
     */
    public Cursor searchVerses(int book, int chapter, String query) {
        // Masking with 0xFFFFFF drops the alpha byte before the color is written as hex.
        String textColor = Integer.toHexString(ContextCompat.getColor(context, R.color.search_highlight_text) & 0xFFFFFF);
        String backgroundColor = Integer.toHexString(ContextCompat.getColor(context, R.color.search_highlight_background) & 0xFFFFFF);
        String[] projection = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        MatrixCursor result = new MatrixCursor(projection);
        Cursor c = getVerses(book, chapter);
        int count = 0;

        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String text = c.getString(c.getColumnIndexOrThrow("texto"));
                String highlightedText = text.replaceAll("(?i)" + Pattern.quote(query), "<span style='background-color: #" + backgroundColor + "'><font color='#" + textColor + "'>$0</font></span>");
                int _id = c.getInt(c.getColumnIndexOrThrow("_id"));
                int numero = c.getInt(c.getColumnIndexOrThrow("numero"));
                int capitulo = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int libro = c.getInt(c.getColumnIndexOrThrow("libro"));
                int bis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));

                if (!highlightedText.equals(text)) {
                    result.addRow(new Object[]{
                            _id,
                            numero,
                            capitulo,
                            libro,
                            highlightedText,
                            bis,
                            mark
                    });

                    ++count;
                }

                c.moveToNext();
            }

            // A search without matches returns a closed cursor
            if (count == 0) {
                result.close();
            }
        }

        return result;
    }

    /**
     * Runs the copy or the import off the main thread, then marks the database ready and records
     * the book total on the main thread.
     */
    private class CopyDatabaseTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<BibleDatabaseHelper> helperRef;

        CopyDatabaseTask(BibleDatabaseHelper helper) {
            helperRef = new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no usable file, the asset is copied and "isUpgraded" is set without running the
            // bless import. An existing file gets only the import, which still checks the flag
            // itself.
            if (!databaseExists()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                applyBlessSql();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            prefs.edit().putBoolean("zchangeEstabl", true).apply();
            AppState.databaseReady = true;

            // bookTotal is computed once with a paired open and release. A count of 0, as when the
            // open failed, is stored, and since 0 means not yet set, it is computed again next
            // time.
            if (prefs.getInt("bookTotal", 0) == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                releaseDatabase();
            }
        }
    }
}
