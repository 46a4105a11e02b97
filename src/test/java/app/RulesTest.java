/*
 * Robolectric tests for rules that need no running service. They cover update verification (signer
 * lineage, version comparison, number extraction), parsing of reconnect records and their time
 * window, mapping device locales to supported languages, and LumiVpnService's speed and error
 * formatting.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;

import app.bridge.LocaleContexts;
import app.bridge.PackageFacts;
import app.bridge.ReconnectMarker;
import app.bridge.UpdateVerifier;
import app.bridge.VerificationFailure;

import com.weltaza.app.LumiVpnService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Only the version code, version name, signer set and lineage vary; the package name is fixed.
     */
    private static PackageFacts facts(long code, String name, Set<String> signers, List<String> lineage) {
        return new PackageFacts("com.weltaza.app", code, name, signers, lineage);
    }

    @Test
    public void signerRotationPassesOnlyAlongTheLineage() {
        PackageFacts installed = facts(1, "1.0.0", Set.of("old"), List.of("old"));
        // null means accepted. A move from signer old to new passes when the lineage runs old then
        // new, and neither the "+9" build suffix nor the "v" prefix on the expected version blocks
        // it.
        assertNull(UpdateVerifier.verifyUpdate(installed, facts(2, "1.0.1+9", Set.of("new"), List.of("old", "new")), "v1.0.1"));
        // A lineage ending in the old signer fails. So do a lineage that does not start from the
        // installed signer and one with a repeated entry.
        VerificationFailure wrongEnd = UpdateVerifier.verifyUpdate(installed, facts(2, "1.0.1", Set.of("new"), List.of("new", "old")), "1.0.1");
        assertEquals("signatureMismatch", wrongEnd.code);
        assertEquals("signatureMismatch", UpdateVerifier.verifyUpdate(installed, facts(2, "1.0.1", Set.of("new"), List.of("x", "new")), "1.0.1").code);
        assertEquals("signatureMismatch", UpdateVerifier.verifyUpdate(installed, facts(2, "1.0.1", Set.of("new"), List.of("old", "new", "new")), "1.0.1").code);
        // "beta" has no numbers to compare, so it is notNewer even with the same signer.
        assertEquals("notNewer", UpdateVerifier.verifyUpdate(installed, facts(2, "beta", Set.of("old"), List.of()), "beta").code);
        // Digit runs come out in order and the run after "+" is dropped: "v10.2-rc33+build7" gives
        // 10, 2, 33.
        assertEquals(Arrays.asList("10", "2", "33"), UpdateVerifier.extractNumbers("v10.2-rc33+build7"));
    }

    @Test
    public void reconnectRecordsAndTheirWindow() {
        // A record needs a numeric "at" and a non-blank "to"; an "at" beyond int range survives as
        // a long.
        assertEquals(new ReconnectMarker("1.0.1", 5000L), UpdateVerifier.parseRecord("{\"at\":5000,\"to\":\"1.0.1\"}"));
        assertEquals(5_000_000_000L, UpdateVerifier.parseRecord("{\"at\":5000000000,\"to\":\"x\"}").atMs);
        assertNull(UpdateVerifier.parseRecord("{\"at\":\"5000\",\"to\":\"1.0.1\"}"));
        assertNull(UpdateVerifier.parseRecord("{\"at\":5000,\"to\":\" \"}"));
        assertNull(UpdateVerifier.parseRecord("not json"));
        ReconnectMarker marker = new ReconnectMarker("1.0.1", 1000L);
        // With the marker at 1000 ms, the window accepts now up to 601000 (600000 ms later,
        // inclusive) and rejects 601001 or any time before the marker.
        assertTrue(UpdateVerifier.isWithinWindow(marker, 601000L));
        assertTrue(!UpdateVerifier.isWithinWindow(marker, 601001L));
        assertTrue(!UpdateVerifier.isWithinWindow(marker, 999L));
    }

    private static String localeFor(String tag) {
        Context app = RuntimeEnvironment.getApplication();
        Configuration conf = new Configuration(app.getResources().getConfiguration());
        conf.setLocale(Locale.forLanguageTag(tag));
        return LocaleContexts.resolveLocale(app.createConfigurationContext(conf));
    }

    @Test
    public void deviceLocaleMapsToASupportedLanguage() {
        // A Hong Kong region or an explicit Hant script gives Traditional. Cantonese defaults to
        // Traditional unless Hans is given. Unsupported languages such as French fall back to zh.
        assertEquals("zh-Hant", localeFor("zh-HK"));
        assertEquals("zh-Hant", localeFor("zh-Hant-CN"));
        assertEquals("zh", localeFor("zh-CN"));
        assertEquals("zh-Hant", localeFor("yue"));
        assertEquals("zh", localeFor("yue-Hans"));
        assertEquals("ja", localeFor("ja-JP"));
        assertEquals("zh", localeFor("fr-FR"));
    }

    @Test
    public void speedsAndErrorsAreFormatted() {
        // Rates below 1024 show whole bytes. Larger rates show one decimal: 1536 / 1024 = 1.5
        // KB/s, and 2 MiB gives 2.0 MB/s.
        assertEquals("1023 B/s", LumiVpnService.formatSpeed(1023));
        assertEquals("1.5 KB/s", LumiVpnService.formatSpeed(1536));
        assertEquals("2.0 MB/s", LumiVpnService.formatSpeed(2L * 1024 * 1024));
        // An exception without a message gives its simple class name followed by ": ".
        assertEquals("IOException: ", LumiVpnService.describeError(new java.io.IOException()));
    }
}
