// Stand-in for the platform's config file service: the text of a named file on the classpath.
package com.brarotro.tools.remote;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ConfigFileTool {
    public String getConfigFile(String name) throws IOException {
        try (InputStream in = ConfigFileTool.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new FileNotFoundException("No config file " + name + " on the classpath");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
