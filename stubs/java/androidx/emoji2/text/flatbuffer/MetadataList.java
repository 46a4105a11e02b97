// Stand-in for AndroidX's emoji MetadataList FlatBuffers table.
package androidx.emoji2.text.flatbuffer;

public final class MetadataList extends Table {
}
