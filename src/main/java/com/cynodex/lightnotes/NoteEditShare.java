/*
 * Edits a single note, usually one started from text shared to the app, and stores it in SQLite
 * through NotesDbAdapter. onCreate opens the database and uses preferences to choose which kinds
 * of link in the body are clickable. It then fills the body from a text/plain ACTION_SEND intent.
 * saveState inserts the note on its first write and updates that row afterwards; mRowId is the
 * state that saving, pinning, deleting and the exit dialog share. Back and Up both go through
 * exitView, which either keeps the note or removes any row already written, and
 * onSaveInstanceState also saves, so a row can exist before that choice.
 */
package com.cynodex.lightnotes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NoteEditShare extends ActionBarActivity {
	private EditText mBodyText;
	private TextView mDateText;
	/**
	 * Null until the first successful insert; saveState uses it to choose between createNote and
	 * updateNote, and pinItem, deleteNote and exitView act on it.
	 */
	private Long mRowId;
	private NotesDbAdapter mDbHelper;
	/**
	 * Kept from onCreateOptionsMenu so the color picker can replace the icon of item 0.
	 */
	private Menu menu;
	SharedPreferences sharedPref;
	/**
	 * Set once the user confirms deletion; saveState checks it and then shows none of its created,
	 * updated or cancelled toasts.
	 */
	private boolean hasBeenDeleted = false;
	/**
	 * oldColor and oldMsg are what saveState compares the current color and body against to decide
	 * whether the note changed.
	 */
	private int oldColor;
	/**
	 * Category index 0 to 5, picked in changeColor or read from the stored row, and written with
	 * every save.
	 */
	private int color = 0;
	private String oldMsg;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_left2);
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		mDbHelper = new NotesDbAdapter(this);
		mDbHelper.open();
		// A note saved before the activity was recreated keeps its row id.
		if (savedInstanceState != null) {
			mRowId = (Long) savedInstanceState.getSerializable(NotesDbAdapter.KEY_ROWID);
		}
		setContentView(R.layout.note_edit);
		mBodyText = (EditText) findViewById(R.id.body);
		mDateText = (TextView) findViewById(R.id.date);
		// The Linkify flags are separate bits, so their sum is a mask of the chosen link kinds.
		int linkMask = 0;
		if (sharedPref.getBoolean("pref_key_click_mail", false)) {
			linkMask = linkMask + Linkify.EMAIL_ADDRESSES;
		}
		if (sharedPref.getBoolean("pref_key_click_web", false)) {
			linkMask = linkMask + Linkify.WEB_URLS;
		}
		if (sharedPref.getBoolean("pref_key_click_phone", false)) {
			linkMask = linkMask + Linkify.PHONE_NUMBERS;
		}
		if (sharedPref.getBoolean("pref_key_click_map", false)) {
			linkMask = linkMask + Linkify.MAP_ADDRESSES;
		}
		mBodyText.setAutoLinkMask(linkMask);
		// Without this movement method the auto-linked spans would not react to taps.
		mBodyText.setMovementMethod(LinkMovementMethod.getInstance());
		ActionBar actionbar = getSupportActionBar();
		// The Up arrow is shown; pressing it reaches getSupportParentActivityIntent and so
		// exitView.
		actionbar.setDisplayHomeAsUpEnabled(true);
		setTitle("");
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only plain-text shares fill the editor; any other launch starts with an empty body and
		// no date text.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				handleSendText(intent);
			}
		}
	}

	/**
	 * Nothing is stored here; mRowId stays null, so the first saveState inserts a new row.
	 */
	void handleSendText(Intent intent) {
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null) {
			mBodyText.setText(sharedText);
			mDateText.setText(getString(R.string.edit_right_now));
		}
	}

	/**
	 * Turns a stored "yyyy-MM-dd HH:mm:ss" timestamp, the format saveState writes, into display
	 * text: the today or yesterday string plus the time, otherwise the date and the time joined by
	 * " - ".
	 */
	String getDateString(String date) {
		String dateString = Settings.System.getString(getContentResolver(),
				Settings.System.DATE_FORMAT);
		DateFormat dateformat;
		// The system date format setting is used when set; when it is empty, the locale's medium
		// date format is used.
		if (TextUtils.isEmpty(dateString)) {
			dateformat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
		} else {
			dateformat = new SimpleDateFormat(dateString);
		}
		DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
		// Stays "???" when the input cannot be parsed, because the catch below only logs.
		String returndate = "???";
		SimpleDateFormat dateFormatToday = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date todaydate = new Date();
		try {
			SimpleDateFormat dateFormatDate = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date createDate = dateFormatDate.parse(date);
			// Whole calendar days are compared, and yesterday rolls over month and year ends.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			String day = df.format(createDate);
			String today = df.format(todaydate);
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DATE, -1);
			returndate = dateFormatToday.format(createDate);
			// Example: a note stored today at 09:30 gives the today string, ", " and 09:30 in the
			// local time format; one from last week gives its date, " - " and the time.
			if (day.equals(today)) {
				returndate = getString(R.string.today) + ", ";
				returndate += timeformat.format(createDate);
			} else if (day.equals(df.format(yesterday.getTime()))) {
				returndate = getString(R.string.yesterday) + ", ";
				returndate += timeformat.format(createDate);
			} else {
				returndate = dateformat.format(createDate);
				returndate += " - " + timeformat.format(createDate);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return returndate;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState();
		outState.putSerializable(NotesDbAdapter.KEY_ROWID, mRowId);
	}

	@SuppressWarnings("ConstantConditions")
	private void saveState() {
		SimpleDateFormat dateFormatDate = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date tmpdate = new Date();
		String date = dateFormatDate.format(tmpdate);
		String body = mBodyText.getText().toString();
		String[] noteLines = body.split("\n");
		// The title is the trimmed first line: the body "Milk \nEggs" gives the title "Milk".
		String title = noteLines[0].trim();
		// Empty bodies are never stored; otherwise the note is written when its text differs from
		// oldMsg or its color differs from oldColor.
		if (!body.equals("") && (!body.equals(oldMsg) || (color != oldColor))) {
			if (mRowId == null) {
				// createNote returns the new row id, or -1 if the insert failed; only a positive
				// id is kept, so after a failure the next save inserts again.
				long id = mDbHelper.createNote(title, body, date, color);
				// With autosave on, the database is exported after each write, before the returned
				// id is checked.
				if (sharedPref.getBoolean("pref_key_autosave", false)) {
					ExportImportDB.exportDB();
				}
				if (id > 0) {
					mRowId = id;
				}
				if (hasBeenDeleted == false) {
					if (sharedPref.getBoolean("pref_key_show_toasts", true)) {
						showToast(R.string.note_created);
					}
				}
			} else {
				mDbHelper.updateNote(mRowId, title, body, date, color);
				if (sharedPref.getBoolean("pref_key_autosave", false)) {
					ExportImportDB.exportDB();
				}
				if (hasBeenDeleted == false) {
					if (sharedPref.getBoolean("pref_key_show_toasts", true)) {
						showToast(R.string.note_updated);
					}
				}
			}
		} else if (!body.equals(oldMsg) && hasBeenDeleted == false) {
			if (sharedPref.getBoolean("pref_key_show_toasts", true)) {
				showToast(R.string.note_cancelled);
			}
		}
	}

	/**
	 * Shows a short toast from a string resource; the String overload below does the same for text
	 * that is already built.
	 */
	public void showToast(final int msg) {
		Context context = getApplicationContext();
		CharSequence text = getString(msg);
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	public void showToast(final String msg) {
		Context context = getApplicationContext();
		CharSequence text = msg;
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database opened in onCreate.
		mDbHelper.close();
	}

	@Override
	public void onBackPressed() {
		exitView();
	}

	@Override
	public Intent getSupportParentActivityIntent() {
		exitView();
		return null;
	}
	
	/**
	 * Yes saves and finishes with RESULT_OK. No finishes without saving, removes any row saved
	 * earlier, and leaves the result unset.
	 */
	public void exitView() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.share_save_note_message).setTitle(
				R.string.share_save_note_title);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						saveState();
						setResult(RESULT_OK);
						finish();
					}
				});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// A row that onSaveInstanceState already wrote is removed again.
						if (mRowId != null) {
							mDbHelper.deleteNote(mRowId);
							if (sharedPref.getBoolean("pref_key_autosave", false)) {
								ExportImportDB.exportDB();
							}
						}
						finish();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_note, menu);
		this.menu = menu;

		try {
			// fetchNote takes a long, so a null mRowId for an unsaved note throws while unboxing,
			// as does reading a missing row; the empty catch then keeps the current color and the
			// menu's own icon.
			Cursor note = mDbHelper.fetchNote(mRowId);
			startManagingCursor(note);
			// Reading the category also sets color, so a later save keeps the stored color unless
			// the user picks another.
			color = note.getInt(note.getColumnIndexOrThrow(NotesDbAdapter.KEY_CATEGORY));
			int image = R.drawable.note_0;
			// Categories 1 to 5 each pick their own icon; 0 or any other value keeps note_0.
			if (color == 1) {
				image = R.drawable.note_1;
			} else if (color == 2) {
				image = R.drawable.note_2;
			} else if (color == 3) {
				image = R.drawable.note_3;
			} else if (color == 4) {
				image = R.drawable.note_4;
			} else if (color == 5) {
				image = R.drawable.note_5;
			}
			menu.getItem(0).setIcon(getResources().getDrawable(image));
		} catch (Exception e) {
		}

		super.onCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean returnVal = true;

		switch (item.getItemId()) {
		case R.id.action_share:
			shareNote();
			break;

		case R.id.action_pin:
			pinItem();
			break;

		case R.id.action_delete:
			deleteNote();
			break;

		case R.id.action_color:
			changeColor();
			break;

		default:
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}
	
	/**
	 * Posts the note as a status-bar notification; a body that is empty or all whitespace only
	 * gets the note_empty toast, whatever the toast preference.
	 */
	private void pinItem() {
		String body = mBodyText.getText().toString();
		if (!body.trim().equals("")) {
			String[] noteLines = body.split("\n");
			String title = noteLines[0].trim();
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.icon_note)
					.setContentTitle(
							getString(R.string.pinned_note_small_title))
					.setContentText(body);

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			// The first line is the title of the expanded view, up to five more lines follow
			inboxStyle.setBigContentTitle(title);
			int rows = 6;

			if (noteLines.length < 6) {
				rows = noteLines.length;
			}

			for (int i = 1; i < rows; i++) {
				inboxStyle.addLine(noteLines[i]);
			}

			mBuilder.setStyle(inboxStyle);

			// Tapping the notification opens MainActivity with its parent stack built, not this
			// editor.
			Intent resultIntent = new Intent(this, MainActivity.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is the row id, so pinning the same saved note again replaces its
			// notification; unsaved notes all use -1 and replace one another.
			int note_id = -1;
			if (mRowId != null) {
				note_id = mRowId.intValue();
			}
			mNotificationManager.notify(note_id, mBuilder.build());
			if (sharedPref.getBoolean("pref_key_show_toasts", true)) {
				showToast(R.string.pinned_to_bar_success);
			}
		} else {
			showToast(R.string.note_empty);
		}
	}
	
	/**
	 * Shows a six-swatch dialog; each swatch sets color to 0 through 5 and the matching menu icon,
	 * but the choice reaches the database only on the next saveState.
	 */
	private void changeColor() {
		final Dialog dialog = new Dialog(NoteEditShare.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.color_picker_dialog);
		ImageView imageview1 = (ImageView) dialog.findViewById(R.id.imageView1);
		imageview1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				color = 0;
				menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.note_0));
				dialog.dismiss();
			}
		});
		ImageView imageview2 = (ImageView) dialog.findViewById(R.id.imageView2);
		imageview2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				color = 1;
				menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.note_1));
				dialog.dismiss();
			}
		});
		ImageView imageview3 = (ImageView) dialog.findViewById(R.id.imageView3);
		imageview3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				color = 2;
				menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.note_2));
				dialog.dismiss();
			}
		});
		ImageView imageview4 = (ImageView) dialog.findViewById(R.id.imageView4);
		imageview4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				color = 3;
				menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.note_3));
				dialog.dismiss();
			}
		});
		ImageView imageview5 = (ImageView) dialog.findViewById(R.id.imageView5);
		imageview5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				color = 4;
				menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.note_4));
				dialog.dismiss();
			}
		});
		ImageView imageview6 = (ImageView) dialog.findViewById(R.id.imageView6);
		imageview6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				color = 5;
				menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.note_5));
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Sends the body and an optional footer to a chooser of apps that accept text/plain, with the
	 * trimmed first line as subject; returns the intent, or null for an empty body.
	 */
	private Intent shareNote() {
		String body = mBodyText.getText().toString();
		Intent out = null;
		if (body.trim().equals("")) {
			showToast(R.string.note_empty);
		} else {
			out = new Intent();
			out.setAction(Intent.ACTION_SEND);
			String title = mBodyText.getText().toString().split("\n")[0].trim();
			out.putExtra(Intent.EXTRA_SUBJECT, title);
			String footer = "";
			// Example: the body "Milk\nEggs" with the footer on gives the subject "Milk" and the
			// text "Milk\nEggs", two newlines, then the stored footer, or the share_footer string
			// when none is stored.
			if (sharedPref.getBoolean("pref_key_append_footer", true)) {
				footer = "\n\n"	+ sharedPref.getString("pref_key_footer", getString(R.string.share_footer));
			}
			out.putExtra(Intent.EXTRA_TEXT, mBodyText.getText().toString() + footer);
			out.setType("text/plain");
			startActivity(Intent.createChooser(out, getString(R.string.share_with)));
		}
		return out;
	}

	/**
	 * Asks for confirmation; Yes marks the note deleted, removes its row if one was saved, exports
	 * when autosave is on and finishes with RESULT_OK, while No only closes the dialog.
	 */
	private void deleteNote() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.delete_note_message).setTitle(R.string.delete_note_title);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// Set first, because saveState checks this flag before each of its toasts.
						hasBeenDeleted = true;
						if (sharedPref.getBoolean("pref_key_show_toasts", true)) {
							showToast(R.string.note_deleted);
						}
						// An unsaved note has no row, so finishing is enough.
						if (mRowId == null) {
							setResult(RESULT_OK);
							finish();
						} else {
							mDbHelper.deleteNote(mRowId);
							if (sharedPref.getBoolean("pref_key_autosave", false)) {
								ExportImportDB.exportDB();
							}

							setResult(RESULT_OK);
							finish();
						}
					}
				});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// User cancelled the dialog
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
