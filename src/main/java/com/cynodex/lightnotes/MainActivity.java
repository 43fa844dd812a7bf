/*
 * Lists every note in the order the database returns for a descending update date, and opens
 * NoteEdit for a tapped row or, from the menu, for a new note. fillData walks the cursor once. It
 * builds parallel lists of titles, dates and categories for NotesAdapter, and fills mRowIds in the
 * same order, so list position i maps to the row id of the note drawn there. onCreate must open
 * the database before onResume, because onResume rebuilds the list every time.
 */
package com.cynodex.lightnotes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The start screen: every note with its title, last change and colour, latest change first.
 */
public class MainActivity extends ActionBarActivity {

  private NotesDbAdapter mDbHelper;
  private ListView mList;
  /**
   * Index i holds the row id of the note at list position i. fillData clears and refills it, so it
   * stays aligned with the adapter's lists.
   */
  private final ArrayList<Long> mRowIds = new ArrayList<Long>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    mDbHelper = new NotesDbAdapter(this);
    mDbHelper.open();

    mList = (ListView) findViewById(R.id.list);
    mList.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(MainActivity.this, NoteEdit.class);
        // The row id is looked up by position in mRowIds rather than taken from the listener's id
        // argument. It travels as a long extra under KEY_ROWID.
        intent.putExtra(NotesDbAdapter.KEY_ROWID, mRowIds.get(position));
        startActivity(intent);
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Read again on every return, so notes changed, deleted or imported elsewhere show at once.
    fillData();
  }

  private void fillData() {
    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<String> dates = new ArrayList<String>();
    ArrayList<Integer> categories = new ArrayList<Integer>();
    mRowIds.clear();

    // The ordering is by the stored text. With the zero-padded year-first form the tests store,
    // text order matches time order.
    Cursor notes = mDbHelper.fetchAllNotes(NotesDbAdapter.KEY_UPDATEDATE + " DESC");
    while (notes.moveToNext()) {
      mRowIds.add(notes.getLong(notes.getColumnIndexOrThrow(NotesDbAdapter.KEY_ROWID)));
      titles.add(notes.getString(notes.getColumnIndexOrThrow(NotesDbAdapter.KEY_TITLE)));
      dates.add(notes.getString(notes.getColumnIndexOrThrow(NotesDbAdapter.KEY_UPDATEDATE)));
      categories.add(notes.getInt(notes.getColumnIndexOrThrow(NotesDbAdapter.KEY_CATEGORY)));
    }
    // The adapter receives plain lists, not the cursor, so the cursor can be closed right after
    // copying.
    notes.close();

    mList.setAdapter(new NotesAdapter(this, titles, dates, categories));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_new:
        // No extras at all: NoteEdit reads any extras bundle as the id of a saved note.
        startActivity(new Intent(this, NoteEdit.class));
        return true;
      case R.id.action_settings:
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
