package com.elvalio.itelmobiledialer.util;

/**
 * A dotted version such as "2.10.1", compared with the installed app's version.
 */
public final class AppVersion {
    private final String version;

    public AppVersion(String version) {
        this.version = version;
    }

    /** Positive when this version is newer than the installed one, 0 when equal. */
    public int compareToCurrent() throws Exception {
        android.content.Context context = AppConfig.getInstance().context;
        String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        String[] a = version.trim().split("\\."), b = String.valueOf(current).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }
}
