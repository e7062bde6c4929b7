/*
 * Lets Unity code drive a hidden soft-keyboard text field through static calls on one shared
 * instance. open shows a KBDialog, each edit is forwarded to Unity, and onTextCompleted records
 * whether input ended with the action button before reporting Done or Cancel. Unity can poll
 * isDone, isCanceled and getText between these events. Dialog changes are posted to the UI thread,
 * so a poll made right after open or close can still see the old state.
 */
package fi.ralvino.mortimer.util;

import android.app.Activity;
import android.text.Editable;

import com.unity3d.player.UnityPlayer;

/**
 * Single instance behind static calls that are synchronized on the class; the dialog itself is
 * created, dismissed and given its text on the UI thread.
 */
public class AndroidKeyboard implements KBInputListener
{
  static final String logTag = "AndroidKeyboard";
  private final static AndroidKeyboard instance = new AndroidKeyboard();
  private KBDialog inputDialog = null;
  /**
   * Reset on each open and set by onTextCompleted, so after the dialog is gone it tells a Done
   * apart from a Cancel.
   */
  private boolean wasActionButtonPressed = false;

  private AndroidKeyboard()
  {
  }

  public static synchronized void open(
    String title
  )
  {
    instance.doOpen(title);
  }

  public static synchronized void close()
  {
    instance.doClose();
  }

  public static synchronized boolean isDone()
  {
    return instance.doIsDone();
  }

  public static synchronized boolean isCanceled()
  {
    return instance.doIsCanceled();
  }


  public static synchronized boolean isVisible()
  {
    return instance.doIsVisible();
  }

  public static synchronized String getText()
  {
    return instance.doGetText();
  }

  public static synchronized void setText(
    String text
  )
  {
    instance.doSetText(text);
  }

  private Activity getActivity()
  {
    return UnityPlayer.currentActivity;
  }

  private void doOpen(
    final String text
  )
  {
    // Checked here to skip posting while a dialog is shown, and again on the UI thread because
    // another queued open may have shown one first.
    if (!doIsVisible())
    {
      wasActionButtonPressed = false;
      getActivity().runOnUiThread(new Runnable() {
        public void run()
        {
          if (!doIsVisible())
          {
            inputDialog = new KBDialog(text, getActivity(), AndroidKeyboard.this);
            inputDialog.show();
          }
        }
      });
    }
  }

  private void doClose()
  {
    getActivity().runOnUiThread(new Runnable() {
      public void run()
      {
        if (inputDialog != null)
        {
          inputDialog.dismiss();
          inputDialog = null;
        }
      }
    });

  }

  private boolean doIsVisible()
  {
    return inputDialog != null && inputDialog.isShowing();
  }

  public boolean doIsDone()
  {
    // True whenever no dialog is showing, so before any open both isDone and isCanceled report
    // true.
    return !doIsVisible() || wasActionButtonPressed;
  }

  public boolean doIsCanceled()
  {
    return doIsDone() && !wasActionButtonPressed;
  }

  public String doGetText()
  {
    return inputDialog.GetText();
  }

  public void doSetText(final String text)
  {
    getActivity().runOnUiThread(new Runnable() {
      public void run()
      {
        inputDialog.SetText(text);
      }
    });
  }

  @Override
  public void afterTextChanged(Editable s)
  {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    // Sends the whole current text, not just the change, as a TextChange message.
    UnityPlayer.UnitySendMessage("AndroidHideKeyboard", "TextChange", s.toString());
  }

  @Override
  public void onTextCompleted(boolean wasActionButtonPressed)
  {
    // Kept so that later isDone and isCanceled polls agree with the Done or Cancel message sent to
    // Unity.
    this.wasActionButtonPressed = wasActionButtonPressed;
    if(wasActionButtonPressed) {
        UnityPlayer.UnitySendMessage( "AndroidHideKeyboard", "Done", doGetText() );
    } else {
        UnityPlayer.UnitySendMessage( "AndroidHideKeyboard", "Cancel", doGetText() );
    }
  }
}
