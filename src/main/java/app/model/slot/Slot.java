/*
 * Holds a slot's label and its index, which starts at -1.
 */
package app.model.slot;

public final class Slot {

    public String label;
    public int slotIndex = -1;
}
