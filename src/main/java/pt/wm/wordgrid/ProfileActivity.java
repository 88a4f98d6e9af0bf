/*
 * Shows a player's profile: name, picture, Facebook cover, game statistics and an achievements
 * grid. It covers either the local player or another user whose static isSelf and user fields are
 * set before the activity starts. onCreate calls refreshView, which fills labels and calls
 * updateLoginStatus, which loads picture, cover and stats. The achievements grid is built only
 * after the first global layout and, on the own profile, after the check begun in
 * updateLoginStatus reports through onAchievementManagerAllPopUpsClosed. Facebook login and cover
 * results come back through the delegate methods, which refresh the same views.
 */
package pt.wm.wordgrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.walkme.wmanalytics.WMAnalyticsManager;

import org.json.JSONObject;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.objects.Achievement;
import pt.wm.wordgrid.objects.Stats;
import pt.wm.wordgrid.objects.User;
import pt.wm.wordgrid.ui.adapters.AchievementsGridAdapter;
import pt.wm.wordgrid.ui.views.extended.WMGrowGridView;
import pt.wm.wordgrid.utils.AchievementsManager;
import pt.wm.wordgrid.utils.FacebookManager;
import pt.wm.wordgrid.utils.FileCopy;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.TestConnection;
import pt.wm.wordgrid.utils.Utils;

/**
 * Profile Activity
 */
