// Stand-in for Media3's Player.Events: a type only.
package playback;

public final class EventFlags {
}
