package contract;

/**
 * A tab's fragment that filters its list by the dashboard's search text.
 */
public interface FilterableFragment {
    void onQueryChanged(String query);
}
