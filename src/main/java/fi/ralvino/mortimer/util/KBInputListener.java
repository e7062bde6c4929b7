/*
 * A TextWatcher that is also told when text entry completes and whether the action button ended
 * it.
 */
package fi.ralvino.mortimer.util;

import android.text.TextWatcher;

public interface KBInputListener extends TextWatcher
{
  void onTextCompleted(boolean wasActionButtonPressed);
}
