/*
 * Shows a paged leaderboard. loadRanking shows a progress pop-up, saves the list's scroll position
 * and starts a background task that calls API.getRanking for the current page. The callback hands
 * the response to buildRanking on the UI thread, which removes the pop-up, builds a RankingAdapter
 * with the logged-in or local player, and restores the scroll. Picking a user opens
 * ProfileActivity.
 */
package pt.wm.wordgrid;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.objects.Stats;
import pt.wm.wordgrid.objects.User;
import pt.wm.wordgrid.ui.adapters.RankingAdapter;
import pt.wm.wordgrid.utils.API;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PopUp;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.TestConnection;
import pt.wm.wordgrid.utils.Utils;

/**
 * Ranking Activity
 */
public class RankingActivity extends SuperActivity implements RankingAdapter.OnUserSelectedDelegate {

	/**
	 * _currentIndex is the page sent to the API, starting at 1 and raised by onExpandSelected.
	 * _position is the player's rank from the last response. _hasMore turns false when a response
	 * has hasMore 0, and then loadRanking does nothing.
	 */
	int _currentIndex = 1;
	int _position = 0;
	boolean _hasMore = true;

	/**
	 * First visible row and its pixel offset from the top padding, saved before a reload and
	 * restored after it.
	 */
	private int _currentScrollValue   = 0;
	private int _currentScrollTopValue = 0;   
	
	// Async Task
	AsyncTask<Void, Void , RankingLoadResult> rankingLoadTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Select view
		setContentView(R.layout.activity_ranking);

		// Set listeners
		setListeners();
		
