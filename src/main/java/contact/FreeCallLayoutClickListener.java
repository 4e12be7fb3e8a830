package contact;

/**
 * Starts a free call when the row's free-call area is tapped, like its free-call button.
 */
public final class FreeCallLayoutClickListener extends FreeCallClickListener {

    public FreeCallLayoutClickListener(ContactFragment.NumberAdapter.NumberViewHolder holder, String number) {
        super(holder, number);
    }
}
