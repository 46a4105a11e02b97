/*
 * One adapter class serves several unrelated callback interfaces. The int kind given at
 * construction selects the behaviour of handleEvent and getRegistrar; the other interface methods
 * ignore it. apply wraps its input in a StatsCollector, onState does nothing, and onMethodCall
 * answers a method channel by routing "encrypt" and "decrypt" to StringCipher. Each static helper
 * builds its message by plain string concatenation and always throws, so a call to one never
 * returns normally.
 */
package app.media;

import androidx.media3.exoplayer.ExoTimeoutException;

import analytics.StatsCollector;
import analytics.StatsListener;

import com.google.common.base.Function;
import com.google.firebase.datatransport.TransportRegistrar;

import componentfactory.RegistrarMaker;

import components.ComponentSource;

import crypto.StringCipher;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import mediautil.CollectorInput;
import mediautil.EventsFinished;
import mediautil.ListenerEvent;

import playback.EventFlags;
import playback.PlaybackListener;

import playerfailure.PlaybackFailure;

public final class MultiAdapter implements RegistrarMaker, Function, ListenerEvent, MethodCallHandler, EventsFinished {

    public final int                 kind;

    public MultiAdapter(int kind) { this.kind = kind; }

    /**
     * The message is the prefix followed by the number. For example, (3, "bad index ") gives "bad
     * index 3".
     */
    public static void throwIllegalStateWithInt(int i, String prefix) {
        throw new IllegalStateException(prefix + i);
    }

    public static void throwIllegalArgumentWithObject(Object obj, String prefix) {
        // A double quote is appended after the value, so a prefix ending in an opening quote wraps
        // it. For example, prefix 'name "' and value abc give 'name "abc"'.
        throw new IllegalArgumentException(prefix + obj + '"');
    }


     /**
      * The five values are joined in order with no separators, so any spacing must already be in
      * the string pieces.
      */
     public static void throwIndexOutOfBoundsWithValues(String str, int i, Object obj, int i2, Object obj2) {
        throw new IndexOutOfBoundsException(str + i + obj + i2 + obj2);
      }

    public static void throwIllegalArgumentWithValues(String str, Object obj, Object obj2, Object obj3) {
        throw new IllegalArgumentException(str + obj + obj2 + obj3);
    }

    /**
     * Both values are appended to the caller's builder itself before the throw, so the builder is
     * changed.
     */
    public static void throwIllegalArgumentWithBuilder(StringBuilder sb, Object obj, Object obj2) {
        sb.append(obj);
        sb.append(obj2);
        throw new IllegalArgumentException(sb.toString());
    }

    /**
     * Wrapping lets any throwable, checked ones included, leave a method that has no throws
     * clause.
     */
    public static void rethrowAsRuntime(Throwable t) {
        throw new RuntimeException(t);
    }

    public static void throwIllegalStateWithObject(Object obj, String prefix) {
        throw new IllegalStateException(prefix + obj);
    }

    public static void throwIllegalArgumentWithText(Object obj, String prefix) {
        throw new IllegalArgumentException(prefix + obj);
    }

    @Override
    public void handleEvent(Object event) {
        // Each kind expects a particular listener type; an event of another type fails the cast
        // with ClassCastException.
        switch (kind) {
            case 14:
                // 播放器释放超时：以播放错误通知监听者
                PlaybackListener listener = (PlaybackListener) event;
                ExoTimeoutException exception =
                        new ExoTimeoutException("Player release timed out.");
                // The timeout is not thrown here. It is wrapped in a PlaybackFailure and reported
                // through the listener's normal error callback.
                listener.onPlayerError(new PlaybackFailure(2, exception, 1003));
                break;
            case 15:
                // 首帧已渲染
                ((PlaybackListener) event).onRenderedFirstFrame();
                break;
            case 16: case 17: case 18:
            case 19: case 20: case 21:
            case 22: case 23: case 24:
            case 25: case 26: case 27:
                ((StatsListener) event).getClass();
                break;

            default:
                ((StatsListener) event).getClass();
        }
    }

    @Override
    public Object apply(Object t) {
        return new StatsCollector((CollectorInput) t);
    }


    @Override public void onState(Object player, EventFlags state) {

    }

    @Override
    public Object getRegistrar(ComponentSource container) {
        switch (kind) {
            // Kind 0 selects the current transport factory, and every other kind the legacy one.
            case 0:  return TransportRegistrar.transportFactory(container);
            default: return TransportRegistrar.legacyTransportFactory(container);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, Result res) {
        String method = call.method;
        String v;
        switch (method) {
            case "encrypt":
                v = (String) call.argument("v");
                res.success(StringCipher.encrypt(v != null ? v : ""));  // null 按空串处理
                break;
            case "decrypt":
                v = (String) call.argument("v");
                res.success(StringCipher.decrypt(v != null ? v : ""));  // null 按空串处理
                break;
            // Unknown methods still get a reply, so the calling side receives its not-implemented
            // response instead of a call that never completes.
            default:
                res.notImplemented();
                return;
        }

    }
}
