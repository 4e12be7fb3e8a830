/*
 * Holds a fixed pair of limits, a maximum line length and a maximum header count. toString prints
 * both in brackets, and clone returns a shallow copy of the same type.
 */
package app.net2;

public final class LineLimits implements Cloneable {
    /**
     * Shared instance where -1 in both fields marks the limits as not set. Nothing here checks for
     * or rejects other negative values.
     */
    public static final LineLimits UNSET = new LineLimits(-1, -1);
    public final int maxLineLength;
    public final int maxHeaderCount;

    public LineLimits(int maxLineLength, int maxHeaderCount) {
        this.maxLineLength = maxLineLength;
        this.maxHeaderCount = maxHeaderCount;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("maxLineLength=").append(this.maxLineLength);
        builder.append(", maxHeaderCount=").append(this.maxHeaderCount);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return (LineLimits) super.clone();
    }
}
