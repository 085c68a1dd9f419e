package com.bridedex.nbrclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Static read-only facts about the app itself, for diagnostics: its signing
 * certificate (parsed straight from the APK), loadable classes, declared
 * provider authorities, requested permissions and the PackageInfo CREATOR.
 *
 * Each method swallows all failures and returns null, so a failed read
 * degrades to showing nothing rather than crashing the app.
 */
public final class NbrApkFacts {

    /**
     * Static helpers only; never instantiated.
     */
    private NbrApkFacts() { }

    // Reason for the last certFile failure, so "the read threw" can be told
    // apart from "the read returned nothing".
    private static volatile String lastError = null;

    /**
     * Null after a fully clean certFile. It can be set even when certFile returned a result,
     * because a subject-DN parse failure still returns the fingerprint.
     */
    public static String lastError() { return lastError; }

    // Android Package Signature scheme v2 / v3 block ids.
    private static final int V2_ID = 0x7109871A;
    /**
     * The scheme v3 id is compared as a signed int, so its high bit makes it negative; equality
     * with getInt still holds.
     */
    private static final int V3_ID = 0xF05368C0;

    // End-of-central-directory signature + its minimum record size. The v2/v3
    // signing block sits immediately before the central directory, which the
    // EOCD points at; so locating the EOCD leads straight to the signing block
    // without parsing the zip structure.
    private static final int EOCD_SIG = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    // Sanity ceiling on the size-of-block field (16 MiB) so a corrupt length
    // can't force a giant allocation.
    private static final int MAX_BLOCK = 16 * 1024 * 1024;

    // Opens the APK at the given path, parses its APK Signing Block and
    // returns { SHA-256 fingerprint of the first signer's leaf certificate,
    // its subject DN (may be null) }, or null with lastError set.
    public static String[] certFile(String apkPath) {
        // Cleared first so a stale reason from an earlier call never shows.
        lastError = null;
        if (apkPath == null) { lastError = "no_path"; return null; }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(apkPath, "r");
            long length = raf.length();
            if (length < EOCD_SIZE) { lastError = "short"; return null; }

            // --- locate the end-of-central-directory record ------------------
            // The EOCD may be followed by a variable-length comment, so scan
            // backwards over the last (max comment 0xFFFF) bytes for the
            // signature whose embedded comment-length exactly reaches EOF.
            int tail = (int) Math.min(length, EOCD_SIZE + 65535L);
            byte[] buf = new byte[tail];
            raf.seek(length - tail);
            raf.readFully(buf);
            ByteBuffer b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
            int eocd = -1;
            // Starts at the last offset a whole record fits and walks backwards, so the record
            // nearest EOF is tried first.
            for (int i = tail - EOCD_SIZE; i >= 0; i--) {
                if (b.getInt(i) == EOCD_SIG) {
                    // The comment length is an unsigned 16-bit field at offset 20.
                    int comment = b.getShort(i + 20) & 0xFFFF;
                    // Requiring the comment to end exactly at EOF rejects signature bytes that
                    // merely occur inside comment data.
                    if (i + EOCD_SIZE + comment == tail) { eocd = i; break; }
                }
            }
            if (eocd < 0) { lastError = "no_eocd"; return null; }
            // The central-directory offset is an unsigned 32-bit field at offset 16, widened so
            // values above 2^31 stay positive.
            long cdOffset = b.getInt(eocd + 16) & 0xFFFFFFFFL;
            // At least 32 bytes must precede the central directory: the 8-byte leading size field
            // plus the 24-byte footer.
            if (cdOffset < 32 || cdOffset > length) { lastError = "cd_offset"; return null; }

            // --- read the APK-Signing-Block footer -----------------------------
            // The block ends (magic at its tail) just before the central
            // directory. Footer = [uint64 size][uint128 magic], 24 bytes.
            byte[] footer = new byte[24];
            raf.seek(cdOffset - 24);
            raf.readFully(footer);
            ByteBuffer f = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN);
            // The two halves of the 16-byte block magic are compared as little-endian longs.
            if (f.getLong(8) != 2334950737559900225L || f.getLong(16) != 3617552046287187010L) {
                lastError = "no_sig_block"; return null;
            }
            long blockSize = f.getLong(0);
            // The size field counts everything after itself, so the whole block is 8 + blockSize
            // bytes and must fit before cdOffset.
            if (blockSize < 24 || blockSize > MAX_BLOCK || 8 + blockSize > cdOffset) {
                lastError = "block_size"; return null;
            }

            // --- read the id/value pairs (after the leading size field) and walk them --
            byte[] blockBytes = new byte[(int) blockSize - 24];
            // Example: with cdOffset 100000 and blockSize 4096, the pairs are read from 95904 for
            // 4072 bytes, ending where the footer starts.
            raf.seek(cdOffset - blockSize);
            raf.readFully(blockBytes);
            ByteBuffer pairs = ByteBuffer.wrap(blockBytes).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer v3 = null, v2 = null;
            // Any trailing bytes fewer than 12 are ignored.
            while (pairs.remaining() >= 12) {          // room for an 8-byte length and a 4-byte id
                long pairLen = pairs.getLong();
                // The pair length includes the 4-byte id, so it must be at least 4 and must fit in
                // what is left.
                if (pairLen < 4 || pairLen > pairs.remaining()) { lastError = "pair_len"; return null; }
                int id = pairs.getInt();
                // slice advances pairs past the value, which moves the loop to the next pair.
                ByteBuffer value = slice(pairs, (int) pairLen - 4);
                // If an id repeats, the last occurrence wins.
                if (id == V3_ID) v3 = value;
                else if (id == V2_ID) v2 = value;
            }
            // Prefer v3, fall back to v2, else we have nothing.
            ByteBuffer schemeBlock = (v3 != null) ? v3 : v2;
            if (schemeBlock == null) { lastError = "no_v2v3"; return null; }

