// Stand-in for AndroidX's emoji MetadataList FlatBuffers table.
package emojimetadata;

import androidx.core.view.j0;

public final class MetadataTable extends j0 {
}