		// Load ranking
		loadRanking();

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
		}
	}

	// ====================================
	// Back navigation
	// ====================================	

	@Override
	public void onBackPressed() 
	{
		// My on back pressed
		finishTasks();

		// Super on back pressed
		super.onBackPressed();

	}

	// ====================================
	// Private methods
	// ====================================

	private void setListeners() {

		// Back button
		findViewById(R.id.backButtonImageViewButton).setOnClickListener(this);

	}

	private void doButtonBack() {

		// Play sound
		MediaUtils.playClick();

		// Finish async tasks
		finishTasks();

		// Back
		finish();

	}	

	/**
	 * Exceptions are only printed, so leaving the screen goes ahead.
	 */
	private void finishTasks() {

		try {

			if (rankingLoadTask != null) {
				rankingLoadTask.cancel(true);
				rankingLoadTask = null;
			}	

		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	private void loadRanking() {
		
		// If has more items to load
		if (!_hasMore) { return; } 

		// Create pop up
		int marginTop = getResources().getDimensionPixelSize(R.dimen.separatorHeight) + getResources().getDimensionPixelSize(R.dimen.barHeightMedium);
		// The pop-up covers the screen below separator and bar: with a 1920 px screen and offsets
		// of 2 and 150 px it is 1768 px tall.
		int height = getResources().getDisplayMetrics().heightPixels - marginTop;
		PopUp.buildProgressView(this, getWindow(), marginTop, height);		
		
		// Grab position before
		ListView listView = (ListView)findViewById(R.id.rankingListView);
		
		// If trying to reload
	    if (listView != null && listView.getChildCount() > 0) {
	    	// Get current scroll and top
	        _currentScrollValue = listView.getFirstVisiblePosition();
	        View v = listView.getChildAt(0);
	        _currentScrollTopValue = v == null ? 0 : (v.getTop() - listView.getPaddingTop());
	    }
	    
		// Execute async task
		rankingLoadTask = new AsyncTask<Void, Void,RankingLoadResult>() {

			@Override
			protected RankingLoadResult doInBackground(Void... params) {

				// SUCCESS means API.getRanking was called without throwing; the data reaches
				// buildRanking through the callback, on the UI thread because it touches views.
				RankingLoadResult result = RankingLoadResult.SUCCESS;

				try {

					// Check network connection
					if (TestConnection.test()) {

						// Load ranking
						API.getRanking(PreferencesManager.hasLogin() ? ParseUser.getCurrentUser().getObjectId() : null, Stats.mainStats.totalPoints, _currentIndex, new FunctionCallback<Object>() {

							@Override
							public void done(final Object object, final ParseException e) {

								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										
										// Errors and responses that are not a map both go to
										// buildRanking(null), which still removes the pop-up.
										if (e != null) {
											
											buildRanking(null);																				
											
										} else {
																						
											try { 

												buildRanking((HashMap<String, Object>)object);

											} catch (Exception exception) {
												
												exception.printStackTrace();
												buildRanking(null);
												
											}
										}
									}
								});
							}
						});	

					} else {
						// Not connected to network
						result = RankingLoadResult.ERROR_NO_CONNECTION;   				
					}

				} catch (Exception e) {

					e.printStackTrace();
					result = RankingLoadResult.ERROR_GENERAL;

				}

				return result;

			}

			@Override
			protected void onPostExecute(final RankingLoadResult result) {

				// On success the pop-up stays until buildRanking removes it.
				if (result == RankingLoadResult.ERROR_NO_CONNECTION) {

					// Not connected to network
					PopUp.removeProgressView(getWindow());    				

				} else if (result == RankingLoadResult.ERROR_GENERAL) {

					// Error
					PopUp.removeProgressView(getWindow());    				

				}

				// Clear task
				rankingLoadTask = null;

			}

		};

		// Execute
		rankingLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}  

	private void buildRanking(HashMap<String, Object> ranking) {
		
		//Remove pop up
		PopUp.removeProgressView(getWindow());
				
		// If not okay
	    if (ranking == null) { return; }

	    try {

	    	// Get data
	    	ArrayList<ParseUser> top = (ArrayList<ParseUser>)ranking.get("top");
	    	_hasMore = (int)ranking.get("hasMore") == 0 ? false : true;
	    	_position = (int)ranking.get("position");
	    	
	    	// Build from data
	    	ArrayList<User> list = new ArrayList<User>();
	    	
	    	// Only users that convert to non-null get a position, so three entries with the second
	    	// failing give positions 1 and 2.
	    	int i = 1;
	    	for (ParseUser user : top) {
	
	    		User newUser = User.initFromParseUser(user);
	    		if (newUser != null) {
	    			newUser.position = i;
	    			list.add(newUser);
	    			i++;
	    		}
	    	}

	    	// Add user
	    	User loggedUser;

	    	if (PreferencesManager.hasLogin() && TestConnection.test()) {

	    		loggedUser = User.initFromParseUser(ParseUser.getCurrentUser());
	    		loggedUser.position = _position;

	    		// Update stats
	        	ParseUser parseUser = ParseUser.getCurrentUser();        	
	        	// When tempStats.increment on the server stats returns true, the user is saved,
	        	// mainStats is rebuilt from the server, tempStats is cleared and both are stored.
	        	if (parseUser != null && Stats.tempStats.increment(parseUser.getParseObject("stats"))) {

	        		parseUser.saveEventually();
	        		Stats.mainStats = Stats.initFromParseObject(parseUser.getParseObject("stats"));
	        		Stats.tempStats.clear();
	        		
	        		Stats.mainStats.save(false);
	        		Stats.tempStats.save(true);
	        	}        	

	    	} else {

	    		// Without login or connection the local player appears as 'you' with mainStats.
	    		loggedUser = User.initWith(App.getLocalizedString(R.string.you), Stats.mainStats, _position);    				
	    	}

	    	// Build adapter
	    	ListView listView = (ListView)findViewById(R.id.rankingListView);
	    	listView.setAdapter(new RankingAdapter(this, list, loggedUser, _hasMore));

	    	listView.setSelectionFromTop(_currentScrollValue, _currentScrollTopValue);
	    	
	    	
	    } catch (Exception e) {
	    	
	    	e.printStackTrace();
    		FirebaseCrashlytics.getInstance().log(e.getMessage());	    	
	    }		

	}
	
	// ====================================
	// Ranking Load Result
	// ====================================

	enum RankingLoadResult {
		SUCCESS,
		ERROR_NO_CONNECTION,
		ERROR_GENERAL
	}

	// ====================================
	// OnUserSelectedDelegate
	// ====================================

	@Override
	public void onUserSelectedDelegate(User user) {

		if (user != null) {

			// An empty Facebook id means another player's profile; a match with the saved id, or
			// '-1', means the own one.
			ProfileActivity.isSelf = (Utils.isEmpty(user.getFacebookId())) ? false : 
				user.getFacebookId().equals(PreferencesManager.getFacebookId()) || 				
						  (user.getFacebookId().equals("-1"));

			// Both static fields are set before startActivity, since ProfileActivity reads them
			// while building its views.
			ProfileActivity.user = user;

			startActivity(new Intent(this, ProfileActivity.class));									

		}

	}
	
	// ====================================
	// OnExpandSelected
	// ====================================

	@Override
	public void onExpandSelected() {

		// Load next page
		_currentIndex++;		
		
		loadRanking();
		
	}	

	@Override
	public Activity getActivity() {

		return this;
	}

}
