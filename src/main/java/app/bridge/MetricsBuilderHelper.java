/*
 * Static wrappers that each make a single setter call on a PlaybackMetrics builder, a
 * TrackChangeEvent builder or PackageInstaller session parameters. Callers build a metrics object
 * step by step by passing in a builder they own. Only the player name and player version methods
 * return the builder. All the others return nothing and rely on the builder being changed in
 * place.
 */
package app.bridge;

import android.content.pm.PackageInstaller;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;

/** PlaybackMetrics / TrackChangeEvent 构建器与安装会话参数的单步调用封装。 */
public abstract class MetricsBuilderHelper {
    /**
     * Sets a fixed player-name literal and returns whatever the builder's setter returns, so calls
     * can be chained.
     */
    public static android.media.metrics.PlaybackMetrics.Builder withPlayerName(android.media.metrics.PlaybackMetrics.Builder b) {
        return b.setPlayerName("AndroidXMedia3");
    }

    /**
     * The version is a hard-coded literal and is not read from anywhere at run time.
     */
    public static android.media.metrics.PlaybackMetrics.Builder withPlayerVersion(android.media.metrics.PlaybackMetrics.Builder b) {
        return b.setPlayerVersion("1.8.0");
    }

    /**
     * Values pass through unchanged, so any range checking is left to the platform builder.
     */
    public static void applyNetworkTransferDurationMillis(android.media.metrics.PlaybackMetrics.Builder b, long value) {
        b.setNetworkTransferDurationMillis(value);
    }

    public static void applyNetworkBytesRead(android.media.metrics.PlaybackMetrics.Builder b, long value) {
        b.setNetworkBytesRead(value);
    }

    public static void applyVideoFramesPlayed(android.media.metrics.PlaybackMetrics.Builder b, int value) {
        b.setVideoFramesPlayed(value);
    }

    public static void applyVideoFramesDropped(android.media.metrics.PlaybackMetrics.Builder b, int value) {
        b.setVideoFramesDropped(value);
    }

    public static void applyAudioUnderrunCount(android.media.metrics.PlaybackMetrics.Builder b, int value) {
        b.setAudioUnderrunCount(value);
    }

    public static void applyDrmType(android.media.metrics.PlaybackMetrics.Builder b, int value) {
        b.setDrmType(value);
    }

    /**
     * Each TrackChangeEvent setter forwards one format field of a track change unchanged.
     */
    public static void applyWidth(android.media.metrics.TrackChangeEvent.Builder b, int v) { b.setWidth(v); }

    public static void applyHeight(android.media.metrics.TrackChangeEvent.Builder b, int v) { b.setHeight(v); }

    public static void applyBitrate(android.media.metrics.TrackChangeEvent.Builder b, int v) { b.setBitrate(v); }

    public static void applySampleMimeType(android.media.metrics.TrackChangeEvent.Builder b, String v) { b.setSampleMimeType(v); }

    public static void applyContainerMimeType(android.media.metrics.TrackChangeEvent.Builder b, String v) { b.setContainerMimeType(v); }

    public static void applyChannelCount(android.media.metrics.TrackChangeEvent.Builder b, int v) { b.setChannelCount(v); }

    public static void applyTrackChangeReason(android.media.metrics.TrackChangeEvent.Builder b, int v) { b.setTrackChangeReason(v); }

    public static void applyCodecName(android.media.metrics.TrackChangeEvent.Builder b, String v) { b.setCodecName(v); }

    /**
     * Sets the session to USER_ACTION_NOT_REQUIRED; the platform still decides whether a
     * confirmation prompt appears.
     */
    public static void requireUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
