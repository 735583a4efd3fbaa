/*
 * Records which bitmap kinds the display has announced it accepts. The flags are set from messages
 * and cleared by reset.
 */
package com.example.motonav;

final class MediaBitmapCapabilities {
    /**
     * The fields are volatile, so readers on other threads see the latest announcement.
     */
    private volatile boolean cover;
    private volatile boolean cross;

    /**
     * Matches the message text only, without checking authentication.
     */
    static boolean isMessage(String message) {
        return "CAP,COVER,1".equals(message) || "CAP,CROSS,1".equals(message);
    }

    /**
     * Returns true only the first time an authenticated capability turns on. Repeats and unknown
     * messages return false.
     */
    boolean accept(String message, boolean authenticated) {
        if (!authenticated) return false;
        if ("CAP,COVER,1".equals(message)) {
            boolean changed = !cover;
            cover = true;
            return changed;
        }
        if ("CAP,CROSS,1".equals(message)) {
            boolean changed = !cross;
            cross = true;
            return changed;
        }
        return false;
    }

    boolean supportsCover() { return cover; }
    boolean supportsCross() { return cross; }

    void reset() {
        cover = false;
        cross = false;
    }
}
