/*
 * Tests in-app update installs end to end. Real APKs are built with aapt from a bare manifest and
 * signed with jarsigner using keytool key stores. They are then passed to installUpdate, which
 * must check package name, version and signer against the installed app before it opens an
 * installer session. Installer outcomes are faked by calling UpdateStatusReceiver directly with
 * status intents, and each session's outcome reaches its reply through a dispatcher and listener.
 * The last two tests cover the VPN reconnect after a package replacement and the notification
 * permission request.
 */
package com.weltaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import app.bridge.InstallResultDispatcher;
import app.bridge.InstallSessions;
import app.bridge.PendingInstall;
import app.bridge.ReplyHandler;
import app.bridge.WeakListener;

import host.Host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

public class UpdateTest extends AppTestBase {
    /**
     * These are static and created once, on the first setup, so every test signs with the same two
     * keys.
     */
    private static File work;
    private static File key;
    private static File otherKey;

    private Application app;
    private PackageManager pm;

    /**
     * Merging stderr into stdout lets a failure's AssertionError carry the command and all its
     * output. The output is read fully before waitFor, so the tool cannot stall on a full pipe.
     */
    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new AssertionError(String.join(" ", command) + "\n" + out);
    }

    /**
     * Each store holds one 2048-bit RSA key under alias k, with the given name as its common name.
     */
    private static File keyStore(String name) throws Exception {
        File ks = new File(work, name + ".p12");
        run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(), "-storepass", "secret",
                "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name, "-validity", "3650");
        return ks;
    }

    /** An APK made with aapt from a manifest alone, signed (v1) with the key store's key. */
    private static String apk(String pkg, int code, String name, File keyStore) throws Exception {
        // A new temp directory per call keeps each build's manifest and APK apart from the others.
        File dir = Files.createTempDirectory(work.toPath(), "apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + code + "\" android:versionName=\"" + name + "\"/>");
        File out = new File(dir, "app.apk");
        // The framework resource APK is passed with -I so aapt can resolve the android namespace
        // attributes in the manifest.
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath());
        run(System.getProperty("java.home") + "/bin/jarsigner", "-keystore", keyStore.getPath(), "-storepass", "secret", out.getPath(), "k");
        return out.getPath();
    }

    /** The signed APK with another APK's manifest put in its place: its signature over other content. */
    private static String altered(String signed, String other) throws Exception {
        // The output path is fixed, so each call overwrites the previous altered APK.
        File out = new File(work, "altered.apk");
        try (ZipFile from = new ZipFile(signed); ZipFile manifest = new ZipFile(other);
                ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry entry : Collections.list(from.entries())) {
                // Only the manifest entry is taken from the other APK. Every other entry,
                // including the v1 signature files under META-INF, is copied unchanged, so the
                // signed digests no longer match the content.
                ZipFile source = entry.getName().equals("AndroidManifest.xml") ? manifest : from;
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(source.getInputStream(source.getEntry(entry.getName())).readAllBytes());
            }
        }
        return out.getPath();
    }

    @Before
    public void installWithSigner() throws Exception {
        // A null work directory also marks that the static fixtures have not been made yet.
        if (work == null) {
            work = Files.createTempDirectory("apks").toFile();
            key = keyStore("release");
            otherKey = keyStore("other");
        }
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(key)) {
            ks.load(in, "secret".toCharArray());
        }
        // SigningInfo is built through its no-argument constructor by reflection, and its
        // signatures are then set on the shadow.
        SigningInfo signing = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {new Signature(ks.getCertificate("k").getEncoded())});
        // Re-registering the app's own package with the release certificate is what lets an update
        // signed with key pass and one signed with otherKey fail as signatureMismatch.
        PackageInfo installed = pm.getPackageInfo(app.getPackageName(), 0);
        installed.signingInfo = signing;
        shadowOf(pm).installPackage(installed);
    }

    private Host.Reply install(String path, String version) {
        Host.Reply reply = new Host.Reply();
        host.activity.getFlutterEngine().invokeMethod("com.weltaza.app/app", "installUpdate", Map.of("path", path, "version", version), reply);
        // A failed check answers at once, while a passed one creates a session and leaves the
        // reply open until the installer reports. The wait therefore stops on whichever comes
        // first.
        host.waitFor(() -> reply.done || InstallSessions.currentSession != null, "the installer session or an answer");
        return reply;
    }

    @Test
    public void verifiedUpdateIsInstalledAndItsOutcomeReachesDartOnce() throws Exception {
        // Same package, same signer and versionCode 2 over the installed 1, so verification passes
        // and the reply stays pending.
        Host.Reply reply = install(apk("com.weltaza.app", 2, "1.0.1+5", key), "1.0.1");
        assertFalse(reply.done);
        PendingInstall session = InstallSessions.currentSession;
        PackageInstaller installer = pm.getPackageInstaller();
        assertNotNull(installer.getSessionInfo(session.sessionId));
        // The installer reports on the session's status intent.
        status(session.sessionId, session.token, PackageInstaller.STATUS_SUCCESS, null, null);
        host.pump();
        assertEquals(Map.of("outcome", "handedOff"), reply.value);
        assertNull(InstallSessions.currentSession);
    }

    @Test
    public void updatesThatFailVerificationAreNotInstalled() throws Exception {
        // A versionCode of 1 equals the installed 1, so it is refused, and the detail gives both
        // numbers.
        assertEquals(Map.of("outcome", "failed", "code", "notNewer", "detail", "APK versionCode=1, installed=1"),
                install(apk("com.weltaza.app", 1, "1.0.0", key), "1.0.0").value);
        // A higher versionCode alone is not enough: versionName 1.0.2 against the requested 1.0.1
        // still gives notNewer.
        assertEquals("notNewer", ((Map) install(apk("com.weltaza.app", 2, "1.0.2", key), "1.0.1").value).get("code"));
        assertEquals("packageMismatch", ((Map) install(apk("com.other.app", 2, "1.0.1", key), "1.0.1").value).get("code"));
        assertEquals("signatureMismatch", ((Map) install(apk("com.weltaza.app", 2, "1.0.1", otherKey), "1.0.1").value).get("code"));
        // A path with no file behind it gets invalidPackage, the same code as the tampered APK
        // below.
        assertEquals("invalidPackage", ((Map) install(new File(work, "missing.apk").getPath(), "1.0.1").value).get("code"));
        // The signed versionCode 2 APK receives the versionCode 3 manifest, so its v1 signature no
        // longer covers its content.
        String tampered = altered(apk("com.weltaza.app", 2, "1.0.1", key), apk("com.weltaza.app", 3, "1.0.1", key));
        assertEquals("invalidPackage", ((Map) install(tampered, "1.0.1").value).get("code"));
        // No failed verification leaves a session behind.
        assertNull(InstallSessions.currentSession);
    }

    /** A session as installUpdate makes it, whose outcome goes to the returned reply. */
    private Host.Reply session(int id) {
        Host.Reply reply = new Host.Reply();
        InstallResultDispatcher dispatcher = new InstallResultDispatcher();
        // A single listener bound to the running activity carries the session's outcome into the
        // returned reply.
        dispatcher.listeners.add(new WeakListener(host.activity, new ReplyHandler(reply, 8)));
        // Setting currentSession directly skips building and verifying an APK. The token is
        // token-<id>, so each status call can match it or not.
        InstallSessions.currentSession = new PendingInstall("token-" + id, id, dispatcher);
        return reply;
    }

    /**
     * Builds the intent the installer would send and calls the receiver directly rather than
     * broadcasting it. The main looper is then idled so that work the receiver posts has run
     * before the asserts.
     */
    private void status(int id, String token, int status, String message, Intent confirm) {
        Intent intent = new Intent(app, UpdateStatusReceiver.class).setAction("com.weltaza.app.UPDATE_INSTALL_STATUS")
                .putExtra("updateToken", token).putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        // EXTRA_INTENT carries the confirmation activity for a pending user action. When confirm
        // is null the receiver gets none.
        if (confirm != null) intent.putExtra(Intent.EXTRA_INTENT, confirm);
        new UpdateStatusReceiver().onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installerStatusesGiveTheirOutcomes() {
        Host.Reply aborted = session(11);
        status(11, "token-11", PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
        assertEquals(Map.of("outcome", "cancelled"), aborted.value);

        Host.Reply rejected = session(12);
        // A wrong token and then a wrong session id are both ignored, so the reply stays open
        // until a status matching both arrives.
        status(12, "someone else", PackageInstaller.STATUS_SUCCESS, null, null);
        status(99, "token-12", PackageInstaller.STATUS_SUCCESS, null, null);
        assertFalse(rejected.done);
        // FAILURE_INVALID gives needsPermission while the package manager cannot request package
        // installs. After setCanRequestPackageInstalls(true), the same status gives a failure with
        // a detail.
        status(12, "token-12", PackageInstaller.STATUS_FAILURE_INVALID, null, null);
        assertEquals(Map.of("outcome", "needsPermission"), rejected.value);

        shadowOf(pm).setCanRequestPackageInstalls(true);
        Host.Reply invalid = session(13);
        status(13, "token-13", PackageInstaller.STATUS_FAILURE_INVALID, "bad apk", null);
        // The detail joins the numeric status, its constant name and the installer's message.
        assertEquals("status=4 FAILURE_INVALID: bad apk", ((Map) invalid.value).get("detail"));

        Host.Reply noConfirm = session(14);
        status(14, "token-14", PackageInstaller.STATUS_PENDING_USER_ACTION, null, null);
        // A pending user action that carries no confirmation intent cannot go on, so it fails as
        // systemRejected.
        assertEquals(Map.of("outcome", "failed", "code", "systemRejected", "detail", "Missing confirmation intent"), noConfirm.value);
    }

    @Test
    public void confirmationIsShownAndAWaitThatNeverEndsIsCancelled() {
        Host.Reply reply = session(21);
        // The activity is on screen, so the confirmation is launched at once.
        status(21, "token-21", PackageInstaller.STATUS_PENDING_USER_ACTION, null, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(host.activity).getNextStartedActivity().getAction());
        assertTrue(InstallSessions.currentSession.confirmShown);
        // The user comes back and no status ever arrives.
        host.controller.pause().resume();
        // The reply is still open after 13 s and is cancelled by 14 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertFalse(reply.done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Map.of("outcome", "cancelled"), reply.value);
    }

    @Test
    public void replacedPackageRestartsTheVpnOnlyInsideTheWindow() throws Exception {
        // A connect first saves a config for the reconnect to use, and the stop that follows
        // leaves the service down for the broadcast to restore.
        connect(config(9));
        vpn("stop");
        host.waitFor(() -> host.service == null, "the service to stop");
        Context prefsOwner = app;
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);

        // The flutter. prefix and the FlutterSharedPreferences file are where the
        // shared_preferences plugin keeps Dart's values. A marker stamped 11 minutes ago is
        // outside the window, so the replaced broadcast leaves the VPN down.
        prefsOwner.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.update_reconnect", "{\"at\":" + (System.currentTimeMillis() - 11 * 60_000L) + ",\"to\":\"1.0.1\"}").commit();
        app.sendBroadcast(replaced);
        host.pump();
        assertNull(host.service);

        // A marker stamped now is inside the window. update_inapp_at is also set so that its
        // removal after the reconnect can be checked.
        prefsOwner.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.update_reconnect", "{\"at\":" + System.currentTimeMillis() + ",\"to\":\"1.0.1\"}")
                .putString("flutter.update_inapp_at", String.valueOf(System.currentTimeMillis())).commit();
        app.sendBroadcast(replaced);
        host.waitFor(() -> "connected".equals(LumiVpnService.vpnState), "the reconnect");
        assertNull(prefsOwner.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.update_inapp_at", null));
        // Within 3 s after the reconnect, the main activity is started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
    }

    @Test
    public void notificationPermissionIsAnsweredAtOnceOrOnReturn() {
        Host.Reply waiting = new Host.Reply();
        host.activity.getFlutterEngine().invokeMethod("com.weltaza.app/app", "requestNotificationPermission", null, waiting);
        // Without the permission, the call opens the app's notification settings and leaves the
        // reply waiting.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        // A pause and resume alone do not answer the request. A return through stop and restart
        // does, and it gives needsUserApproval because the permission is still missing.
        host.controller.pause().resume();
        assertFalse(waiting.done);
        host.controller.pause().stop().restart().start().resume();
        assertEquals("needsUserApproval", waiting.value);

        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Once the permission is granted, the request is answered at once without leaving the app.
        assertEquals("granted", host.call("com.weltaza.app/app", "requestNotificationPermission", null).value);
    }
}
