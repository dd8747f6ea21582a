/*
 * Parses a major.minor.patch version from the name of a file found in a directory by regex and
 * exposes the three numbers. The lookup and parsing fail with IllegalArgumentException on any
 * mismatch, so a constructed Version always holds three parsed integers.
 */
package com.garletia.dias.util;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Representation of software version.
 */
public class Version {

    /**
     * Matches one to three dot-separated parts whose last part may be "*"; in
     * "mule-agent-2.4.1.jar" the first match is "2.4.1".
     */
    public static final String SEMVER_PATTERN = "(\\d+\\.)?(\\d+\\.)?(\\*|\\d+)";

    private final int major;

    private final int minor;

    private final int patch;

    private Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public static Version create(File directory, String patternFile, String cannotDetectVersionMsg) {
        String versionStr = getVersionStr(directory, patternFile, cannotDetectVersionMsg);

        // A two-part match such as "2.4" splits into two pieces and is rejected here.
        String[] partsStr = versionStr.split("\\.");
        if (partsStr.length != 3) {
            throw invalidVersionString(versionStr);
        }

        try {
            // A "*" part, as in "1.2.*", passes the regex but fails parseInt and becomes an
            // invalid-version error.
            List<Integer> parts = Arrays.stream(partsStr).map(Integer::parseInt).collect(Collectors.toList());
            return new Version(parts.get(0), parts.get(1), parts.get(2));
        } catch (NumberFormatException e) {
            throw invalidVersionString(versionStr);
        }
    }

    private static String getVersionStr(File directory, String patternFile, String cannotDetectVersionMsg) {
        // listFiles returns null when the directory is not a readable directory, so requireNonNull
        // throws there. Its order is unspecified, so with several matches any one may be picked.
        File file = Arrays.stream(Objects.requireNonNull(directory.listFiles((dir, name) -> name.matches(patternFile))))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(cannotDetectVersionMsg));

        // A matching subdirectory is rejected the same way as no match.
        if (file.isFile()) {
            Pattern pattern = Pattern.compile(SEMVER_PATTERN, Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(file.getName());

            if (!matcher.find()) {
                throw new IllegalArgumentException(cannotDetectVersionMsg);
            }
            return matcher.group();
        }

        throw new IllegalArgumentException(cannotDetectVersionMsg);
    }

    private static IllegalArgumentException invalidVersionString(String versionStr) {
        return new IllegalArgumentException(String.format("Invalid version string '%s'", versionStr));
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        // Prints the parsed integers, so a part written "02" comes back as "2".
        return major + "." + minor + "." + patch;
    }
}
