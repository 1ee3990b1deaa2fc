/*
 * Each test starts from the fresh install that StartedApp sets up, with the copied database
 * already opened once, and checks one feature of BibleDatabaseHelper on the shipped data. The
 * features are the start-up import flags, the shared handle's open count, book, chapter and verse
 * lookups, marks, bis flags, notes, subheadings, commentary, search highlighting and the blessing
 * pick. Writes land in the copied file, which the next fresh start deletes, so no test sees
 * another test's changes.
 */
package app.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * One test a job of ../shared/jobs.md, on the shipped data.
 */
public class BibleDatabaseHelperJobsTest extends StartedApp {

    @Test
    public void startCopiesTheDatabaseAndRecordsTheImport() {
        assertTrue(new File(dbPath).isFile());
        assertTrue(prefs().getBoolean("isUpgraded", false));
        assertTrue(prefs().getBoolean("zchangeEstabl", false));
        // The three shipped books carry the numbers 10, 20 and 230 and the ids 1 to 3, as the
        // lookups below show.
        assertEquals(3, prefs().getInt("bookTotal", 0));
        System.out.println("Started: " + prefs().getInt("bookTotal", 0) + " books; book 10 is "
                + helper.getBookNameByNumber(10));
    }

    @Test
    public void sharedHandleClosesWhenTheLastCallerReleases() {
        // The fixture already holds one open, so this makes two: the first release leaves the
        // handle open and only the second closes it.
        helper.openDatabase();
        helper.releaseDatabase();
        assertTrue(helper.isDatabaseOpen());
        helper.releaseDatabase();
        assertFalse(helper.isDatabaseOpen());
        helper.openDatabase();
        assertTrue(helper.isDatabaseOpen());
        helper.openDatabase();
        // close() shuts the handle even while two opens are counted.
        helper.close();
        assertFalse(helper.isDatabaseOpen());

        // An open that fails, as before the copy has finished, is retried by the next caller
        helper.releaseDatabase();
        helper.releaseDatabase();
        File file = new File(dbPath);
        File away = new File(dbPath + ".away");
        // With the file moved away the open fails and leaves the handle closed. The next open
        // after the rename back succeeds, so a failed open is not kept as a result.
        assertTrue(file.renameTo(away));
        helper.openDatabase();
        assertFalse(helper.isDatabaseOpen());
        assertTrue(away.renameTo(file));
        helper.openDatabase();
        assertTrue(helper.isDatabaseOpen());
        helper.releaseDatabase();
    }

    @Test
    public void booksAreLookedUpByNumberAndId() {
        assertEquals(3, helper.getBookCount());
        assertEquals("Exodus", helper.getBookNameByNumber(20));
        assertEquals("Psalms", helper.getBookNameById(3));
        assertEquals(3, helper.getBookId(230));
        assertEquals(10, helper.getBookNumberById(1));
        // The range is of ids and includes both ends, so ids 2 and 3 give two rows. The cursor
        // already sits on its first row, Exodus, without moveToFirst.
        Cursor c = helper.getBooksInRange(2, 3);
        assertEquals(2, c.getCount());
        assertEquals("Exodus", c.getString(c.getColumnIndexOrThrow("nombre")));
        c.close();
    }

    @Test
    public void chaptersOfABook() {
        // Book 1 here is the id that maps to number 10.
        assertEquals(2, helper.getChapterCount(1));
        Cursor c = helper.getChapterCursor(1);
        assertEquals(2, c.getCount());
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("capitulo")));
        c.close();
    }

    @Test
    public void versesByIdByReferenceAndByChapter() {
        Cursor c = helper.getVerse(3);
        assertEquals("And God said, Let there be light: and there was light.", c.getString(c.getColumnIndexOrThrow("texto")));
        c.close();
        // This lookup takes book number 20, yet its libro column holds the book id 2. getVerse
        // above takes a verse row id instead.
        c = helper.getVerseCursor(20, 20, 3);
        assertEquals("Thou shalt have no other gods before me.", c.getString(c.getColumnIndexOrThrow("texto")));
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("libro")));
        c.close();
        c = helper.getVerses(3, 23);
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("The LORD is my shepherd; I shall not want.", c.getString(c.getColumnIndexOrThrow("texto")));
        c.close();
    }

    @Test
    public void markedVersesAreListed() {
        assertTrue(helper.setMark("4", 1));
        assertTrue(helper.isMarked("4"));
        Cursor c = helper.getMarkedVerses();
        assertEquals(1, c.getCount());
        assertEquals(4, c.getInt(c.getColumnIndexOrThrow("_id")));
        c.close();
    }

    @Test
    public void bisVersesAreListed() {
        assertTrue(helper.setBis("5"));
        assertTrue(helper.isBis("5"));
        Cursor c = helper.getBisVerses();
        assertEquals(1, c.getCount());
        assertEquals(5, c.getInt(c.getColumnIndexOrThrow("_id")));
        c.close();
    }

    @Test
    public void noteIsSavedListedAndDeleted() {
        helper.saveNote(10, 1, 2, "Before light");
        int id = helper.getNoteId(10, 1, 2);
        assertTrue(id > 0);
        // getNoteText gives the note text and the note's id joined by '|'.
        assertTrue(helper.getNoteText(10, 1, 2).startsWith("Before light|"));
        assertTrue(helper.getNoteText(10, 1, 2).endsWith("|" + id));

        Cursor c = helper.getNotesCursor();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow("_id")));
        assertEquals("Before light", c.getString(c.getColumnIndexOrThrow("notas")));
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date());
        // The notes cursor gives notas as bare text, without the '|' suffix. It gives the saved
        // time in the device's medium date format, wrapped in brackets.
        assertEquals("(" + today + ")", c.getString(c.getColumnIndexOrThrow("date")));
        c.close();

        helper.deleteNote(id);
        assertNull(helper.getNoteText(10, 1, 2));
    }

    @Test
    public void subheadingOfAVerse() {
        assertEquals("The Creation", helper.getSubheading(10, 1, 1));
        // A verse without a heading gives null, not an empty string.
        assertNull(helper.getSubheading(10, 1, 2));
    }

    @Test
    public void commentaryOnAVerse() {
        // tableExists takes any open database, here a read-only connection of the test's own.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        assertTrue(helper.tableExists(db, "comentarios"));
        db.close();
        assertEquals("The psalm pictures God as a shepherd who provides.", helper.getCommentary(230, 23, 1));
    }

    @Test
    public void searchHighlightsMatchesInTheResourceColours() {
        // Lower-case 'god' matches 'God' in three verses. Each match is wrapped in a span and a
        // font tag carrying the two colours seen in the expected text.
        Cursor c = helper.searchVerses(1, 1, "god");
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("In the beginning <span style='background-color: #fff176'><font color='#1a237e'>God</font></span>"
                + " created the heaven and the earth.", c.getString(c.getColumnIndexOrThrow("texto")));
        c.close();
    }

    @Test
    public void blessingTakesTheLeastSentVerseAndRaisesItsCount() {
        exec("UPDATE bless SET sent = 1");
        // With every other row at 1, Psalm 23:1 is the only row with the least sent count, so the
        // pick is fixed. Picking it raises its count from 0 to 1.
        exec("UPDATE bless SET sent = 0 WHERE book = 230 AND chapter = 23 AND verse = 1");
        assertEquals(Arrays.asList("1", "3", "23", "Psalms", "The LORD is my shepherd; I shall not want."),
                helper.getRandomBlessing());
        assertEquals(1, count("SELECT sent FROM bless WHERE book = 230 AND chapter = 23 AND verse = 1"));
    }
}
