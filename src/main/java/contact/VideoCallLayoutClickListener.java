package contact;

/**
 * Starts a video call when the row's video area is tapped, like its video button.
 */
public final class VideoCallLayoutClickListener extends VideoCallClickListener {

    public VideoCallLayoutClickListener(ContactFragment.NumberAdapter.NumberViewHolder holder, String number) {
        super(holder, number);
    }
}
