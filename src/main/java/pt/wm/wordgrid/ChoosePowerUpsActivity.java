/*
 * Lets the player toggle three power-ups that cost 5 coins each before a game starts, and for
 * Facebook or Random multiplayer prepares the Parse "Match" object that the game screen uses. The
 * cost of the selected power-ups is kept as a pending difference that is shown on screen and
 * counted when checking whether the player can afford one. It is only applied to CoinsManager when
 * play is pressed, so backing out charges nothing. Selections live in static GameManager flags
 * that the game screen reads later. Match building runs in background AsyncTasks that clear
 * isLoadingGame when done, and doButtonPlay waits on that flag and then calls itself again.
 */
package pt.wm.wordgrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.walkme.wmads.WMAdManager;
import com.walkme.wmads.interfaces.IWMRewardVideoDelegate;
import com.walkme.wmads.networks.WMSuperAd;
import com.walkme.wmanalytics.WMAnalyticsManager;

import java.util.HashMap;
import java.util.Map;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.game.GameGenerator;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.objects.History;
import pt.wm.wordgrid.ui.adapters.GameAdapter;
import pt.wm.wordgrid.ui.dialogs.GeneralDialog;
import pt.wm.wordgrid.ui.dialogs.GenericDialog;
import pt.wm.wordgrid.ui.dialogs.GenericNoInterfaceDialog;
import pt.wm.wordgrid.ui.dialogs.GetCoinsDialog;
import pt.wm.wordgrid.utils.API;
import pt.wm.wordgrid.utils.CoinsManager;
import pt.wm.wordgrid.utils.Constants;
import pt.wm.wordgrid.utils.GameManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PopUp;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.TestConnection;
import pt.wm.wordgrid.utils.Utils;

public class ChoosePowerUpsActivity extends SuperActivity implements GeneralDialog.GeneralDialogInterface, IWMRewardVideoDelegate {

    /**
     * Sent to analytics as the origin of the level start. When it is null, doButtonPlay uses this
     * activity's simple class name instead.
     */
    public static String previousScreen = "";

    /**
     * The opponent for Facebook games. createFacebookGame stores it in the match and uses its
     * username and object id to find the match history, so it must be set before this screen opens
     * with the Facebook type.
     */
    public static ParseUser player2;

    /**
     * Static, so it keeps its value between launches of this screen. onCreate reads it to decide
     * whether to build a match now (Facebook), clear GameManager.game (Random) or leave the game
     * as it is (MyTurn, SinglePlayer).
     */
    public static GameType gameType = GameType.SinglePlayer;

    public enum GameType
    {
        Facebook,
        Random,
        MyTurn,
        SinglePlayer
    }

    /**
     * Each button shows whether its power-up is selected through its opacity: 1 when selected, 0.5
     * when not.
     */
    ImageButton moreTimeImageButton,
                doublePointsImageButton,
                hintsImageButton;

    /**
     * Set to true when a match build starts and set back to false when it ends or fails. The
     * waiting task in doButtonPlay polls it from another thread.
     */
    boolean isLoadingGame = false;

