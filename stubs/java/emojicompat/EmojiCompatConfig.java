// Stand-in for AndroidX EmojiCompat.Config: the metadata it was loaded with.
package emojicompat;

public final class EmojiCompatConfig {
    public final MetadataHolder metadataHolder;

    public EmojiCompatConfig(MetadataHolder metadataHolder) { this.metadataHolder = metadataHolder; }

    /** Stand-in for AndroidX's MetadataRepo: the FlatBuffers metadata table. */
    public static final class MetadataHolder {
        public final Object table;

        public MetadataHolder(Object table) { this.table = table; }
    }
}
