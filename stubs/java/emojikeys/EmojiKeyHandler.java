// Stand-in for AndroidX EmojiCompat's delete-surrounding-text handling. No EmojiCompat is ever loaded here, so
// no emoji spans exist and the deletion is left to the caller, as AndroidX does when not loaded.
package emojikeys;

import android.text.Editable;
import android.view.inputmethod.InputConnection;

public final class EmojiKeyHandler {
    public static boolean handleDeleteSurrounding(InputConnection connection, Editable editable, int beforeLength,
            int afterLength, boolean inCodePoints) {
        return false;
    }
}
