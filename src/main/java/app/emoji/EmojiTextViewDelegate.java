/*
 * Forwards filter, all-caps and enabled calls to an EmojiTextViewHelper, but only while
 * EmojiCompatHolder.INSTANCE is non-null. Before that, filters pass through unchanged and all-caps
 * calls are dropped.
 */
package app.emoji;

import android.text.InputFilter;
import android.widget.TextView;

import emojicompat.EmojiCompatHolder;

import textsupport.EmojiHelperBase;

/**
 * 输入框的表情支持代理：表情支持已初始化时交给 {@link EmojiTextViewHelper}，否则不作处理。
 */
public final class EmojiTextViewDelegate extends EmojiHelperBase {

    public final EmojiTextViewHelper textViewHelper;

    public EmojiTextViewDelegate(TextView textView) {
        textViewHelper = new EmojiTextViewHelper(textView);
    }

    /** 未初始化时原样返回过滤器。 */
    @Override
    public final InputFilter[] getFilters(InputFilter[] inputFilters) {
        boolean isEmojiCompatInitialized = EmojiCompatHolder.INSTANCE != null;
        if (!isEmojiCompatInitialized) return inputFilters;
        return textViewHelper.getFilters(inputFilters);
    }

    @Override
    public final void setAllCaps(boolean allCaps) {
        boolean isEmojiCompatInitialized = EmojiCompatHolder.INSTANCE != null;
        if (!isEmojiCompatInitialized) return;
        textViewHelper.setAllCaps(allCaps);
    }

    /** 已初始化则经帮助器启停表情支持，否则只记下标志。 */
    @Override
    public final void setEnabled(boolean enabled) {
        boolean isEmojiCompatInitialized = EmojiCompatHolder.INSTANCE != null;
        EmojiTextViewHelper helper = textViewHelper;
        if (!isEmojiCompatInitialized) {
            // Nothing on the TextView changes here. The stored flag only takes effect when the
            // helper's getFilters or updateTransformationMethod runs later.
            helper.enabled = enabled;
            return;
        }
        helper.setEnabled(enabled);
    }
}