    /**
     * The pending coin change for the current selection, which goes 5 lower for each power-up
     * picked. Picking two gives -10, which is added to the displayed balance and to the
     * affordability checks, then committed in doButtonPlay.
     */
    int _currentCoinDifference = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_powerups);

        // Runs before setBattery and isMultiPlayer, which both read GameManager state.
        GameManager.init(true);

        setListeners();
        refreshView();

        moreTimeImageButton         = (ImageButton) findViewById(R.id.moreTimeImageButton);
        doublePointsImageButton     = (ImageButton) findViewById(R.id.doublePointsImageButton);
        hintsImageButton             = (ImageButton) findViewById(R.id.hintsImageButton);

        // Clicks are handled by the container views registered in setListeners. The image buttons
        // are made non-clickable so they do not take the touches meant for their containers.
        moreTimeImageButton.setClickable(false);
        doublePointsImageButton.setClickable(false);
        hintsImageButton.setClickable(false);

        // All three start at the half-opacity look that the toggle handlers use for an unselected
        // power-up.
        moreTimeImageButton.setAlpha(0.5f);
        doublePointsImageButton.setAlpha(0.5f);
        hintsImageButton.setAlpha(0.5f);

        setBattery();

        // Only Facebook and Random reach createMultiPlayerGame. For MyTurn and SinglePlayer,
        // GameManager.game is left untouched.
        if (GameManager.isMultiPlayer())
        {
            if (gameType != GameType.MyTurn &&
                gameType != GameType.SinglePlayer)
            {
                createMultiPlayerGame();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes the balance on return, for example after a store visit or a reward video.
        updateCoins();

        // The flag defaults to true and is cleared before the launch, so the tutorial opens only
        // once. It then opens above this screen after a 150 ms delay.
        if (PreferencesManager.getSavedValue("preferences_general_first_run_2", true))
        {
            PreferencesManager.saveValue("preferences_general_first_run_2", false);

            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    startActivity(new Intent(ChoosePowerUpsActivity.this, TutorialActivity.class));
                }
            }, 150);
        }
    }

    /**
     * The price labels are fixed at "5" to match the 5-coin cost that the toggle handlers check
     * and charge.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void refreshView()
    {
        ((TextView) findViewById(R.id.titleTextView)).setText(App.getLocalizedString(R.string.powerups));
        ((TextView) findViewById(R.id.boostYourGameTextView)).setText(App.getLocalizedString(R.string.choosePowerups));
        ((TextView) findViewById(R.id.playButtonTextView)).setText(App.getLocalizedString(R.string.continueToGame));

        ((TextView) findViewById(R.id.moreTimeCoinsValueTextView)).setText("5");
        ((TextView) findViewById(R.id.doublePointsCoinsValueTextView)).setText("5");
        ((TextView) findViewById(R.id.hintsCoinsValueTextView)).setText("5");

        updateCoins();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void updateCoins()
    {
        ((TextView) findViewById(R.id.coinsValueTextView)).setText(Utils.normalizeScoreForDisplay(CoinsManager.getCoins() + _currentCoinDifference));
    }

    @Override
    public void onClick(View view)
    {
        // Any id not listed in the switch below is ignored.
        if (view == null)
            return;

        int id = view.getId();

        switch (id)
        {
            case R.id.playButtonContainerLinearLayout:
                doButtonPlay();
                break;

            case R.id.backImageButton:
                doButtonBack();
                break;

            case R.id.coinsContainerLinearLayout:
                doButtonStore();
                break;

            case R.id.moreTimeContainer:
                doButtonMoreTime();
                break;

            case R.id.doublePointsContainer:
                doButtonDoublePoints();
                break;

            case R.id.hintsContainer:
                doButtonHints();
                break;
        }
    }

    private void setListeners()
    {
        findViewById(R.id.backImageButton).setOnClickListener(this);
        findViewById(R.id.coinsContainerLinearLayout).setOnClickListener(this);
        findViewById(R.id.moreTimeContainer).setOnClickListener(this);
        findViewById(R.id.doublePointsContainer).setOnClickListener(this);
        findViewById(R.id.hintsContainer).setOnClickListener(this);
        findViewById(R.id.playButtonContainerLinearLayout).setOnClickListener(this);
    }

    /**
     * Facebook games are built right away in the background. Random only clears the game, so that
     * doButtonPlay later sees null and calls createRandomGame. Other types match no case and do
     * nothing.
     */
    private void createMultiPlayerGame()
    {
        switch (gameType)
        {
            case Facebook:

                createFacebookGame();

                break;

            case Random:

                GameManager.game = null;

                break;
        }
    }

    private void createFacebookGame()
    {
        // Set before the task starts, so a play press in the meantime waits for the build to
        // finish.
        isLoadingGame = true;

        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params)
            {
                final ParseObject match = ParseObject.create("Match");

                match.put("player1", ParseUser.getCurrentUser());
                match.put("player2", player2);

                Game g = null;
                // Polls GameGenerator every 100 ms until it returns a board. The wait is on the
                // task's own monitor and nothing here notifies it, so it works only as a timed
                // pause.
                synchronized (this)
                {
                    while (g == null)
                    {
                        g = GameGenerator.getGame();

                        try
                        {
                            wait(100);

                        }
                        catch (Exception error)
                        {
                            error.printStackTrace();
                        }
                    }
                }

                match.put("board", g.getBoardJSONArray());
                match.put("bonus", GameAdapter.generateBonusJSONObject());
                match.put("words", g.getWordsJSONArray());
                match.put("totalWords", g.words.size());
                match.put("gameLock", 3);
                match.put("gameStatus", "waiting");
                match.put("language", PreferencesManager.getLanguageShort());

                // GameManager.game is assigned before the history is attached in either branch
                // below.
                GameManager.game = Game.initWithParseObject(match);

                // If this opponent's history is already cached, the match is completed without a
                // network call and loading ends at once.
                if (API.historyMap != null && API.historyMap.containsKey(player2.getString("username")) )
                {
                    match.put("history", API.historyMap.get(player2.getString("username")).history);

                    isLoadingGame = false;
                }
                else
                {
                    // Otherwise the history is fetched asynchronously. isLoadingGame stays true
                    // until the callback runs, which can happen after doInBackground has returned.
                    API.getHistoryForPlayers(ParseUser.getCurrentUser().getObjectId(), player2.getObjectId(), new FunctionCallback<Object>() {
                        @Override
                        public void done(Object result, ParseException e) {

                            if (e == null)
                            {
                                // Caches the fetched history under the opponent id, so later
                                // matches against this player skip the fetch.
                                History h = History.initWithHistory((ParseObject) result, ParseUser.getCurrentUser(), GameManager.game.player2);

                                if (API.historyMap == null)
                                {
                                    API.historyMap = new HashMap<>();
                                }

                                API.historyMap.put(h.getOpponentId(), h);

                                match.put("history", result);
                            }
                            else
                            {
                                e.printStackTrace();

                                // On failure the game is cleared, so doButtonPlay returns without
                                // starting a game. The warning dialog uses an interface whose
                                // handlers do nothing and only supplies this activity.
                                GameManager.game = null;

                                new GenericDialog(new GeneralDialog.GeneralDialogInterface() {
                                    @Override
                                    public void onOptionChosen(int i)
                                    {
                                    }

                                    @Override
                                    public void onClose()
                                    {
                                    }


                                    @Override
                                    public Activity getActivity()
                                    {
                                        return ChoosePowerUpsActivity.this;
                                    }

                                }, App.getLocalizedString(R.string.warning), App.getLocalizedString(R.string.errorGeneral), App.getLocalizedString(R.string.ok)).show();
                            }

                            // Cleared for both outcomes, which releases the wait loop in
                            // doButtonPlay.
                            isLoadingGame = false;
                        }
                    });
                }

                return null;
            }

            // Left empty because completion is signalled through isLoadingGame, which the callback
            // sets later.
            @Override
            protected void onPostExecute(Void aVoid)
            {

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks API.joinNewGame for a match in the player's language. If the returned match already has
     * a board, its history is cached and the match is wrapped as it is. Otherwise this device
     * generates the board, words and bonus and stores them on the match with status "waiting".
     */
    private void createRandomGame()
    {
        isLoadingGame = true;

        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params)
            {
                API.joinNewGame(ParseUser.getCurrentUser().getObjectId(),
                                                            PreferencesManager.getLanguageShort(), new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {

                        if (e == null)
                        {
                            ParseObject object   = (ParseObject) o;
                            Game g            = null;

                            if (object.get("board") != null)
                            {
                                History h = History.initWithHistory(object.getParseObject("history"), object.getParseUser("player1"), object.getParseUser("player2"));

                                if (API.historyMap == null)
                                {
                                    API.historyMap = new HashMap<>();
                                }

                                API.historyMap.put(h.getOpponentId(), h);

                                g = Game.initWithParseObject(object);
                            }
                            else
                            {
                                // Same 100 ms polling as in createFacebookGame until GameGenerator
                                // returns a board.
                                synchronized (this)
                                {
                                    while (g == null)
                                    {
                                        g = GameGenerator.getGame();

                                        try
                                        {
                                            wait(100);
                                        }
                                        catch (Exception error)
                                        {
                                            error.printStackTrace();
                                        }
                                    }
                                }

                                object.put("board", g.getBoardJSONArray());
                                object.put("bonus", GameAdapter.generateBonusJSONObject());
                                object.put("words", g.getWordsJSONArray());
                                object.put("totalWords", g.words.size());
                                object.put("gameStatus", "waiting");
                                object.put("language", PreferencesManager.getLanguageShort());

                                g = Game.initWithParseObject(object);
                            }

                            // The game is set before the flag is cleared. The waiting task in
                            // doButtonPlay then finds the game when it calls doButtonPlay again,
                            // instead of a null.
                            GameManager.game = g;
                            isLoadingGame = false;
                        }
                        else
                        {
                            e.printStackTrace();

                            // On failure the game stays null. Because gameType is still Random,
                            // the next call to doButtonPlay starts another join attempt.
                            GameManager.game = null;
                            isLoadingGame = false;
                        }
                    }
                });

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Leaves without committing _currentCoinDifference, so no coins are spent.
     */
    private void doButtonBack()
    {
        MediaUtils.playClick();

        finish();
    }

    private void doButtonStore()
    {
        MediaUtils.playClick();

        startActivity(new Intent(this, StoreActivity.class));
    }

    /**
     * Toggles the time power-up. Affordability is checked only when selecting, so deselecting is
     * always allowed. With 7 coins and one other power-up selected (difference -5), 7 - 5 = 2 is
     * below 5, so the get-coins dialog opens instead.
     */
    private void doButtonMoreTime()
    {
        if (!GameManager.selectedMoreTime)
        {
            // When Constants.CHEATER_MODE is on, 5 coins are added to the real balance before the
            // check.
            if (Constants.CHEATER_MODE) CoinsManager.addCoins(5);

            if (CoinsManager.getCoins() + _currentCoinDifference < 5)
            {
                showGetCoinsPopUp();

                return;
            }
        }

        // Flips the flag inside the call and picks the select or remove sound from the new value.
        MediaUtils.play(((GameManager.selectedMoreTime = !GameManager.selectedMoreTime)) ? MediaUtils.SOUND_TYPE.SoundTypeSelectPowerUp : MediaUtils.SOUND_TYPE.SoundTypeRemovePowerUp);

        // Selecting subtracts 5 and deselecting adds it back, so the difference goes 0 → -5 → 0.
        _currentCoinDifference += ((GameManager.selectedMoreTime) ? -1 : 1) * 5;

        moreTimeImageButton.setAlpha((GameManager.selectedMoreTime) ? 1f : 0.5f);

        setBattery();

        updateCoins();
    }

    /**
     * Same toggle and pricing rules as doButtonMoreTime, applied to selectedDoublePoints and its
     * button.
     */
    private void doButtonDoublePoints()
    {
        if (!GameManager.selectedDoublePoints)
        {
            if (Constants.CHEATER_MODE) CoinsManager.addCoins(5);

            if (CoinsManager.getCoins() + _currentCoinDifference < 5)
            {
                showGetCoinsPopUp();

                return;
            }
        }

        MediaUtils.play(((GameManager.selectedDoublePoints = !GameManager.selectedDoublePoints)) ? MediaUtils.SOUND_TYPE.SoundTypeSelectPowerUp : MediaUtils.SOUND_TYPE.SoundTypeRemovePowerUp);

        _currentCoinDifference += ((GameManager.selectedDoublePoints) ? -1 : 1) * 5;

        doublePointsImageButton.setAlpha((GameManager.selectedDoublePoints) ? 1f : 0.5f);

        setBattery();

        updateCoins();
    }

    /**
     * Same toggle and pricing rules as doButtonMoreTime, applied to selectedRevealWords and the
     * hints button.
     */
    private void doButtonHints()
    {
        if (!GameManager.selectedRevealWords)
        {
            if (Constants.CHEATER_MODE) CoinsManager.addCoins(5);

            if (CoinsManager.getCoins() + _currentCoinDifference < 5)
            {
                showGetCoinsPopUp();

                return;
            }
        }

        MediaUtils.play(((GameManager.selectedRevealWords = !GameManager.selectedRevealWords)) ? MediaUtils.SOUND_TYPE.SoundTypeSelectPowerUp : MediaUtils.SOUND_TYPE.SoundTypeRemovePowerUp);

        _currentCoinDifference += ((GameManager.selectedRevealWords) ? -1 : 1) * 5;

        hintsImageButton.setAlpha((GameManager.selectedRevealWords) ? 1f : 0.5f);

        setBattery();

        updateCoins();
    }

    /**
     * For multiplayer, a match that is still loading or a Random match not yet created makes this
     * method wait behind a progress dialog and then call itself again. Otherwise it copies the
     * selections onto the game, logs analytics, commits the coin difference and opens
     * GameActivity.
     */
    private void doButtonPlay()
    {
        if (GameManager.isMultiPlayer())
        {
            // Waits if a build is still running, or if a Random match has not been created yet.
            if (isLoadingGame || (gameType == GameType.Random && GameManager.game == null))
            {
                PopUp.showProgressDialog(this);

                if (gameType == GameType.Random && GameManager.game == null)
                {
                    createRandomGame();
                }

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        // Checks isLoadingGame every 100 ms on a pool thread, so the UI thread is
                        // never blocked.
                        synchronized (this)
                        {
                            while (isLoadingGame)
                            {
                                try
                                {
                                    wait(100);
                                }
                                catch (Exception error)
                                {
                                    error.printStackTrace();
                                }
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        PopUp.hideProgressDialog();

                        // Runs on the UI thread after loading ends and goes through all the checks
                        // again with the finished state.
                        doButtonPlay();
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                return;
            }

            // The game can be null here, for example after a failed history fetch; play then
            // stays on this screen and charges nothing.
            if (GameManager.game != null)
            {
                GameManager.game.hasTimerStopPowerUp    = GameManager.selectedMoreTime;
                GameManager.game.hasDoublePointsPowerUp = GameManager.selectedDoublePoints;
                GameManager.game.hasHintsPowerUp         = GameManager.selectedRevealWords;
            }
            else
            {
                return;
            }
        }

        // Sends one analytics event for each selected power-up.
        if (GameManager.selectedMoreTime)
        {
            WMAnalyticsManager.Companion.sendEvent("Power Ups", "Time Bonus", "-");
        }

        if (GameManager.selectedDoublePoints)
        {
            WMAnalyticsManager.Companion.sendEvent("Power Ups", "Double Up Bonus", "-");
        }

        if (GameManager.selectedRevealWords)
        {
            WMAnalyticsManager.Companion.sendEvent("Power Ups", "Reveal Bonus", "-");
        }

        // Records all three selections as "true" or "false" strings for the level-start log.
        Map<String, String> details = new HashMap<>();

        details.put("Time Bonus", GameManager.selectedMoreTime ? "true" : "false");
        details.put("Double Up Bonus", GameManager.selectedDoublePoints ? "true" : "false");
        details.put("Reveal Bonus", GameManager.selectedRevealWords ? "true" : "false");

        WMAnalyticsManager.Companion.logLevelStart("Level", previousScreen == null ? this.getClass().getSimpleName() : previousScreen, details);

        // The difference is zeroed before it is added to the real balance. Otherwise updateCoins
        // would subtract it a second time. For two power-ups, -10 is committed.
        final int coins = _currentCoinDifference;

        _currentCoinDifference = 0;

        CoinsManager.addCoins(coins, false, false);

        startActivity(new Intent(this, GameActivity.class));

        // Closes this screen, so going back from the game does not return here.
        finish();
    }

    /**
     * Counts the selected power-ups, 0 to 3, and shows the matching battery image: 0 empty, 1
     * medium, 2 semifull, 3 full.
     */
    private void setBattery()
    {
        int count = 0;

        if (GameManager.selectedMoreTime)
            count++;

        if (GameManager.selectedDoublePoints)
            count++;

        if (GameManager.selectedRevealWords)
            count++;

        int resourceId = R.drawable.img_battery_empty;

        switch (count)
        {
            // Shares the empty image. No count outside 0–3 can reach it.
            default:
            case 0:
                resourceId = R.drawable.img_battery_empty;
                break;

            case 1:
                resourceId = R.drawable.img_battery_medium;
                break;

            case 2:
                resourceId = R.drawable.img_battery_semifull;
                break;

            case 3:
                resourceId = R.drawable.img_battery_full;
                break;
        }

        ((ImageView) findViewById(R.id.batteryImageView)).setImageResource(resourceId);
    }

    private void showGetCoinsPopUp()
    {
        (new GetCoinsDialog(this)).show();
    }

    @Override
    public void onOptionChosen(int i)
    {
        // Option 0 shows a reward video with this activity as its delegate if one is ready. If
        // not, it shows a no-connection warning or a video-not-available warning, depending on
        // TestConnection.
        if (i == 0) // watch video
        {
            if (WMAdManager.Companion.checkRewardVideoForZone(WMSuperAd.WMAdsLocation.VideoDefault, false))
            {
                WMAdManager.Companion.showRewardVideoWithDelegate(this, WMSuperAd.WMAdsLocation.VideoDefault);
            }
            else if (!TestConnection.test())
            {
                new GenericNoInterfaceDialog(this, App.getLocalizedString(R.string.warning),
                                                    App.getLocalizedString(R.string.errorNeedConnection),
                                                    App.getLocalizedString(R.string.ok)).show();
            }
            else
            {
                new GenericNoInterfaceDialog(this, App.getLocalizedString(R.string.warning),
                                                    App.getLocalizedString(R.string.errorVideoNotAvaiable),
                                                    App.getLocalizedString(R.string.ok)).show();
            }

        }
        else if (i == 1) // buy packs
        {
            // Option 1 opens the store to buy coin packs.
            startActivity(new Intent(this, StoreActivity.class));
        }
    }

    @Override
    public void onClose()
    {
    }

    @Override
    public void onVideoError()
    {
        new GenericNoInterfaceDialog(this, App.getLocalizedString(R.string.warning),
                                            App.getLocalizedString(R.string.errorGeneral),
                                            App.getLocalizedString(R.string.ok)).show();
    }

    @Override
    public void rewardVideoGiveReward(boolean b) {
        // Grants 5 coins, the price of one power-up, only when the reward flag is true, and
        // updates the balance shown.
        if (b)
        {
            CoinsManager.addCoins(5);
            updateCoins();
        }
    }

    @Override
    public void videoDidHide()
    {
    }

    @Override
    public void onWillDisplayRewardVideo() {

    }

    @Override
    public void onWillStartRewardVideo() {

    }

    /**
     * Gives dialogs and the ad delegate this activity to show on.
     */
    @Override
    public Activity getActivity()
    {
        return ChoosePowerUpsActivity.this;
    }

    @Override
    public Activity getActivityContext()
    {
        return ChoosePowerUpsActivity.this;
    }


}