            // --- walk signers -> signer[0] -> signed_data -> certificates -> cert[0] --
            // signed_data: [len][ digests ] [len][ certificates: [len] certDer ... ] ...
            // The first cert is the leaf signing certificate.
            ByteBuffer signer = prefixed(prefixed(schemeBlock));
            ByteBuffer signedData = prefixed(signer);
            prefixed(signedData);                       // skip digests sequence
            // The outer prefix is the certificates sequence; the inner one is its first element.
            ByteBuffer cert = prefixed(prefixed(signedData)); // certificates[0]
            byte[] leaf = new byte[cert.remaining()];
            cert.get(leaf);                             // X.509 DER of cert[0]

            // Yields 64 lowercase hex characters.
            String fp = hex(MessageDigest.getInstance("SHA-256").digest(leaf));

            // Subject DN via the standard Java X.509 parser. Best-effort: a
            // null DN does not fail the fingerprint; the parser's failure is
            // left in lastError.
            String subject = null;
            try {
                subject = ((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(leaf)))
                    .getSubjectDN().getName();
                // Capped at 200 characters.
                if (subject != null && subject.length() > 200) subject = subject.substring(0, 200);
            } catch (Throwable t) {
                lastError = "dn_" + t.getClass().getSimpleName();
            }
            return new String[] { fp, subject };
        } catch (Throwable t) {
            // Guarded so the failure path itself can never throw.
            try { lastError = t.getClass().getSimpleName(); } catch (Throwable ignore) { }
            return null;
        } finally {
            // Closed on every exit path, including the early null returns.
            if (raf != null) { try { raf.close(); } catch (Throwable ignore) { } }
        }
    }

    // --- little-endian length-prefixed walking (APK Sig Block 42 framing) ---
    private static ByteBuffer prefixed(ByteBuffer src) {
        // There must be room for the 4-byte length.
        if (src.remaining() < 4) throw new IllegalArgumentException("short");
        int len = src.getInt();
        // A uint32 length above 2^31 reads as negative and is rejected here.
        if (len < 0 || len > src.remaining()) throw new IllegalArgumentException("len");
        // On return, src has moved past the element.
        return slice(src, len);
    }

    private static ByteBuffer slice(ByteBuffer src, int len) {
        // The view shares content with src and starts at src's current position.
        ByteBuffer out = src.slice();
        ((Buffer) out).limit(len);
        // A slice does not inherit byte order; it starts big-endian.
        out.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) src).position(src.position() + len);
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // High nibble first, and the mask undoes sign extension. Example: byte 0x3A becomes
            // "3a".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * Of the given class names, those our own ClassLoader can actually load.
     */
    public static String[] kit(String[] names) {
        try {
            ArrayList<String> kept = new ArrayList<String>();
            // A null input gives an empty array. Only an unexpected failure gives null.
            if (names == null) return new String[0];
            ClassLoader cl = NbrApkFacts.class.getClassLoader();
            // Input order is preserved, and duplicates are kept.
            for (String n : names) {
                if (n == null) continue;
                try {
                    // initialize=false: resolve, don't run static initializers.
                    Class.forName(n, false, cl);
                    kept.add(n);
                } catch (Throwable t) {
                    // Not loadable: omitted from the result.
                }
            }
            return kept.toArray(new String[0]);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Every provider authority this app declares in its manifest.
     * Multi-authority providers contribute each semicolon-separated
     * authority as its own element, without duplicates.
     */
    public static String[] providers(Object context) {
        try {
            // A non-Context argument fails the cast and returns null.
            Context ctx = (Context) context;
            PackageInfo pi = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.GET_PROVIDERS);
            ArrayList<String> kept = new ArrayList<String>();
            if (pi.providers != null) {
                for (ProviderInfo p : pi.providers) {
                    if (p == null || p.authority == null) continue;
                    // Example: "a;;b" yields "a" and "b"; the empty piece is skipped.
                    for (String a : p.authority.split(";")) {
                        if (a.length() > 0 && !kept.contains(a)) kept.add(a);
                    }
                }
            }
            return kept.toArray(new String[0]);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The permission strings exactly as requested in the manifest
     * (packageInfo.requestedPermissions), or an empty array when none.
     */
    public static String[] permissions(Object context) {
        try {
            Context ctx = (Context) context;
            PackageInfo pi = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            // Returns the PackageInfo's own array, not a copy made here.
            if (pi.requestedPermissions != null) return pi.requestedPermissions;
            return new String[0];
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The class of PackageInfo.CREATOR, as two plain strings:
     * [className, loadedByPackageInfosLoader ("1"/"0")]; a null CREATOR
     * field returns ["null", "0"].
     */
    public static String[] creator() {
        try {
            Field f = PackageInfo.class.getField("CREATOR");
            Object creator = f.get(null);
            if (creator == null) return new String[] { "null", "0" };
            Class<?> type = creator.getClass();
            // "1" only when CREATOR's class shares PackageInfo's class loader.
            boolean stock = (type.getClassLoader() == PackageInfo.class.getClassLoader());
            return new String[] { type.getName(), stock ? "1" : "0" };
        } catch (Throwable t) {
            return null;
        }
    }
}
