// Stand-in for AndroidX EmojiTextViewHelper's helper base: the default passes everything through.
package textsupport;

import android.text.InputFilter;

public class EmojiHelperBase {
    public InputFilter[] getFilters(InputFilter[] filters) { return filters; }

    public void setAllCaps(boolean allCaps) {}

    public void setEnabled(boolean enabled) {}
}
