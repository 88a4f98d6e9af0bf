/*
 * Binds a ChallengeAFriendActivity.Friend to a row already inflated from XML. setFriend must be
 * called after inflation, since it looks up the row's child views. It stores the friend and the
 * delegate, sets the name and an invite or challenge label, and loads the picture. A tap on the
 * action label plays a click and hands the friend back to the delegate, which decides what to do.
 */
package pt.wm.wordgrid.ui.views.challengefriend;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import pt.wm.wordgrid.ChallengeAFriendActivity;
import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.TestConnection;
import pt.wm.wordgrid.utils.Utils;

/**
 * Row of one Facebook friend: picture, name and a button that challenges a friend who plays or
 * invites one who does not. The button hands the friend to the delegate.
 */
public class ItemChallengeAFriend extends LinearLayout implements View.OnClickListener {

	private ChallengeAFriendActivity.Friend _friend;
	private OnFriendSelectedDelegate _delegate;

	public ItemChallengeAFriend(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFriend(ChallengeAFriendActivity.Friend friend, OnFriendSelectedDelegate delegate) {
		_friend = friend;
		_delegate = delegate;

		((TextView) findViewById(R.id.friendNameTextView)).setText(friend.name);
		TextView actionTextView = (TextView) findViewById(R.id.friendActionTextView);
		actionTextView.setText(App.getLocalizedString(friend.isInvitable ? R.string.labelInvite : R.string.labelChallenge));
		actionTextView.setOnClickListener(this);

		ImageView pictureImageView = (ImageView) findViewById(R.id.friendPictureImageView);
		// The default picture is set first, so a row bound again does not keep the previous
		// friend's face while the new one loads or when nothing is loaded.
		pictureImageView.setImageResource(R.drawable.user_image_default_pattern);
		// The download is attempted only when TestConnection reports a connection and the friend
		// has a picture URL; otherwise the default stays.
		if (TestConnection.test() && !Utils.isEmpty(friend.photoUrl)) {
			// IN_SAMPLE_INT decodes the picture at a power-of-two fraction of its size. Memory and
			// disk caching mean scrolling back to a friend does not download the picture again.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
			ImageLoader.getInstance().displayImage(friend.photoUrl, pictureImageView, options);
		}
	}

	@Override
	public void onClick(View v) {
		MediaUtils.playClick();
		// The delegate receives the friend itself and can read isInvitable to choose between
		// inviting and challenging.
		_delegate.onFriendSelected(_friend);
	}

	public interface OnFriendSelectedDelegate {
		Activity getActivity();

		void onFriendSelected(ChallengeAFriendActivity.Friend friend);
	}
}
