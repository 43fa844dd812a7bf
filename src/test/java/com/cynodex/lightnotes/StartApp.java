/*
 * Prints the launcher activity's class name and title, one line per listed note with its title and
 * date text, and the note count. It has no assertions and seeds nothing, so under Robolectric's
 * per-test storage it passes and prints an empty list.
 */
package com.cynodex.lightnotes;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command (mvn test -Dtest=StartApp): starts the app under Robolectric through its
 * launcher intent and prints what the start screen shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() {
    App app = App.launch();
    Activity main = app.top();
    System.out.println("== " + main.getClass().getSimpleName() + ": " + main.getTitle());
    for (int i = 0; i < app.rowCount(); i++) {
      System.out.println(app.title(i) + " | "
          + ((TextView) app.row(i).findViewById(R.id.text2)).getText());
    }
    System.out.println("== " + app.rowCount() + " notes");
  }
}
