package app.emoji;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

/** 表情输入过滤器：表情支持未加载时原样放行输入。 */
public final class EmojiInputFilter implements InputFilter {
    public final TextView textView;

    public EmojiInputFilter(TextView textView) {
        this.textView = textView;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // No emoji instance is loaded here, so null keeps the input as typed.
        return null;
    }
}
