/*
 * Robolectric tests of the settings screen and of export, import and autosave, each driven through
 * App from the launcher. click finds an entry in the preference screen's root adapter by key or
 * title and performs a list click at its position, just as a tap would: it toggles a checkbox,
 * opens a dialog or starts an action. backup opens the exported file read-only as SQLite and reads
 * its titles, so the checks cover the file itself, not just the toast.
 */
package com.cynodex.lightnotes;

import static com.cynodex.lightnotes.NotesJobsTest.body;
import static com.cynodex.lightnotes.NotesJobsTest.context;
import static com.cynodex.lightnotes.NotesJobsTest.note;
import static com.cynodex.lightnotes.NotesJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, export, import and autosave, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(context());
  }

  /** Opens the settings from the start screen's menu. */
  static App settings() {
    App app = App.launch();
    app.menu(R.id.action_settings);
    app.next();
    return app;
  }

  /** Taps the entry with this key or title in the settings list. */
  static Preference click(App app, String keyOrTitle) {
    // Callers must have the settings screen on top; otherwise the cast fails.
    SettingsActivity settings = (SettingsActivity) app.top();
    ListAdapter entries = settings.getPreferenceScreen().getRootAdapter();
    for (int i = 0; i < entries.getCount(); i++) {
      Preference entry = (Preference) entries.getItem(i);
      // Entries without a key can match by title only. String.valueOf turns a null title into
      // "null" rather than throwing.
      if (keyOrTitle.equals(entry.getKey()) || keyOrTitle.equals(String.valueOf(entry.getTitle()))) {
        settings.getListView().performItemClick(null, i, i);
        App.idle();
        return entry;
      }
    }
    // An unknown key or title fails the test.
    throw new AssertionError("no entry " + keyOrTitle);
  }

  static void run(App app, int titleId) {
    click(app, context().getString(titleId));
    // Export and import each start an activity, and next opens it over the settings screen.
    app.next();
  }

  /** The titles in the backup file. */
  static List<String> backup() {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(ExportImportDB.getBackupFile().getPath(), null,
        SQLiteDatabase.OPEN_READONLY);
    // Ordered by title, so comparisons do not depend on insertion order.
    Cursor rows = db.rawQuery("select title from lightnotes order by title", null);
    List<String> titles = new ArrayList<>();
    while (rows.moveToNext()) {
      titles.add(rows.getString(0));
    }
    db.close();
    return titles;
  }

  /** The titles that the start screen lists, sorted. */
  static List<String> list(App app) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < app.rowCount(); i++) {
      titles.add(app.title(i));
    }
    // A null comparator sorts the titles in natural order.
    titles.sort(null);
    return titles;
  }

  @Test
  public void eachEntrySetsTheKeyItNamesFromTheCodesDefault() {
    App app = settings();
    // These keys are read with the opposite default. Seeing false proves that opening the screen
    // stored a false, and not merely that the key is absent.
    String[] offByDefault = {"pref_key_click_mail", "pref_key_click_web", "pref_key_click_phone",
        "pref_key_click_map", "pref_key_show_keyboard", "pref_key_autosave"};
    for (String key : offByDefault) {
      assertEquals(key, false, prefs().getBoolean(key, true));
      click(app, key);
      assertEquals(key, true, prefs().getBoolean(key, false));
    }
    for (String key : new String[] {"pref_key_show_toasts", "pref_key_append_footer"}) {
      assertEquals(key, true, prefs().getBoolean(key, false));
      click(app, key);
      assertEquals(key, false, prefs().getBoolean(key, true));
    }
    // The footer's stored default is the share_footer string.
    assertEquals(context().getString(R.string.share_footer), prefs().getString("pref_key_footer", ""));
  }

  @Test
  public void editorsFollowTheSettings() {
    note("Trip\nday one");
    App app = settings();
    EditTextPreference footer = (EditTextPreference) click(app, "pref_key_footer");
    // The text is typed into the footer dialog's field, and answering yes stores it.
    footer.getEditText().setText("-- me");
    App.idle();
    app.answer(true);
    click(app, "pref_key_show_toasts");
    click(app, "pref_key_show_keyboard");
    app.back();

    NoteEdit edit = app.tap(0);
    // The mask keeps only the soft-input state bits.
    assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE,
        edit.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);
    app.menu(R.id.action_share);
    Intent send = shadowOf(edit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Trip\nday one\n\n-- me", send.getStringExtra(Intent.EXTRA_TEXT));

    body(edit).setText("Trip\nday two");
    app.back();
    assertEquals("Trip", app.title(0));
    // Toasts were switched off before any of them could be shown, so none appears in the whole
    // test.
    assertEquals(0, ShadowToast.shownToastCount());

    app.menu(R.id.action_settings);
    app.next();
    // Turning the footer off leaves the shared text without the blank line and the footer.
    click(app, "pref_key_append_footer");
    app.back();
    app.tap(0);
    app.menu(R.id.action_share);
    send = shadowOf(app.top()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Trip\nday two", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void exportWritesEveryNoteToTheBackup() {
    note("First");
    note("Second");
    App app = settings();
    run(app, R.string.pref_export);

    assertEquals(context().getString(R.string.db_exported), toast());
    assertEquals(Arrays.asList("First", "Second"), backup());
  }

  @Test
  public void importAsksOverExistingNotesAndYesRestoresTheBackup() {
    long first = note("First");
    note("Second");
    App app = settings();
    run(app, R.string.pref_export);
    // After the export the live notes are changed directly, so the live notes (Second, Third)
    // differ from the backup (First, Second).
    NotesDbAdapter db = new NotesDbAdapter(context()).open();
    db.deleteNote(first);
    db.close();
    note("Third");

    run(app, R.string.pref_import);
    app.answer(false);
    // No keeps the live notes and shows the cancelled toast.
    assertEquals(context().getString(R.string.note_cancelled), toast());

    app.back();
    assertEquals(Arrays.asList("Second", "Third"), list(app));

    app.menu(R.id.action_settings);
    app.next();
    run(app, R.string.pref_import);
    // Yes replaces the live notes with the backup.
    app.answer(true);
    assertEquals(context().getString(R.string.db_imported), toast());

    app.back();
    assertEquals(Arrays.asList("First", "Second"), list(app));
  }

  @Test
  public void importIntoNoNotesRunsWithoutAsking() {
    note("Saved");
    App app = settings();
    run(app, R.string.pref_export);
    app.back();
    app.tap(0);
    app.menu(R.id.action_delete);
    app.answer(true);
    assertEquals(0, app.rowCount());

    // Clears the delete dialog from above, so the null check below sees only dialogs shown by the
    // import.
    ShadowAlertDialog.reset();
    app.menu(R.id.action_settings);
    app.next();
    run(app, R.string.pref_import);

    // With no notes left there is nothing to overwrite, so no question is asked.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(context().getString(R.string.db_imported), toast());
    app.back();
    assertEquals(Arrays.asList("Saved"), list(app));
  }

  @Test
  public void importWithoutBackupKeepsTheNotes() {
    note("Only");
    App app = settings();
    // No backup was exported in this test, so after yes the copy fails and the notes stay as they
    // are.
    run(app, R.string.pref_import);
    app.answer(true);
    app.back();

    assertEquals(Arrays.asList("Only"), list(app));
  }

  @Test
  public void autosaveBacksUpEveryChangeOfBothEditors() {
    // Set before launch, so both editors read it when they are created.
    prefs().edit().putBoolean("pref_key_autosave", true).commit();
    App app = App.launch();
    app.menu(R.id.action_new);
    body(app.next()).setText("Draft");
    app.back();
    assertEquals(Arrays.asList("Draft"), backup());

    body(app.tap(0)).setText("Final");
    app.back();
    assertEquals(Arrays.asList("Final"), backup());

    app.tap(0);
    app.menu(R.id.action_delete);
    app.answer(true);
    // The delete is backed up too, which leaves a backup without rows.
    assertEquals(Arrays.asList(), backup());

    app.open(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "Shared"));
    app.back();
    app.answer(true);
    // The share editor also writes the backup once yes saves its note.
    assertEquals(Arrays.asList("Shared"), backup());
  }
}
