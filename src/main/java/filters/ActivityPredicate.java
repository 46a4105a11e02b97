/*
 * Matches WeakListener entries whose referent has been cleared or is the given activity. Identity
 * is compared, not equals, so stale entries and that activity's entries both match.
 */
package filters;

import app.bridge.WeakListener;

import kotlin.jvm.functions.Function1;

// kind 26：目标是该 Activity 或已被回收的监听者。
public final class ActivityPredicate implements Function1 {
    public final int kind;
    public final Object activity;

    public ActivityPredicate(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object value) {
        // Any value that is not a WeakListener throws ClassCastException here.
        Object target = ((WeakListener) value).ref.get();
        return target == null || target == activity;
    }
}
