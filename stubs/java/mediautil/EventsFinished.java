// Stand-in for Media3's ListenerSet.IterationFinishedEvent.
package mediautil;

import playback.EventFlags;

public interface EventsFinished {
    void onState(Object listener, EventFlags flags);
}
