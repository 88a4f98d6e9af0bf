/*
 * Fills one user row of the ranking list from a User. setUser tags the row type, writes the
 * position, name, points and flag, and makes the current user's name and points bold. It then sets
 * the default picture and, when the device is online and a photo address exists, asks the image
 * loader for the real picture. A tap plays the click sound and passes the stored user to the
 * delegate.
 */
package pt.wm.wordgrid.ui.views.ranking;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.RankingListItem;
import pt.wm.wordgrid.objects.User;
import pt.wm.wordgrid.ui.adapters.RankingAdapter;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.TestConnection;
import pt.wm.wordgrid.utils.Utils;

/**
 * Ranking row of one user: position, picture, name, flag and points. The current user's row is
 * shown in bold. A tap hands the user to the delegate.
 */
public class ItemUserRanking extends RelativeLayout implements View.OnClickListener {

	private User _user;
	private RankingAdapter.OnUserSelectedDelegate _delegate;

	public ItemUserRanking(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUser(User user, boolean isCurrentUser, RankingAdapter.OnUserSelectedDelegate delegate) {
		_user = user;
		_delegate = delegate;
		// RankingAdapter reads the tag as the row type when recycling.
		setTag(RankingListItem.Type.USER);

		TextView nameTextView = (TextView) findViewById(R.id.rankingNameTextView);
		TextView pointsTextView = (TextView) findViewById(R.id.rankingPointsTextView);
		((TextView) findViewById(R.id.rankingPositionTextView)).setText("" + user.position);
		nameTextView.setText(user.getName());
		// getPoints also loads the user's stats, which the profile shows.
		pointsTextView.setText(user.getPoints());
		// Both styles are set every time, so a recycled row that showed the current user goes back
		// to normal text.
		nameTextView.setTypeface(null, isCurrentUser ? Typeface.BOLD : Typeface.NORMAL);
		pointsTextView.setTypeface(null, isCurrentUser ? Typeface.BOLD : Typeface.NORMAL);
		((ImageView) findViewById(R.id.rankingFlagImageView)).setImageResource(user.getFlag());

		ImageView pictureImageView = (ImageView) findViewById(R.id.rankingPictureImageView);
		// The default picture is set first, so a recycled row never keeps the previous user's
		// photo while loading, when offline or when there is no photo address.
		pictureImageView.setImageResource(R.drawable.user_image_default_pattern);
		// The requested photo size is the small image dimension in pixels.
		int size = App.getMyResources().getDimensionPixelSize(R.dimen.imageSizeSmall);
		String photoUrl = user.getPhotoUrl(size);
		if (TestConnection.test() && !Utils.isEmpty(photoUrl)) {
			// IN_SAMPLE_INT decodes at a whole-number reduction of the source size. Caching in
			// memory and on disk avoids fetching the same photo again when the list scrolls.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
			ImageLoader.getInstance().displayImage(photoUrl, pictureImageView, options);
		}

		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		MediaUtils.playClick();
		// _delegate is whatever the last setUser call supplied, and it is called without a null
		// check.
		_delegate.onUserSelectedDelegate(_user);
	}
}
