package managers.UI;

import objects.AlbumInfoLogic;

/**
 * Platform-free decision core of "Edit Album Info": normalize the typed name,
 * persist it only when it differs from the STORED override, attach the pending cover,
 * discard it when attaching fails, and report whether anything actually changed.
 * All storage work is behind {@link Ports}.
 */
public class AlbumEditLogic {

    public interface Ports {
        /** Stores the normalized name override for the album key (may be null). */
        void storeNameOverride(String albumKey, String normalizedOrNull);

        /** Attaches the pending cover to the album. Returns false when it fails. */
        boolean attachCover(String albumKey, String sourcePath);

        /** Discards the pending cover (ineligible album or a failed attach). */
        void discardPendingCover(String sourcePath);
    }

    public enum Result {
        /** No real album bucket: nothing was written. */
        NOT_ELIGIBLE,
        /** No durable save happened (no name change and no attached cover). */
        NO_CHANGES,
        SAVED
    }

    /**
     * storedOverride is the persisted value, not the original name; pendingCoverPath may be null
     * or empty for no cover.
     */
    public static Result save(String rawNameInput,
                              String originalName,
                              String storedOverride,
                              String pendingCoverPath,
                              Ports ports) {
        String key = AlbumInfoLogic.albumKey(originalName);
        // A null key means the name is not a real album bucket; no name or cover is written.
        if (key == null) {
            // Not an eligible album: dispose of a pending cover before bailing out.
            if (pendingCoverPath != null && pendingCoverPath.length() > 0) {
                ports.discardPendingCover(pendingCoverPath);
            }
            return Result.NOT_ELIGIBLE;
        }

        boolean nameChanged = false;
        String normalized = AlbumInfoLogic.nameOverrideToStore(rawNameInput, originalName);
        // Blank stored overrides count as none and the rest are trimmed, so "  Trip " against
        // typed "Trip" is not rewritten.
        String stored = AlbumInfoLogic.hasValue(storedOverride) ? storedOverride.trim() : null;
        // A write happens only when the normalized value differs from the stored one; null equals
        // null, so clearing an already absent override stores nothing.
        if (!(normalized == null ? stored == null : normalized.equals(stored))) {
            ports.storeNameOverride(key, normalized);
            nameChanged = true;
        }

        boolean coverAttached = false;
        if (pendingCoverPath != null && pendingCoverPath.length() > 0) {
            if (ports.attachCover(key, pendingCoverPath)) {
                coverAttached = true;
            } else {
                ports.discardPendingCover(pendingCoverPath);
            }
        }

        // SAVED needs at least one durable write; a discarded cover alone gives NO_CHANGES.
        return (nameChanged || coverAttached) ? Result.SAVED : Result.NO_CHANGES;
    }
}
