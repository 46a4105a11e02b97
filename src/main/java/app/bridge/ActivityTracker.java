/*
 * Tracks the lifecycle of one owner activity and reacts only to that activity's events, although
 * the callbacks receive events for every activity in the application. Callers queue MethodChannel
 * results in pendingCallbacks, and a later resume answers them with the current
 * notification-permission status. Resume also stores the activity weakly in InstallSessions and
 * moves any current install session forward: it relaunches the confirm intent, cancels a session
 * older than 600000 ms, or schedules an InstallCheckTask. Pause and destroy update
 * InstallSessions.launchCount and the session flags that resume reads. Destroy drops the queued
 * results, prunes the dispatcher's listeners and unregisters the tracker.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.weltaza.app.MainActivity;
import filters.ActivityPredicate;
import io.flutter.plugin.common.MethodChannel.Result;
import permissions.NotificationPermissions;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;

/**
 * 跟踪主 Activity 的生命周期：回复等待中的通知权限请求，并推进挂起的安装会话。
 */
public final class ActivityTracker implements android.app.Application.ActivityLifecycleCallbacks {
    /**
     * Results waiting for a permission answer. notifyPermissionCallbacks empties the list after
     * replying, and onActivityDestroyed clears it without replying.
     */
    public final ArrayList<Result> pendingCallbacks;
    public final android.app.Activity owner;
    /**
     * Set only when the owner stops while results are pending. The next resume then replies even
     * if permission is still not granted; notifyPermissionCallbacks resets it.
     */
    public boolean wasStopped;

    public ActivityTracker(MainActivity owner) {
        // getClass() dereferences the argument, so a null argument fails at once with
        // NullPointerException; the callbacks below use the same idiom.
        owner.getClass();
        this.owner = owner;
        this.pendingCallbacks = new ArrayList<>();
    }

    // 把当前通知权限状态回复给所有等待中的回调。
    public void notifyPermissionCallbacks() {
        ArrayList<Result> callbacks = pendingCallbacks;
        // The list is copied and then cleared before any reply. A callback that queues a new
        // result while the loop runs adds to the now-empty list, and that result waits for the
        // next round.
        List<Result> snapshot = CollectionsKt.toList(callbacks);
        callbacks.clear();
        wasStopped = false;
        // The status is read once, so every result in this round gets the same string.
        boolean granted = NotificationPermissions.isGranted(owner);
        String result = granted ? "granted" : "needsUserApproval";
        for (Result cb : snapshot) {
            // A callback that throws is ignored, so the remaining results still receive their
            // reply.
            try { cb.success(result); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {
        activity.getClass();
    }

    @Override
    public void onActivityStarted(android.app.Activity activity) {
        activity.getClass();
    }

    @Override
    public void onActivityResumed(android.app.Activity activity) {
        activity.getClass();
        if (activity == owner) {
            boolean empty = pendingCallbacks.isEmpty();
            boolean stopped = wasStopped;
            boolean granted = NotificationPermissions.isGranted(owner);
            // Example: if results are pending, the owner never stopped and permission is not
            // granted, they keep waiting. After a stop they receive "needsUserApproval" even
            // without a grant.
            if (!empty && (stopped || granted)) {
                notifyPermissionCallbacks();
            }

            long[] delaysMs = InstallSessions.retryDelaysMs;
            // The weak reference lets InstallSessions reach the current activity without keeping
            // it alive. Pause and destroy clear it only while it still points to this activity.
            InstallSessions.pendingActivityRef = new WeakReference<android.app.Activity>(activity);
            PendingInstall session = InstallSessions.currentSession;
            if (session != null) {
                if (session.confirmIntent != null) {
                    long nowMs = SystemClock.elapsedRealtime();
                    // 挂起超过十分钟的安装视为已取消。
                    if (nowMs - session.confirmAtElapsed > 600000) {
                        // An expired session is abandoned by its id and then finished with outcome
                        // "cancelled".
                        InstallSessions.abandonSession(activity, session.sessionId);
                        Map<String, String> outcome = Collections.singletonMap("outcome", "cancelled");
                        InstallSessions.finishSession(session, outcome);
                    } else {
                        // Within the 600000 ms window, the confirm intent is launched again from
                        // this activity.
                        InstallSessions.launchInstall(activity, session);
                    }
                } else if (session.confirmShown && session.needsRelaunch) {
                    long launchCount = InstallSessions.launchCount;
                    Context appCtx = activity.getApplicationContext();
                    appCtx.getClass();
                    long firstDelay = delaysMs[0];
                    Handler handler = InstallSessions.mainHandler;
                    InstallCheckTask task = new InstallCheckTask(session, launchCount, appCtx, 0);
                    handler.postDelayed(task, firstDelay);
                }
            }

            try {
                Object __ns = activity.getSystemService("notification");
                android.app.NotificationManager nm = (__ns instanceof android.app.NotificationManager) ? (android.app.NotificationManager) __ns : null;
                // Each resume of the owner cancels the notification with id 26216. A missing
                // NotificationManager or any failure is ignored.
                if (nm != null) nm.cancel(26216);
            } catch (Throwable t) { }
        }
    }

    @Override
    public void onActivityPaused(android.app.Activity activity) {
        activity.getClass();
        if (activity == owner) {
            // Every pause of the owner increments the counter that is handed to InstallCheckTask
            // on resume.
            InstallSessions.launchCount++;
            Reference ref = InstallSessions.pendingActivityRef;
            Activity current = (ref != null) ? (Activity) ref.get() : null;
            // The reference is cleared only if it still names this activity, so a reference stored
            // by another resume is kept.
            if (current == activity) {
                InstallSessions.pendingActivityRef = null;
            }
            PendingInstall session = InstallSessions.currentSession;
            if (session != null && session.confirmShown) {
                // This marks the session so that the next resume schedules an install check.
                session.needsRelaunch = true;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {
        activity.getClass();
        outState.getClass();
    }

    @Override
    public void onActivityStopped(android.app.Activity activity) {
        activity.getClass();
        if (activity == owner) {
            // A stop counts only while results are waiting, so a later resume does not reply to an
            // empty list.
            if (!pendingCallbacks.isEmpty()) wasStopped = true;
        }
    }

    @Override
    public void onActivityDestroyed(android.app.Activity activity) {
        activity.getClass();
        if (activity == owner) {
            // Pending results are dropped without any reply.
            pendingCallbacks.clear();
            Reference ref = InstallSessions.pendingActivityRef;
            Activity current = (ref != null) ? (Activity) ref.get() : null;
            if (current == activity) {
                InstallSessions.pendingActivityRef = null;
                // If an earlier pause already cleared the reference, this check fails and destroy
                // does not increment launchCount a second time.
                InstallSessions.launchCount++;
            }
            // 从注册表中移除与本 Activity 相关的条目。
            PendingInstall session = InstallSessions.currentSession;
            if (session != null && session.dispatcher != null) {
                InstallResultDispatcher reg = session.dispatcher;
                // reg.listeners is edited under reg.lock's monitor.
                synchronized (reg.lock) {
                    CollectionsKt.removeAll(reg.listeners, new ActivityPredicate(26, activity));
                }
            }
            // After the owner is destroyed, the tracker receives no further lifecycle events.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
