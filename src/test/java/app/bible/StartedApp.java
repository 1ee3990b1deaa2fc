package app.bible;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import expositors.commentary.AppState;
import expositors.commentary.CommentaryApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Each test starts from a fresh install: the manifest's Application prepares the database, and
 * the test holds the shared handle as a screen would. All tests of a run share one sandbox, so
 * the helper singleton and AppState are reset here as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {

    /** Where the platform keeps the app's database file. */
    static String dbPath;

    CommentaryApp app;
    BibleDatabaseHelper helper;

    @Before
    public void startFreshInstall() throws Exception {
        startApp(true);
        helper = BibleDatabaseHelper.getInstance(app);
        helper.openDatabase();
    }

    @After
    public void releaseHandle() {
        helper.releaseDatabase();
    }

    /**
     * Lets the previous start finish, then starts the app as a new process; freshInstall removes
     * the databases folder first.
     */
    void startApp(boolean freshInstall) throws Exception {
        app = (CommentaryApp) RuntimeEnvironment.getApplication();
        dbPath = app.getDatabasePath("bible.db").getPath();
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        Field instance = BibleDatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((BibleDatabaseHelper) instance.get(null)).close();
        }
        instance.set(null, null);
        AppState.databaseReady = false;
        AppState.blessingAttempts = 0;
        if (freshInstall) {
            File folder = new File(dbPath).getParentFile();
            for (File file : folder.listFiles()) {
                file.delete();
            }
            folder.delete();
        }

        app.onCreate();
        long deadline = System.currentTimeMillis() + 10000;
        while (!AppState.databaseReady && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("database ready", AppState.databaseReady);
    }

    SharedPreferences prefs() {
        return AppUtils.INSTANCE.getPreferences(app);
    }

    /** Runs SQL on a connection of the test's own, as another process would. */
    static void exec(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL(sql, args);
        } finally {
            db.close();
        }
    }

    static long count(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(db, sql, args);
        } finally {
            db.close();
        }
    }
}
