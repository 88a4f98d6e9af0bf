/*
 * Shows the current user's multiplayer games. They are fetched from Parse, sorted into sections 0
 * (my turn), 1 (their turn) and 2 (finished), and displayed in a sticky-header list. A load runs
 * loadDataFromParse, then API.getAllGames, then buildGameList, then reloadList, which gives the
 * adapter a copy of the section map. Loads start in onCreate, on swipe-to-refresh, on resume when
 * API.shouldUpdateMatches is set, on a package-named notification broadcast, and after a Facebook
 * login. _isUpdating keeps loads from overlapping, and _didCloseActivity stops late results from
 * touching a closing screen. The activity is also the dialog interface: in the accept-challenge
 * dialog, option 0 plays the turn and option 1 rejects the match.
 */
package pt.wm.wordgrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.walkme.wmanalytics.WMAnalyticsManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.objects.History;
import pt.wm.wordgrid.ui.adapters.MultiplayerListAdapter;
import pt.wm.wordgrid.ui.dialogs.AcceptChallengeDialog;
import pt.wm.wordgrid.ui.dialogs.GeneralDialog;
import pt.wm.wordgrid.ui.dialogs.GenericDialog;
import pt.wm.wordgrid.utils.API;
import pt.wm.wordgrid.utils.FacebookManager;
import pt.wm.wordgrid.utils.GameManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PopUp;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.TestConnection;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MultiplayerActivity extends SuperActivity implements MultiplayerListAdapter.OnMultiPlayerItemSelected, GeneralDialog.GeneralDialogInterface, FacebookManager.FacebookLoginDelegate {
    /*** ATTRIBUTES ***/
    HashMap<Integer, ArrayList<Game>> _games;
    /**
     * Set once in buildListView; reloadList replaces its adapter on every refresh.
     */
    StickyListHeadersListView _listView;
    /**
     * Set to true at the start of loadDataFromParse and cleared by reloadList, the error callback
     * or the no-connection branch; while it is true, new load requests are dropped.
     */
    boolean _isUpdating = false;
    /**
     * Set by the back button and the system back press. reloadList, buildGameList and the network
     * callback check it so they skip their work after the user has left.
     */
    boolean _didCloseActivity = false;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    BroadcastReceiver _updateBroadcast;

    /*** LIFECYCLE ***/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplayer);

        _updateBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive during a load or while the activity is not resumed are
                // dropped; coming back later reloads only if API.shouldUpdateMatches was set.
                if (!_isUpdating && isResumed) {
                    loadDataFromParse();
                }
            }
        };
        // The action is the package name plus "_parse_notification_received", so only broadcasts
        // sent with that exact string trigger a reload.
        registerReceiver(_updateBroadcast, new IntentFilter(getPackageName() + "_parse_notification_received"));

        // The list must exist before the first load, because reloadList sets its adapter on
        // _listView.
        buildListView();
        setListeners();
        loadDataFromParse();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (API.shouldUpdateMatches) {
            // The shared flag is cleared before loading, so one request causes one reload even if
            // the user resumes again.
            API.shouldUpdateMatches = false;
            loadDataFromParse();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the try keeps onDestroy from crashing in that case.
        try {
            if (_updateBroadcast != null) {
                unregisterReceiver(_updateBroadcast);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.backButtonImageViewButton:
                doButtonBack();
                break;
            case R.id.challengeAFriendButtonContainerLinearLayout:
                doButtonChallengeAFriend();
                break;
            case R.id.randomOpponentButtonContainerLinearLayout:
                doButtonRandomChallenge();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The activity is marked closed before the back press finishes it, so a network result
        // that arrives afterwards is ignored.
        _didCloseActivity = true;

        super.onBackPressed();
    }

    /*** PRIVATES ***/
    private void setListeners() {
        ((SwipeRefreshLayout)this.findViewById(R.id.multiplayerSwipeRefreshLayout)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((SwipeRefreshLayout)MultiplayerActivity.this.findViewById(R.id.multiplayerSwipeRefreshLayout)).setRefreshing(false);
                loadDataFromParse();
            }
        });

        this.findViewById(R.id.backButtonImageViewButton).setOnClickListener(this);
        this.findViewById(R.id.challengeAFriendButtonContainerLinearLayout).setOnClickListener(this);
        this.findViewById(R.id.randomOpponentButtonContainerLinearLayout).setOnClickListener(this);
    }

    @SuppressLint("InflateParams")
    private void buildListView() {
        _listView = this.findViewById(R.id.multiplayerGamesListView);
        // The header is inflated without a parent, hence the lint suppression. reloadList then
        // shows three empty sections until data arrives.
        _listView.addHeaderView(getLayoutInflater().inflate(R.layout.header_multiplayer, null));
        reloadList();
    }

    private void reloadList() {
        if (_didCloseActivity) {
            return;
        }

        try {
            // Makes sure keys 0, 1 and 2 all exist, so the adapter always gets three sections. On
            // the first call _games is null and becomes a map with three empty lists.
            if (_games == null || _games.size() < 3) {
                if (_games == null) {
                    _games = new HashMap<>();
                }

                if (!_games.containsKey(0)) {
                    _games.put(0, new ArrayList<Game>());
                }

                if (!_games.containsKey(1)) {
                    _games.put(1, new ArrayList<Game>());
                }

                if (!_games.containsKey(2)) {
                    _games.put(2, new ArrayList<Game>());
                }
            }

            // HashMap.clone is shallow: lists put into _games later do not reach this adapter, but
            // changes inside the existing lists are shared with it.
            MultiplayerListAdapter adapter = new MultiplayerListAdapter(this, (HashMap<Integer, ArrayList<Game>>)_games.clone());
            _listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reaching here ends the update cycle, so the next swipe, broadcast or resume can start a
        // new load.
        _isUpdating = false;
    }

    private void loadDataFromParse() {
        if (_isUpdating) {
            return;
        }

        _isUpdating = true;

        // The progress overlay starts below the top bar and fills the rest of the screen. With a
        // separator of 2 px and a bar of 100 px on a 1920 px screen, it starts at 102 px and is
        // 1818 px tall.
        if (TestConnection.test()) {
            int separatorHeight = getResources().getDimensionPixelSize(R.dimen.separatorHeight);
            int marginTop = separatorHeight + getResources().getDimensionPixelSize(R.dimen.barHeightMedium);
            int height = getResources().getDisplayMetrics().heightPixels - marginTop;

            PopUp.buildProgressView(this, getWindow(), marginTop, height);

            // The fetch is asynchronous. The overlay is always removed first; then a closed
            // activity skips the rest, success stores the list in the shared API.matches and
            // rebuilds the sections, and an error clears the flag and shows a warning.
            API.getAllGames(ParseUser.getCurrentUser().getObjectId(), new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    try {
                        PopUp.removeProgressView(getWindow());

                        if (_didCloseActivity) {
                            return;
                        }

                        if (e == null) {
                            API.matches = (ArrayList<ParseObject>) object;
                            buildGameList(API.matches);
                            reloadList();
                        } else {
                            e.printStackTrace();
                            _isUpdating = false;

                            new GenericDialog((Activity) MultiplayerActivity.this, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorGeneral),
                                    App.getLocalizedString(R.string.ok)).show();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        } else {
            // With no connection nothing is fetched, so the flag is cleared at once and a warning
            // is shown.
            _isUpdating = false;

            try {
                new GenericDialog((Activity) this, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorNeedConnection),
                        App.getLocalizedString(R.string.ok)).show();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    private void buildGameList(ArrayList<ParseObject> games) {
        if (_didCloseActivity) {
            return;
        }

        try {
            ArrayList<Game> myTurnList = new ArrayList<>();
            ArrayList<Game> theirTurnList = new ArrayList<>();
            ArrayList<Game> gameOverList = new ArrayList<>();
            HashMap<String, History> historyMap = new HashMap<>();

            // A finished game goes to section 2. An unfinished game where the current user is
            // player 1 goes to section 1 (their turn), and every other unfinished game goes to
            // section 0 (my turn).
            for (ParseObject object : games) {
                Game game = Game.initWithParseObject(object);
                ParseObject historyObject = object.getParseObject("history");

                if (game.isFinished) {
                    gameOverList.add(game);
                } else if (game.amPlayer1) {
                    theirTurnList.add(game);
                } else {
                    myTurnList.add(game);
                }

                // Histories are keyed by opponent id. Only the first one seen for each opponent is
                // kept, and the resulting map replaces API.historyMap as a whole.
                if (historyObject != null) {
                    History history = History.initWithHistory(historyObject, ParseUser.getCurrentUser(), game.player2);

                    if (!historyMap.containsKey(history.getOpponentId())) {
                        historyMap.put(history.getOpponentId(), history);
                    }
                }
            }

            // New lists replace the old ones under the same keys, so the three-section invariant
            // that reloadList relies on holds.
            _games.put(0, myTurnList);
            _games.put(1, theirTurnList);
            _games.put(2, gameOverList);
            API.historyMap = historyMap;

            reloadList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*** BUTTON INTERACTIONS ***/
    private void doButtonChallengeAFriend() {
        // Anonymous users are offered Facebook login instead. Option 0 starts it with this
        // activity as delegate, and a successful result reloads the games through
        // onFacebookLoginResult.
        GameManager.game = null;
        MediaUtils.playClick();

        if (PreferencesManager.hasAnonymousLogin()) {
            new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                @Override
                public void onOptionChosen(int index) {
                    if (index == 0) {
                        FacebookManager.login(MultiplayerActivity.this);
                    }
                }

                @Override
                public Activity getActivity() {
                    return MultiplayerActivity.this;
                }

                @Override
                public void onClose() {

                }
            }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorNeedFacebookLogin),
                    App.getLocalizedString(R.string.login)).show();
        } else {
            Intent intent = new Intent(MultiplayerActivity.this, ChallengeAFriendActivity.class);
            startActivity(intent);
        }


    }

    private void doButtonRandomChallenge() {
        MediaUtils.playClick();

        // The game and the power-up screen's static fields are reset so no earlier match or
        // opponent is carried into the random challenge.
        GameManager.game = null;
        ChoosePowerUpsActivity.gameType = ChoosePowerUpsActivity.GameType.Random;
        ChoosePowerUpsActivity.player2 = null;
        ChoosePowerUpsActivity.previousScreen = getClass().getSimpleName();

        Intent intent = new Intent(MultiplayerActivity.this, ChoosePowerUpsActivity.class);
        startActivity(intent);
    }

    private void doButtonBack() {
        MediaUtils.playClick();
        _didCloseActivity = true;

        finish();
    }

    /*** DELEGATES ***/
    @Override
    public void onHistorySelected(History history) {
        if (history != null) {
            // ChallengeSummaryActivity reads the selected history from GameManager.history, not
            // from the Intent.
            GameManager.history = history;
            Intent intent = new Intent(this, ChallengeSummaryActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onGameSelected(Game game) {
        if (game != null) {
            GameManager.game = game;

            // Section 0 (my turn) opens the accept dialog, and its answer comes back to
            // onOptionChosen with GameManager.game already set. Games in the other sections open
            // the summary screen.
            if (game.getSection() == 0) {
                AcceptChallengeDialog dialog = new AcceptChallengeDialog(this);
                dialog.show();
            } else {
                Intent intent = new Intent(MultiplayerActivity.this, MultiplayerGameSummaryActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onOptionChosen(int index) {
        // Option 0 plays the chosen match as a MyTurn game. Option 1 marks the match "rejected"
        // and saves it with Parse's saveEventually, which waits for connectivity. It then removes
        // the game from the my-turn list and redraws the list without fetching from the server.
        if (index == 0) {
            GameManager.gameType = GameManager.GameType.MULTIPLAYER;
            ChoosePowerUpsActivity.gameType = ChoosePowerUpsActivity.GameType.MyTurn;
            ChoosePowerUpsActivity.player2 = null;
            ChoosePowerUpsActivity.previousScreen = this.getClass().getSimpleName();

            Intent intent = new Intent(this, ChoosePowerUpsActivity.class);
            startActivity(intent);
        } else if (index == 1) {
            GameManager.game.match.put("gameStatus", "rejected");
            GameManager.game.match.saveEventually();
            _games.get(0).remove(GameManager.game);
            GameManager.game = null;
            reloadList();
        }
    }

    @Override
    public void onFacebookLoginResult(boolean success, JSONObject json) {
        // A successful Facebook login is stored and the games are reloaded. A failure logs out,
        // records a failed Facebook login for analytics and shows a general error.
        if (success && json != null && json.has("id")) {
            PreferencesManager.login(json.optString("id", "-1"), json.optString("name", ""));
            this.loadDataFromParse();
        } else {
            PreferencesManager.logout(true);
            WMAnalyticsManager.Companion.logLogInWithMethod("Facebook", false, null);

            new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                @Override
                public Activity getActivity() {
                    return MultiplayerActivity.this;
                }

                @Override
                public void onClose() {

                }

                @Override
                public void onOptionChosen(int index) {

                }

            }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorGeneral),
                    App.getLocalizedString(R.string.ok)).show();
        }
    }

    /**
     * Closing the accept-challenge dialog needs no action: the game list stays as it is.
     */
    @Override
    public void onClose() {

    }

    @Override
    public Activity getActivity() {
        // Gives dialogs and FacebookManager this activity as their context.
        return this;
    }
}
