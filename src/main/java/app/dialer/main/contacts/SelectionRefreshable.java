package app.dialer.main.contacts;

/** A contact list that shows its host's selection again after the host changed it. */
public interface SelectionRefreshable {
    void refreshSelection();
}
