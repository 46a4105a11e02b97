/*
 * Static one-line wrappers that set a given ImageDecoder's allocator to hardware or software,
 * switch it to the low-RAM memory policy, or cast-check an object as an ImageDecoder.Source.
 */
package app.bridge;

import android.graphics.ImageDecoder;

/** ImageDecoder 配置的单步调用封装。 */
public abstract class ImageDecoderHelper {
    public static void applyHardwareAllocator(ImageDecoder dec) {
        dec.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
    }
    public static void applySoftwareAllocator(ImageDecoder dec) {
        dec.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
    public static void applyMemorySizePolicy(ImageDecoder dec) {
        dec.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
    }
    // 仅做类型检查:非 ImageDecoder.Source 时抛 ClassCastException
    public static void checkSource(Object src) {
        ImageDecoder.Source source = (ImageDecoder.Source) src;
    }
}
