/*
 * Base entry for ranking lists: type tells user rows from expand rows, and the getters return
 * placeholder values, namely empty strings, 0, null and "-1".
 */
package pt.wm.wordgrid.objects;

public class RankingListItem {

    public enum Type {
        USER, EXPAND
    }

    public Type type = Type.USER;

    public RankingListItem(Type type) {
        this.type = type;
    }

    public String getPhotoUrl(int size) {
        return "";
    }

    public String getName() {
        return "";
    }

    public String getPoints() {
        return "";
    }

    public int getFlag() {
        return 0;
    }

    public Stats getStats() {
        return null;
    }

    public String getFacebookId() {
        return "-1";
    }

}
