// Stand-in for the platform's performance monitor: logs each measured call's time at debug.
package com.brarotro.tools.perf;

import org.apache.log4j.Logger;

public class Monitor {
    public static MonitorStop start(String name, String category) {
        return new MonitorStop(name, category);
    }

    public static class MonitorStop {
        private final String name;
        private final String category;
        private final long started = System.nanoTime();

        MonitorStop(String name, String category) {
            this.name = name;
            this.category = category;
        }

        public void stop() {
            Logger.getLogger(Monitor.class).debug(category + " " + name + ": " + (System.nanoTime() - started) / 1000 + " us");
        }
    }
}
