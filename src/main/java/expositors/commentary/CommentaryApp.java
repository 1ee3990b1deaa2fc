package expositors.commentary;

import android.app.Application;

import app.bible.BibleDatabaseHelper;

/**
 * The app's start: prepares the Bible database as the process starts.
 */
public class CommentaryApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BibleDatabaseHelper.getInstance(this).prepareDatabase();
    }
}
