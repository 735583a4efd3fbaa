/*
 * Tracks which connection owns the setup handshake, along with its phase and a deadline in the
 * caller's time units. begin claims ownership for 15000 units. move advances only for the owner
 * and only from the expected phase, and a timeout of 0 disables expiry; clear resets only for the
 * owner. Owners are compared by identity.
 */
package com.example.motonav;

final class BleSession<T> {
    enum Phase { CONNECTING, SERVICES, NOTIFY, MTU, AUTH, READY }

    private T owner;
    private Phase phase;
    private long deadline;

    void begin(T connection, long now) {
        owner = connection;
        phase = Phase.CONNECTING;
        deadline = now + 15_000;
    }

    boolean owns(T connection) { return owner != null && owner == connection; }
    Phase phase() { return phase; }

    boolean move(T connection, Phase expected, Phase next, long now, long timeout) {
        if (!owns(connection) || phase != expected) return false;
        phase = next;
        deadline = timeout > 0 ? now + timeout : 0;
        return true;
    }

    boolean expired(long now) { return owner != null && deadline > 0 && now >= deadline; }

    void clear(T connection) {
        if (!owns(connection)) return;
        owner = null;
        phase = null;
        deadline = 0;
    }

    static boolean confirms(String line, boolean capabilityRequested) {
        // CAP,BLD,1 confirms only when a capability was requested; U,1 always confirms.
        return "U,1".equals(line) || (capabilityRequested && "CAP,BLD,1".equals(line));
    }
}
