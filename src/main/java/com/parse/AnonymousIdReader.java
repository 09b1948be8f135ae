package com.parse;

import java.util.Map;

/**
 * Reads the id from the user's "anonymous" auth data.
 *
 * Returns null when there is no user, no anonymous auth data, or the read fails.
 */
public final class AnonymousIdReader {

    private AnonymousIdReader() { }

    public static String idOf(final ParseUser user) {
        if (user == null) return null;
        try {
            // getAuthData may return null, and the "anonymous" entry may be missing; each level is
            // checked so a partial map yields null instead of throwing.
            Map<String, Map<String, String>> authData = user.getAuthData();
            Map<String, String> anon = authData == null
                    ? null
                    : authData.get("anonymous");
            return anon == null ? null : anon.get("id");
        } catch (Throwable ignored) {
            return null;
        }
    }
}
