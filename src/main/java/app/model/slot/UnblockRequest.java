/*
 * Holds the number being unblocked and its status, -1 until answered.
 */
package app.model.slot;

public final class UnblockRequest {
    public int status;
    public String contactNumber;
    public UnblockRequest() {
        status = -1;
    }

}
