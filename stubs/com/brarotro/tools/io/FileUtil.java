// Stand-in for the platform's file helper.
package com.brarotro.tools.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {
    public static byte[] readFully(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }
}
