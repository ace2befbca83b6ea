// Stand-in for the platform's basic log4j set-up, done once.
package com.brarotro.tools.remote;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class SingletonLogConfig {
    private static SingletonLogConfig instance;

    private SingletonLogConfig() {
        BasicConfigurator.configure();
        Logger.getLogger(SingletonLogConfig.class).info("Basic log4j configuration set");
    }

    public static synchronized SingletonLogConfig getInstance() {
        if (instance == null) {
            instance = new SingletonLogConfig();
        }
        return instance;
    }
}
