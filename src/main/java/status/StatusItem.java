package status;

/**
 * A presence choice: its label and icon.
 */
public final class StatusItem {
    public final String label;
    public final int icon;

    public StatusItem(String label, int icon) {
        this.label = label;
        this.icon = icon;
    }
}
