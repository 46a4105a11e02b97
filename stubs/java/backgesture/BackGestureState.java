// Stand-in for AndroidX's BackEventCompat holder: a type only.
package backgesture;

public final class BackGestureState {
}
