// Stand-in for the platform's log set-up: log4j from the "log4j.config" config file, once.
package com.brarotro.tools.log4j;

import com.brarotro.tools.remote.ConfigFileTool;
import com.brarotro.tools.remote.SingletonLogConfig;

import java.io.StringReader;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class Configurator {
    private static boolean configured;

    public static synchronized void setLog() {
        if (configured) {
            return;
        }
        configured = true;
        try {
            Properties properties = new Properties();
            properties.load(new StringReader(new ConfigFileTool().getConfigFile("log4j.config")));
            PropertyConfigurator.configure(properties);
        } catch (Exception e) {
            SingletonLogConfig.getInstance();
        }
    }
}
