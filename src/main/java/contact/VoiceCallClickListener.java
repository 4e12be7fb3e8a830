package contact;

/**
 * Starts a paid call when the row's voice area is tapped, like its dial button.
 */
public final class VoiceCallClickListener extends DialClickListener {

    public VoiceCallClickListener(ContactFragment.NumberAdapter.NumberViewHolder holder, String number) {
        super(holder, number);
    }
}
