/*
 * Edits one note row through NotesDbAdapter, opening the adapter in onCreate and closing it in
 * onDestroy. The row id comes from saved state or the launching intent, and populateFields loads
 * the body, date and category into the views and the old-value fields. saveState runs on each
 * pause and before instance state is saved: it inserts when there is no row id yet, updates
 * otherwise, and skips the write when the body is empty or unchanged. The menu actions share, pin,
 * delete and recolor through the shared fields mRowId, color and hasBeenDeleted, which saveState
 * reads to decide what to write.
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
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynodex.lightnotes.util.MyMovementMethod;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NoteEdit extends ActionBarActivity {

  private EditText mBodyText;
  private TextView mDateText;
  /**
   * Null while the note has no database row; the first successful insert in saveState stores the
   * new id here, so later saves update instead of inserting again.
   */
  private Long mRowId;
  private NotesDbAdapter mDbHelper;		//DatabaseAdapter
  /**
   * Set in onCreate from whether a row id was found, and used only to decide whether the soft
   * keyboard opens.
   */
  private boolean newNote = true;		//flag that indicates a NEW Note
  /**
   * Set by the delete confirmation before finish(), so the saveState call from the following
   * onPause neither re-inserts nor updates the removed note.
   */
  private boolean hasBeenDeleted = false;
  /**
   * Category value 0 to 5, loaded in onCreateOptionsMenu or picked in changeColor; every insert or
   * update writes it.
   */
  private int color = 0;
  SharedPreferences sharedPref;
  private Menu menu;
	
  /**
   * Snapshot of the stored body and category taken in populateFields; saveState compares against
   * them to skip unchanged writes. For a new note they stay null and 0, so any non-empty body
   * counts as changed.
   */
  private String oldMsg;
  private int oldColor;
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    overridePendingTransition(R.anim.slide_left, R.anim.slide_left2);
    
    sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
    mDbHelper = new NotesDbAdapter(this);
    mDbHelper.open();
    setContentView(R.layout.note_edit);
    mBodyText = (EditText) findViewById(R.id.body);
    mDateText = (TextView) findViewById(R.id.date);
			
    //click mail enabled?
    int autoLinkMask = 0;
      
    // The Linkify constants are separate bits, so adding them equals OR-ing them; for example,
    // mail plus web gives EMAIL_ADDRESSES | WEB_URLS.
    if(sharedPref.getBoolean("pref_key_click_mail", false))
        autoLinkMask+=Linkify.EMAIL_ADDRESSES;
           
    //click web enabled?
    if (sharedPref.getBoolean("pref_key_click_web", false))
        autoLinkMask+=Linkify.WEB_URLS ;
        
    //click phone enabled?
    if (sharedPref.getBoolean("pref_key_click_phone", false))
        autoLinkMask+=Linkify.PHONE_NUMBERS ;
       
    //click map enabled?
    if (sharedPref.getBoolean("pref_key_click_map", false))
        autoLinkMask+=Linkify.MAP_ADDRESSES ;
        
    mBodyText.setAutoLinkMask(autoLinkMask);
    mBodyText.setMovementMethod(MyMovementMethod.getInstance());
			
    // The saved bundle is checked first so that a recreated activity keeps an id that an earlier
    // insert assigned; only without it does the intent extra apply.
    mRowId = (savedInstanceState == null) ? null :
      (Long) savedInstanceState.getSerializable("_id");
    if (mRowId == null) {
      Bundle extras = getIntent().getExtras();						
      mRowId = extras != null ? extras.getLong("_id")
    						: null;
    }
					
    if(mRowId==null) {
      newNote = true;
    } else {
      newNote = false;
    }
    populateFields();

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    setTitle("");
    
    //Show Keyboard on new note?
    boolean showBoard = sharedPref.getBoolean("pref_key_show_keyboard", false);

    // A new note always gets the keyboard; an existing note gets it only when the preference is
    // on.
    if(newNote || showBoard) {
    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    } else {
    	this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
      
  }

  /**
   * Does nothing for a note without a row. Because onResume calls it as well, returning to the
   * screen reloads the text that the last pause saved and refreshes oldMsg and oldColor.
   */
  private void populateFields() {
    if (mRowId != null) {
      Cursor note = mDbHelper.fetchNote(mRowId);
      startManagingCursor(note);
			
      mBodyText.setText(note.getString(note.getColumnIndexOrThrow("body")));
      
      mDateText.setText(getDateString(note.getString(note.getColumnIndexOrThrow("updatedate"))));
      
      oldMsg = note.getString(note.getColumnIndexOrThrow("body"));
      oldColor = note.getInt(note.getColumnIndexOrThrow("category"));
    }
	
  }
	
  
  /**
   * Turns a stored "yyyy-MM-dd HH:mm:ss" timestamp into a relative label: a time from the current
   * day gives "Today, " plus the time, one from the previous day gives "Yesterday, " plus the
   * time, and anything older gives the date, " - ", then the time. If parsing fails, the initial
   * placeholder is returned.
   */
  String getDateString(String str) {
    SimpleDateFormat formatter;
    String returndate = "???";
		
    DateFormat dateformat; 
    
    // When the system date-format setting is unset or empty, the medium date format of the
    // application context is used instead.
    String userFormat = Settings.System.getString(getContentResolver(), Settings.System.DATE_FORMAT);
    
    if(TextUtils.isEmpty(userFormat)) {
	dateformat = android.text.format.DateFormat.getMediumDateFormat(this.getApplicationContext());  
    } else {
	dateformat = new SimpleDateFormat(userFormat);
    }

    DateFormat timeformat = android.text.format.DateFormat.getTimeFormat(this.getApplicationContext());  
    
    // This pattern has to match the one saveState writes, or parse throws and the placeholder is
    // returned.
    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    Date todaydate = new Date(); 
    try {
      Date datum = formatter.parse(str);
			
      // compare whole calendar days, not only the day of the month
      SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			
      String noteday = df.format(datum);
      String today = df.format(todaydate);
      // Subtracting one day through Calendar handles month and year boundaries, so the yesterday
      // string stays correct on the first of a month.
      Calendar yesterday = Calendar.getInstance();
      yesterday.add(Calendar.DATE, -1);
			
      returndate = formatter.format(datum);
			
      if(noteday.equals(today)) {
        returndate = this.getString(R.string.today) + ", ";
	returndate += timeformat.format(datum);
      } else if (noteday.equals(df.format(yesterday.getTime()))) {
	returndate = this.getString(R.string.yesterday) + ", ";
	returndate += timeformat.format(datum);
      } else {
        returndate = dateformat.format(datum);
        returndate = returndate + " - " + timeformat.format(datum);
      }
			    
      } catch (ParseException e) {
	  e.printStackTrace();
    }
	
    return returndate;
  }
	
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saving before storing the id matters: if this save inserts a new note, the bundle then
    // carries the fresh id rather than null.
    saveState();
    outState.putSerializable("_id", mRowId);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving on every pause persists edits however the user leaves, including back, up, and
    // switching apps.
    saveState();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDbHelper.close();
  }

  @Override
  protected void onResume() {
    super.onResume();
    populateFields();
  }

  /**
   * Takes the first line, trimmed, as the title; for example, the body "Shopping\n milk" gives the
   * title "Shopping". An emptied body is not written, so an existing row keeps its previous text,
   * and the "cancelled" toast appears because the empty body differs from oldMsg.
   */
  private void saveState() {
		
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    Date tmpdate = new Date(); 
    String date = formatter.format(tmpdate);
    String body = mBodyText.getText().toString();
		
    String[] splited = body.split("\n");
    String title = splited[0].trim();
        
    // Only the exact empty string is skipped, so a body holding only spaces is still saved.
    if(body.equals("") || (body.equals(oldMsg) && color == oldColor)) {
      //nothing to save - back!
	  
      //if anything changed & not delete -> show toast
      if(!body.equals(oldMsg) && !hasBeenDeleted && sharedPref.getBoolean("pref_key_show_toasts", true)) {
        showToast(R.string.note_cancelled);
      }
			
    } else if (mRowId == null && !hasBeenDeleted) {	//insert new Note
		
      long id = mDbHelper.createNote(title, body, date, color);
      
      //Save DB?
      if(sharedPref.getBoolean("pref_key_autosave", false)) {
        ExportImportDB.exportDB();
      }
		
      // Only a positive id is kept; otherwise mRowId stays null and the next save tries another
      // insert.
      if (id > 0) {
        mRowId = id;
      }
			
      if(!hasBeenDeleted && sharedPref.getBoolean("pref_key_show_toasts", true)) {
        showToast(R.string.note_created);
      }
	
    } else if (!hasBeenDeleted) {	//update Note
      mDbHelper.updateNote(mRowId, title, body, date, color);
      
      //Save DB?
      if(sharedPref.getBoolean("pref_key_autosave", false)) {
        ExportImportDB.exportDB();
      }
      
      if(!hasBeenDeleted && sharedPref.getBoolean("pref_key_show_toasts", true)) {
        showToast(R.string.note_updated);
      }
    }

  }
	
  /**
   * Both overloads show a short toast on the application context, one from a string resource id
   * and one from literal text.
   */
  public void showToast(int id) {
    Context context = getApplicationContext();
    CharSequence text = getString(id);
    int duration = Toast.LENGTH_SHORT;

    Toast toast = Toast.makeText(context, text, duration);
    toast.show();
  }
	
  public void showToast(String message) {
    Context context = getApplicationContext();
    CharSequence text = message;
    int duration = Toast.LENGTH_SHORT;

    Toast toast = Toast.makeText(context, text, duration);
    toast.show();
  }
