/*
 * Test helper that keeps a stack of Robolectric activity controllers, with the visible activity on
 * top. open resolves an intent through the package manager, pauses the current top, then builds
 * and sets up the new activity; if that activity finishes at once, it is popped again. close pops
 * a finished activity, resumes the one below, then stops and destroys it. Each action (menu, tap,
 * answer, back, rotate) idles the main looper afterwards, so posted work, toasts and dialogs
 * settle before a test checks anything.
 */
package com.cynodex.lightnotes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayDeque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app as the system would: starts it through its launcher intent, opens each activity
 * that the top one starts over it, and resumes the one below when the top one finishes.
 */
class App {
  /**
   * Only open pushes and only close pops; peek always gives the activity the user would see.
   */
  private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

  static App launch() {
    Context context = RuntimeEnvironment.getApplication();
    App app = new App();
    app.open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    return app;
  }

  Activity top() {
    return stack.peek().get();
  }

  /** Opens the activity that the intent resolves to, as the manifest declares it. */
  @SuppressWarnings("unchecked")
  <T extends Activity> T open(Intent intent) {
    Context context = RuntimeEnvironment.getApplication();
    // The class comes from the manifest's intent filters, so a shared-text intent reaches whatever
    // activity declares it without the test naming that class.
    String name = intent.resolveActivity(context.getPackageManager()).getClassName();
    if (!stack.isEmpty()) {
      // The old top is paused before the new activity is created, which is the order the system
      // uses.
      stack.peek().pause();
    }
    ActivityController<T> controller;
    try {
      controller = Robolectric.buildActivity((Class<T>) Class.forName(name), intent);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    stack.push(controller);
    // setup takes the activity through create, start, postCreate, resume and visible.
    controller.setup();
    idle();
    T activity = controller.get();
    // An activity that finishes during setup is returned to the caller, but it is already off the
    // stack, so top is again the one below.
    if (activity.isFinishing()) {
      close();
    }
    return activity;
  }

  /** Opens what the top activity started last. */
  <T extends Activity> T next() {
    return open(shadowOf(top()).getNextStartedActivity());
  }

  void menu(int id) {
    shadowOf(top()).clickMenuItem(id);
    idle();
  }

  /** Taps a row of MainActivity's list and opens what that starts. */
  <T extends Activity> T tap(int position) {
    ListView list = (ListView) top().findViewById(R.id.list);
    // The view is null and the id equals the position, which is enough because MainActivity's
    // listener reads only the position.
    list.performItemClick(null, position, position);
    return next();
  }

  /** Answers the dialog that shows last; an activity that the answer finishes is closed. */
  void answer(boolean yes) {
    ShadowAlertDialog.getLatestAlertDialog()
        .getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    if (top().isFinishing()) {
      close();
    }
  }

  /** Recreates the top activity with its saved state, as a rotation does. */
  void rotate() {
    // recreate saves the instance state and swaps in a new activity inside the same controller, so
    // later calls to top return the new instance.
    stack.peek().recreate();
    idle();
  }

  /** Presses Back; an activity that finishes is taken off the stack. */
  void back() {
    top().onBackPressed();
    idle();
    if (top().isFinishing()) {
      close();
    }
  }

  /** Takes the finished top activity off the stack, as the system does after finish(). */
  void close() {
    ActivityController<? extends Activity> controller = stack.pop();
    controller.pause();
    if (!stack.isEmpty()) {
      // The activity below resumes before the finished one is stopped and destroyed. MainActivity
      // therefore refills its list from whatever the finished editor saved while pausing.
      stack.peek().resume();
    }
    controller.stop().destroy();
    idle();
  }

  static void idle() {
    // Runs every task queued on the main looper until it is empty.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The list row at position, as MainActivity's adapter draws it. */
  View row(int position) {
    ListView list = (ListView) top().findViewById(R.id.list);
    // A null convertView makes the adapter build a fresh row on every call.
    return list.getAdapter().getView(position, null, list);
  }

  int rowCount() {
    return ((ListView) top().findViewById(R.id.list)).getAdapter().getCount();
  }

  String title(int position) {
    return ((TextView) row(position).findViewById(R.id.text1)).getText().toString();
  }
}
