/*
 * Handles PackageInstaller status broadcasts for an in-app update and resolves the matching
 * InstallSessions.currentSession. A callback counts as matching only if both its updateToken extra
 * and its session id equal the current session's. When the system asks for user confirmation, the
 * confirm intent is stored on the session and launched at once if a pending activity is still
 * reachable; that session is not finished yet. Any other status maps to an outcome map passed to
 * finishSession. Every non-success status also abandons the session id.
 */
package com.weltaza.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.Reference;
import java.util.Collections;
import java.util.Map;

import app.elrivio.BackCompat;

import app.bridge.InstallSessions;
import app.bridge.PendingInstall;
import app.bridge.UpdateVerifier;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/** 安装回执：确认属于当前会话后，把会话结局交回。 */
public final class UpdateStatusReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), "com.weltaza.app.UPDATE_INSTALL_STATUS")) return;
        // A missing status defaults to STATUS_FAILURE, and a missing session id defaults to -1.
        final int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        Log.i("AppUpdate", "安装回执 " + sessionId + ":status=" + status + " "
                + (message == null ? "" : message));

        // Read once, so every check below uses the same snapshot.
        final PendingInstall session = InstallSessions.currentSession;
        // 令牌与会话号须与当前会话一致；否则只放弃仍待用户确认的会话。
        if (session == null
                || !Intrinsics.areEqual(intent.getStringExtra("updateToken"), session.token)
                || sessionId != session.sessionId) {
            // A mismatched callback never touches the current session. Only a pending-confirmation
            // one is abandoned, by its own id.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
                InstallSessions.abandonSession(context, sessionId);
            return;
        }

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = null;
            try {
                // Android 13 and later reads the extra through the BackCompat helper; older
                // versions use getParcelableExtra. A throw leaves confirm null.
                confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? (Intent) BackCompat.getExtraIntent(intent)
                        : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            } catch (Throwable ignored) {
            }
            if (confirm == null) {
                InstallSessions.abandonSession(context, sessionId);
                InstallSessions.finishSession(session, UpdateVerifier.failureOutcome(
                        "systemRejected",
                        message == null ? "Missing confirmation intent" : message));
            } else {
                // The launch time is recorded with elapsedRealtime, which is unaffected by
                // wall-clock changes. If the activity reference is missing or cleared, the intent
                // just stays on the session.
                session.confirmIntent = confirm;
                session.confirmAtElapsed = SystemClock.elapsedRealtime();
                Reference activityRef = InstallSessions.pendingActivityRef;
                if (activityRef != null) {
                    Activity activity = (Activity) activityRef.get();
                    if (activity != null) InstallSessions.launchInstall(activity, session);
                }
            }
            return;
        }

        // Before Android O the permission check is skipped and installing counts as allowed. From
        // O on, it defaults to false, so a failed check reads as no permission.
        boolean canInstall = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canInstall = false;
            try {
                canInstall = context.getPackageManager().canRequestPackageInstalls();
            } catch (Throwable ignored) {
            }
        }
        Map outcome;
        // Success and abort are tested before the permission check. So, for example,
        // STATUS_FAILURE with canInstall false yields needsPermission, while
        // STATUS_FAILURE_ABORTED yields cancelled either way.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            outcome = Collections.singletonMap("outcome", "handedOff");
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            outcome = Collections.singletonMap("outcome", "cancelled");
        } else if (!canInstall) {
            outcome = Collections.singletonMap("outcome", "needsPermission");
        } else {
            String statusName;
            // Labels follow the PackageInstaller STATUS_ constant values; any other code becomes
            // UNKNOWN.
            switch (status) {
                case -1:
                    statusName = "PENDING_USER_ACTION";
                    break;
                case 0:
                    statusName = "SUCCESS";
                    break;
                case 1:
                    statusName = "FAILURE";
                    break;
                case 2:
                    statusName = "FAILURE_BLOCKED";
                    break;
                case 3:
                    statusName = "FAILURE_ABORTED";
                    break;
                case 4:
                    statusName = "FAILURE_INVALID";
                    break;
                case 5:
                    statusName = "FAILURE_CONFLICT";
                    break;
                case 6:
                    statusName = "FAILURE_STORAGE";
                    break;
                case 7:
                    statusName = "FAILURE_INCOMPATIBLE";
                    break;
                case 8:
                    statusName = "FAILURE_TIMEOUT";
                    break;
                default:
                    statusName = "UNKNOWN";
                    break;
            }
            // The trim strips leading and trailing spaces and colons. For example, status 6 with
            // no message gives "status=6 FAILURE_STORAGE: ", which becomes "status=6
            // FAILURE_STORAGE".
            outcome = UpdateVerifier.failureOutcome("systemRejected",
                    StringsKt.trim("status=" + status + " " + statusName + ": "
                            + (message != null ? message : ""), ' ', ':'));
        }
        // Covers a null result from failureOutcome, falling back to the raw message or the status
        // number.
        if (outcome == null) {
            outcome = UpdateVerifier.failureOutcome("systemRejected",
                    message == null ? "status=" + status : message);
        }
        // Only a non-success status abandons the session id. This happens before finishSession,
        // and success leaves the session in place.
        if (status != PackageInstaller.STATUS_SUCCESS)
            InstallSessions.abandonSession(context, sessionId);
        InstallSessions.finishSession(session, outcome);
    }

}
