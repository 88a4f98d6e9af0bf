/*
 * Is the ranking row that stands in for ranks not yet loaded. setView stores the delegate and tags
 * the row as an expand row. It then shows the load mark and enables the tap only when hasMore is
 * true, and a tap calls the delegate's onExpandSelected.
 */
package pt.wm.wordgrid.ui.views.ranking;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.objects.RankingListItem;
import pt.wm.wordgrid.ui.adapters.RankingAdapter;

/**
 * Ranking row that stands for hidden ranks. When more entries can be loaded it shows the load
 * mark and a tap asks the delegate for the next page.
 */
public class ItemExpandRanking extends RelativeLayout implements View.OnClickListener {

	private RankingAdapter.OnUserSelectedDelegate _delegate;

	public ItemExpandRanking(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setView(RankingAdapter.OnUserSelectedDelegate delegate, boolean hasMore) {
		_delegate = delegate;
		// RankingAdapter reads the tag as the row type when recycling.
		setTag(RankingListItem.Type.EXPAND);

		// INVISIBLE keeps the mark's space, so the row has the same size whether or not more can
		// be loaded.
		findViewById(R.id.rankingExpandMoreImageView).setVisibility(hasMore ? View.VISIBLE : View.INVISIBLE);
		// When nothing more can be loaded, no listener is set, so onClick, and with it the
		// delegate, is never reached.
		setOnClickListener(hasMore ? this : null);
	}

	@Override
	public void onClick(View v) {
		_delegate.onExpandSelected();
	}
}
