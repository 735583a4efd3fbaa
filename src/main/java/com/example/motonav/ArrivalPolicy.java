/*
 * Guards one navigation session with a generation token. prepare bumps the generation, which
 * invalidates every older token, and opens the session as PREPARED. begin moves it to RUNNING once
 * and records simulation mode; arrive ends RUNNING as ARRIVED, and cancel acts only on the current
 * token. Starting CANCELLED at generation 0 keeps isOpen false before any prepare.
 */
package com.example.motonav;

public final class ArrivalPolicy {
    private static final int PREPARED = 1, RUNNING = 2, ARRIVED = 3, CANCELLED = 4;
    private long generation;
    private int state = CANCELLED;
    private boolean simulation;

    public synchronized long prepare() {
        generation++;
        state = PREPARED;
        simulation = false;
        return generation;
    }
    public synchronized long generation() { return generation; }
    public synchronized boolean isCurrent(long token) { return token == generation; }
    public synchronized boolean isOpen(long token) { return token == generation && (state == PREPARED || state == RUNNING); }
    public synchronized boolean begin(long token, boolean emulate) {
        if (token != generation || state != PREPARED) return false;
        state = RUNNING;
        simulation = emulate;
        return true;
    }
    public synchronized boolean acceptsGuidance(long token) { return token == generation && state == RUNNING; }
    public synchronized boolean isSimulation(long token) { return acceptsGuidance(token) && simulation; }
    public synchronized boolean arrive(long token) {
        if (!acceptsGuidance(token)) return false;
        state = ARRIVED;
        return true;
    }
    public synchronized void cancel(long token) { if (token == generation) state = CANCELLED; }

    public static String guidanceDirection(String type) {
        // Maps "A" to "S" and returns every other value, null included, unchanged.
        return "A".equals(type) ? "S" : type;
    }
}
