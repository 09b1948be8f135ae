package managers.ads;

import com.bumptech.glide.load.HttpException;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * Decides what one remote creative's lifecycle transition means.
 */
public final class CreativeLoadGuard {
    private CreativeLoadGuard() {
    }

    /** What to do once the animated creative decoded and is ready to show. */
    public enum Ready {
        /** Older callback: ignore entirely. */
        STALE,
        /** Keep the pill hidden. */
        HIDE,
        /** Reveal the pill and the creative, now. */
        SHOW
    }

    /**
     * Disposition of an animated-load ready callback.
     * @param token the load token captured at attempt start
     * @param current the live token at callback time
     * @param paid whether the user is paid
     * @param foreground whether the screen is in the foreground
     * @param finishing whether the screen is finishing
     */
    public static Ready onReady(int token, int current,
                                boolean paid, boolean foreground,
                                boolean finishing) {
        // A token mismatch means a newer load started; this check runs before all others, so stale
        // callbacks never hide a newer pill.
        if (token != current) return Ready.STALE;
        // Any one of paid, background or finishing keeps the pill hidden.
        if (paid || !foreground || finishing) return Ready.HIDE;
        return Ready.SHOW;
    }

    /** What to do once the static fallback decoded and is ready. */
    public enum StillFallback {
        /** Older callback or finishing screen: ignore. */
        DROP,
        /** Paid: keep the pill hidden. */
        HIDE_PAID,
        /** Load the still creative. */
        LOAD_STILL
    }

    /** Disposition of a static-fallback ready callback. */
    public static StillFallback stillFallback(int token, int current,
                                              boolean finishing, boolean paid) {
        // Unlike onReady, a finishing screen drops the callback rather than hiding.
        if (token != current || finishing) return StillFallback.DROP;
        return paid ? StillFallback.HIDE_PAID : StillFallback.LOAD_STILL;
    }

    /** Failure class, decidedly coarser than Glide's exception tree. */
    public enum Failure {
        /** Timeouts, resets, DNS and non-4xx HTTP errors: retryable. */
        TRANSIENT,
        /** HTTP 4xx: reported as a load asset error. */
        HTTP_CLIENT_ERROR,
        /** Bytes arrived but do not decode as an image: reported as a decode asset error. */
        DECODE
    }

    /** Worst class across an exception's root causes wins (client > transient > decode). */
    public static Failure classify(List<Throwable> rootCauses) {
        // No cause list at all is treated as transient.
        if (rootCauses == null) return Failure.TRANSIENT;
        // Both flags are collected over every cause before deciding, so a 4xx anywhere outranks
        // network errors elsewhere.
        boolean client = false;
        boolean transientSeen = false;
        for (Throwable rootCause : rootCauses) {
            if (rootCause instanceof HttpException) {
                int status = ((HttpException) rootCause).getStatusCode();
                // Any status outside 400..499, including 5xx and unusual codes, counts as
                // transient.
                if (status >= 400 && status < 500) client = true;
                else transientSeen = true;
            } else if (isNetwork(rootCause)) {
                transientSeen = true;
            }
        }
        if (client) return Failure.HTTP_CLIENT_ERROR;
        if (transientSeen) return Failure.TRANSIENT;
        // An empty list also ends here, as DECODE, unlike a null list.
        return Failure.DECODE;
    }

    /** The asset-error reason a terminal failure reports, or null. */
    public static String assetErrorReason(Failure failure) {
        if (failure == Failure.HTTP_CLIENT_ERROR) return "load";
        if (failure == Failure.DECODE) return "decode";
        // TRANSIENT has no reason because it is retried rather than reported.
        return null;
    }

    /**
     * Subclasses count too, e.g. SocketTimeoutException through InterruptedIOException.
     */
    static boolean isNetwork(Throwable cause) {
        return cause instanceof InterruptedIOException
                || cause instanceof SocketException
                || cause instanceof UnknownHostException
                || cause instanceof SSLException
                || cause instanceof ProtocolException
                || cause instanceof EOFException;
    }

    /**
     * A failure counts only while the load that failed is still the live one.
     * @param token the token the failed load was started for
     * @param current the live token
     * @return whether the failure should be acted on
     */
    public static boolean failureCounts(int token, int current) {
        return token == current;
    }
}
