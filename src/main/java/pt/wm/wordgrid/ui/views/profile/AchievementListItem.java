/*
 * Shows one achievement's image in a cell of the achievements grid. Unlocked achievements show at
 * full colour and opacity; locked ones show desaturated and half transparent. initViews must run
 * after inflation and before setAchievement, because setAchievement uses the image view that
 * initViews looks up.
 */
package pt.wm.wordgrid.ui.views.profile;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.objects.Achievement;

/**
 * Cell of the achievements grid: the achievement's image, in grayscale while it is locked.
 */
public class AchievementListItem extends RelativeLayout {

	private Achievement _achievement;
	private ImageView _imageView;

	public AchievementListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initViews() {
		_imageView = (ImageView) findViewById(R.id.achievementImageView);
	}

	public void setAchievement(Achievement achievement) {
		_achievement = achievement;
		// The achievement must not be null, because its image id and unlocked flag are read at
		// once.
		_imageView.setImageResource(achievement.getImageId());

		// Both branches set the colour filter and the alpha, so reusing the same cell for another
		// achievement never keeps the previous look.
		if (achievement.unlocked) {
			_imageView.clearColorFilter();
			_imageView.setAlpha(1f);
		} else {
			ColorMatrix matrix = new ColorMatrix();
			// A saturation of 0 maps every colour to its grey level.
			matrix.setSaturation(0f);
			_imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
			_imageView.setAlpha(0.5f);
		}
	}

	public ImageView getImageView() {
		return _imageView;
	}

	public Achievement getAchievement() {
		return _achievement;
	}
}
