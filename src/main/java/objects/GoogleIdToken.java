package objects;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * The identity in a Google ID token, read straight off its payload segment.
 * The signature is not verified here.
 */
public final class GoogleIdToken {

    public final String sub;
    public final String email;
    public final String name;
    public final String aud;

    private GoogleIdToken(String sub, String email, String name, String aud) {
        this.sub = sub;
        this.email = email;
        this.name = name;
        this.aud = aud;
    }

    /** The parsed claims, or null when the string is not a three-part JWT with a sub. */
    public static GoogleIdToken parse(String jwt) {
        if (jwt == null) return null;
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length != 3) return null;
            // Padding is stripped first so tokens with or without '=' both decode.
            byte[] payload = Base64.getUrlDecoder().decode(parts[1].replace("=", ""));
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            String sub = claims.optString("sub", "");
            // A token without a subject is rejected outright; other missing claims just become
            // null.
            if (sub.isEmpty()) return null;
            return new GoogleIdToken(sub,
                    emptyToNull(claims.optString("email", "")),
                    emptyToNull(claims.optString("name", "")),
                    emptyToNull(claims.optString("aud", "")));
        } catch (Exception e) {
            return null;
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
