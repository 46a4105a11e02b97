package app.bridge;

import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.weltaza.app.MainActivity;

// 調色盤偏好變更時重新套用目前的 Configuration
public final class PaletteChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final MainActivity activity;

    public PaletteChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key == null) {
            return;
        }
        switch (key.hashCode()) {
            case 146345201:
                if (key.equals("flutter.pref_palette")) {
                    MainActivity activity = this.activity;
                    Configuration configuration = activity.getResources().getConfiguration();
                    activity.applyWindowBackground(configuration);
                } else {
                    return;
                }
                return;
            case 431844424:
                if (key.equals("flutter.pref_palette_light")) {
                    MainActivity activity2 = this.activity;
                    Configuration configuration2 = activity2.getResources().getConfiguration();
                    activity2.applyWindowBackground(configuration2);
                } else {
                    return;
                }
                return;
            default:
                return;
        }
    }
}
