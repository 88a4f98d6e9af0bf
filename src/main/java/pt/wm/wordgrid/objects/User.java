/*
 * Represents one player as an entry in a ranking list, built either from a Parse user or from a
 * name, Stats and position passed to initWith. When a ParseUser is set, the name, country flag,
 * picture id and stats come from its fields. Otherwise the local name, a default flag and any
 * Stats given directly are used.
 */
package pt.wm.wordgrid.objects;

import com.parse.ParseUser;

import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.Utils;

public class User extends RankingListItem
{
	// --------------------------------------------------------------------------------
	public static User initFromParseUser(ParseUser parseUser)
	{
		// If the copy fails, for example on a null parseUser, the caught exception leaves
		// userStats null and getPoints may load it later.
		User returnValue = new User();

		try
		{
			returnValue.parseUser = parseUser;
			returnValue.userStats = Stats.initFromParseObject(parseUser.getParseObject("stats"));
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}

		return returnValue;
	}

    /**
     * No ParseUser is set, so getName, getFlag and getPhotoUrl use the local fallbacks.
     */
    public static User initWith(String name, Stats stats, int position)
    {
        User user = new User();
        user._name = name;
        user.userStats = stats;
        user.position = position;

        return user;
    }

	private String _name = "";
	public int position = 0;
    public ParseUser parseUser;
	public Stats userStats;

	// --------------------------------------------------------------------------------
	public User()
	{
		super(RankingListItem.Type.USER);
	}

	// --------------------------------------------------------------------------------
	@Override
	public String getPhotoUrl(int size)
	{
		final String LINK_FACEBOOK = "https://graph.facebook.com/&#NUM#&/picture?type=large";
		if ( this.parseUser == null || Utils.isEmpty(this.parseUser.getString("facebookID")) )
		{
			return "";
		}

		// The id is put into the template and the large size is swapped for a square size. For
		// example, size 100 gives "?width=100&height=100".
		String link = LINK_FACEBOOK.replace("&#NUM#&", this.parseUser.getString("facebookID")).replace("?type=large", "?width=" + size + "&height=" + size);

		return link;
	}

	// --------------------------------------------------------------------------------
	@Override
	public String getName()
	{
		 if (this.parseUser != null)
		 {
			 return this.parseUser.getString("name");
		 }
		 else
		 {
			 return _name;
		 }
	}

	// --------------------------------------------------------------------------------
	@Override
	public String getPoints()
	{
		// Stats are loaded lazily on the first call when only a ParseUser is known. Without
		// either, the method shows 0.
		if (this.userStats == null && this.parseUser != null)
		{
			this.userStats = Stats.initFromParseObject(this.parseUser.getParseObject("stats"));
		}

		return Utils.normalizeScoreForDisplay(this.userStats != null ? this.userStats.totalPoints : 0L);
	}

    // --------------------------------------------------------------------------------
	@Override
	public int getFlag()
	{
		// "ww_WW" is the country code used when no ParseUser is set.
		return PreferencesManager.getLanguageWorldFlag(this.parseUser == null ? "ww_WW" : this.parseUser.getString("country"));
	}

    // --------------------------------------------------------------------------------
	@Override
	public Stats getStats()
	{
		return this.userStats;
	}

    // --------------------------------------------------------------------------------
    @Override
    public String getFacebookId()
    {
        if ( this.parseUser != null )
        {
            return parseUser.getString("facebookID");
        }
        // "-1" marks an entry with no ParseUser.
        return "-1";
    }
}
