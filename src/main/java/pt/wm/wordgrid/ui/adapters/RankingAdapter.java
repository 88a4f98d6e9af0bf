/*
 * Lists ranked users for a list view: the given users in order, then, when needed, one expand row
 * and the current user's own row. Each row is an inflated or recycled item view. The delegate
 * supplies the Activity used for inflating and is handed to every row view.
 */
package pt.wm.wordgrid.ui.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.objects.RankingExpand;
import pt.wm.wordgrid.objects.RankingListItem;
import pt.wm.wordgrid.objects.User;
import pt.wm.wordgrid.ui.views.ranking.ItemExpandRanking;
import pt.wm.wordgrid.ui.views.ranking.ItemUserRanking;

public class RankingAdapter extends BaseAdapter implements View.OnTouchListener {

	private final OnUserSelectedDelegate _activity;
	private final ArrayList<RankingListItem> _users;
	/**
	 * Rank of the current user; a user row with this same position is built with the own-row flag
	 * set.
	 */
	private final int _myPosition;

	public interface OnUserSelectedDelegate
	{
		Activity getActivity();
		void onUserSelectedDelegate(User user);
		void onExpandSelected();
	}

	public RankingAdapter(OnUserSelectedDelegate activity, ArrayList<User> users, User me, boolean hasMore)
	{
		_activity = activity;
		_users = new ArrayList<>();
		_myPosition = me.position;

		for (User user : users)
			_users.add(user);

		// Nothing is appended when no more results exist and the current user's position already
		// falls within the copied users.
		if (!hasMore && me.position <= users.size())
			return;

		// An expand row marks a gap: either more results exist, or the own rank lies beyond the
		// slot right after the list. Example with 10 users and no more results: position 11 gets
		// no expand row, while position 15 gets one before the own row.
		if (hasMore || me.position > users.size() + 1)
		{
			RankingExpand expand = new RankingExpand();
			expand.hasMore = hasMore;

			_users.add(expand);
		}

		// The own row is added only when its rank lies past the copied users.
		if (me.position > users.size())
			_users.add(me);
	}

	@Override
	public int getCount()
	{
		return _users.size();
	}

	@Override
	public RankingListItem getItem(int i)
	{
		return _users.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		return i;
	}

	@Override
	public int getItemViewType(int position)
	{
		return _users != null && position < _users.size() && _users.get(position).type != RankingListItem.Type.USER ? 1 : 0;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent)
	{
		RankingListItem item = getItem(i);

		ViewGroup view;

		if (item.type == RankingListItem.Type.USER)
		{
			User user = (User) item;
			view = buildUserView(user, convertView, parent);
			// Stripes by rank, not by list index: ranks 1, 3 and 5 are transparent, and ranks 2, 4
			// and 6 get listViewAlternativeColor.
			int color = ((user.position - 1) % 2 == 0) ? Color.TRANSPARENT : view.getContext().getResources().getColor(R.color.listViewAlternativeColor);
			view.setBackgroundColor(color);
		}
		else
		{
			view = buildExpand((RankingExpand) item, convertView, parent);
		}

		view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		return view;
	}

	public ViewGroup buildUserView(User user, View convertView, ViewGroup parent)
	{
		ItemUserRanking root;
		// Reuses the recycled view unless its tag names a type other than USER; an untagged view
		// is reused as it is.
		if (convertView == null || (convertView.getTag() != null && (RankingListItem.Type) convertView.getTag() != RankingListItem.Type.USER))
		{
			Activity activity = _activity.getActivity();
			LayoutInflater inflater = activity.getLayoutInflater();
			root = (ItemUserRanking) inflater.inflate(R.layout.item_ranking, parent, false);
		}
		else
		{
			root = (ItemUserRanking) convertView;
		}

		root.setUser(user, user.position == _myPosition, _activity);
		root.setClickable(true);
		root.setOnTouchListener(this);
		return root;
	}

	public ViewGroup buildExpand(RankingExpand expand, View convertView, ViewGroup parent)
	{
		ItemExpandRanking root;
		if (convertView == null || (convertView.getTag() != null && (RankingListItem.Type) convertView.getTag() != RankingListItem.Type.EXPAND))
		{
			Activity activity = _activity.getActivity();
			LayoutInflater inflater = activity.getLayoutInflater();
			root = (ItemExpandRanking) inflater.inflate(R.layout.item_ranking_expand, parent, false);
		}
		else
		{
			root = (ItemExpandRanking) convertView;
		}

		root.setView(_activity, expand.hasMore);
		// Only an expand row with more results is clickable and shows press feedback. Otherwise
		// the listener is cleared, which also removes one left on a recycled view.
		root.setClickable(expand.hasMore);
		root.setOnTouchListener(expand.hasMore ? this : null);
		return root;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Half opacity on press, and full opacity again on any action except move, such as up or
		// cancel. Returning false lets the view's own click handling still run.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			v.setAlpha(0.5f);
		else if (event.getAction() != MotionEvent.ACTION_MOVE)
			v.setAlpha(1f);

		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Every position reports disabled, so the list's own item clicks don't fire and the
		// clickable row views take the touches.
		return false;
	}
}
