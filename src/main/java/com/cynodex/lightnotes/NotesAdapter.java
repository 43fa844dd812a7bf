/*
 * Fills each list row with a note's title, its date text and an icon chosen by category, taking
 * all three from parallel lists indexed by position.
 */
package com.cynodex.lightnotes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class NotesAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> values;
	private final ArrayList<String> dates;
	private final ArrayList<Integer> categories;

	/**
	 * The three lists must be the same length and aligned by index; only values is handed to
	 * ArrayAdapter, so that list sets the number of rows.
	 */
	public NotesAdapter(final Context context, final ArrayList<String> values,
			final ArrayList<String> dates, final ArrayList<Integer> categories) {
		super(context, R.layout.notes_row, values);
		this.context = context;
		this.values = values;
		this.dates = dates;
		this.categories = categories;
	}

	@Override
	public View getView(final int position, final View convertView,
			final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with the parent but with attachToRoot false applies the row's layout
		// parameters without adding the row; the list attaches it.
		View rowView = inflater.inflate(R.layout.notes_row, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.text1);
		TextView textView2 = (TextView) rowView.findViewById(R.id.text2);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView1);
		textView.setText(values.get(position));
		textView2.setText(dates.get(position));
		int image = R.drawable.note_0;
		// Example: category 3 shows note_3; 0 or any value outside 1 to 5 shows note_0.
		if (categories.get(position) == 1) {
			image = R.drawable.note_1;
		} else if (categories.get(position) == 2) {
			image = R.drawable.note_2;
		} else if (categories.get(position) == 3) {
			image = R.drawable.note_3;
		} else if (categories.get(position) == 4) {
			image = R.drawable.note_4;
		} else if (categories.get(position) == 5) {
			image = R.drawable.note_5;
		}
		imageView.setImageResource(image);
		return rowView;
	}
}
