// Stand-in for Material's MathUtils.lerp.
package animmath;

public final class MathUtils {
    public static float lerp(float start, float stop, float amount) { return start + (stop - start) * amount; }
}
