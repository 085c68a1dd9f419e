/*
 * Tests for NbrApkFacts, run under Robolectric against real signed APKs, hand-made broken files
 * and a package installed in the shadow package manager. The certFile tests check the two-element
 * result (SHA-256 hex, then subject DN) and the error code that lastError reports after each
 * failure. Because that code is read with a static call after the fact, each check sits right
 * after the call it judges. The kit, providers, permissions and creator tests each check one
 * static call on its own.
 */
package com.bridedex.nbrclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * NbrApkFacts on real input. The APKs in src/test/apk were signed by apksigner; the expected
 * fingerprints and DNs are what `apksigner verify --print-certs` reported for them.
 */
@RunWith(RobolectricTestRunner.class)
public class NbrApkFactsTest {

    /**
     * Relative to the working directory the tests run in, so the APKs are found only when run from
     * the module root.
     */
    private static final String APKS = "src/test/apk/";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void certFileReadsTheSignerOfV2AndV3Apks() {
        assertSigner("signed-v2.apk",
            "3c5690cfcdbc4f8471148643da8beabfa66b8a0ade022cde1758d6523b2a6a53",
            "CN=NBR Test V2, O=Bridedex, C=US");
        assertSigner("signed-v3.apk",
            "6080bd6aacc5006646fa6c79df853e67db9231b4bce3d4df88bce9af11993ee9",
            "CN=NBR Test V3, O=Bridedex, C=DE");
    }

    private static void assertSigner(String apk, String sha256, String subject) {
        // certFile is expected to give exactly two strings, the certificate's SHA-256 as lowercase
        // hex followed by its subject DN.
        String[] cert = NbrApkFacts.certFile(APKS + apk);
        assertEquals(2, cert.length);
        assertEquals(sha256, cert[0]);
        // The DN's spacing is the X.509 parser's own; the names must match.
        assertEquals(new X500Principal(subject), new X500Principal(cert[1]));
        // A successful read must leave no error behind, which the failure test below relies on.
        assertNull(NbrApkFacts.lastError());
    }

    @Test
    public void certFileFailuresSayWhyUntilTheNextCleanCall() throws Exception {
        // No path at all fails before any file is touched, with the code no_path.
        assertNull(NbrApkFacts.certFile(null));
        assertEquals("no_path", NbrApkFacts.lastError());

        File dir = Files.createTempDirectory("apkfacts").toFile();
        File small = new File(dir, "short.apk");
        // A 21-byte file is expected to be rejected as too short before any search for a ZIP end
        // record.
        Files.write(small.toPath(), new byte[21]);
        assertNull(NbrApkFacts.certFile(small.getPath()));
        assertEquals("short", NbrApkFacts.lastError());

        File noZip = new File(dir, "nozip.apk");
        // 4096 zero bytes pass the length check but hold no ZIP end-of-central-directory record,
        // so the search fails with no_eocd.
        Files.write(noZip.toPath(), new byte[4096]);
        assertNull(NbrApkFacts.certFile(noZip.getPath()));
        assertEquals("no_eocd", NbrApkFacts.lastError());

        File unsigned = new File(dir, "unsigned.apk");
        // A well-formed ZIP that was never signed has an end record but no APK Signing Block,
        // giving no_sig_block.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsigned))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[256]);
        }
        assertNull(NbrApkFacts.certFile(unsigned.getPath()));
        assertEquals("no_sig_block", NbrApkFacts.lastError());

        // A v1-only APK carries its signature in JAR entries, not in an APK Signing Block, so it
        // fails the same way as the unsigned file.
        assertNull(NbrApkFacts.certFile(APKS + "signed-v1.apk"));
        assertEquals("no_sig_block", NbrApkFacts.lastError());

        // The error lasts only until the next clean call, which clears it back to null.
        NbrApkFacts.certFile(APKS + "signed-v2.apk");
        assertNull(NbrApkFacts.lastError());
    }

    @Test
    public void kitKeepsTheLoadableNamesInOrder() {
        // kit keeps the input order and drops each name that fails to load, including null.
        // UnityPlayerActivity loads here from the stub class.
        assertArrayEquals(
            new String[] { "com.unity3d.player.UnityPlayerActivity", "com.bridedex.nbrclient.NbrNotif" },
            NbrApkFacts.kit(new String[] {
                "com.unity3d.player.UnityPlayerActivity", "no.such.Player", null,
                "com.bridedex.nbrclient.NbrNotif" }));
        // A null list gives an empty array, not null.
        assertArrayEquals(new String[0], NbrApkFacts.kit(null));
    }

    @Test
    public void providersSplitTheDeclaredAuthorities() {
        // The test app declares no providers, so the answer is empty. An argument that is not a
        // Context gives null instead.
        assertArrayEquals(new String[0], NbrApkFacts.providers(app));
        assertNull(NbrApkFacts.providers("not a context"));

        PackageInfo host = new PackageInfo();
        host.packageName = "org.example.host";
        host.applicationInfo = new ApplicationInfo();
        host.applicationInfo.packageName = host.packageName;
        host.providers = new ProviderInfo[] {
            provider(host, "files;data"), provider(host, null), provider(host, "data;;cache") };
        shadowOf(app.getPackageManager()).installPackage(host);
        // The wrapper reports the host's package name, so providers looks up the installed host
        // package rather than the test app.
        ContextWrapper hostContext = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "org.example.host";
            }
        };
        assertArrayEquals(new String[] { "files", "data", "cache" }, NbrApkFacts.providers(hostContext));
    }

    private static ProviderInfo provider(PackageInfo owner, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.packageName = owner.packageName;
        info.applicationInfo = owner.applicationInfo;
        // Appending the authority keeps the three names apart; the null one becomes
        // "...Providernull".
        info.name = "org.example.host.Provider" + authority;
        info.authority = authority;
        return info;
    }

    @Test
    public void permissionsAreThoseTheManifestRequests() {
        // Exactly the one permission that the test app's manifest requests is expected.
        assertArrayEquals(new String[] { "android.permission.POST_NOTIFICATIONS" },
            NbrApkFacts.permissions(app));
    }

    @Test
    public void creatorNamesPackageInfosOwnCreator() {
        // The first element must be the runtime class of PackageInfo.CREATOR, the second the
        // string "1".
        assertArrayEquals(new String[] { PackageInfo.CREATOR.getClass().getName(), "1" },
            NbrApkFacts.creator());
    }
}
