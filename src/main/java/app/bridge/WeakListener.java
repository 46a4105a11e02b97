/*
 * Holds a target only through a WeakReference, alongside a strongly held ReplyHandler callback. A
 * null target throws at construction.
 */
package app.bridge;

import java.lang.ref.WeakReference;

/**
 * 以弱引用持有目标对象，并附带回调。
 */
public final class WeakListener {
    public final WeakReference<Object> ref;
    public final ReplyHandler callback;

    public WeakListener(Object target, ReplyHandler callback) {
        target.getClass();
        this.callback = callback;
        this.ref = new WeakReference<Object>(target);
    }
}