//Back Button
  @Override
  public void onBackPressed () {
    // super is not called; finish() is followed by the reverse slide animation, and the pause that
    // follows saves the note.
    setResult(RESULT_OK);
    finish();			//back
    overridePendingTransition(R.anim.slide_right2, R.anim.slide_right);
  }

//Back Button (action bar up)
  @Override
  public Intent getSupportParentActivityIntent () {
    // Handles the action-bar up button the same way as back, then returns null so no parent intent
    // is supplied.
    setResult(RESULT_OK);
    finish();			//back
    overridePendingTransition(R.anim.slide_right2, R.anim.slide_right);
    return null;
  }
	
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.edit_note, menu);
    // Kept so that the color dialog can later replace the icon of item 0.
    this.menu = menu;
		
    // Reloads the category from the row and overwrites the color field with it. For a new note the
    // fetch with a null id fails, and the empty catch leaves the default icon and the current
    // color. Category 3, for example, maps to note_3, and any value outside 1 to 5 maps to note_0.
    try {
    //Icon anpassen
	
    Cursor note = mDbHelper.fetchNote(mRowId);
    startManagingCursor(note);
    color = note.getInt(note.getColumnIndexOrThrow("category"));
		
    int noteIcon = R.drawable.note_0;
    if(color == 1)
      noteIcon = R.drawable.note_1;
    else if(color == 2)
      noteIcon = R.drawable.note_2;
    else if(color == 3)
      noteIcon = R.drawable.note_3;
    else if(color == 4)
      noteIcon = R.drawable.note_4;
    else if(color == 5)
      noteIcon = R.drawable.note_5;
		
    menu.getItem(0).setIcon(getResources().getDrawable(noteIcon));
		
    } catch(Exception e) {
			
    }
	
    super.onCreateOptionsMenu(menu);

    return true;
  }
	
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each of the four handled actions returns true; any other item goes to the superclass.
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
        return super.onOptionsItemSelected(item);
    }

    return true;
  }

  /**
   * Refuses a blank body. Otherwise the collapsed notification shows the whole body, while the
   * expanded inbox view shows the first line as its title and at most the next five lines. With
   * eight lines, arrayelements is 6 and indices 1 to 5 are added; with three lines, only indices 1
   * and 2 are added.
   */
  private void pinItem() {
    String body = mBodyText.getText().toString();
    if(body.trim().equals("")) {
      showToast(R.string.note_empty);
    } else {
	
      String[] splited = body.split("\n");
      String title = splited[0].trim();

      NotificationCompat.Builder mBuilder =
      new NotificationCompat.Builder(this)
      .setSmallIcon(R.drawable.icon_note)
      .setContentTitle(getString(R.string.pinned_note_small_title))
      .setContentText(body);

      // Sets a title for the Inbox style big view
      NotificationCompat.InboxStyle inboxStyle =
            new NotificationCompat.InboxStyle();


      inboxStyle.setBigContentTitle(title);
	  int arrayelements = 6;
	  if(splited.length < 6)
	    arrayelements = splited.length;

	  for(int i=1; i < arrayelements; i++)
	    inboxStyle.addLine(splited[i]);

	  mBuilder.setStyle(inboxStyle);

      Intent resultIntent = new Intent(this, MainActivity.class);

      // Tapping the notification opens MainActivity with its parent stack; FLAG_UPDATE_CURRENT
      // with request code 0 refreshes any matching pending intent instead of creating a second
      // one.
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addParentStack(MainActivity.class);
      stackBuilder.addNextIntent(resultIntent);
      PendingIntent resultPendingIntent =
      stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
      mBuilder.setContentIntent(resultPendingIntent);

      NotificationManager mNotificationManager =
      (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      // the note id allows updating the notification later on.
      int noteid = -1;
      // Unsaved notes all use -1, so pinning another unsaved note replaces that notification, and
      // pinning a saved note again replaces its own.
      if(mRowId != null)
        noteid = mRowId.intValue();

      mNotificationManager.notify(noteid, mBuilder.build());
	
      if(sharedPref.getBoolean("pref_key_show_toasts", true))
        showToast(R.string.pinned_to_bar_success);
		
    }
  }
	
  /**
   * Six swatches map to the colors 0 to 5 and the icons note_0 to note_5. Each click updates the
   * field and the menu icon, then dismisses the dialog. The color reaches the database only at the
   * next saveState, and only if it differs from oldColor or the body changed.
   */
  private void changeColor() {
    final Dialog dialog = new Dialog(this);
    
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.color_picker_dialog);
		
    ImageView imageview = (ImageView) dialog.findViewById(R.id.imageView1);
    
    imageview.setOnClickListener(new OnClickListener() {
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
   * Returns null for a blank body. Otherwise the subject is the first line, and the text is the
   * body plus, when the append preference is on (it defaults to on), two newlines and the footer
   * preference, which falls back to the share_footer string.
   */
  private Intent shareNote() {
    Intent sendIntent = null;
    String body = mBodyText.getText().toString();
		
    if(body.trim().equals("")) {
      showToast(R.string.note_empty);
    } else {
			
      sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      String title = mBodyText.getText().toString().split("\n")[0].trim();
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
			
      //footer?
      String footer = "";
      if(sharedPref.getBoolean("pref_key_append_footer", true))
        footer = "\n\n"+sharedPref.getString("pref_key_footer", getString(R.string.share_footer));
			
      sendIntent.putExtra(Intent.EXTRA_TEXT, mBodyText.getText().toString() + footer);
      sendIntent.setType("text/plain");
			
      startActivity(Intent.createChooser(sendIntent, getString(R.string.share_with))); 
    }
    return sendIntent;
  }
	
  private void deleteNote() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.delete_note_message)
    .setTitle(R.string.delete_note_title);
		
    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        // Set before the row is removed and the activity finishes, so the onPause save that
        // follows skips all writes.
        hasBeenDeleted = true;
        
	if(sharedPref.getBoolean("pref_key_show_toasts", true)) {
          showToast(R.string.note_deleted);
        }
				
	// A note that was never saved has no row to remove, so the activity just closes.
	if(mRowId == null) {
          setResult(RESULT_OK);
	  finish();
	} else {
	  // The row is deleted first, then the optional export runs, so the export reflects the
	  // deletion.
	  mDbHelper.deleteNote(mRowId);
	  
	  //Save DB?
          if(sharedPref.getBoolean("pref_key_autosave", false)) {
            ExportImportDB.exportDB();
          }
	  
	  setResult(RESULT_OK);
	  finish();
	}
      }
    });
    // The negative button does nothing beyond the dialog dismissing itself.
    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        //CANCEL
      }
    });
    
    AlertDialog dialog = builder.create();
    dialog.show();
  }
}
