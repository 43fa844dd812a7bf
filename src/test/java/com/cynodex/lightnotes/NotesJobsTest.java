/*
 * Robolectric tests that start the app from its launcher intent through App and check what a user
 * would see: list rows, editor text, toasts, dialogs, the posted notification and the intents
 * started. Notes are seeded straight into the database through NotesDbAdapter before launch, so
 * MainActivity shows them on its first onResume. Each test starts in Robolectric's fresh per-test
 * environment, so the counts below start from the seeded notes alone. The static helpers are
 * shared with SettingsJobsTest.
 */
package com.cynodex.lightnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the list and the two editors, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {

  static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * The title is the body's first line, split at the first newline, so "Old\nfirst" is stored with
   * title "Old". Returns the new row id.
   */
  static long note(String body, String date, int category) {
    NotesDbAdapter db = new NotesDbAdapter(context()).open();
    long id = db.createNote(body.split("\n")[0], body, date, category);
    db.close();
    return id;
  }

  static long note(String body) {
    // Stamps the current local time in the stored form, with category 0.
    return note(body, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        .format(new Date()), 0);
  }

  static EditText body(Activity editor) {
    return (EditText) editor.findViewById(R.id.body);
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /**
   * Gives the resource id the row's icon was created from, which tells the note's colour drawable.
   */
  static int icon(View row) {
    return shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable())
        .getCreatedFromResId();
  }

  @Test
  public void startListsEachNoteWithTitleDateAndColourLatestFirst() {
    // The older note is seeded first, so the order asserted below comes from the date sort, not
    // from insertion order.
    note("Old\nfirst", "2026-01-01 09:00:00", 0);
    note("New\nsecond", "2026-02-01 09:00:00", 4);

    App app = App.launch();

    assertEquals(2, app.rowCount());
    assertEquals("New", app.title(0));
    assertEquals("2026-02-01 09:00:00",
        ((TextView) app.row(0).findViewById(R.id.text2)).getText().toString());
    assertEquals(R.drawable.note_4, icon(app.row(0)));
    assertEquals("Old", app.title(1));
    assertEquals(R.drawable.note_0, icon(app.row(1)));
  }

  @Test
  public void dateReadsYesterdayOrTheFullDateAndMarksWhatDoesNotParse() {
    App app = App.launch();
    app.menu(R.id.action_new);
    // The new-note editor is opened only to reach its getDateString.
    NoteEdit edit = app.next();
    SimpleDateFormat stored = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DATE, -1);
    assertTrue(edit.getDateString(stored.format(day.getTime()))
        .startsWith(context().getString(R.string.yesterday) + ", "));

    // The same day of the month, a month ago, is neither today nor yesterday.
    day.add(Calendar.DATE, 1);
    day.add(Calendar.MONTH, -1);
    // The formatted text of an older date contains " - ".
    assertTrue(edit.getDateString(stored.format(day.getTime())).contains(" - "));

    // Text not in the stored form comes back as "???".
    assertEquals("???", edit.getDateString("yesterday"));
  }

  @Test
  public void newNoteIsSavedOnBackAndAnEmptyOneIsCancelled() {
    App app = App.launch();
    app.menu(R.id.action_new);
    // The body's first line becomes the title that the list shows.
    body(app.<NoteEdit>next()).setText("Shopping\nmilk");
    app.back();

    assertEquals(context().getString(R.string.note_created), toast());
    assertEquals(1, app.rowCount());
    assertEquals("Shopping", app.title(0));

    app.menu(R.id.action_new);
    // A new note is opened and left at once with an empty body.
    app.next();
    app.back();

    assertEquals(context().getString(R.string.note_cancelled), toast());
    // Still one row: the empty note was not stored.
    assertEquals(1, app.rowCount());
  }

  @Test
  public void tappedNoteOpensWithItsTextAndIsUpdatedOnBack() {
    note("Call Bob\nsoon");
    App app = App.launch();
    NoteEdit edit = app.tap(0);

    assertEquals("Call Bob\nsoon", body(edit).getText().toString());
    // The note was stamped moments ago, so its date line begins with the today string.
    assertTrue(((TextView) edit.findViewById(R.id.date)).getText().toString()
        .startsWith(context().getString(R.string.today) + ", "));

    body(edit).setText("Call Alice\nsoon");
    app.back();

    assertEquals(context().getString(R.string.note_updated), toast());
    assertEquals(1, app.rowCount());
    assertEquals("Call Alice", app.title(0));
  }

  @Test
  public void pickedColourShowsInTheListAndStaysWithTheNote() {
    note("Paint");
    App app = App.launch();
    app.tap(0);
    app.menu(R.id.action_color);
    // The assertion below expects the swatch imageView3 to show as note_2 in the list.
    ShadowDialog.getLatestDialog().findViewById(R.id.imageView3).performClick();
    app.back();

    assertEquals(R.drawable.note_2, icon(app.row(0)));

    // Opened again, the note starts from its stored colour: a text change keeps it.
    app.tap(0);
    body(app.top()).setText("Paint twice");
    app.back();

    assertEquals("Paint twice", app.title(0));
    assertEquals(R.drawable.note_2, icon(app.row(0)));
  }

  @Test
  public void deleteAsksAndOnlyYesRemovesTheNote() {
    note("Keep me");
    note("Clear me");
    App app = App.launch();
    app.tap(0);
    app.menu(R.id.action_delete);
    // Answering no leaves the editor open, so back is still needed to return to the list.
    app.answer(false);
    app.back();

    assertEquals(2, app.rowCount());

    app.tap(0);
    app.menu(R.id.action_delete);
    // Yes finishes the editor, and answer closes it, which brings the list back with fresh rows.
    app.answer(true);

    assertEquals(context().getString(R.string.note_deleted), toast());
    assertEquals(1, app.rowCount());

    // A note whose text was cleared is deleted as well.
    app.tap(0);
    body(app.top()).setText("");
    app.menu(R.id.action_delete);
    app.answer(true);

    assertEquals(0, app.rowCount());
  }

  @Test
  public void shareSendsTitleAndBodyWithFooterAndRefusesAnEmptyNote() {
    note("Trip\nday one");
    App app = App.launch();
    app.tap(0);
    app.menu(R.id.action_share);

    // Share starts a chooser whose EXTRA_INTENT carries the actual send intent.
    Intent chooser = shadowOf(app.top()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    assertEquals("Trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
    // The body is followed by a blank line and the footer from the default preferences.
    assertEquals("Trip\nday one\n\n" + context().getString(R.string.share_footer),
        send.getStringExtra(Intent.EXTRA_TEXT));

    app.back();
    app.menu(R.id.action_new);
    app.next();
    app.menu(R.id.action_share);

    assertEquals(context().getString(R.string.note_empty), toast());
    // The empty note only shows a toast; nothing is started.
    assertNull(shadowOf(app.top()).getNextStartedActivity());
  }

  @Test
  public void pinPostsTheFirstLineAndFiveMoreThatOpenTheList() {
    // Seven lines: the title plus six more, so the five-line limit is exceeded.
    long id = note("Title\n1\n2\n3\n4\n5\n6");
    App app = App.launch();
    app.tap(0);
    app.menu(R.id.action_pin);

    NotificationManager manager =
        (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification is posted under the note's row id, cast to int.
    Notification pinned = shadowOf(manager).getNotification((int) id);
    assertEquals("Title", pinned.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
    List<CharSequence> lines = Arrays.asList(
        pinned.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    // Only "1" to "5" appear; "6" is dropped.
    assertEquals(Arrays.<CharSequence>asList("1", "2", "3", "4", "5"), lines);

    // The last saved intent of the content PendingIntent is the one that opens the list.
    Intent[] opened = shadowOf(pinned.contentIntent).getSavedIntents();
    assertEquals(MainActivity.class.getName(),
        opened[opened.length - 1].getComponent().getClassName());
  }

  @Test
  public void sharedTextOpensTheShareEditorThatSavesOnlyOnYes() {
    App app = App.launch();
    Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "From elsewhere\nline");
    // App.open resolves the ACTION_SEND text intent through the manifest to NoteEditShare.
    NoteEditShare share = app.open(shared);

    assertEquals("From elsewhere\nline", body(share).getText().toString());

    app.back();
    // Back asks before saving, and no discards the note.
    app.answer(false);

    assertEquals(0, app.rowCount());

    app.open(shared);
    app.menu(R.id.action_color);
    // The assertion below expects the swatch imageView2 to show as note_1.
    ShadowDialog.getLatestDialog().findViewById(R.id.imageView2).performClick();
    app.back();
    app.answer(true);

    assertEquals(1, app.rowCount());
    assertEquals("From elsewhere", app.title(0));
    assertEquals(R.drawable.note_1, icon(app.row(0)));
  }

  @Test
  public void aRotatedShareEditorSavesItsNoteOnceAndDeletesIt() {
    App app = App.launch();
    Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, "Turned");
    app.open(shared);
    // The recreated editor must not save its text a second time, so only one row appears after
    // yes.
    app.rotate();
    app.back();
    app.answer(true);

    assertEquals(1, app.rowCount());

    app.open(shared);
    app.rotate();
    app.menu(R.id.action_delete);
    app.answer(true);

    // Still one row: the note of the rotated second editor was deleted, and only the first
    // remains.
    assertEquals(1, app.rowCount());
  }

  @Test
  public void withWebLinksOnATapOpensTheLinkAndElsewhereMovesTheCursor() {
    // The preference is committed before launch, so the editor sees it when it is created.
    PreferenceManager.getDefaultSharedPreferences(context()).edit()
        .putBoolean("pref_key_click_web", true).commit();
    note("see www.example.com");
    App app = App.launch();
    app.tap(0);
    EditText body = body(app.top());

    // The tap lands inside the www address, which the editor shows as a link.
    tap(body, body.getText().toString().indexOf("example"));

    Intent view = shadowOf(app.top()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The assertion expects the www address to open with an http scheme.
    assertEquals("http://www.example.com", view.getDataString());

    // The cursor is still at the end because MyMovementMethod consumed the tap on the link.
    assertEquals(body.length(), body.getSelectionStart());

    tap(body, 0);

    assertNull(shadowOf(app.top()).getNextStartedActivity());
    // Offset 0 has no link, so the tap falls through and moves the cursor there.
    assertEquals(0, body.getSelectionStart());
  }

  /** A finger's tap on the left edge of the character at offset. */
  static void tap(TextView view, int offset) {
    Layout layout = view.getLayout();
    // One pixel right of the character's left edge, so the tap falls inside that character and not
    // on its boundary with the previous one.
    float x = view.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
    float y = view.getTotalPaddingTop() + layout.getLineBaseline(0) - 1;
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    // The lift comes 50 ms after the press at the same point. MyMovementMethod acts only on the
    // lift.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    App.idle();
  }
}
