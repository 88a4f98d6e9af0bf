/*
 * Shows a list of friends as ItemChallengeAFriend rows striped in alternating colours. The
 * delegate supplies the Activity used to inflate rows and is handed to each row together with its
 * Friend. The list itself disables every row, so any interaction is left to the row view.
 */
package pt.wm.wordgrid.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import pt.wm.wordgrid.ChallengeAFriendActivity.Friend;
import pt.wm.wordgrid.R;
import pt.wm.wordgrid.ui.views.challengefriend.ItemChallengeAFriend;

public class FriendAdapter extends BaseAdapter {

	private final ItemChallengeAFriend.OnFriendSelectedDelegate _activity;
	private final ArrayList<Friend> _friends;


	/************************************************************************
	 * Constructors
	 ************************************************************************/
	public FriendAdapter(ItemChallengeAFriend.OnFriendSelectedDelegate activity, ArrayList<Friend> friends) {
		this._activity = activity;
		_friends = friends;
	}

	/************************************************************************
	 * Adapter
	 ************************************************************************/
	@Override
	public int getCount() {
		return _friends.size();
	}


	@Override
	public Friend getItem(int position) {
		return _friends.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public int getItemViewType(int position) {
		return 0;
	}


	@Override
	public int getViewTypeCount() {
		return 1;
	}


	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Friend friend = getItem(position);
		ItemChallengeAFriend view;
		if (convertView == null) {
			view = (ItemChallengeAFriend) _activity.getActivity().getLayoutInflater().inflate(R.layout.item_challenge_a_friend, parent, false);
		} else {
			view = (ItemChallengeAFriend) convertView;
		}

		// The row receives the delegate alongside the friend; the adapter registers no listener of
		// its own.
		view.setFriend(friend, _activity);

		view.setClickable(false);
		view.setFocusable(false);
		view.setFocusableInTouchMode(false);
		view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// The colour is set on every bind so a recycled row drops its old stripe. Odd positions
		// get the alternative colour and even ones get 0, which is fully transparent.
		view.setBackgroundColor(position % 2 != 0 ? view.getContext().getResources().getColor(R.color.listViewAlternativeColor) : 0);
		return view;
	}
}
