/*
 * Listens for preference changes and reapplies the window background for the current configuration
 * when either palette key changes.
 */
package app.bridge;

import android.content.SharedPreferences;

import com.weltaza.app.MainActivity;

// 調色盤偏好變更時重新套用目前的 Configuration
public final class PaletteChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final MainActivity activity;

    public PaletteChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null key is ignored. Keys other than the two palette ones fall to default and do
        // nothing.
        if (key == null) {
            return;
        }
        switch (key) {
            case "flutter.pref_palette":
            case "flutter.pref_palette_light":
                activity.applyWindowBackground(activity.getResources().getConfiguration());
                return;
            default:
                return;
        }
    }
}
