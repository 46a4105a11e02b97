/*
 * Wraps an InputConnection so that each delete-around-cursor request goes to
 * EmojiKeyHandler.handleDeleteSurrounding first, and reaches the wrapped connection only when the
 * handler returns false. The constructor also writes the emoji metadata version and a replaceAll
 * flag of false into the editor's extras. It does this only when EmojiCompatHolder has an
 * instance, its load state is 1 and editorInfo is non-null.
 */
package app.emoji;

import android.os.Bundle;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import androidx.emoji2.text.flatbuffer.MetadataList;

import emojicompat.EmojiCompatConfig;
import emojicompat.EmojiCompatHolder;

import emojikeys.EmojiKeyHandler;

/**
 * 包装 InputConnection：删除周边文字时先交给表情按键处理器，
 * 并在表情支持已加载时向 EditorInfo 写入表情元数据版本。
 */
public final class EmojiInputConnection extends InputConnectionWrapper {

    public final TextView textView;

    public final EmojiKeyHandler helper;

    public EmojiInputConnection(EditorInfo editorInfo, InputConnection connection, TextView textView) {
        // Passing false makes the wrapped target fixed, so it cannot be swapped later.
        super(connection, false);
        EmojiKeyHandler keyHandler = new EmojiKeyHandler();
        this.textView = textView;
        helper = keyHandler;
        // Each early return leaves editorInfo untouched, but deletions are still routed through
        // the handler.
        if (EmojiCompatHolder.INSTANCE == null) return;
        EmojiCompatHolder holder = EmojiCompatHolder.getInstance();
        if (holder.getLoadState() != 1) return;
        if (editorInfo == null) return;
        // 把元数据版本与 replaceAll 标志写入 extras，供输入法读取。
        if (editorInfo.extras == null) editorInfo.extras = new Bundle();
        EmojiCompatConfig config = holder.config;
        config.getClass();
        Bundle extras = editorInfo.extras;
        MetadataList compat = (MetadataList) config.metadataHolder.table;
        // __offset(4) reads the slot for the table's first field. A result of 0 means the field is
        // absent, so version 0 is written. Otherwise the int is read at that offset past bb_pos.
        int offset = compat.__offset(4);
        extras.putInt("android.support.text.emoji.emojiCompat_metadataVersion",
                offset != 0 ? compat.bb.getInt(offset + compat.bb_pos) : 0);
        editorInfo.extras.putBoolean("android.support.text.emoji.emojiCompat_replaceAll", false);
    }

    @Override
    public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
        Editable editableText = textView.getEditableText();
        helper.getClass();
        // The last argument is false here and true in the code-point variant, which is how the
        // handler tells the two length units apart. If the handler returns true, the wrapped
        // connection's delete is never called.
        return EmojiKeyHandler.handleDeleteSurrounding(this, editableText, beforeLength, afterLength, false)
                || super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public final boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        Editable editableText = textView.getEditableText();
        helper.getClass();
        return EmojiKeyHandler.handleDeleteSurrounding(this, editableText, beforeLength, afterLength, true)
                || super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

}
