/*
 * Keeps a TextView's input filters and transformation method in step with the enabled flag.
 * setEnabled stores the flag, rewraps or unwraps the transformation method, then installs the
 * result of getFilters applied to the view's current filters. getFilters itself only builds an
 * array. When enabled it appends this helper's single filter instance; when disabled it strips
 * every EmojiInputFilter.
 */
package app.emoji;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import textsupport.EmojiHelperBase;

/**
 * 按启用状态在 TextView 上加入或移除表情输入过滤器，并包装或还原其变换方法。
 */
public final class EmojiTextViewHelper extends EmojiHelperBase {

    public final TextView textView;

    /**
     * Starts true. Both getFilters and updateTransformationMethod read it.
     */
    public boolean enabled;

    /**
     * A single instance, compared by identity in getFilters, so repeated calls never append it
     * twice.
     */
    public final EmojiInputFilter emojiFilter;

    public EmojiTextViewHelper(TextView textView) {
        this.textView = textView;
        enabled = true;
        emojiFilter = new EmojiInputFilter(textView);
    }

    /** 视 {@code enabled} 包装或还原变换方法；密码变换方法不包装。 */
    public final void updateTransformationMethod() {
        TextView textView = this.textView;
        TransformationMethod transformationMethod = textView.getTransformationMethod();
        if (enabled) {
            if (!(transformationMethod instanceof EmojiTransformationMethod)
                    && !(transformationMethod instanceof PasswordTransformationMethod)) {
                transformationMethod = new EmojiTransformationMethod(transformationMethod);
            }
        } else if (transformationMethod instanceof EmojiTransformationMethod) {
            // Unwraps one level, restoring the method held in original.
            transformationMethod = ((EmojiTransformationMethod) transformationMethod).original;
        }
        textView.setTransformationMethod(transformationMethod);
    }

    @Override
    public final InputFilter[] getFilters(InputFilter[] filters) {
        if (enabled) {
            int length = filters.length;
            for (int index = 0; index < length; index++) {
                // Only this exact instance counts. For example, [A, B] becomes [A, B,
                // emojiFilter], and a second call returns that array unchanged.
                if (filters[index] == emojiFilter) {
                    return filters;
                }
            }
            InputFilter[] lengthFilter = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, lengthFilter, 0, length);
            lengthFilter[length] = emojiFilter;
            return lengthFilter;
        }
        // Removal matches any EmojiInputFilter, not just this helper's own. The positions are
        // recorded first, then skipped while copying. For example, [A, E1, B, E2] records indexes
        // 1 and 3 and yields [A, B]; with no matches the same array comes back.
        SparseArray emojiInputFilters = new SparseArray<>(1);
        for (int index = 0; index < filters.length; index++) {
            InputFilter inputFilter = filters[index];
            if (inputFilter instanceof EmojiInputFilter) {
                emojiInputFilters.put(index, inputFilter);
            }
        }
        if (emojiInputFilters.size() == 0) return filters;
        int length = filters.length;
        InputFilter[] lengthFilter = new InputFilter[filters.length - emojiInputFilters.size()];
        for (int sourceIndex = 0, destIndex = 0; sourceIndex < length; sourceIndex++) {
            if (emojiInputFilters.indexOfKey(sourceIndex) < 0) {
                lengthFilter[destIndex] = filters[sourceIndex];
                destIndex++;
            }
        }
        return lengthFilter;
    }

    @Override
    public final void setAllCaps(boolean allCaps) {
        // A false value does nothing. True reapplies the wrapping according to the current enabled
        // flag.
        if (allCaps) updateTransformationMethod();
    }

    @Override
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateTransformationMethod();
        TextView textView = this.textView;
        // The transformation method is updated before the filters are replaced.
        textView.setFilters(getFilters(textView.getFilters()));
    }
}
