package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Plain stand-in for SuperNova-Emoji's EmojIconActions (published on JitPack only): the emoji
 * button opens the soft keyboard for the input, where the system emoji keys are.
 */
public class EmojIconActions {
    public interface KeyboardListener {
        void onKeyboardOpen();

        void onKeyboardClose();
    }

    private final EditText input;
    private final ImageView button;
    private KeyboardListener listener;

    public EmojIconActions(Context context, View rootView, EditText input, ImageView button) {
        this.input = input;
        this.button = button;
    }

    public void ShowEmojIcon() {
        button.setOnClickListener(v -> {
            input.requestFocus();
            ((android.view.inputmethod.InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(input, 0);
            if (listener != null) listener.onKeyboardOpen();
        });
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }
}
