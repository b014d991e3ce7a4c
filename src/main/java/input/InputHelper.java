package input;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * The emoji panel the chat screen adds to its emoji container; its listener receives the picked
 * emoji and the input-focus request.
 */
public class InputHelper extends Fragment {

    public interface InputListener {
        void setEmojiSet(Emoji emoji);

        void onFocusInput(View v);

        void onMoreActionsClick(View view);
    }

    public static InputHelper newInstance() {
        return new InputHelper();
    }

    /** Gives the message input the focus. */
    public static void focusInput(EditText input) {
        if (input != null) {
            input.requestFocus();
        }
    }

    /** Puts the emoji in place of the input's selection (at the cursor when nothing is selected). */
    public static void insert(EditText input, Emoji emoji) {
        if (input == null || emoji == null) {
            return;
        }
        int start = Math.max(input.getSelectionStart(), 0);
        int end = Math.max(input.getSelectionEnd(), 0);
        input.getText().replace(Math.min(start, end), Math.max(start, end), emoji.getEmoji());
    }
}
