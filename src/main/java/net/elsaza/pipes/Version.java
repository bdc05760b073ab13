/*
 * Reads the library's version once, when the class loads, and keeps it as the single instance
 * current() returns. find() looks for a version string, parse() splits it into three numbers and a
 * release flag, and toString() rebuilds the dotted form; nothing is read again after loading.
 */
package net.elsaza.pipes;

import java.io.InputStream;
import java.util.Properties;

/**
 * The library's version, as the jar declares it: the manifest's Implementation-Version, else the
 * version in the pom.properties Maven packs. Unknown, it reads 0.0.0 and is not a release.
 */
public final class Version {
    private static final Version CURRENT = parse(find());

    private final double major;
    private final double minor;
    private final double patch;
    private final boolean release;

    private Version(double major, double minor, double patch, boolean release) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.release = release;
    }

    public static Version current() {
        return CURRENT;
    }

    private static String find() {
        String version = Version.class.getPackage().getImplementationVersion();
        if (version != null)
            return version;
        // The resource path is fixed to this library's own group and artifact; a missing resource
        // or a failed read gives null, which parse turns into 0.0.0 that is not a release.
        try (InputStream stream = Version.class.getResourceAsStream("/META-INF/maven/net.elsaza/pipes/pom.properties")) {
            if (stream == null)
                return null;
            Properties properties = new Properties();
            properties.load(stream);
            return properties.getProperty("version");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "1.2.3" gives 1, 2, 3; missing parts are 0. A qualifier such as "-SNAPSHOT" marks no release.
     */
    private static Version parse(String version) {
        if (version == null)
            return new Version(0, 0, 0, false);
        int dash = version.indexOf('-');
        String[] parts = (dash >= 0 ? version.substring(0, dash) : version).split("\\.");
        double[] numbers = new double[3];
        for (int i = 0; i < Math.min(3, parts.length); i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                numbers[i] = 0;
            }
        }
        return new Version(numbers[0], numbers[1], numbers[2], dash < 0);
    }

    public double major() {
        return major;
    }

    public double minor() {
        return minor;
    }

    public double patch() {
        return patch;
    }

    public boolean release() {
        return release;
    }

    @Override
    public String toString() {
        // The casts keep the double fields from printing a fraction; any non-release prints with
        // -SNAPSHOT whatever its qualifier, so "1.2.3-rc1" reads back as "1.2.3-SNAPSHOT".
        return (long) major + "." + (long) minor + "." + (long) patch + (release ? "" : "-SNAPSHOT");
    }
}
