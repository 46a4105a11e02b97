/*
 * Static checks for an app self-update. verifyUpdate compares the downloaded APK's facts with the
 * installed package and an expected version name, and returns null on success or a coded
 * VerificationFailure. Helpers parse a stored JSON reconnect marker, test whether it falls within
 * a ten-minute window, and build a failed-outcome map.
 */
package app.bridge;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public abstract class UpdateVerifier {

    private static final int RECONNECT_WINDOW_MS = 10 * 60 * 1000;

    /**
     * Checks run in order and the first failure is returned: identity, same package, strictly
     * higher versionCode, matching version-name numbers, then signers.
     */
    public static VerificationFailure verifyUpdate(
            PackageFacts installed, PackageFacts apk, String expectedName) {
        String installedPackage = installed.packageName;
        if (apk == null || apk.packageName == null
                || apk.packageName.length() == 0
                || apk.signers.isEmpty()) {
            return new VerificationFailure("invalidPackage",
                    "APK identity or signing certificates are missing");
        }
        if (!apk.packageName.equals(installedPackage)) {
            return new VerificationFailure("packageMismatch",
                    "APK package=" + apk.packageName
                    + ", installed=" + installedPackage);
        }
        // An equal versionCode is rejected too, so the same build fails as notNewer.
        if (apk.versionCode <= installed.versionCode) {
            return new VerificationFailure("notNewer",
                    "APK versionCode=" + apk.versionCode
                    + ", installed=" + installed.versionCode);
        }
        // For example, an APK name of 1.4.2+88 gives [1, 4, 2], which matches an expected v1.4.2,
        // while 1.4 would not.
        List<String> apkName = extractNumbers(apk.versionName);
        List<String> expectedNameNumbers = extractNumbers(expectedName);
        // The numeric parts of versionName (before any '+') must equal those
        // of the expected version.
        if (apkName.isEmpty() || !apkName.equals(expectedNameNumbers)) {
            return new VerificationFailure("notNewer",
                    "APK versionName=" + apk.versionName
                    + ", expected=" + expectedName);
        }
        // Equal signer sets pass. Otherwise a single-signer rotation passes only
        // when the APK's duplicate-free lineage ends with its new signer, contains
        // the installed signer, and the installed lineage lacks the new one.
        if (installed.signers.isEmpty() || apk.signers.isEmpty()
                || !installed.signers.equals(apk.signers)) {
            // Reached on any signer difference. An installed app with no signers always fails,
            // since rotation needs exactly one signer on each side.
            boolean rotation = installed.signers.size() == 1
                    && apk.signers.size() == 1;
            if (rotation) {
                String old = (String) CollectionsKt.first(installed.signers);
                String replacement = (String) CollectionsKt.first(apk.signers);
                // Example: installed signers [A] with lineage [A], and APK signers [B] with
                // lineage [A, B], pass. Lineage [B, A] fails because B is not last, and an
                // installed lineage already holding B fails.
                rotation = apk.lineage.size() > 1
                        && CollectionsKt.toList(new LinkedHashSet<String>(apk.lineage))
                                .size() == apk.lineage.size()
                        && Intrinsics.areEqual(
                                CollectionsKt.last(apk.lineage), replacement)
                        && apk.lineage.contains(old)
                        && !installed.lineage.contains(replacement);
            }
            if (!rotation) {
                return new VerificationFailure("signatureMismatch",
                        "APK signing certificates do not match the installed app");
            }
        }
        return null;
    }

    public static final Regex numberPattern = new Regex("[0-9]+");

    // Digit runs of the version, ignoring any '+' suffix.
    public static List<String> extractNumbers(String value) {
        // A null version yields an empty list, which verifyUpdate treats as a failure.
        String safe = value == null ? "" : value;
        int plus = StringsKt.indexOf(safe, '+', 0, false);
        String cleaned = plus == -1 ? safe : safe.substring(0, plus);
        // Sequence of all matches, mapped to their matched text.
        Sequence<MatchResult> matches = SequencesKt.generateSequence(new NodeTask(2, numberPattern, cleaned), MatchResult::next);
        // The NodeTask seed gives the first match or null, MatchResult::next walks on until null
        // ends the sequence, and each match maps to its text: 2.10.0+7 gives [2, 10, 0].
        return SequencesKt.toList(SequencesKt.map(matches, MatchResult::getValue));
    }

    public static boolean isWithinWindow(ReconnectMarker marker, long now) {
        // Unset, non-positive or future timestamps fail. The window is 600000 ms, so atMs 1000
        // passes up to now 601000 and fails at 601001.
        if (marker.atMs <= 0 || now < marker.atMs) {
            return false;
        }
        return now - marker.atMs <= RECONNECT_WINDOW_MS;
    }

    public static ReconnectMarker parseRecord(String raw) {
        if (raw == null || StringsKt.isBlank(raw)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(raw);
            Object at = object.opt("at");
            long atMs;
            // Only integral JSON numbers are accepted; a fractional or quoted "at" yields null.
            if (at instanceof Integer) {
                atMs = ((Number) at).intValue();
            } else if (at instanceof Long) {
                atMs = ((Number) at).longValue();
            } else {
                return null;
            }
            Object to = object.opt("to");
            String version = to instanceof String ? (String) to : null;
            if (version == null || atMs <= 0 || StringsKt.isBlank(version)) {
                return null;
            }
            return new ReconnectMarker(version, atMs);
        } catch (Throwable ignore) {
            // Malformed JSON and any other error yield null instead of throwing.
            return null;
        }
    }

    public static Map failureOutcome(String code, String detail) {
        return MapsKt.mapOf(
                new Pair("outcome", "failed"),
                new Pair("code", code),
                new Pair("detail", detail));
    }
}
