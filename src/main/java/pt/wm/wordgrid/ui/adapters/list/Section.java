/*
 * Subclasses give each header its text and colour; startIndex is the only state, set and read by
 * whatever builds the list.
 */
package pt.wm.wordgrid.ui.adapters.list;

/**
 * Header of one section of the multiplayer list. The start index is -1 until the adapter finds the
 * section's first row.
 */
public abstract class Section
{
    /**
     * Because "not found" is -1, a section whose first row is 0 is still a real start.
     */
    private int startIndex = -1;

    /** The subclasses pass their place in the list; nothing reads it. */
    public Section (int index) { }

    public int getStartIndex() { return startIndex; }
    public void setStartIndex(int startIndex) { this.startIndex = startIndex; }

    public abstract String getText();
    public abstract int getBackgroundColor();
}
