/*
 * A ranking list entry of type EXPAND; hasMore starts true.
 */
package pt.wm.wordgrid.objects;

public class RankingExpand extends RankingListItem {

    public boolean hasMore = true;

    public RankingExpand() {
        super(Type.EXPAND);
    }

}
