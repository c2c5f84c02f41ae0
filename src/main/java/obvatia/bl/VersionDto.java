/*
 * An immutable value of four version parts, held as strings, plus an optional hash. It is built
 * directly or by parse from dotted text. Compatibility compares only the first three parts; the
 * build and the hash matter only when the version is printed with toString(boolean, boolean).
 */
package obvatia.bl;

import java.io.Serializable;

/**
 * A version of a part of the product (server, resources, database): major.minor.revision.build,
 * and the hash of the source it was built from. Parts work together when major, minor and
 * revision are equal.
 */
public class VersionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String major;
    private final String minor;
    private final String revision;
    private final String build;
    private final String hash;

    public VersionDto(String major, String minor, String revision, String build, String hash) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
        this.build = build;
        this.hash = hash;
    }

    /** A version from its text "major.minor.revision[.build]". */
    public static VersionDto parse(String version, String hash) {
        // Splits on a literal dot; the character class stops the dot from meaning any character in
        // the regex. Null or blank text gives "0" for all four parts.
        String[] parts = (version == null ? "" : version.trim()).split("[.]");
        return new VersionDto(part(parts, 0), part(parts, 1), part(parts, 2), part(parts, 3), hash);
    }

    private static String part(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? parts[i] : "0";
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getRevision() {
        return revision;
    }

    public String getBuild() {
        return build;
    }

    public String getHash() {
        return hash;
    }

    /** Whether this part works with the other: same major, minor and revision. */
    public boolean isVersionCompatibleTo(VersionDto other) {
        return other != null && major.equals(other.major) && minor.equals(other.minor) && revision.equals(other.revision);
    }

    /** The full version with its build, as the product names it. */
    public String getFullAbsVersion() {
        return toString(true, false);
    }

    public String toString(boolean withBuild, boolean addHash) {
        return major + "." + minor + "." + revision + (withBuild ? "." + build : "") + (addHash && hash != null ? " (" + hash + ")" : "");
    }

    @Override
    public String toString() {
        return toString(true, false);
    }
}
