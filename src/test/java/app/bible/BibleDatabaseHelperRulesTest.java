/*
 * Tests bend the fresh start, by clearing preferences, dropping tables or repeating calls, to
 * check the helper's guards. The bless import runs once per file, and a missing bless table is
 * imported on demand. Marks and bis flags toggle, and notes update in place. Unknown books or
 * absent tables give null or zero.
 */
package app.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;

/**
 * The rules and error paths that the jobs rest on.
 */
public class BibleDatabaseHelperRulesTest extends StartedApp {

    @Test
    public void existingFileWithoutTheImportGetsBlessSqlOnce() throws Exception {
        helper.releaseDatabase();
        // Clearing the preferences on a kept file makes the next start import bless, and the
        // second start finds the record and adds no rows.
        prefs().edit().clear().commit();
        startApp(false);
        assertEquals(5, count("SELECT count(*) FROM bless"));
        assertTrue(prefs().getBoolean("isUpgraded", false));

        startApp(false);
        assertEquals(5, count("SELECT count(*) FROM bless"));
        // startApp replaced the singleton, so this new instance is opened for the fixture's
        // release to balance.
        helper = BibleDatabaseHelper.getInstance(app);
        helper.openDatabase();
    }

    @Test
    public void missingBlessTableIsImportedBeforeAnyBlessing() {
        exec("DROP TABLE bless");
        prefs().edit().putBoolean("isUpgraded", false).commit();
        // The call that finds the table gone imports it and returns an empty list; the next call
        // picks from its two rows.
        assertTrue(helper.getRandomBlessing().isEmpty());
        assertEquals(2, count("SELECT count(*) FROM bless"));
        assertEquals(5, helper.getRandomBlessing().size());
    }

    @Test
    public void markAndBisToggleBack() {
        helper.setMark("4", 1);
        // A repeat call on a marked verse clears the mark and returns false.
        assertFalse(helper.setMark("4", 1));
        assertFalse(helper.isMarked("4"));
        helper.setMark("6", 2);
        assertTrue(helper.isMarked("6"));
        assertFalse(helper.setMark("6", 2));
        helper.setBis("5");
        assertFalse(helper.setBis("5"));
        assertFalse(helper.isBis("5"));
    }

    @Test
    public void secondSaveOfANoteUpdatesItsRow() {
        helper.saveNote(20, 20, 1, "first");
        int id = helper.getNoteId(20, 20, 1);
        helper.saveNote(20, 20, 1, "second");
        assertEquals(id, helper.getNoteId(20, 20, 1));
        assertEquals(1, count("SELECT count(*) FROM notas"));
        assertTrue(helper.getNoteText(20, 20, 1).startsWith("second|"));
    }

    @Test
    public void searchWithoutMatchGivesAClosedCursor() {
        // No match gives a closed cursor, not null.
        Cursor c = helper.searchVerses(1, 1, "shepherd");
        assertTrue(c.isClosed());
    }

    @Test
    public void unknownBookGivesNoNameAndIdZero() {
        assertNull(helper.getBookNameByNumber(999));
        assertNull(helper.getBookNameById(999));
        assertEquals(0, helper.getBookId(999));
    }

    @Test
    public void missingTables() {
        exec("DROP TABLE comentarios");
        assertNull(helper.getCommentary(230, 23, 1));
        exec("DROP TABLE cabezales");
        assertNull(helper.getSubheading(10, 1, 1));
        assertEquals(0, count("SELECT count(*) FROM cabezales"));
    }
}
