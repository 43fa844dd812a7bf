/*
 * Exports the notes database as soon as it starts, shows a confirmation toast and finishes with
 * RESULT_OK, without showing a screen of its own.
 */
package com.cynodex.lightnotes;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class PrefExportDB extends Activity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExportImportDB.exportDB();
		Toast.makeText(PrefExportDB.this, getString(R.string.db_exported),
				Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}
}
