/*
 * Any entry of the multiplayer list, grouped by a section number.
 */
package pt.wm.wordgrid.ui.adapters.list;

public interface MultiPlayerListItem {
    int getSection();
}
