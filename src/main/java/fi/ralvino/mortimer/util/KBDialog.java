/*
 * Shows a bottom-anchored, untitled, transparent dialog whose only content is a 1x1, fully
 * transparent EditText, so the soft keyboard appears while the field stays invisible. Edits reach
 * the listener's text-watcher methods. The IME action completes with true, while Back completes
 * with false, and so does a dismissal without completion. The textCompleted flag keeps the dismiss
 * inside a completion from also reporting a cancel.
 */
package fi.ralvino.mortimer.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class KBDialog extends Dialog {
    private final KBInputListener listener;
    private final KBView v;
    private boolean textCompleted = false;

    public KBDialog(String text, final Context context, KBInputListener listener) {
        super(context);
        super.getWindow().setGravity(Gravity.BOTTOM);
        // requestFeature has to run before setContentView below, or the window throws.
        super.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.getWindow().clearFlags(LayoutParams.FLAG_DIM_BEHIND);
        super.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.listener = listener;
        v = new KBView(context);
        v.setText(text);
        v.addTextChangedListener(this.listener);
        super.setContentView(v);
        // Asks for the keyboard to open when the window gains focus, and show() then gives the
        // field focus.
        super.getWindow().setSoftInputMode( LayoutParams.SOFT_INPUT_STATE_VISIBLE );
        v.setHeight(1);
        v.setWidth(1);
        v.setAlpha(0.0f);
        v.setWillNotDraw(true);
        v.setCursorVisible(false);
        // Stops the IME from switching to its full-screen extract editor, which would display the
        // text that the hidden field keeps out of sight.
        v.setImeOptions( EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN );
    }

    @Override
    public void show() {
        super.show();
        v.requestFocus();
    }

    @Override
    public void dismiss() {
        if(!textCompleted) {
            listener.onTextCompleted( false );
        }
        super.dismiss();
    }

    public String GetText() {
        return v.getText().toString();
    }

    public void SetText( String text )
    {
        v.setText(text);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the watcher, so text changes made after the dialog stops, such as a later
        // SetText, no longer reach the listener.
        v.removeTextChangedListener(listener);
    }

    /**
     * Sets the flag before dismissing so that dismiss does not report a cancel, then reports the
     * real outcome. The field still holds its text after dismissal, so the listener can read it.
     */
    private void onTextCompleted( boolean wasActionButtonPressed )
    {
        textCompleted = true;
        dismiss();
        listener.onTextCompleted(wasActionButtonPressed);
    }

    private class KBView extends EditText implements TextView.OnEditorActionListener {
        public KBView(final Context context) {
            super(context);
            setOnEditorActionListener(this);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            Log.d( "KeyPre", "keyCode:" + keyCode + "\tKeyEvent:" + event);
            boolean handled;

            // Back is consumed before the IME sees it, and it ends input as a cancel rather than
            // only hiding the keyboard.
            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                KBDialog.this.onTextCompleted( false );
                handled = true;
            }
            else
            {
                handled = super.onKeyPreIme(keyCode, event);
            }

            return handled;
        }

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Log.d("EditorAction", "TextView:" + v.getText().toString() + "\tKeyEvent:" + event);
            // Acts on key-up only, so a down/up pair completes once; the IME's action button
            // sends no event and completes at once. The action is always consumed.
            if (event == null || event.getAction() == KeyEvent.ACTION_UP)
            {
                KBDialog.this.onTextCompleted( true );
            }
            return true;
        }
    }
}