public class ProfileActivity extends SuperActivity  
	implements FacebookManager.FacebookLoginDelegate, FacebookManager.FacebookCoverImageDelegate,
		AchievementsGridAdapter.OnAchievementSelected, AchievementsManager.AchievementManagerDelegate {

	/**
	 * When false, user must be non-null, because its name, photo URL, stats and Facebook id are
	 * read without checks.
	 */
	public static boolean isSelf = true;
	public static User user;
	
	/**
	 * Static, so the achievement cell is measured once per process; -1 marks it unmeasured until
	 * refreshView stores the measured width and height.
	 */
	private static int ACHIEVEMENT_VIEW_SIZE = -1;
	private static int ACHIEVEMENT_VIEW_SIZE_Y = -1;
	
	GridView _achievementsGridView;
	
	/**
	 * isCheckingAchievements is true only during a check started by updateLoginStatus, so pop-ups
	 * opened from onAchievementSelected cause no refresh when closed. shouldCheckAchievements
	 * allows one check, and another after a successful Facebook login. didFinishAchievementsCheck
	 * unlocks loadAchievements on the own profile.
	 */
	private boolean isCheckingAchievements = false;
	private boolean shouldCheckAchievements = true;
	private boolean didFinishAchievementsCheck = false;
	
	private boolean didLoadLayout   = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Select view
		setContentView(R.layout.activity_profile);
		
		// Init vars
		_achievementsGridView = (GridView)findViewById(R.id.achievementsGridView);
		
		// The listener removes itself on its first call, so the delayed achievements load happens
		// once.
		getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
               getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
               didLoadLayout = true;
               
               runOnUiThread(new Runnable() {
				
					@Override
					public void run() {
						
						// After 500 ms the grid is built and the scroll is reset again, so the
						// view is at the top after the grid has been filled.
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								loadAchievements();
								findViewById(R.id.profileScrollView).setScrollY(0);
							}
						}, 500);
					}
				});
                             
               findViewById(R.id.profileScrollView).setScrollY(0);
               
            }
        });				

		// Set listeners
		setListeners();
		
		// Update view
		refreshView();

		// Load stats
		loadStats();

	}

	@Override
	public void onResume() {

		super.onResume();

	}

	// ====================================
	// Click Listener
	// ====================================

	@Override
	public void onClick(View v) {

		if (v == null) { return; }

		switch (v.getId())
		{
		case R.id.backButtonImageViewButton:
			doButtonBack();
			break;
		case R.id.btnLogin:
			doButtonLogin();
			break;
		}
	}

	// ====================================
	// Interface Controller
	// ====================================

	@Override
	public void refreshView() {
		
		// The inflated cell is never attached; it only serves for measuring.
		if (ACHIEVEMENT_VIEW_SIZE == -1 || ACHIEVEMENT_VIEW_SIZE_Y == -1) {
			View view = View.inflate(this, R.layout.item_achievement, null);
			Point viewSize = Utils.measureView(this, view);			
			
			ACHIEVEMENT_VIEW_SIZE = viewSize.x;	
			ACHIEVEMENT_VIEW_SIZE_Y = viewSize.y;	
		}		
		
		((TextView)findViewById(R.id.titleTextView)).setText(App.getLocalizedString(R.string.profile));
		((TextView)findViewById(R.id.titleSummaryBoxTextView)).setText(App.getLocalizedString(R.string.bestGame));
		((TextView)findViewById(R.id.pointsPerGameLabelTextView)).setText(App.getLocalizedString(R.string.points));
		((TextView)findViewById(R.id.wordsFoundLabelTextView)).setText(App.getLocalizedString(R.string.wordsFound));
		((TextView)findViewById(R.id.totalLabelTextView)).setText(App.getLocalizedString(R.string.total));
		((TextView)findViewById(R.id.pointsLabelTextView)).setText(App.getLocalizedString(R.string.points));
		((TextView)findViewById(R.id.averagePointsLabelTextView)).setText(App.getLocalizedString(R.string.averagePoints));
		((TextView)findViewById(R.id.totalWordsFoundLabelTextView)).setText(App.getLocalizedString(R.string.wordsFound));
		((TextView)findViewById(R.id.longestWorLabelTextView)).setText(App.getLocalizedString(R.string.longestword));
		((TextView)findViewById(R.id.totalCoinsLabel)).setText(App.getLocalizedString(R.string.coins));
		((TextView)findViewById(R.id.totalGamesTextView)).setText(App.getLocalizedString(R.string.games));
		((TextView)findViewById(R.id.multiplayerLabelTextView)).setText(App.getLocalizedString(R.string.multiplayer));		
		((TextView)findViewById(R.id.winLabelTextView)).setText(App.getLocalizedString(R.string.wins));
		((TextView)findViewById(R.id.defeatsLabelTextView)).setText(App.getLocalizedString(R.string.defeats));
		((TextView)findViewById(R.id.totalChallengesLabelTextView)).setText(App.getLocalizedString(R.string.totalChallenges));
		((TextView)findViewById(R.id.achievementsLabelTextView)).setText(App.getLocalizedString(R.string.achievements));
		
		updateLoginStatus();
		
	}

	@Override
	public void updateLoginStatus() {
		
		String playerName = "";
		
		if (isSelf) {

			if (PreferencesManager.hasLogin()) {
				
				// Show user name
				playerName = "";			
				playerName += PreferencesManager.getSavedValue("preferences_user_name", "");

			} else {
				// Not logged       			
				playerName = App.getLocalizedString(R.string.you);    				
			}
			
		} else {
			
			playerName = user.getName();
		}
		
		// Set data
		((TextView)findViewById(R.id.playerOneNameTextView)).setText(playerName);
		
		// The default picture is used when offline, when the own profile has no login or only an
		// anonymous one, or when the other user has no photo URL; otherwise the image loads with
		// memory and disk caching.
		if (!TestConnection.test() || (isSelf && !PreferencesManager.hasLogin()) || (isSelf && PreferencesManager.hasAnonymousLogin()) || (!isSelf && Utils.isEmpty(user.getPhotoUrl(20)))) {
			// User
			((ImageView)findViewById(R.id.playerOnePictureImageView)).setImageResource(R.drawable.user_image_default_pattern);										

		} else { 
			// Load facebook image
	
			// Configure
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();
			
			// For the own profile the Graph picture URL takes the Facebook id in its placeholder,
			// and '?type=large' becomes the pixel size; 120 px gives '?width=120&height=120'. That
			// URL and the id go through FileCopy.downloadInternal, whose return value is
			// displayed. Other users use user.getPhotoUrl(width).
			int width = App.getMyResources().getDimensionPixelSize(R.dimen.imageSizeUser);
			int height = App.getMyResources().getDimensionPixelSize(R.dimen.imageSizeUser);					
			
			// Load image
			String imageUrl = isSelf ? FileCopy.downloadInternal(this, "https://graph.facebook.com/&#NUM#&/picture?type=large".replace("&#NUM#&", PreferencesManager.getFacebookId()).replace("?type=large", "?width=" + width + "&height=" + height), PreferencesManager.getFacebookId()) : user.getPhotoUrl(width);			
			ImageLoader.getInstance().displayImage(imageUrl, (ImageView)findViewById(R.id.playerOnePictureImageView), options);
										
		}
		
		// Update cover image
		loadCoverImage();

		// Load stats
		loadStats();
		
		// Show login button only on own profile without facebook login
        findViewById(R.id.btnLogin).setVisibility(isSelf && !PreferencesManager.hasFacebookLogin() ? View.VISIBLE : View.GONE);	
        
        // Check achievements (only if not did it before)
        if (isSelf && shouldCheckAchievements) {
        	
        	// Clear value
        	shouldCheckAchievements = false;
        		    
	    	// shouldCheckAchievements was already cleared, so when
	    	// onAchievementManagerAllPopUpsClosed calls refreshView and control returns here, no
	    	// second check starts.
	    	isCheckingAchievements = true;    	
	    	AchievementsManager.setDelegate(this);
	    	AchievementsManager.checkAchievements(this);        
        
        }
        
	}

	// ====================================
	// Private methods
	// ====================================

	private void setListeners() {

		// Back button
		findViewById(R.id.backButtonImageViewButton).setOnClickListener(this);
		
		// Login button
		if (isSelf) {
			findViewById(R.id.btnLogin).setOnClickListener(this);
		}
		
	}
		
	@SuppressLint("SetTextI18n")
	private void loadStats() {
		
		// Own profile reads the shared Stats.mainStats; others read user's stats. The average
		// divides total points by games, e.g. 1200 over 4 gives 300; with 0 games the divisor
		// becomes 1 and the total shows. An empty longest word shows '-'.
		Stats stats;
		
		if (isSelf) {
			stats = Stats.mainStats;
		} else {
			stats = user.getStats();
		}							
		
		// Best points per game
		((TextView)findViewById(R.id.pointsPerGameTextView)).setText(Utils.normalizeScoreForDisplay(stats.bestPointsPerGame));
		
		// Best words per game
		((TextView)findViewById(R.id.wordsFoundTextView)).setText(Utils.normalizeScoreForDisplay(stats.bestWordsFound));
		
		// Total points
		((TextView)findViewById(R.id.totalPointsTextView)).setText(Utils.normalizeScoreForDisplay(stats.totalPoints));
		
		// Average points 
		((TextView)findViewById(R.id.averagePointsTextView)).setText(Utils.normalizeScoreForDisplay(stats.totalPoints / (stats.totalGames == 0 ? 1 : stats.totalGames)));
		
		// Total words found 
		((TextView)findViewById(R.id.totalWordsFoundTextView)).setText(Utils.normalizeScoreForDisplay(stats.totalWordsFound));
		
		// Longest word 
		((TextView)findViewById(R.id.longestWordFoundTextView)).setText("" + (stats.longestWordFound.equals("") ? "-" : stats.longestWordFound));
		
		// Coins
		((TextView)findViewById(R.id.totalCoinsTextView)).setText(Utils.normalizeScoreForDisplay(stats.coinsWon));
						
		// Games played
		((TextView)findViewById(R.id.gamesPlayedTextView)).setText(Utils.normalizeScoreForDisplay(stats.totalGames));
		
		// Wins
		((TextView)findViewById(R.id.winsTextView)).setText(Utils.normalizeScoreForDisplay(stats.multiPlayerWins));

		// Defeats
		((TextView)findViewById(R.id.defeatsTextView)).setText(Utils.normalizeScoreForDisplay(stats.multiPlayerDefeats));

		// Challenges
		((TextView)findViewById(R.id.totalChallengesTextView)).setText(Utils.normalizeScoreForDisplay(stats.multiPlayerTotalChallenges));		
		
		// Achievements
		loadAchievements();
		
	}
	
	/**
	 * Called from loadStats and from the delayed layout runnable. The early branch keeps it from
	 * building the grid before both gates are open. After that, each call sets a new adapter sized
	 * from the cell measured in refreshView.
	 */
	private void loadAchievements () {
		
		// Until layout is ready (and own achievements are checked) only refresh the existing adapter
		if (!didLoadLayout || (isSelf && !didFinishAchievementsCheck)) {
			
			if (_achievementsGridView != null && _achievementsGridView.getAdapter() != null) {

				((BaseAdapter)_achievementsGridView.getAdapter()).notifyDataSetChanged();
			}
			
			return;
		}

		Stats stats;
		
		if (isSelf) {
			stats = Stats.mainStats;
		} else {
			stats = user.getStats();
		}				
				
		// Set achievements
		((WMGrowGridView)_achievementsGridView).rowHeight = ACHIEVEMENT_VIEW_SIZE_Y;
		_achievementsGridView.setColumnWidth(ACHIEVEMENT_VIEW_SIZE);
		_achievementsGridView.setAdapter(new AchievementsGridAdapter(this, stats.achievements, AchievementsManager.getAchievements()));		
		
	}
	
	/**
	 * Own profile without Facebook login, or another user without a Facebook id, keeps whatever
	 * cover is shown.
	 */
	private void loadCoverImage() {
		
		// Skip if there is no facebook account to load from
		if (isSelf && !PreferencesManager.hasFacebookLogin()) { return; }
		if (!isSelf && Utils.isEmpty(user.getFacebookId())) { return; }
		
		// Get view
		ImageView imageView = (ImageView)findViewById(R.id.userCoverImageView);
		
		String coverImageUrl = "";
		
		// Get url
		if (isSelf) {
			// The own profile reuses the URL saved by onCoverImageLoaded; other profiles always
			// fetch.
			coverImageUrl += ""+PreferencesManager.getSavedValue("preferences_user_cover_image", "");		
		}
		
		// If loaded in the past use local cover image otherwise fetch from facebook
		if (!isSelf || Utils.isEmptyDB(coverImageUrl)) {
			
			// Clears the old cover, then asks FacebookManager with this activity as cover-image
			// delegate.
			imageView.setImageBitmap(null);
			FacebookManager.getUserCoverImage(isSelf ? PreferencesManager.getFacebookId() : user.getFacebookId(), this);
			
		} else {
			setCoverImage(coverImageUrl);
		}

	}
	
	/**
	 * On the own profile with a non-empty URL, the URL and Facebook id go through
	 * FileCopy.downloadInternal and its return value is shown; otherwise the URL is shown
	 * unchanged.
	 */
	private void setCoverImage(String coverImageUrl) {

		// Save local cover image
		String imageUrl = !(isSelf && !Utils.isEmpty(coverImageUrl)) ? coverImageUrl : FileCopy.downloadInternal(this, coverImageUrl, PreferencesManager.getFacebookId());
		ImageView imageView = (ImageView)findViewById(R.id.userCoverImageView);
		
		// Configure
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisk(true)
		.cacheInMemory(true)
		.build();
		
		// Load image
		ImageLoader.getInstance().displayImage(imageUrl, imageView, options);

	}

	private void doButtonBack() {

		// Play sound
		MediaUtils.playClick();

		// Back
		finish();

	}
	
	/**
	 * A second tap after a Facebook login exists does nothing.
	 */
	private void doButtonLogin() {
		
		// If has login ignore button
		if (PreferencesManager.hasFacebookLogin()) { return; }				
		
		// Play sound
		MediaUtils.playClick();
				
		// Start facebook connect
		FacebookManager.login(this);
		
	}	
	
	// ====================================
	// Facebook Login Delegate
	// ====================================	
	
	@Override
	public void onFacebookLoginResult(boolean success, JSONObject userData) {
					
		// If connected save the login, otherwise clear it
		if (success && userData != null && userData.has("id")) {
			
			// Update values
			PreferencesManager.login(userData.optString("id", "-1"), userData.optString("name", ""));
			
			// Success needs a JSON object with an id; setting shouldCheckAchievements makes the
			// updateLoginStatus call below rerun the check for the new account.
			shouldCheckAchievements = true;
			
		}  else {
			
			// Clear login
			PreferencesManager.logout(true);

			// Any failure, including a missing id, clears the saved login and logs an unsuccessful
			// Facebook login.
			WMAnalyticsManager.Companion.logLogInWithMethod("Facebook", false, null);
			
		}
		
		// Update view
    	updateLoginStatus();    	    
	
	}		
	
	// ====================================
	// Facebook Cover Image Delegate
	// ====================================	
	
	@Override
	public void onCoverImageLoaded(String coverImageUrl) {
			
		// Empty results are ignored. A non-empty one is saved for the own profile, so later
		// loadCoverImage calls skip the fetch.
		if (!Utils.isEmpty(coverImageUrl)) {
			
			// Save user cover image
			if (isSelf) {
				PreferencesManager.saveValue("preferences_user_cover_image", coverImageUrl);
			}			
			
			setCoverImage(coverImageUrl);
		}
		
	}

	// ====================================
	// OnAchievementSelected
	// ====================================	

	@Override
	public void onAchievementSelected(Achievement achievement, float finalX, float finalY, int finalSizeX, int finalSizeY) {
		
		// Takes the delegate back before showing this achievement's pop-up at the given target
		// position and size.
		AchievementsManager.setDelegate(this); 
		AchievementsManager.setAchievementToShow(achievement, isSelf);
		AchievementsManager.showAchievements(this, true, finalX, finalY, finalSizeX, finalSizeY);		
		
	}
	
	// ===================================
	// AchievementManagerDelegate
	// ===================================

	@Override
	public void onAchievementManagerAllPopUpsClosed() {

		// If is checking achievement -> set achievements checked and refresh view
		if (isCheckingAchievements) {
			
			// Opens the achievements gate and rebuilds the views through refreshView.
			isCheckingAchievements = false;
			didFinishAchievementsCheck = true;			
	    	refreshView();			
			
		}
		
	}	

	// ====================================
	// Activity Delegate
	// ====================================	
	
	@Override
	public Activity getActivity() {

		return this;
	}	


}
