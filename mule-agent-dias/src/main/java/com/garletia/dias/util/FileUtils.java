package com.garletia.dias.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Utility methods to work with files.
 */
public class FileUtils {

    /**
     * mkdirs returns false when the directory already exists, so this throws for an existing
     * directory as well as for a failed creation.
     */
    public static void createDir(File file) throws IOException {
        boolean mkdirs = file.mkdirs();
        if (!mkdirs) {
            throw new IOException(String.format("cannot create directory '%s'", file.getPath()));
        }
    }

    /**
     * Deletes all files within the given directory whose names match the given pattern.
     */
    public static void deleteAgentFiles(File file, String pattern) {
        // The pattern must match the whole file name. listFiles yields null if the path is not a
        // readable directory, which surfaces as NullPointerException.
        Arrays.stream(Objects.requireNonNull(file.listFiles((dir, name) -> name.matches(pattern)))).forEach(File::delete);
    }

}
