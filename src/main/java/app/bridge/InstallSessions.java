/*
 * Shared static state and helpers for a package-installer update flow. One in-flight
 * PendingInstall is tracked in currentSession. Its system confirmation intent is launched once
 * from an Activity, and its outcome reaches the dispatcher's listeners at most once. finishSession
 * acts only while the given session is still current, and deliver also checks the dispatcher's
 * delivered flag, so a late or duplicate report is dropped. createStatusIntentSender builds the
 * broadcast target that carries the session token back, and createPackageInfo condenses a
 * PackageInfo into name, version and signer digests, choosing the signing API by platform level.
 */
package app.bridge;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weltaza.app.UpdateStatusReceiver;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import transforms.ByteTransform;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public abstract class InstallSessions {

    public static final long[] retryDelaysMs = {1500L, 4000L, 8000L};
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 单线程执行器。 */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static WeakReference pendingActivityRef;
    /** 当前进行中的安装会话。 */
    public static volatile PendingInstall currentSession;
    /** 已成功拉起安装确认界面的次数。 */
    public static long launchCount;

    /**
     * Consumes the confirmation intent, which is cleared before starting so a second call for the
     * same pending install does nothing. On success the session is marked shown, the relaunch flag
     * is cleared and the launch count grows. On any failure the installer session is abandoned and
     * the session finishes with a launchFailed outcome carrying the error text.
     */
    public static void launchInstall(Activity activity, PendingInstall pending) {
        Intent confirmIntent = pending.confirmIntent;
        if (confirmIntent == null) {
            return;
        }
        pending.confirmIntent = null;
        try {
            activity.startActivity(confirmIntent);
            pending.confirmShown = true;
            pending.needsRelaunch = false;
            launchCount++;
        } catch (Throwable t) {
            // Abandoning comes before finishSession, so the system session is released even when
            // this pending install is no longer current and finishSession returns early.
            abandonSession(activity, pending.sessionId);
            finishSession(pending, UpdateVerifier.failureOutcome("launchFailed", describeError(t)));
        }
    }

    /**
     * For example, an IOException with message "closed" gives "IOException: closed"; a null
     * message leaves "IOException: " with nothing after the space.
     */
    public static String describeError(Throwable t) {
        String msg = t.getMessage();
        return t.getClass().getSimpleName() + ": " + (msg != null ? msg : "");
    }

    public static void finishSession(PendingInstall pending, Map outcome) {
        // 已被取代或已回报：不再做任何状态改动。
        if (currentSession != pending) {
            return;
        }
        // currentSession is cleared before listeners run, so a new session started inside a
        // callback is not wiped afterwards.
        currentSession = null;
        Log.i("WeltaZaUpdate", "安装会话 " + pending.sessionId + " 结束:" + outcome);
        deliver(pending.dispatcher, outcome);
    }

    public static void abandonSession(Context context, int sessionId) {
        // Negative session ids are skipped without touching the package installer.
        if (sessionId < 0) {
            return;
        }
        try {
            context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
        } catch (Throwable ignored) {
            // 会话可能已经提交或已被系统清理：放弃操作是尽力而为的清理。
        }
    }

    /**
     * Under the dispatcher lock it sets delivered, snapshots the listeners and clears them, so
     * concurrent callers deliver only once. Callbacks then run on the snapshot outside the lock,
     * so a callback that touches the dispatcher cannot block on it.
     */
    private static void deliver(InstallResultDispatcher dispatcher, Map outcome) {
        List snapshot;
        synchronized (dispatcher.lock) {
            if (dispatcher.delivered) {
                return;
            }
            dispatcher.delivered = true;
            snapshot = CollectionsKt.toList(dispatcher.listeners);
            dispatcher.listeners.clear();
        }
        // 在锁外回调仍存活的监听者，单个回调出错不影响其余
        for (WeakListener weak : (List<WeakListener>) snapshot) {
            if (weak.ref.get() != null) {
                try {
                    weak.callback.invoke(outcome);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Digests with SHA-256 and joins every digest byte, each mapped through ByteTransform(6), with
     * no separator, prefix or postfix. The limit of -1 means no truncation, so the "..." marker is
     * never used.
     */
    public static String sha256Hex(byte[] bytes) throws NoSuchAlgorithmException {
        return ArraysKt.joinToString(MessageDigest.getInstance("SHA-256").digest(bytes), "", "", "", -1, "...", new ByteTransform(6));
    }

    /**
     * A null array returns null rather than an empty set, so callers can tell absent signatures
     * apart. Duplicate signatures collapse into one set entry.
     */
    private static Set sha256Hexes(Signature[] signatures) throws NoSuchAlgorithmException {
        if (signatures == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList(signatures.length);
        for (Signature signature : signatures) {
            arrayList.add(sha256Hex(signature.toByteArray()));
        }
        return CollectionsKt.toSet(arrayList);
    }

    public static PackageFacts createPackageInfo(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        Set signerHashes;
        List arrayList;
        List historyHashes;
        // Below API P, signingInfo stays null, and the later checks rely on that.
        SigningInfo signingInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.signingInfo : null;
        // Legacy signatures are used below P, and also from P up to R when signingInfo is missing.
        // Otherwise the APK content signers are used. Either path falls back to an empty set when
        // it yields no array.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.R && signingInfo == null)) {
            Set fromSignatures = sha256Hexes(packageInfo.signatures);
            if (fromSignatures != null) {
                signerHashes = fromSignatures;
            } else {
                signerHashes = SetsKt.emptySet();
            }
        } else {
            Set fromSigningInfo = sha256Hexes(signingInfo != null ? signingInfo.getApkContentsSigners() : null);
            if (fromSigningInfo != null) {
                signerHashes = fromSigningInfo;
            } else {
                signerHashes = SetsKt.emptySet();
            }
        }
        List emptyHistory = CollectionsKt.emptyList();
        // Certificate history is collected only for a single-signer package, keeping the
        // platform's order. With multiple signers or no signingInfo the history is an empty list.
        if (signingInfo != null && !signingInfo.hasMultipleSigners()) {
            Signature[] signingCertificateHistory = signingInfo.getSigningCertificateHistory();
            if (signingCertificateHistory != null) {
                arrayList = new ArrayList(signingCertificateHistory.length);
                for (Signature signature : signingCertificateHistory) {
                    arrayList.add(sha256Hex(signature.toByteArray()));
                }
            } else {
                arrayList = null;
            }
            if (arrayList != null) {
                historyHashes = arrayList;
            } else {
                historyHashes = emptyHistory;
            }
        } else {
            historyHashes = emptyHistory;
        }
        // From P onward the long version code is used; before P the int versionCode is used.
        return new PackageFacts(
                packageInfo.packageName,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode,
                packageInfo.versionName,
                signerHashes,
                historyHashes);
    }

    /**
     * The broadcast is limited to this app's package and tagged with the session token, so
     * UpdateStatusReceiver can match the status to the pending install.
     */
    public static IntentSender createStatusIntentSender(Context context, PendingInstall pending) {
        Intent intent = new Intent(context, UpdateStatusReceiver.class)
                .setAction("com.weltaza.app.UPDATE_INSTALL_STATUS")
                .setPackage(context.getPackageName())
                .putExtra("updateToken", pending.token);
        // From S on an explicit mutability flag is required, and mutability lets the package
        // installer add its status extras to this intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        // The session id serves as the request code, so each session gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the token extra when an id is reused.
        return PendingIntent.getBroadcast(context, pending.sessionId, intent, flags).getIntentSender();
    }
}
