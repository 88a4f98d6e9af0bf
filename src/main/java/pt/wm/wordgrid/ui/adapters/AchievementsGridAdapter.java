/*
 * Binds a list of achievements to grid cells and reports taps to a delegate. The constructor first
 * sets each achievement's unlocked flag from the acquired ids. getView then hands each item to an
 * AchievementListItem, and onClick turns a tap on a cell into the icon's centre point and size in
 * window coordinates for the delegate. The delegate also supplies the Activity whose inflater
 * builds the cells.
 */
package pt.wm.wordgrid.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.objects.Achievement;
import pt.wm.wordgrid.ui.views.profile.AchievementListItem;
import pt.wm.wordgrid.utils.MediaUtils;

public class AchievementsGridAdapter extends BaseAdapter implements OnClickListener {

	private final ArrayList<Achievement> _finalItems;
	private final OnAchievementSelected _delegate;


	public static interface OnAchievementSelected {
		public Activity getActivity();

		public void onAchievementSelected(Achievement achievement, float originX, float originY, int width, int height);
	}


	/************************************************************************
	 * Initialization
	 ************************************************************************/
	public AchievementsGridAdapter(OnAchievementSelected delegate, ArrayList<Integer> achievementsAcquired, ArrayList<Achievement> achievements) {
		_delegate = delegate;
		// The caller's list is kept as is, so the unlocked flags set below are written onto the
		// caller's own Achievement objects.
		_finalItems = achievements;
		unlockAchievements(achievementsAcquired);
	}


	private void unlockAchievements(ArrayList<Integer> achievementsAcquired) {
		for (Achievement a : _finalItems) {
			// Every achievement is assigned, so one whose id is missing from the acquired ids is
			// reset to locked rather than left as it was.
			a.unlocked = achievementsAcquired.contains(a.id);
		}
	}


	/************************************************************************
	 * List Adapter
	 ************************************************************************/
	@Override
	public int getCount() {
		return _finalItems.size();
	}


	@Override
	public Achievement getItem(int position) {
		return _finalItems.get(position);
	}


	@Override
	public long getItemId(int position) {
		return 0;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Achievement achievement = getItem(position);
		AchievementListItem view;
		if (convertView == null) {
			// Only a freshly inflated cell gets the click listener and initViews. A recycled cell
			// already has both, so only its achievement is rebound.
			view = (AchievementListItem) _delegate.getActivity().getLayoutInflater().inflate(R.layout.item_achievement, parent, false);
			view.setClickable(true);
			view.setOnClickListener(this);
			view.initViews();
		} else {
			view = (AchievementListItem) convertView;
		}

		view.setAchievement(achievement);

		return view;
	}


	/************************************************************************
	 * OnClick
	 ************************************************************************/
	@Override
	public void onClick(View v) {
		if (_delegate != null && v != null && v instanceof AchievementListItem) {
			AchievementListItem item = (AchievementListItem) v;
			ImageView icon = item.getImageView();
			int[] location = new int[2];
			icon.getLocationInWindow(location);
			MediaUtils.playClick();
			// The origin is the icon's centre: an icon at window position (100, 200) measuring 64
			// by 48 gives originX 132 and originY 224.
			_delegate.onAchievementSelected(item.getAchievement(), location[0] + icon.getWidth() / 2.0f, location[1] + icon.getHeight() / 2.0f, icon.getWidth(), icon.getHeight());
		}
	}
}
