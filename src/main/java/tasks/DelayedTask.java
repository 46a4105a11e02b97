/*
 * When run, starts MainActivity in a new task from the stored context, then finishes the
 * broadcast's pending result whether or not the start worked.
 */
package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.weltaza.app.MainActivity;

// kind 21：应用内更新装好后重新打开主界面，再结束广播。
public final class DelayedTask implements Runnable {
    public final Context context;
    public final int kind;
    public final BroadcastReceiver.PendingResult pendingResult;

    public DelayedTask(Context context, int kind, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.kind = kind;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not
            // an activity, such as a receiver's context.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable e) {
            Log.w("AppUpdate", "更新后重新打开失败", e);
        } finally {
            // In finally so the broadcast is always released, even after a failed start.
            pendingResult.finish();
        }
    }
}
