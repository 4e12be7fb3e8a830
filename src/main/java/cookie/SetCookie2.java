package cookie;

/**
 * Extends {@link SetCookie} with the comment URL, ports and discard attributes.
 */
public interface SetCookie2 extends SetCookie {

    void setCommentURL(String commentURL);

    /**
     * Sets the ports the cookie is restricted to.
     */
    void setPorts(int[] ports);

    void setDiscard(boolean discard);
}
