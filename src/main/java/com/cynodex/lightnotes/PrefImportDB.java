/*
 * Imports a saved notes database, asking first when notes already exist, then closes itself. On
 * creation it counts the rows in the notes database through NotesDbAdapter. With any rows it shows
 * a yes/no dialog; with none it imports at once. Both buttons and the empty case show a toast, set
 * RESULT_OK and finish.
 */
package com.cynodex.lightnotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

public class PrefImportDB extends ActionBarActivity {

	private NotesDbAdapter mDbHelper;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		overridePendingTransition(R.anim.slide_left,R.anim.slide_left2);
		
		// Define Dialog		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.db_import_text).setTitle(R.string.db_import_title);

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ExportImportDB.importDB();
				showOK();
				setResult(RESULT_OK);            	
				finish();
			}
		});

		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showCANCEL();
				// A cancel also returns RESULT_OK, so the result code alone does not tell the
				// caller whether an import ran.
				setResult(RESULT_OK);            	
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		
		// Check DB
		mDbHelper = new NotesDbAdapter(this);
		// The adapter is opened only to count rows and is closed again before any import starts.
		mDbHelper.open();
		int rows = mDbHelper.getRows();
		mDbHelper.close();
		// For example, 0 rows imports without asking, while 3 rows waits for the user's answer.
		if (rows > 0) {
			// Ask for confirmation if the DB already has notes
			dialog.show();
		} else {
			ExportImportDB.importDB();
			Toast.makeText(PrefImportDB.this, getString(R.string.db_imported), Toast.LENGTH_SHORT).show();		
			setResult(RESULT_OK);            	
			finish();
		}
	}

	private void showOK() {
		Toast.makeText(PrefImportDB.this, getString(R.string.db_imported), Toast.LENGTH_SHORT).show();

	}
	
	private void showCANCEL() {
		Toast.makeText(PrefImportDB.this, getString(R.string.note_cancelled), Toast.LENGTH_SHORT).show();

	}

}
