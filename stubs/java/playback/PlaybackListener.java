// Stand-in for Media3's Player.Listener: the two callbacks MultiAdapter raises.
package playback;

import playerfailure.PlaybackFailure;

public interface PlaybackListener {
    void onPlayerError(PlaybackFailure error);

    void onRenderedFirstFrame();
}
