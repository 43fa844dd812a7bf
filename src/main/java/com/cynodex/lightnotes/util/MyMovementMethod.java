/*
 * A movement method for editable text that runs the first ClickableSpan under a finger lift. Every
 * other touch goes to ArrowKeyMovementMethod, which places the cursor and handles selection.
 * getInstance creates one shared instance on first use and returns it after that.
 */
package com.cynodex.lightnotes.util;

import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Keeps a text field editable, with its cursor and selection, and opens a link when a tap lands
 * on one.
 */
public class MyMovementMethod extends ArrowKeyMovementMethod {
  private static MyMovementMethod sInstance;

  public static MovementMethod getInstance() {
    if (sInstance == null) {
      sInstance = new MyMovementMethod();
    }
    return sInstance;
  }

  @Override
  public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      int offset = widget.getOffsetForPosition(event.getX(), event.getY());
      // With start equal to end, getSpans returns only the spans that cover the tapped offset.
      // Returning true then skips the cursor move.
      ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
      if (links.length > 0) {
        links[0].onClick(widget);
        return true;
      }
    }
    return super.onTouchEvent(widget, buffer, event);
  }
}
