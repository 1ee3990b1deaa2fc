package app.bible;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Preferences, dates and texts for the database layer.
 * decodeText is a pass-through stand-in: the scheme that hid the texts is not rebuilt here, so
 * texts are handed back as they are stored.
 */
public final class AppUtils {

    public static final AppUtils INSTANCE = new AppUtils();

    private AppUtils() {
    }

    public SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Turns a stored "yyyy-MM-dd HH:mm:ss" into a date in the device's locale format. A value in
     * another form is returned as it is.
     */
    public String formatDate(String date) {
        try {
            SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(stored.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Stand-in: returns the text unchanged whatever the key.
     */
    public String decodeText(String text, String key) {
        return text;
    }
}
