/*
 * Decides whether a calling package and uid may connect to the media browse service. A caller is
 * allowed if it is this app or the system uid. Bluetooth is allowed only for its two package names
 * under the Bluetooth uid. Other packages are checked by the SHA-256 digests of their signing
 * certificates: listed packages against the allowlist, unlisted ones against the platform's own
 * certificate. Verdicts are cached per package and uid, except when digests could not be resolved,
 * so those callers are checked again on their next call. Digest lookup goes through the
 * DigestResolver interface, so a constructor can be handed an allowlist and resolver other than
 * the package-manager defaults.
 */
package managers.auto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaPackageValidator {

    public static String TAG = MediaPackageValidator.class.getName();

    private static final int SYSTEM_UID = 1000;
    private static final int BLUETOOTH_UID = 1002;

    /**
     * Verdicts from validate. Only ALLOW grants access. DENY is cached as false, and
     * DENY_TRANSIENT is returned as false without caching.
     */
    private static final int VERDICT_ALLOW = 0;
    private static final int VERDICT_DENY = 1;
    private static final int VERDICT_DENY_TRANSIENT = 2;

    public static final String PACKAGE_ANDROID_PLATFORM = "android";
    public static final String PACKAGE_ASSISTANT = "com.google.android.googlequicksearchbox";
    public static final String PACKAGE_BLUETOOTH = "com.android.bluetooth";
    public static final String PACKAGE_BLUETOOTH_GMS = "com.google.android.bluetooth";
    public static final String PACKAGE_CAR_ASSISTANT = "com.google.android.carassistant";
    public static final String PACKAGE_GEARHEAD = "com.google.android.projection.gearhead";
    public static final String PACKAGE_AUTO_SIMULATOR = "com.google.android.autosimulator";
    public static final String PACKAGE_WEAR = "com.google.android.wearable.app";

    private final String ownPackageName;

    private final int ownUid;

    /**
     * Maps a package name to the certificate digests it must be signed with, in the
     * colon-separated hex form that formatDigest produces.
     */
    private final Map<String, Set<String>> allowlist;

    private final DigestResolver digestResolver;

    /**
     * Keyed by "package|uid"; guarded by the synchronized isCallerAllowed, which is the only place
     * it is read or written.
     */
    private final Map<String, Boolean> cache = new HashMap<>();

    /**
     * Counts calls to validate, so cache hits do not raise it.
     */
    private int validationCount = 0;

    /**
     * Platform digests after the first successful lookup; a failed lookup leaves it null, so the
     * next validation retries.
     */
    private Set<String> cachedPlatformDigests;

    public MediaPackageValidator(String ownPackageName,
                                 int ownUid,
                                 Map<String, Set<String>> allowlist,
                                 DigestResolver digestResolver) {
        this.ownPackageName = ownPackageName;
        this.ownUid = ownUid;
        this.allowlist = allowlist;
        this.digestResolver = digestResolver;
    }

    /**
     * Uses this app's own package name and uid, the built-in allowlist and a resolver backed by
     * the package manager.
     */
    public MediaPackageValidator(Context context) {
        this(context.getPackageName(),
                android.os.Process.myUid(),
                buildDefaultAllowlist(),
                new PackageManagerDigestResolver(context));
    }

    /**
     * Returns false for a null or empty package and for any exception, and exceptions are never
     * cached.
     */
    public synchronized boolean isCallerAllowed(String callingPackage, int callingUid) {
        try {
            if (callingPackage == null || callingPackage.length() == 0) {
                return false;
            }
            // The uid is part of the key, so the same package name calling under a different uid
            // is validated separately.
            String cacheKey = callingPackage + "|" + callingUid;
            Boolean cached = cache.get(cacheKey);
            if (cached != null) {
                return cached;
            }
            int verdict = validate(callingPackage, callingUid);
            boolean allowed = (verdict == VERDICT_ALLOW);
            // Transient failures are not cached so the caller can be re-checked later
            if (verdict != VERDICT_DENY_TRANSIENT) {
                cache.put(cacheKey, allowed);
            }
            return allowed;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private int validate(String callingPackage, int callingUid) {
        validationCount++;
        // The identity checks run first and need no certificate lookup.
        if (ownPackageName != null && ownPackageName.equals(callingPackage)) {
            return VERDICT_ALLOW;
        }
        if (callingUid == ownUid) {
            return VERDICT_ALLOW;
        }
        if (callingUid == SYSTEM_UID) {
            return VERDICT_ALLOW;
        }
        // Both the package name and the Bluetooth uid must match; either one alone falls through
        // to the certificate checks.
        if ((PACKAGE_BLUETOOTH.equals(callingPackage) || PACKAGE_BLUETOOTH_GMS.equals(callingPackage))
                && callingUid == BLUETOOTH_UID) {
            return VERDICT_ALLOW;
        }
        Set<String> expectedCerts = allowlist.get(callingPackage);
        // A listed package must match its own digests: a mismatch is a final, cached denial and
        // never falls through to the platform-signature check. A listed package with an empty set
        // is treated as unlisted.
        if (expectedCerts != null && !expectedCerts.isEmpty()) {
            List<String> actualDigests = digestResolver != null
                    ? digestResolver.resolveDigests(callingPackage) : null;
            // A null result, for example when the package cannot be found, is transient rather
            // than a denial.
            if (actualDigests == null) {
                Log.w(TAG, "Could not resolve signing certs for browse caller: " + callingPackage + " - rejecting without caching");
                return VERDICT_DENY_TRANSIENT;
            }
            boolean matched = matchesAllowlist(expectedCerts, actualDigests);
            if (!matched) {
                Log.w(TAG, "Certificate mismatch for browse caller: " + callingPackage);
            }
            return matched ? VERDICT_ALLOW : VERDICT_DENY;
        }
        // Unlisted callers get one more chance: being signed with the same certificate as the
        // platform package.
        List<String> actualDigests = digestResolver != null
                ? digestResolver.resolveDigests(callingPackage) : null;
        if (actualDigests == null) {
            Log.w(TAG, "Could not resolve signing certs for unknown browse caller: " + callingPackage + " - rejecting without caching");
            return VERDICT_DENY_TRANSIENT;
        }
        Set<String> platformDigests = resolvePlatformDigests();
        if (platformDigests == null) {
            Log.w(TAG, "Could not resolve platform signing cert - rejecting " + callingPackage + " without caching");
            return VERDICT_DENY_TRANSIENT;
        }
        // Succeeds if any of the caller's signer digests appears among the platform's.
        if (matchesAllowlist(platformDigests, actualDigests)) {
            Log.i(TAG, "Allowing platform-signed browse caller: " + callingPackage);
            return VERDICT_ALLOW;
        }
        Log.w(TAG, "Rejecting unknown browse caller: " + callingPackage + " uid=" + callingUid);
        return VERDICT_DENY;
    }

    /**
     * Each byte becomes two lowercase hex digits, joined by colons; for example, bytes 0x0A and
     * 0xFF give "0a:ff". A 32-byte SHA-256 gives 95 characters, and null gives "".
     */
    public static String formatDigest(byte[] digestBytes) {
        if (digestBytes == null) {
            return "";
        }
        try {
            // Capacity of three characters per byte covers two hex digits plus one separator.
            StringBuilder out = new StringBuilder(digestBytes.length * 3);
            for (int i = 0; i < digestBytes.length; i++) {
                if (i > 0) {
                    out.append(':');
                }
                // %02x on a negative byte prints its unsigned two-digit form, so -1 becomes "ff".
                out.append(String.format(Locale.US, "%02x", digestBytes[i]));
            }
            return out.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Removes all whitespace and lowercases, so "AB: cd" becomes "ab:cd". Colons are kept, so a
     * digest written without colons does not match the formatDigest form.
     */
    public static String normalizeDigest(String digest) {
        if (digest == null) {
            return "";
        }
        return digest.replaceAll("\\s+", "")
                .toLowerCase(Locale.US);
    }

    /**
     * True as soon as any actual digest, after normalizing, is in the normalized allowed set. Null
     * or empty inputs give false, so an empty signer list never matches.
     */
    public static boolean matchesAllowlist(Set<String> allowedDigests, List<String> actualDigests) {
        if (allowedDigests == null || actualDigests == null) {
            return false;
        }
        try {
            Set<String> normalizedAllowed = new HashSet<>();
            for (String digest : allowedDigests) {
                normalizedAllowed.add(normalizeDigest(digest));
            }
            for (String digest : actualDigests) {
                if (normalizedAllowed.contains(normalizeDigest(digest))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Synchronized like isCallerAllowed, so it reads the count consistently with validate's
     * updates.
     */
    public synchronized int getValidationCount() {
        return validationCount;
    }

    /**
     * Only called from validate while the validator's lock is held, so the cached field needs no
     * further guard.
     */
    private Set<String> resolvePlatformDigests() {
        if (cachedPlatformDigests != null) {
            return cachedPlatformDigests;
        }
        try {
            List<String> digests = digestResolver != null
                    ? digestResolver.resolveDigests(PACKAGE_ANDROID_PLATFORM) : null;
            if (digests == null || digests.isEmpty()) {
                return null;
            }
            cachedPlatformDigests = new HashSet<>(digests);
            return cachedPlatformDigests;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each set holds every digest accepted for that package, and some digests appear under more
     * than one package. The returned map is mutable, and any package missing from it goes through
     * the platform-signature path.
     */
    public static Map<String, Set<String>> buildDefaultAllowlist() {
        Map<String, Set<String>> defaults = new HashMap<>();
        try {
            Set<String> gearhead = new HashSet<>();
            gearhead.add("19:75:b2:f1:71:77:bc:89:a5:df:f3:1f:9e:64:a6:ca:e2:81:a5:3d:c1:d1:d5:9b:1d:14:7f:e1:c8:2a:fa:00");
            gearhead.add("70:81:1a:3e:ac:fd:2e:83:e1:8d:a9:bf:ed:e5:2d:f1:6c:e9:1f:2e:69:a4:4d:21:f1:8a:b6:69:91:13:07:71");
            gearhead.add("fd:b0:0c:43:db:de:8b:51:cb:31:2a:a8:1d:3b:5f:a1:77:13:ad:b9:4b:28:f5:98:d7:7f:8e:b8:9d:ac:ee:df");
            gearhead.add("1c:a8:dc:c0:be:d3:cb:d8:72:d2:cb:79:12:00:c0:29:2c:a9:97:57:68:a8:2d:67:6b:8b:42:4f:b6:5b:52:95");
            defaults.put(PACKAGE_GEARHEAD, gearhead);

            Set<String> simulator = new HashSet<>();
            simulator.add("19:75:b2:f1:71:77:bc:89:a5:df:f3:1f:9e:64:a6:ca:e2:81:a5:3d:c1:d1:d5:9b:1d:14:7f:e1:c8:2a:fa:00");
            defaults.put(PACKAGE_AUTO_SIMULATOR, simulator);

            Set<String> assistant = new HashSet<>();
            assistant.add("19:75:b2:f1:71:77:bc:89:a5:df:f3:1f:9e:64:a6:ca:e2:81:a5:3d:c1:d1:d5:9b:1d:14:7f:e1:c8:2a:fa:00");
            assistant.add("f0:fd:6c:5b:41:0f:25:cb:25:c3:b5:33:46:c8:97:2f:ae:30:f8:ee:74:11:df:91:04:80:ad:6b:2d:60:db:83");
            defaults.put(PACKAGE_ASSISTANT, assistant);

            Set<String> carAssistant = new HashSet<>();
            carAssistant.add("17:e2:81:11:06:2f:97:a8:60:79:7a:83:70:5b:f8:2c:7c:c0:29:35:56:6d:46:22:bc:4e:cf:ee:1b:eb:f8:15");
            carAssistant.add("74:b6:fb:f7:10:e8:d9:0d:44:d3:40:12:58:89:b4:23:06:a6:2c:43:79:d0:e5:a6:62:20:e3:a6:8a:bf:90:e2");
            defaults.put(PACKAGE_CAR_ASSISTANT, carAssistant);

            Set<String> wear = new HashSet<>();
            wear.add("69:d0:72:16:9a:2c:6b:2f:5a:cc:59:0c:e4:33:a1:1a:c3:df:55:1a:df:ee:5d:5f:63:c0:83:b7:22:76:2e:19");
            wear.add("85:cd:59:73:54:1b:e6:f4:77:d8:47:a0:bc:c6:aa:25:27:68:4b:81:9c:d5:96:85:29:66:4c:b0:71:57:b6:fe");
            defaults.put(PACKAGE_WEAR, wear);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaults;
    }

    /**
     * Returns the formatted digests of a package's signing certificates, or null when they cannot
     * be determined; validate treats null as a transient failure.
     */
    public interface DigestResolver {

        List<String> resolveDigests(String packageName);
    }

    private static class PackageManagerDigestResolver implements DigestResolver {

        private final Context context;

        PackageManagerDigestResolver(Context context) {
            // Keeps the application context when there is one, rather than the context that was
            // passed in.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        @Override
        public List<String> resolveDigests(String packageName) {
            List<String> digests = new ArrayList<>();
            try {
                PackageManager packageManager = context.getPackageManager();
                Signature[] signatures;
                // On Android P and later, getApkContentsSigners gives the signers of the current
                // APK contents; older releases use the signatures field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(
                            packageName,
                            PackageManager.GET_SIGNING_CERTIFICATES);
                    SigningInfo signingInfo = packageInfo.signingInfo;
                    signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
                } else {
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                    //noinspection deprecation
                    signatures = packageInfo.signatures;
                }
                // Missing signing info gives null, which is transient. An empty signer array gives
                // an empty list, which never matches any allowlist.
                if (signatures == null) {
                    return null;
                }
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                for (Signature signature : signatures) {
                    // One digest instance is reused, so it is reset before hashing each
                    // certificate's encoded bytes.
                    sha256.reset();
                    digests.add(formatDigest(sha256.digest(signature.toByteArray())));
                }
                return digests;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
