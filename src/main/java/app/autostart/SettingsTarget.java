/*
 * Plain mutable holder for one brand's settings screen and dialog message.
 */
package app.autostart;

public final class SettingsTarget {
    public String message;
    public String packageName;
    public String className;
    public String brand;
}
