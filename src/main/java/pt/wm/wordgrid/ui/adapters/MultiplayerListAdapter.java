/*
 * Drives a sticky-header list of multiplayer games split into three sections, keyed 0, 1 and 2 in
 * the map given to the constructor. The constructor flattens the sections into one list, wrapping
 * each section's games in an empty padding item before and after. It then records where each
 * section starts; that list backs the adapter data, the header ids and the SectionIndexer lookups.
 * getView binds game rows through a ViewHolder, and onClick sends a tap on the row's hit area to
 * onGameSelected and a tap on the details button to onHistorySelected.
 */
package pt.wm.wordgrid.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.objects.History;
import pt.wm.wordgrid.ui.adapters.list.EmptyListItem;
import pt.wm.wordgrid.ui.adapters.list.MultiPlayerListItem;
import pt.wm.wordgrid.ui.adapters.list.Section;
import pt.wm.wordgrid.ui.adapters.list.SectionCompletedChallenges;
import pt.wm.wordgrid.ui.adapters.list.SectionTheirTurn;
import pt.wm.wordgrid.ui.adapters.list.SectionYourTurn;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.TestConnection;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MultiplayerListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer, OnClickListener {
	private OnMultiPlayerItemSelected delegate;

	private LayoutInflater mInflater;
	private ArrayList<MultiPlayerListItem> mItems;


	public static interface OnMultiPlayerItemSelected {
		public Activity getActivity();

		public void onGameSelected(Game game);

		public void onHistorySelected(History history);

	}


	public MultiplayerListAdapter(OnMultiPlayerItemSelected delegate, HashMap<Integer, ArrayList<Game>> sections) {
		this.delegate = delegate;
		mInflater = delegate.getActivity().getLayoutInflater();
		mItems = buildMultiplayerItems(sections);
		// buildSections scans mItems, so the items must be built first.
		mSections = buildSections();
	}


	/************************************************************************
	 * Builder
	 ************************************************************************/
	private ArrayList<MultiPlayerListItem> buildMultiplayerItems(HashMap<Integer, ArrayList<Game>> sections) {
		ArrayList<MultiPlayerListItem> items = new ArrayList<MultiPlayerListItem>();
		for (int sectionId = 0; sectionId < 3; sectionId++) {
			// Every key from 0 to 2 must map to a non-null list; a missing one throws
			// NullPointerException in the loop below.
			ArrayList<Game> sectionGames = sections.get(sectionId);
			EmptyListItem headerPadding = new EmptyListItem();
			headerPadding.setSection(sectionId);
			items.add(headerPadding);

			// Example: sections holding 2, 0 and 1 games flatten to 9 items, with padding at
			// indexes 0, 3, 4, 5, 6 and 8.
			int position = 0;
			for (Game matchData : sectionGames) {
				// The Game objects themselves are tagged. The section picks the header and status
				// text, and the position inside the section drives row striping.
				matchData.setSection(sectionId);
				matchData.setPosition(position);
				items.add(matchData);
				position++;
			}

			EmptyListItem footerPadding = new EmptyListItem();
			footerPadding.setSection(sectionId);
			items.add(footerPadding);
		}

		return items;
	}


	private Section[] buildSections() {
		Section[] sections = new Section[3];

		sections[0] = new SectionYourTurn();
		sections[1] = new SectionTheirTurn();
		sections[2] = new SectionCompletedChallenges();

		// The first item seen for a section sets its start while the start still reads -1. Every
		// section has a padding item, so each one gets a start; in the 2, 0, 1 example the starts
		// are 0, 4 and 6.
		int index = 0;
		for (MultiPlayerListItem item : mItems) {
			if (sections[item.getSection()].getStartIndex() == -1) {
				sections[item.getSection()].setStartIndex(index);
			}
			index++;
		}

		return sections;
	}


	/************************************************************************
	 * Data
	 ************************************************************************/
	@Override
	public int getCount() {
		return mItems.size();
	}


	@Override
	public MultiPlayerListItem getItem(int position) {
		return mItems.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	/************************************************************************
	 * Views
	 ************************************************************************/
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MultiPlayerListItem item = getItem(position);

		// Padding items get a view from getEmptyView with zero-height layout params and bypass the
		// ViewHolder path.
		if (item instanceof EmptyListItem) {
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
			return ((EmptyListItem) item).getEmptyView(mInflater.getContext(), params);
		}

		ViewHolder holder;
		View view;
		// Inflates a new row when there is nothing to recycle or the recycled view carries no
		// ViewHolder tag. That happens when a padding view comes back for reuse, since all items
		// share one view type.
		if (convertView == null || (convertView.getTag() != null && (convertView.getTag() != null) && (convertView.getTag() instanceof ViewHolder)) == false) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.item_multiplayer_item, parent, false);
			holder.playerPictureImageView = (ImageView) view.findViewById(R.id.playerPictureImageView);
			holder.playerNameTextView = (TextView) view.findViewById(R.id.playerNameTextView);
			holder.challengeStatusTextView = (TextView) view.findViewById(R.id.challengeStatusTextView);
			holder.challengeFlagImageView = (ImageView) view.findViewById(R.id.challengeFlagImageView);
			holder.viewDetailsImageButton = (ImageButton) view.findViewById(R.id.viewDetailsImageButton);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		}

		Game match = (Game) item;
		buildGameItem(match, holder);

		View clickHitSpot = view.findViewById(R.id.multiplayerItemClickLinearLayout);
		// onClick recovers the game from the holder tagged on this view's grandparent, so the hit
		// area must stay two levels below the row root.
		clickHitSpot.setOnClickListener(this);

		// Striping uses the position within the section, so it restarts in each section and each
		// section's first game is transparent.
		view.setBackgroundColor(match.getPosition() % 2 != 0 ? mInflater.getContext().getResources().getColor(R.color.listViewAlternativeColor) : 0);
		return view;
	}


	/************************************************************************
	 * Header View
	 ************************************************************************/
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		View headerView;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			headerView = mInflater.inflate(R.layout.section_multiplayer_header, parent, false);
			holder.multiplayerSectionTextView = (TextView) headerView.findViewById(R.id.multiplayerSectionTextView);
			headerView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
			headerView = convertView;
		}

		// Padding items carry their section too, so any position, padding included, resolves to a
		// header.
		Section section = mSections[mItems.get(position).getSection()];
		holder.multiplayerSectionTextView.setText(section.getText());
		headerView.setBackgroundColor(section.getBackgroundColor());

		return headerView;
	}


	@Override
	public long getHeaderId(int position) {
		/* Return the section the position is in. */
		return mItems.get(position).getSection();
	}


	/************************************************************************
	 * Indexer
	 ************************************************************************/
	private Section[] mSections;


	@Override
	public int getPositionForSection(int sectionIndex) {
		if (mSections.length == 0) {
			return 0;
		}
		// Out-of-range indexes are clamped: 5 maps to section 2 and -1 to section 0.
		int index = (sectionIndex >= mSections.length) ? mSections.length - 1 : (sectionIndex < 0) ? 0 : sectionIndex;
		return mSections[index].getStartIndex();
	}


	@Override
	public int getSectionForPosition(int position) {
		for (int i = 0; i < mSections.length; i++) {
			// Returns the section before the first one that starts past the position. With starts
			// 0, 4 and 6, position 5 gives 1 and position 7 falls through to 2.
			if (position < mSections[i].getStartIndex()) {
				return i - 1;
			}
		}
		return mSections.length - 1;
	}


	@Override
	public Object[] getSections() {
		return mSections;
	}


	/************************************************************************
	 * Item Builders
	 ************************************************************************/
	private void buildGameItem(Game match, ViewHolder holder) {
		holder.playerNameTextView.setText(match.player2 == null ? App.getLocalizedString(R.string.waitingForOpponet) : match.player2Name);
		// The name view carries the game so onClick can read it back from the holder.
		holder.playerNameTextView.setTag(match);

		// Section 2 holds the completed challenges
		holder.challengeStatusTextView.setText(match.getSection() == 2 ? match.getGameStatus() : App.getLocalizedString(R.string.days, "" + match.getNumberOfDaysUntilEnd()));
		if (match.language.equals(PreferencesManager.getLanguageShort())) {
			// INVISIBLE keeps the flag's space, so names line up whether or not a flag shows. The
			// flag appears only when the game's language differs from the current one.
			holder.challengeFlagImageView.setVisibility(View.INVISIBLE);
		} else {
			holder.challengeFlagImageView.setVisibility(View.VISIBLE);
			holder.challengeFlagImageView.setImageResource(PreferencesManager.getLanguageWorldFlag(match.language));
		}

		holder.viewDetailsImageButton.setVisibility(match.hasHistory() ? View.VISIBLE : View.INVISIBLE);
		// The tag is set even when the button is hidden; onClick acts only when the tag is a
		// History.
		holder.viewDetailsImageButton.setTag(match.getHistory());
		holder.viewDetailsImageButton.setOnClickListener(this);

		// Reset on every bind so a recycled row never keeps the previous opponent's picture while
		// loading or when no picture is requested.
		holder.playerPictureImageView.setImageResource(R.drawable.user_image_default_pattern);
		if (match.player2 != null && TestConnection.test() && match.player2Id != null && match.player2Id.equals("") == false) {
			@SuppressWarnings("deprecation")
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
			int width = App.getMyResources().getDimensionPixelSize(R.dimen.imageSizeSmall);
			int height = App.getMyResources().getDimensionPixelSize(R.dimen.imageSizeSmall);
			// Builds the Facebook Graph picture address for player2Id, replacing the type=large
			// query with the small image size in pixels. A 96 px dimension gives
			// ?width=96&height=96, and the loader caches the result in memory and on disk.
			ImageLoader.getInstance().displayImage("https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", match.player2Id).replace("?type=large", "?width=" + width + "&height=" + height), holder.playerPictureImageView, options);
		}
	}


	/************************************************************************
	 * ClickListeners
	 ************************************************************************/
	@Override
	public void onClick(View v) {
		if (v == null || delegate == null) {
			return;
		}

		if (v.getId() == R.id.multiplayerItemClickLinearLayout) {
			// Casting the grandparent depends on the row layout's nesting. The click is ignored
			// unless the name view's tag is a Game.
			ViewGroup container = (ViewGroup) v.getParent().getParent();
			ViewHolder holder = (ViewHolder) container.getTag();
			if (holder.playerNameTextView.getTag() != null && holder.playerNameTextView.getTag() instanceof Game) {
				MediaUtils.playClick();
				delegate.onGameSelected((Game) holder.playerNameTextView.getTag());
			}
		} else if (v.getTag() != null && v.getTag() instanceof History) {
			MediaUtils.playClick();
			delegate.onHistorySelected((History) v.getTag());
		}
	}


	/************************************************************************
	 * View holders
	 ************************************************************************/
	class ViewHolder {
		ImageView playerPictureImageView;
		TextView playerNameTextView;
		TextView challengeStatusTextView;
		ImageView challengeFlagImageView;
		ImageButton viewDetailsImageButton;
	}


	class HeaderViewHolder {
		TextView multiplayerSectionTextView;
	}
}
