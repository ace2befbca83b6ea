// Stand-in for the platform's console output.
package com.brarotro.tools.remote;

public class OutputLogger {
    public static void println(String line) {
        System.out.println(line);
    }
}
