package httpentity;

/**
 * Version information for HTTP components.
 * This class is immutable and therefore thread-safe.
 */
public final class VersionInfo {

    /**
     * The module being versioned.  This is not localized because it
     * is a technical identifier.
     */
    public final String moduleName;

    /** The release version of the module. */
    public final String release;

    /** The timestamp of this version info. */
    public final String timestamp;

    /** The build vendor. */
    public final String vendor;

    /** Class loader or user agent string, for example. */
    public final String origin;

    /** The marker for values not available. */
    private static final String UNAVAILABLE = "UNAVAILABLE";

    /**
     * Instantiates version information for the {@code com.elvalio.http.client} module.
     *
     * @param release      the release, or <code>null</code>
     * @param time      the build time, or <code>null</code>
     * @param vendor    the build vendor, or <code>null</code>
     * @param origin    the origin of this version info, or
     *                  <code>null</code>
     */
    public VersionInfo(String release,
                        String time, String vendor,
                        String origin) {
        // The module name is fixed and never taken from the arguments.
        moduleName = "com.elvalio.http.client";
        // Each null argument becomes UNAVAILABLE, so no field is ever null.
        this.release = (release != null) ? release: UNAVAILABLE;
        timestamp = (time != null) ? time: UNAVAILABLE;
        this.vendor = (vendor != null) ? vendor: UNAVAILABLE;
        this.origin = (origin != null) ? origin: UNAVAILABLE;
    }

    /**
     * Provides a canonical string representation of the version info.
     */
    @Override
    public String toString() {
        // Capacity hint only. The fixed text is "VersionInfo(" (12 chars) plus at most three ':',
        // one ')' and one '@', i.e. 17, within the 20 allowed.
        final int size = 20 + moduleName.length() + this.release.length() + timestamp.length() + vendor.length() + origin.length();
        final StringBuilder sb = new StringBuilder(size);
        sb.append("VersionInfo(");
        sb.append(moduleName);
        sb.append(':').append(this.release);
        // Fields equal to UNAVAILABLE are left out, except release, which is always printed. With
        // all arguments null the output ends in ":UNAVAILABLE)".
        if (!UNAVAILABLE.equals(timestamp)) {
            sb.append(':').append(timestamp);
        }
        if (!UNAVAILABLE.equals(vendor)) {
            sb.append(':').append(vendor);
        }
        sb.append(')');
        // The origin goes after the closing parenthesis, preceded by '@'.
        if (!UNAVAILABLE.equals(origin)) {
            sb.append('@').append(origin);
        }
        return sb.toString();
    }
}
