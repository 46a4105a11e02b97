// Stand-in for AndroidX EmojiCompat: no emoji font or metadata ships, so INSTANCE stays null ("not loaded").
package emojicompat;

public final class EmojiCompatHolder {
    public static volatile EmojiCompatHolder INSTANCE;

    public final EmojiCompatConfig config;
    public int loadState;

    public EmojiCompatHolder(EmojiCompatConfig config) { this.config = config; }

    public static EmojiCompatHolder getInstance() {
        if (INSTANCE == null) throw new IllegalStateException("EmojiCompat is not initialized.");
        return INSTANCE;
    }

    /** 0 loading, 1 loaded, 2 failed. */
    public int getLoadState() { return loadState; }
}
