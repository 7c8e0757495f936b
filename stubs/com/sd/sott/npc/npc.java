// Stand-in for the unknown npc component: main starts it in onResume and stops it in onPause,
// and nothing in the program shows more of it, so this only records whether it runs.
package com.sd.sott.npc;

public class npc {
    private static npc instance;
    private boolean running = false;

    public static synchronized npc getInstance() {
        if (instance == null) {
            instance = new npc();
        }
        return instance;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
