package expositors.commentary;

/**
 * State shared across the app for the life of its process.
 */
public final class AppState {

    /**
     * Key handed to AppUtils.decodeText; BibleDatabaseHelper sets it from the preferences.
     */
    public static String textKey;

    /**
     * Set once the database file is in place and its bless import is recorded.
     */
    public static boolean databaseReady;

    /**
     * Retries of getRandomBlessing after an empty pick.
     */
    public static int blessingAttempts;
}
