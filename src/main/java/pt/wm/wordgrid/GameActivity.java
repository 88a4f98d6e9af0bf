/*
 * Runs one timed round of a letter-grid word game, from obtaining the Game and laying out the
 * board to handing the result to the final screen. The Game comes either from GameManager directly
 * (multiplayer) or from a background task that polls the generator. The player drags one finger
 * across adjacent letters: onTouch feeds touchesBegan, touchesMoved and touchesEnded, which grow
 * _selectedCharacters. setSelectionText() renders the current word and its live score, and
 * checkAndClearSelection() validates, scores and resets the selection on release. A 100 ms polling
 * loop in updateTimer derives the remaining time from a start timestamp stored in preferences;
 * pause and continueGame shift that timestamp so paused spans are excluded, and three one-shot
 * power-ups change the flags that the timer and the scoring read.
 */
package pt.wm.wordgrid;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.walkme.wmads.WMAdManager;
import com.walkme.wmads.networks.WMSuperAd;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.game.GameGenerator;
import pt.wm.wordgrid.game.WordFinder;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.ui.adapters.GameAdapter;
import pt.wm.wordgrid.ui.animation.Animation;
import pt.wm.wordgrid.ui.animation.AnimationListener;
import pt.wm.wordgrid.ui.animation.ScaleInAnimation;
import pt.wm.wordgrid.ui.animation.ShakeAnimation;
import pt.wm.wordgrid.ui.dialogs.GeneralDialog;
import pt.wm.wordgrid.ui.dialogs.PauseDialog;
import pt.wm.wordgrid.ui.views.game.CongratulationsTextView;
import pt.wm.wordgrid.ui.views.game.ItemGridLetter;
import pt.wm.wordgrid.ui.views.game.NoTouchPathGridView;
import pt.wm.wordgrid.ui.views.game.ProgressLinearLayout;
import pt.wm.wordgrid.utils.CoinsManager;
import pt.wm.wordgrid.utils.GameManager;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PopUp;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.Utils;

public class GameActivity extends SuperActivity implements View.OnTouchListener
{
    /**
     * Round length in milliseconds (120 000). It is also the progress bar's maximum, so bar
     * progress is simply the remaining milliseconds.
     */
    public static long TOTAL_GAME_TIME = (long)(120 * 1E3);
    /**
     * This is also the threshold below which any unused power-ups fire on their own (20 000 ms
     * remaining), and the amount the extra-time power-up adds to the round.
     */
    public static long POWER_UP_TIME = (long)(20 * 1E3); // Power-up usage time
    /**
     * Duration in milliseconds, and below it the overshoot tension, of the pop-in animation played
     * when the live word score label first appears.
     */
    public static long TEMP_POINTS_TIME = 100;
    public static float TEMP_POINTS_OVERSHOOT = 2.0f;

    /**
     * Besides the explosion, 1.5 times this value (900 ms) is the delay after the intro animation
     * before the clock starts, and the delay after the explosion before the final screen opens.
     */
    public static long END_GAME_EXPLOSION_TIME = 600;
    public static int END_GAME_NUMBER_OF_SHAKES = 1;
    /**
     * Half the explosion time, which is 300 ms for the single end-of-game shake.
     */
    public static long END_GAME_SHAKE_TIME = END_GAME_EXPLOSION_TIME / 2;

    /**
     * Master gate for touches, scoring, the pause and store buttons and the power-ups. It is false
     * during loading and the intro, while paused, and after the round ends.
     */
    boolean _isInteractionEnabled = false;
    /**
     * Set by the pause dialog's quit options and copied to FinalScreenActivity.didQuit when the
     * final screen is opened.
     */
    boolean _isQuit = false;
    /**
     * Makes endGame run once, even though both the timer and the pause dialog can reach it.
     */
    boolean _didEnd = false;

    /**
     * Read by both score calculations; while true, a word's points are doubled after the word
     * multipliers are applied.
     */
    boolean _doublePointsActive = false;
    boolean _revealPowerUpActive = false;
    /**
     * Lets the automatic firing of the power-ups at 20 s remaining happen only once per round.
     */
    boolean _didActivateAllPowerUps = false;

    /**
     * Id of the only pointer being followed; -1 means no finger is down, so the next ACTION_DOWN
     * claims it.
     */
    int _currentPointerId = -1;
    /**
     * Last letter added to the selection. touchesMoved only accepts a new letter that isNextTo
     * this one, and release resets it.
     */
    ItemGridLetter _lastTouched = null;

    /**
     * Word currently shown by the hint power-up, together with its grid cells; null when no hint
     * is showing.
     */
    WordObj _currentRevealedWord = null;
    ItemGridLetter _currentSelectedLetter = null;

    /**
     * Letters in the order they were dragged. Both score calculations walk it, and the path view
     * draws it.
     */
    ArrayList<ItemGridLetter> _selectedCharacters = new ArrayList<>();
    GridView _gridView;
    GameAdapter _gameAdapter;

    int _currentScore = 0;
    /**
     * Base that the timer subtracts elapsed time from. It starts at TOTAL_GAME_TIME and grows by
     * POWER_UP_TIME when extra time is used.
     */
    long _currentTotalGameTime = TOTAL_GAME_TIME;
    ProgressBar _progressBar;
    /**
     * True between pause() and a successful continueGame(); it stops the timer loop from
     * rescheduling itself.
     */
    boolean _timePaused = false;
    /**
     * True while the pause dialog is showing, so that onResume (for example after returning from
     * the store) does not resume the round behind the dialog.
     */
    boolean _isPausedPopUpOpen = false;
    boolean _hasPlayed10SecWarning = false;
    /**
     * Cleared by pause() because pause stops the background music, so the countdown track starts
     * again after resuming under 10 s.
     */
    boolean _hasStartedCountdown = false;

    Shimmer _shimmerAnimation;
    ShimmerTextView _readyTextView;
    /**
     * When the "ready" shimmer began; startGame keeps it visible for at least 2000 ms from this
     * moment.
     */
    long _shimmerStartTime;

    /**
     * Shared game state: board, word list, found words, score and power-up availability. It is
     * handed back through GameManager.game at the end.
     */
    Game _game;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the views must exist before buildUI and the listeners, and loadWords
        // starts the ready sequence and the fetching of the board.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        buildUI();

        setListeners();

        loadWords();

        // Preloads full-screen ads for the default location while the board is being prepared.
        WMAdManager.Companion.loadFullScreenAds(this, WMSuperAd.WMAdsLocation.FullScreenDefault);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // continueGame does nothing unless the round is paused and no pause dialog is open.
        // updateCoins refreshes the header after a possible store visit.
        continueGame();
        updateStrings();
        updateCoins();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The guard avoids pausing twice. doButtonPause also does nothing before the clock has
        // started or after the round has ended, because interaction is disabled then.
        if (!_timePaused)
        {
            doButtonPause();
        }
    }

    @Override
    public void onBackPressed()
    {
        // The back button never leaves directly; it opens the pause dialog, whose options decide
        // whether to continue or quit.
        doButtonPause();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches header and power-up taps by view id. Ids not listed here are ignored.
        if (v == null)
        {
            return;
        }

        switch (v.getId())
        {
            case R.id.timerContainerLinearLayout:
            {
                doButtonPause();

                break;
            }

            case R.id.coinsContainerLinearLayout:
            {
                doButtonStore();

                break;
            }

            case R.id.moreTimeButtonContainerLinearLayout:
            {
                doButtonPowerUpStopTimer();

                break;
            }

            case R.id.doublePointsButtonContainerLinearLayout:
            {
                doButtonPowerUpDoublePoints();

                break;
            }

            case R.id.hintsButtonContainerLinearLayout:
            {
                doButtonPowerUpHints();

                break;
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void buildUI()
    {
        // The hint and live-score labels start transparent; setSelectionText fades the score label
        // in once a word has points.
        findViewById(R.id.hintWordTextView).setAlpha(0);
        findViewById(R.id.pointsCurrentWordTextView).setAlpha(0);
        _progressBar = findViewById(R.id.timerProgressBar);
        // The bar counts milliseconds, so updateProgressBar can set the remaining time almost
        // directly.
        _progressBar.setMax((int) TOTAL_GAME_TIME);

        findViewById(R.id.moreTimeButtonContainerLinearLayout).setEnabled(GameManager.selectedMoreTime);
        findViewById(R.id.moreTimeButtonContainerLinearLayout).setAlpha(GameManager.selectedMoreTime ? 1.0f : 0.5f);

        findViewById(R.id.doublePointsButtonContainerLinearLayout).setEnabled(GameManager.selectedDoublePoints);
        findViewById(R.id.doublePointsButtonContainerLinearLayout).setAlpha(GameManager.selectedDoublePoints ? 1.0f : 0.5f);

        findViewById(R.id.hintsButtonContainerLinearLayout).setEnabled(GameManager.selectedRevealWords);
        findViewById(R.id.hintsButtonContainerLinearLayout).setAlpha(GameManager.selectedRevealWords ? 1.0f : 0.5f);
    }

    private void setListeners()
    {
        // Touches are taken on the window's root view rather than the grid, so a drag keeps being
        // tracked when it wanders outside the board.
        getWindow().getDecorView().getRootView().setOnTouchListener(this);

        // Header
        findViewById(R.id.timerContainerLinearLayout).setOnClickListener(this);
        // Header taps go to onClick: the timer opens the pause dialog and the coins open the
        // store.
        findViewById(R.id.coinsContainerLinearLayout).setOnClickListener(this);

        // Powerups
        findViewById(R.id.moreTimeButtonContainerLinearLayout).setOnClickListener(GameManager.selectedMoreTime ? this : null);
        // Power-ups that were not chosen get no listener at all, so their taps never reach
        // onClick.
        findViewById(R.id.doublePointsButtonContainerLinearLayout).setOnClickListener(GameManager.selectedDoublePoints ? this : null);
        findViewById(R.id.hintsButtonContainerLinearLayout).setOnClickListener(GameManager.selectedRevealWords ? this : null);
    }

    /**
     * Reapplies the localized labels on each resume, because the localized strings come from App
     * at runtime.
     */
    private void updateStrings()
    {
        ((TextView)findViewById(R.id.pointsLabelTextView)).setText(App.getLocalizedString(R.string.points));
        ((TextView)findViewById(R.id.readyTextView)).setText(App.getLocalizedString(R.string.ready));
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void updateCoins()
    {
        ((TextView)findViewById(R.id.coinsValueTextView)).setText(Utils.normalizeScoreForDisplay(CoinsManager.getCoins()));
    }

    /**
     * Points are dropped once interaction is disabled, so a word released as the round ends never
     * counts.
     */
    private void addScore(int points)
    {
        if (!_isInteractionEnabled)
        {
            return;
        }

        setScore(_currentScore + points);
    }

    @SuppressLint("SetTextI18n")
    private void setScore(int score)
    {
        _currentScore = score;

        if (_game != null)
        {
            _game.score = score;
        }

        ((TextView)findViewById(R.id.pointsValueTextView)).setText(Utils.normalizeScoreForDisplay(_currentScore));
    }

    /**
     * With startGame true it only resets the display to the full round. Otherwise it is one tick
     * of a self-rescheduling 100 ms loop that stops while paused, before the clock starts, and at
     * zero.
     */
    private void updateTimer(boolean startGame)
    {
        if (startGame)
        {
            _currentTotalGameTime = TOTAL_GAME_TIME;
            ((TextView)findViewById(R.id.timerValueTextView)).setText(Utils.timeToString(_currentTotalGameTime));
            _progressBar.setProgress((int) _currentTotalGameTime);
        }
        else
        {
            if (!_isInteractionEnabled || _timePaused)
            {
                return;
            }

            // If no start time was stored, the current time is used, which makes elapsed time 0
            // for this tick.
            long startTime = PreferencesManager.getSavedValue("preferences_game_start_time", System.currentTimeMillis());
            // Example: round 120 000 ms, start stored at T, now T+100 000, so 20 000 ms remain.
            // With extra time used, the base is 140 000 and 40 000 ms remain.
            long currentGameTime = _currentTotalGameTime - (System.currentTimeMillis() - startTime);

            if (currentGameTime >= 0)
            {
                if (!_didActivateAllPowerUps)
                {
                    // Fires the three power-up actions. Each one works only if the Game still
                    // holds it and otherwise returns without doing anything.
                    if (currentGameTime <= POWER_UP_TIME)
                    {
                        _didActivateAllPowerUps = true;

                        doButtonPowerUpStopTimer();
                        doButtonPowerUpDoublePoints();
                        doButtonPowerUpHints();
                    }
                }

                if (!_hasPlayed10SecWarning)
                {
                    // The warning sound and the countdown music use the same 10 000 ms threshold
                    // but separate flags, because only the music flag is reset by pause().
                    if (currentGameTime <= 10 * 1E3)
                    {
                        _hasPlayed10SecWarning = true;
                        MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeLast10Seconds);
                    }
                }

                if (!_hasStartedCountdown)
                {
                    if (currentGameTime <= 10 * 1E3)
                    {
                        _hasStartedCountdown = true;
                        MediaUtils.playBg(R.raw.final_countdown);
                    }
                }

                // Only non-negative times are drawn, so the label never shows a negative value;
                // the last tick can still reach endGame below.
                updateProgressBar(currentGameTime);
                ((TextView)findViewById(R.id.timerValueTextView)).setText(Utils.timeToString(currentGameTime));
            }

            // Exactly 0 remaining also ends the round rather than scheduling another tick.
            if (currentGameTime > 0)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        updateTimer(false);
                    }
                }, 100);
            }
            else
            {
                endGame();
            }
        }
    }

    /**
     * Resets the timer, score and selection display, starts the "ready" shimmer, and then gets a
     * Game, either at once or on a background thread. Both routes end in drawLetterLayout.
     */
    private void loadWords()
    {
        updateTimer(true);
        setScore(0);
        // Passing null replaces the selection list; the overload with no argument then redraws the
        // empty word and score.
        setSelectionText(null); // Clear selected characters

        setSelectionText();

        _gridView = findViewById(R.id.gameBoardGridView);
        _gridView.setAlpha(0f);
        // The reference is dropped after the grid is hidden, so drawLetterLayout takes its
        // measuring branch and looks the view up again.
        _gridView = null;

        _readyTextView = findViewById(R.id.readyTextView);
        _shimmerAnimation = new Shimmer();
        _shimmerAnimation.start(_readyTextView);
        MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeReady);
        _shimmerStartTime = System.currentTimeMillis();

        // Stays up until drawLetterLayout, or until the background load fails and the activity
        // finishes.
        PopUp.showProgressDialog(this);

        // A multiplayer game arrives already built, with its board and modifiers, so it is drawn
        // without background loading and without copying the power-up choices.
        if ((GameManager.game != null) && GameManager.isMultiPlayer())
        {
            _game = GameManager.game;
            drawLetterLayout();
        }
        else
        {
            // Polls off the UI thread because the generator may still be building the game;
            // onPostExecute then continues on the UI thread.
            new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(Void... params)
                {
                    try
                    {
                        // wait() needs the object's monitor, so the block synchronizes on the task
                        // object itself, which is also the object waited on.
                        synchronized(this)
                        {
                            ///////////////////////////////////////////////////////////////////////////////////////////////////////////
                            // We have to wait for the game to be loaded asynchronously on the GameGenerator since we need this game //
                            ///////////////////////////////////////////////////////////////////////////////////////////////////////////

                            boolean isGameReady = false;
                            // A game already placed in GameManager is used first; otherwise the
                            // generator is asked on each pass.
                            Game newGame = GameManager.game;

                            while (!isGameReady)
                            {
                                // If it was not set at the beginning we check again
                                if (newGame == null)
                                {
                                    newGame = GameGenerator.getGame();
                                }

                                if (newGame == null)
                                {
                                    try
                                    {
                                        // Sleeps in 100 ms steps until the generator returns a
                                        // game. There is no limit on the number of steps.
                                        wait(100);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                {
                                    isGameReady = true;
                                }
                            }

                            // The solver reads the cached dictionary, so it is loaded first.
                            WordFinder.dictionaryForLanguage(PreferencesManager.getLanguageShort());

                            // Load words into game object
                            newGame.loadWords();

                            // Assigned on the background thread before onPostExecute reads it on
                            // the UI thread.
                            _game = newGame;

                            // The power-ups chosen in the menu become one-shot flags on the Game,
                            // which the power-up buttons clear when used.
                            _game.hasDoublePointsPowerUp = GameManager.selectedDoublePoints;
                            _game.hasHintsPowerUp = GameManager.selectedRevealWords;
                            _game.hasTimerStopPowerUp = GameManager.selectedMoreTime;
                        }

                        return true;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Reached when loading the dictionary or the words throws; onPostExecute then
                    // closes the activity.
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result)
                {
                    if (result)
                    {
                        drawLetterLayout();
                    }
                    else
                    {
                        // Without a game there is nothing to draw, so the spinner is removed and
                        // the activity closes.
                        PopUp.hideProgressDialog();
                        finish();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void drawLetterLayout()
    {
        // Hidden here because both load routes end in this method.
        PopUp.hideProgressDialog();

        if (_game != null && _game.board != null)
        {
            // Letter modifiers are passed only in multiplayer; a single-player board gets null.
            _gameAdapter = new GameAdapter(GameActivity.this, _game.board, GameManager.isMultiPlayer() ? _game.letterModifiers : null);

            // With a grid already bound, the adapter is swapped in and the intro starts at once,
            // without resizing.
            if (_gridView != null)
            {
                _gridView.setAdapter(_gameAdapter);

                startGame();
            }
            else
            {
                _gridView = findViewById(R.id.gameBoardGridView);

                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);

                // Example: a 1080×1920 display gives width 756 and a column width of 189. In
                // landscape, 1920×1080, width becomes 972 (90 % of the height) and the columns are
                // 243.
                float width = size.x * 0.7f;
                int height = size.y;

                if (width > height)
                {
                    width = height * 0.9f;
                }

                float cellPadding = 0;
                // Divides by 4 even though the column count below comes from the board size.
                int columnWidth = (int)((width - cellPadding) / 4);
                _gridView.setStretchMode(GridView.NO_STRETCH);
                _gridView.setNumColumns(_game.board.length);
                _gridView.setColumnWidth(columnWidth);

                // A width of 0 means the grid has not been laid out yet, and centring needs its
                // real size, so the work waits for the first layout pass.
                if (_gridView.getWidth() == 0)
                {
                    _gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout()
                            {
                                // Removed first so that later layout passes do not bind the
                                // adapter or start the game again.
                                _gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                // Uses the column width the GridView reports after layout instead
                                // of the locally computed value.
                                centerGridView(_gridView.getColumnWidth());
                                _gridView.setAdapter(_gameAdapter);

                                startGame();
                            }

                        }
                    );
                }
                else
                {
                    centerGridView(columnWidth);
                    _gridView.setAdapter(_gameAdapter);

                    startGame();
                }
            }
        }
    }

    /**
     * Pads the GridView evenly so the square board sits in its middle. Example: 4 columns of 189
     * with 8 px spacing give 4×189+3×8 = 780; in a 1000 px wide view that is (1000−780)/2 = 110 px
     * of padding on each side.
     */
    private void centerGridView(int columnWidth)
    {
        // Center the grid inside the GridView
        int gridWidth = (columnWidth * _game.board.length) + ((_game.board.length - 1) * _gridView.getHorizontalSpacing());
        int gridHeight = (columnWidth * _game.board.length) + ((_game.board.length - 1) * _gridView.getVerticalSpacing());
        int horizontalPadding = (_gridView.getWidth() - gridWidth) / 2;
        int verticalPadding = (_gridView.getHeight() - gridHeight) / 2;

        _gridView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    /**
     * Despite its name, this only edits the list: null starts a new empty list, and any other item
     * is appended. Callers then call the overload with no argument to redraw.
     */
    private void setSelectionText(ItemGridLetter gridItem)
    {
        try
        {
            if (gridItem == null)
            {
                _selectedCharacters = new ArrayList<>();
            }
            else
            {
                _selectedCharacters.add(gridItem);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws the selected word, or the hint word when the selection is its prefix, and the live
     * score, and updates the drag path. Any exception is caught and printed so a drawing error
     * never interrupts the touch flow.
     */
    private void setSelectionText()
    {
        try
        {
            // Colours are reset to white only when the selection is empty. This is how
            // checkAndClearSelection's red or green flash is cleared 200 ms later.
            if (_selectedCharacters == null || _selectedCharacters.size() == 0)
            {
                ((TextView)findViewById(R.id.tempWordTextView)).setTextColor(getResources().getColor(R.color.white));
            }

            // Same formula as checkAndClearSelection: letter scores summed, then multiplied by
            // every word multiplier. Example: scores 2, 1 and 3 with one double and one triple
            // cell give 6 × 6 = 36, and 72 with double points.
            String selectedLetters = "";
            int score = 0;
            int currentMultiplier = 1;

            for (ItemGridLetter letterItem : _selectedCharacters)
            {
                selectedLetters += letterItem.getCharacter();

                score += letterItem.getScore();

                if (letterItem.getWordType() == ItemGridLetter.WordType.DOUBLE_WORD)
                {
                    currentMultiplier *= 2;
                }
                else if (letterItem.getWordType() == ItemGridLetter.WordType.TRIPLE_WORD)
                {
                    currentMultiplier *= 3;
                }
            }

            score *= currentMultiplier;

            if (_doublePointsActive)
            {
                score *= 2;
            }

            // The hint is shown only while the selection is empty or is a prefix of the hint word;
            // any other selection shows the plain letters.
            if (_revealPowerUpActive && _currentRevealedWord != null &&
                    (selectedLetters.equals("") || _currentRevealedWord.word.startsWith(selectedLetters)))
            {
                int whiteColor = getResources().getColor(R.color.white);
                // Same colour as white but with alpha 153 of 255 (60 % opacity), so the letters
                // not yet chosen of the hint word appear faded.
                int suggestionColor = Color.argb(153, Color.red(whiteColor), Color.green(whiteColor), Color.blue(whiteColor));

                SpannableString stringToColor = new SpannableString(_currentRevealedWord.word);

                if (selectedLetters.length() > 0)
                {
                    stringToColor.setSpan(new ForegroundColorSpan(whiteColor), 0, selectedLetters.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }

                // The faded span covers the hint word from the end of the current prefix to its
                // last character.
                stringToColor.setSpan(new ForegroundColorSpan(suggestionColor), selectedLetters.length(), _currentRevealedWord.word.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                ((TextView)findViewById(R.id.tempWordTextView)).setText(stringToColor);
            }
            else
            {
                // When the hint has expired but its state is still set, its highlight is removed
                // and the state cleared here, the next time the selection is drawn.
                if (!_revealPowerUpActive)
                {
                    if (_currentSelectedLetter != null)
                    {
                        if (_currentRevealedWord != null)
                        {
                            _currentRevealedWord.stopAnimation();
                        }

                        _currentSelectedLetter = null;
                        _currentRevealedWord = null;
                    }
                }

                ((TextView)findViewById(R.id.tempWordTextView)).setText(selectedLetters);
            }

            // A score of 0 gives an empty label, which hides the score view instead of showing
            // "0".
            String scoreString = score != 0 ? score + "" : "";
            ((TextView)findViewById(R.id.pointsCurrentWordTextView)).setText(scoreString);

            if (scoreString.equals(""))
            {
                findViewById(R.id.pointsCurrentWordTextView).setAlpha(0.0f);
            }
            else
            {
                // The pop-in runs only when the label goes from hidden to visible, not on every
                // letter added.
                if (findViewById(R.id.pointsCurrentWordTextView).getAlpha() == 0.0f) // If it was hidden, let's animate it
                {
                    findViewById(R.id.pointsCurrentWordTextView).setAlpha(1.0f);
                    new ScaleInAnimation(findViewById(R.id.pointsCurrentWordTextView)).
                            setDuration(TEMP_POINTS_TIME).
                            setInterpolator(new OvershootInterpolator(TEMP_POINTS_OVERSHOOT)).
                            animate();
                }
            }

            // The path is drawn only once the grid exists; the cast assumes the layout's grid is a
            // NoTouchPathGridView.
            if (_gridView != null)
            {
                ((NoTouchPathGridView)_gridView).setPathViews(_selectedCharacters);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs in two passes. While the shimmer object exists, it waits until the shimmer has shown
     * for 2 s, fades the "ready" text and calls itself again. On the second pass it shows the
     * board, starts each letter's intro and starts the clock 900 ms later.
     */
    private void startGame()
    {
        if (_shimmerAnimation != null)
        {
            long currentTime = System.currentTimeMillis();

            // Example: the shimmer started at 10 000 and it is now 11 200, so the method re-posts
            // itself in 800 ms.
            if (_shimmerStartTime + 2000 > currentTime)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startGame();
                    }
                }, (_shimmerStartTime + 2000) - currentTime);
                return;
            }

            _shimmerAnimation.cancel();
            _shimmerAnimation = null;

            // Fades the "ready" text from fully visible to transparent over 800 ms.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            valueAnimator.setDuration(800);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                long startTime = -1;
                boolean _didPlayStartGame = false;

                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // The first update only records a timestamp; the start sound plays on the
                    // first update at least 200 ms later, and only once.
                    if (startTime == -1)
                    {
                        startTime = System.currentTimeMillis();
                    }
                    else
                    {
                        if (!_didPlayStartGame && (System.currentTimeMillis() - startTime >= 200))
                        {
                            _didPlayStartGame = true;
                            MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeStart);
                        }
                    }

                    float value = (float) animation.getAnimatedValue();
                    _readyTextView.setAlpha(value);
                }
            });
            valueAnimator.start();

            // The shimmer field is now null, so this call takes the branch that shows the board.
            startGame();
        }
        else
        {
            // The board was made transparent in loadWords and becomes visible only now.
            _gridView.setAlpha(1f);

            // Start each letter's intro animation
            int countUI = _gridView.getChildCount();
            // Letter animations receive the grid's position plus its container's offset, in the
            // container's parent coordinates, along with the grid's size.
            View gameBoardLinearLayoutContainerUI = findViewById(R.id.boardLinearLayoutContainer);

            for (int line = 0; line < countUI; line++)
            {
                if (_gridView.getChildAt(line) instanceof ItemGridLetter)
                {
                    ((ItemGridLetter) _gridView.getChildAt(line)).startGame(_gridView.getX() + gameBoardLinearLayoutContainerUI.getX(), _gridView.getY() + gameBoardLinearLayoutContainerUI.getY(), _gridView.getWidth(), _gridView.getHeight());
                }
            }

            // Start game
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The clock's start moment is stored only after the intro delay, so the intro
                    // does not use up game time.
                    PreferencesManager.saveValue("preferences_game_start_time", System.currentTimeMillis());
                    _isInteractionEnabled = true;

                    updateTimer(false);
                }
            }, (long) (END_GAME_EXPLOSION_TIME * 1.5f));
        }
    }

    /**
     * Resumes a paused round, but not while the pause dialog is still open, so it can be called
     * safely from both onResume and the dialog.
     */
    private void continueGame()
    {
        if (_timePaused)
        {
            if (_isPausedPopUpOpen)
            {
                return;
            }

            long pauseTime = PreferencesManager.getSavedValue("preferences_game_pause_time", System.currentTimeMillis());
            long sessionElapsedTime = System.currentTimeMillis() - pauseTime;

            // Moves the stored start forward by the paused span. Example: start 1 000, pause at 31
            // 000, resume at 41 000 gives a new start of 11 000, so elapsed time is still 30 000.
            PreferencesManager.saveValue("preferences_game_start_time", sessionElapsedTime + PreferencesManager.getSavedValue("preferences_game_start_time", 0L));

            _timePaused = false;
            _isInteractionEnabled = true;
            // Interaction must be enabled before this call, or the timer tick returns at once and
            // the loop never starts again.
            updateTimer(false);

            resumePowerUps();
        }
    }

    /**
     * Freezes play, clears any selection on the board, then shakes the grid, explodes the letters
     * and opens the final screen. The _didEnd guard makes repeated calls do nothing.
     */
    private void endGame()
    {
        if (_didEnd)
        {
            return;
        }

        _didEnd = true;
        // Disabled first so that touches, scoring and the pause button are all refused during the
        // end animation.
        _isInteractionEnabled = false;
        
        MediaUtils.stopBg();

        // Stops the power-up progress animations so their end actions do not run during the end
        // sequence.
        pausePowerUps();

        try
        {
            int countUI = _gridView.getChildCount();

            for (int line = 0; line < countUI; line++)
            {
                // The cast assumes every grid child is a letter view; any exception is caught so
                // the end sequence still goes on.
                ItemGridLetter itemGridLetter = (ItemGridLetter) _gridView.getChildAt(line);

                if (itemGridLetter.getState() != ItemGridLetter.AnimationType.GROW &&
                    itemGridLetter.getCharacter() != null &&
                    _selectedCharacters.contains(itemGridLetter))
                {
                    itemGridLetter.doAnimation(false);
                }

                itemGridLetter.setViewSelected(false);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Clears the list and redraws, which hides the live score and the drag path.
        setSelectionText(null);
        setSelectionText();

        MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeExplode);
        new ShakeAnimation(_gridView).
                setDuration(END_GAME_SHAKE_TIME).
                setInterpolator(new AccelerateDecelerateInterpolator()).
                setNumOfShakes(END_GAME_NUMBER_OF_SHAKES).
                setListener(new AnimationListener()
                {
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Runs after the 300 ms shake: every letter explodes using the same
                        // offsets as the intro.
                        int countUI = _gridView.getChildCount();
                        View gameBoardLinearLayoutContainer = findViewById(R.id.boardLinearLayoutContainer);

                        for (int line = 0; line < countUI; line++)
                        {
                            if (_gridView.getChildAt(line) instanceof ItemGridLetter)
                            {
                                ((ItemGridLetter)_gridView.getChildAt(line)).explode(_gridView.getX() + gameBoardLinearLayoutContainer.getX(), _gridView.getY() + gameBoardLinearLayoutContainer.getY(), _gridView.getWidth(), _gridView.getHeight());
                            }
                        }

                        try
                        {
                            GameActivity.this.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Waits 900 ms so the explosion can play before switching
                                    // screens.
                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // The final screen reads the Game and the quit flag
                                            // from static fields, so both are set before it is
                                            // started.
                                            GameManager.game = _game;
                                            FinalScreenActivity.didQuit = _isQuit;
                                            startActivity(new Intent(GameActivity.this, FinalScreenActivity.class));
                                            finish();
                                        }
                                    }, (long) (END_GAME_EXPLOSION_TIME * 1.5f));
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }).
                animate();
    }

    /**
     * Stops play and records when the pause began; continueGame later uses that time to shift the
     * clock's start.
     */
    private void pause()
    {
        _isInteractionEnabled = false;
        _timePaused = true;
        // Stored in preferences next to the start time, which is where continueGame reads it from.
        PreferencesManager.saveValue("preferences_game_pause_time", System.currentTimeMillis());

        pausePowerUps();

        MediaUtils.stopBg();
        // The background music was just stopped, so clearing the flag lets the countdown track
        // restart after resuming with 10 s or less.
        _hasStartedCountdown = false;
    }

    private void pausePowerUps()
    {
        ((ProgressLinearLayout)findViewById(R.id.moreTimeButtonContainerLinearLayout)).pause(); // Always pause to make sure we cancel its animation
        ((ProgressLinearLayout)findViewById(R.id.doublePointsButtonContainerLinearLayout)).pause(); // ^
        ((ProgressLinearLayout)findViewById(R.id.hintsButtonContainerLinearLayout)).pause(); // ^
    }

    private void resumePowerUps()
    {
        ((ProgressLinearLayout)findViewById(R.id.moreTimeButtonContainerLinearLayout)).resume(); // Resume, since we paused at the beginning
        ((ProgressLinearLayout)findViewById(R.id.doublePointsButtonContainerLinearLayout)).resume(); // ^
        ((ProgressLinearLayout)findViewById(R.id.hintsButtonContainerLinearLayout)).resume(); // ^
    }

    /**
     * Pauses the round and shows the pause dialog. It does nothing unless interaction is enabled,
     * so it cannot stack dialogs or pause during the intro or the end.
     */
    private void doButtonPause()
    {
        if (!(_isInteractionEnabled))
        {
            return;
        }

        MediaUtils.playClick();
        pause();

        // Set before the dialog is shown, so an onResume in between (for example returning from
        // the store) cannot resume the clock under the dialog.
        _isPausedPopUpOpen = true;

        new PauseDialog(new GeneralDialog.GeneralDialogInterface()
        {
            // Records whether an option was chosen, so that onClose resumes only when the dialog
            // was dismissed without one.
            boolean didSelectOption = false;

            @Override
            public void onOptionChosen(int option)
            {
                didSelectOption = true;
                _isPausedPopUpOpen = false;

                switch (option)
                {
                    case 0: // Continue
                    {
                        continueGame();
                        break;
                    }

                    // Options 1 and 2 both end the round as a quit; the final screen is told
                    // through _isQuit.
                    case 1:
                    {
                        _isQuit = true;
                        endGame();
                        break;
                    }

                    case 2:
                    {
                        _isQuit = true;
                        endGame();
                        break;
                    }
                }
            }

            @Override
            public void onClose()
            {
                // Cleared before continueGame, whose first check would otherwise refuse to resume.
                _isPausedPopUpOpen = false;

                if (!didSelectOption)
                {
                    continueGame();
                }
            }

            @Override
            public Activity getActivity()
            {
                return GameActivity.this;
            }
        }).show();
    }

    /**
     * Pauses first, which shows the pause dialog and stops the clock. Returning from the store
     * does not resume play, because the dialog is still open.
     */
    private void doButtonStore()
    {
        if (!(_isInteractionEnabled))
        {
            return;
        }

        doButtonPause();

        Intent intent = new Intent(this, StoreActivity.class);
        startActivity(intent);
    }

    /**
     * The Game's flag makes this one-shot: clicking again, or the automatic firing at 20 s
     * remaining, does nothing after the first use.
     */
    private void doButtonPowerUpStopTimer()
    {
        if (!_isInteractionEnabled)
        {
            return;
        }

        if (_game.hasTimerStopPowerUp)
        {
            _game.hasTimerStopPowerUp = false;

            // Raising the base gives 20 000 ms more play; the next timer tick shows the new
            // remaining time.
            _currentTotalGameTime += POWER_UP_TIME;

            // Disable the button
            findViewById(R.id.moreTimeButtonContainerLinearLayout).setEnabled(false);

            ((ProgressLinearLayout) findViewById(R.id.moreTimeButtonContainerLinearLayout)).startProgressAnimation(POWER_UP_TIME, ((ImageView) findViewById(R.id.moreTimeButtonIconImageView)).getDrawable(), new Runnable()
            {
                @Override
                public void run()
                {
                    MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeRemovePowerUp);
                }
            });

            MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeSelectPowerUp);
        }
    }

    /**
     * Turns on doubling for POWER_UP_TIME. The Runnable handed to the progress animation clears
     * the flag and plays the removal sound.
     */
    private void doButtonPowerUpDoublePoints()
    {
        if (!_isInteractionEnabled)
        {
            return;
        }

        if (_game.hasDoublePointsPowerUp)
        {
            _game.hasDoublePointsPowerUp = false;

            // Both score calculations read this flag, so the live score and the banked points
            // agree while it is on.
            _doublePointsActive = true;

            // Disable the button
            findViewById(R.id.doublePointsButtonContainerLinearLayout).setEnabled(false);

            ((ProgressLinearLayout)findViewById(R.id.doublePointsButtonContainerLinearLayout)).startProgressAnimation(POWER_UP_TIME, ((ImageView)findViewById(R.id.doublePointsButtonIconImageView)).getDrawable(), new Runnable()
            {
                @Override
                public void run()
                {
                    // Turning it off here also affects a word already being dragged when the next
                    // redraw happens.
                    _doublePointsActive = false;
                    MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeRemovePowerUp);
                }
            });

            MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeSelectPowerUp);
        }
    }

    /**
     * Uses up the hint power-up and highlights one word not yet found. When the Runnable handed to
     * the progress animation runs, it turns the hint off and redraws.
     */
    private void doButtonPowerUpHints()
    {
        if (!_isInteractionEnabled)
        {
            return;
        }

        if (_game.hasHintsPowerUp)
        {
            _game.hasHintsPowerUp = false;

            // Disable the button
            findViewById(R.id.hintsButtonContainerLinearLayout).setEnabled(false);
            ((ProgressLinearLayout)findViewById(R.id.hintsButtonContainerLinearLayout)).startProgressAnimation(POWER_UP_TIME, ((ImageView)findViewById(R.id.hintsButtonIconImageView)).getDrawable(), new Runnable()
            {
                @Override
                public void run()
                {
                    _revealPowerUpActive = false;
                    // Redrawing with the flag off takes the branch that removes the highlight and
                    // clears the hint state.
                    setSelectionText();
                    MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeRemovePowerUp);
                }
            });

            MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeSelectPowerUp);

            // Start suggested words
            _currentRevealedWord = getWordNotFound();

            // With every word already found there is nothing to reveal; the power-up is still used
            // up, but _revealPowerUpActive stays false.
            if (_currentRevealedWord == null)
            {
                return;
            }

            _currentRevealedWord.startAnimation();
            // The first cell of the word is kept as the starting letter; setSelectionText uses it
            // to tell that a hint still needs clearing.
            _currentSelectedLetter = _currentRevealedWord.letters.get(0);
            _revealPowerUpActive = true;

            setSelectionText();
        }
    }

    /**
     * Returns a random word from the game's list that is not yet in foundWords, with its grid
     * cells, or null when the found count has reached the list size.
     */
    private WordObj getWordNotFound()
    {
        String foundWord = null;

        if (_game.foundWords.size() < _game.words.size())
        {
            Random r = new Random();

            while(foundWord == null)
            {
                // Picks indexes at random until it hits a word not yet found, retrying on each
                // word that was already found.
                foundWord = _game.words.get(r.nextInt(_game.words.size()));

                if (_game.foundWords.contains(foundWord))
                {
                    foundWord = null;
                }
            }
        }

        WordObj word = null;

        if (foundWord != null)
        {
            word = new WordObj();
            word.word = foundWord;
            // Positions are indexes into the board as laid out in the grid, so they map directly
            // to grid children.
            int[] positions = WordFinder.getPositionsForWord(word.word, _game.board);

            for (int position : positions)
            {
                word.letters.add((ItemGridLetter)_gridView.getChildAt(position));
            }
        }

        return word;
    }

    /**
     * Touch listener of the root view; follows a single pointer to select letters on the grid.
     *
     * @param view the view where the touch occurred
     * @param event the MotionEvent object containing full information about the event
     * @return true if the listener has consumed the event, false otherwise
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // The action index and pointer id are read before the gate, but nothing is handled until
        // interaction is enabled.
        boolean returnValue = false;
        int index = event.getActionIndex();
        int action = event.getActionMasked();
        int pointerId = event.getPointerId(index);
        PointF touchPt = new PointF(event.getX(index), event.getY(index));

        // Touches are consumed but ignored while interaction is disabled, so nothing below the
        // root reacts during loading, pauses or the end.
        if (!(_isInteractionEnabled))
        {
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN)
        {
            // The first ACTION_DOWN claims the pointer. POINTER_DOWN is not handled, so a second
            // finger never starts a selection.
            if (_currentPointerId == -1)
            {
                _currentPointerId = pointerId;
            }
            else if (_currentPointerId != pointerId)
            {
                return false;
            }

            returnValue = touchesBegan(touchPt);
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            // Only moves of the claimed pointer extend the selection. getActionIndex is 0 for
            // moves, so the check uses the first pointer's id.
            if ((_currentPointerId == pointerId) && (_currentPointerId != -1))
            {
                return touchesMoved(touchPt);
            }

            return false;
        }
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // Lifting or cancelling the claimed pointer ends the word and frees the slot for the
            // next touch.
            if ((_currentPointerId == pointerId) && (_currentPointerId != -1))
            {
                returnValue = touchesEnded(touchPt);
                _currentPointerId = -1;
            }
        }

        return returnValue;
    }

    /**
     * Starts a selection on the first letter cell whose bounds contain the point. A hidden cell, a
     * cell without a character, or a point outside the letter's own hit area selects nothing.
     */
    private synchronized boolean touchesBegan(PointF touchPt)
    {
        try
        {
            // A quick check against the whole grid before testing each cell.
            if (Utils.isPointInsideView(touchPt, _gridView)) // Check if point is inside the grid
            {
                int count = _gridView.getChildCount();

                for (int line = 0; line < count; line++)
                {
                    ItemGridLetter item = (ItemGridLetter) _gridView.getChildAt(line);

                    if (Utils.isPointInsideView(touchPt, item))
                    {
                        if (item.getState() != ItemGridLetter.AnimationType.HIDE &&
                            item.getCharacter() != null &&
                            item.isPointInView(touchPt))
                        {
                            item.doAnimation(true);

                            item.setViewSelected(true);
                            setSelectionText(item);
                            setSelectionText();

                            _lastTouched = item;
                        }

                        // Stops at the first cell whose bounds contain the point, even when that
                        // cell was not selected.
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Extends the selection with the cell under the finger, and reverses the animation of selected
     * cells the finger has left.
     */
    private synchronized boolean touchesMoved(PointF touchPt)
    {
        try
        {
            if (Utils.isPointInsideView(touchPt, _gridView)) // Check if point is inside the grid
            {
                int count = _gridView.getChildCount();

                for (int line = 0; line < count; line++)
                {
                    ItemGridLetter item = (ItemGridLetter)_gridView.getChildAt(line);

                    if (Utils.isPointInsideView(touchPt, item))
                    {
                        // A cell is added only once, and only if it is next to the last cell
                        // added; a drag that skips a cell does not add it.
                        if (item.getState() != ItemGridLetter.AnimationType.HIDE &&
                            !_selectedCharacters.contains(item) &&
                            item.getCharacter() != null &&
                            item.isPointInView(touchPt) &&
                            item.isNextTo(_lastTouched))
                        {
                            item.doAnimation(true);

                            item.setViewSelected(true);
                            setSelectionText(item);
                            setSelectionText();

                            _lastTouched = item;
                        }

                        break;
                    }
                }
            }

            // Selected letters no longer under the touch point
            if (_selectedCharacters != null)
            {
                for (ItemGridLetter item : _selectedCharacters)
                {
                    // Selected cells the finger is no longer over, and whose state is HIDE, get
                    // their animation reversed.
                    if ((!Utils.isPointInsideView(touchPt, item)) && item.getState() == ItemGridLetter.AnimationType.HIDE)
                    {
                        item.doAnimation(false);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Ends the drag: the adjacency anchor is dropped and the word is checked. It always returns
     * false, so onTouch reports the release as not consumed.
     */
    private synchronized boolean touchesEnded(PointF touchPt)
    {
        // Cleared so that the next drag cannot continue from the last letter of this word.
        _lastTouched = null;

        checkAndClearSelection();

        return false;
    }

    /**
     * Judges the released word, updates the Game, score and sounds, resets the cells, and flashes
     * the word in a colour for its result before clearing it.
     */
    private void checkAndClearSelection()
    {
        // 0 - None
        // 1 - Right
        // 2 - Existing
        // 3 - Wrong
        int wordResult = 3;

        // Stays null unless a long word is found; the result switch then supplies the default
        // sound.
        MediaUtils.SOUND_TYPE correctSound = null;
        boolean cardComplete = true;

        // An empty selection gives result 0, which only redraws the empty selection without any
        // sound or colour.
        if (_selectedCharacters == null || _selectedCharacters.size() == 0)
        {
            cardComplete = false;
            wordResult = 0;
        }

        String selectedLetters = "";
        String validWord = null;

        if (cardComplete)
        {
            // Computed the same way as the live score in setSelectionText, so the points banked
            // match the number shown while dragging.
            int score = 0;
            int currentMultiplier = 1;

            for (ItemGridLetter letterItem : _selectedCharacters)
            {
                selectedLetters += letterItem.getCharacter();

                score += letterItem.getScore();

                if (letterItem.getWordType() == ItemGridLetter.WordType.DOUBLE_WORD)
                {
                    currentMultiplier *= 2;
                }
                else if (letterItem.getWordType() == ItemGridLetter.WordType.TRIPLE_WORD)
                {
                    currentMultiplier *= 3;
                }
            }

            score *= currentMultiplier;

            if (_doublePointsActive)
            {
                score *= 2;
            }

            // Both the list and the dictionary are checked with the selection uppercased using
            // Locale.ENGLISH.
            if (_game.words.contains(selectedLetters.toUpperCase(Locale.ENGLISH)))
            {
                validWord = selectedLetters.toUpperCase(Locale.ENGLISH);
            }
            else if (WordFinder.dictionaryForLanguage(PreferencesManager.getLanguageShort()).contains(selectedLetters.toUpperCase(Locale.ENGLISH)))
            {
                // A dictionary word outside the game's list is still accepted.
                validWord = selectedLetters.toUpperCase(Locale.ENGLISH);

                // Added to the game's list so that later lookups, and the hint's "unfound word"
                // choice, include it.
                _game.words.add(validWord);
            }

            // A valid word counts only the first time; repeating it gives the "existing" result.
            if (validWord != null && !_game.foundWords.contains(validWord))
            {
                // A word released after the round has ended gets result 0: it is not recorded or
                // scored and is silently cleared.
                if (_isInteractionEnabled)
                {
                    wordResult = 1;

                    _game.setFoundWord(validWord, score);
                    addScore(score);

                    // Words longer than 3 letters get the celebration banner, and words of 5 or
                    // more also get the big-word sound.
                    if (validWord.length() > 3)
                    {
                        if (validWord.length() >= 5)
                        {
                            correctSound = MediaUtils.SOUND_TYPE.SoundTypeBigWordFound;
                        }

                        CongratulationsTextView celebrationTextView = findViewById(R.id.celebrationTextView);
                        int[] location = new int[2];
                        celebrationTextView.getLocationInWindow(location);
                        // The banner's top edge in window coordinates is passed to it together
                        // with the word length.
                        int alertViewTop = location[1];

                        celebrationTextView.start(alertViewTop, validWord.length());
                    }
                }
                else
                {
                    wordResult = 0;
                }
            }
            else if (validWord != null && _game.foundWords.contains(validWord))
            {
                wordResult = 2;
            }
            else if (validWord == null)
            {
                wordResult = 3;
            }
            else
            {
                wordResult = 0;
            }
        }

        // Set not selected buttons
        int countUI = _gridView.getChildCount();

        // Reverses the animation of selected cells and deselects every cell, except the cells of a
        // hint word that is still showing, which keep their highlight.
        for (int line = 0; line < countUI; line++)
        {
            ItemGridLetter button = (ItemGridLetter) _gridView.getChildAt(line);

            if (button.getState() != ItemGridLetter.AnimationType.GROW &&
                    button.getCharacter() != null &&
                    _selectedCharacters.contains(button))
            {
                button.doAnimation(false);
            }

            if (_revealPowerUpActive)
            {
                // The continue skips only the deselection, so hint cells stay highlighted after
                // the word is checked.
                if (_currentRevealedWord != null &&
                        _currentRevealedWord.letters.contains(button))
                {
                    continue;
                }
            }

            button.setViewSelected(false);
        }

        // Set data
        if (wordResult == 0)
        {
            // No result to show, so the empty selection is redrawn at once.
            setSelectionText(null);
            setSelectionText();
        }
        else
        {
            int correctWordColorID;

            switch (wordResult)
            {
                case 1: // Right
                {
                    correctWordColorID = R.color.correctWordColor;

                    if (correctSound == null)
                    {
                        correctSound = MediaUtils.SOUND_TYPE.SoundTypeWordCorrect;
                    }

                    break;
                }

                case 2: // Existing
                {
                    correctWordColorID = R.color.existingWordColor;
                    correctSound = MediaUtils.SOUND_TYPE.SoundTypeWordExists;

                    break;
                }

                default: // Wrong
                {
                    correctWordColorID = R.color.wrongWordColor;
                    correctSound = MediaUtils.SOUND_TYPE.SoundTypeWordWrong;

                    break;
                }
            }

            // The word is rebuilt from the cells because selectedLetters is filled only for
            // non-empty selections and is uppercased only where it is compared.
            String temporaryWord = "";

            for (ItemGridLetter item : _selectedCharacters)
            {
                temporaryWord += item.getCharacter();
            }

            // Typing the hinted word moves the hint on to another unfound word, and it stays
            // active until its timer ends.
            if (_revealPowerUpActive)
            {
                if (_currentRevealedWord != null && _currentRevealedWord.word.equals(temporaryWord))
                {
                    // Removes the old highlight before choosing the next word; when none is left
                    // the hint simply stops showing a word.
                    if (_currentRevealedWord != null)
                    {
                        _currentRevealedWord.stopAnimation();
                        _currentRevealedWord = null;
                    }

                    _currentRevealedWord = getWordNotFound();

                    if (_currentRevealedWord != null)
                    {
                        _currentSelectedLetter = _currentRevealedWord.letters.get(0);
                        _currentRevealedWord.startAnimation();
                    }
                }
            }

            ((TextView)findViewById(R.id.tempWordTextView)).setTextColor(getResources().getColor(correctWordColorID));
            ((TextView)findViewById(R.id.tempWordTextView)).setText(temporaryWord);

            // The sound matches the result: the correct sound (or the big-word sound), the
            // existing-word sound, or the wrong sound.
            MediaUtils.play(correctSound);

            // The list is emptied now, but the coloured word stays on screen until the redraw
            // below.
            setSelectionText(null); // Clear selection

            // The redraw 200 ms later sees an empty selection, resets the text colour to white and
            // clears the word, which ends the coloured flash.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        setSelectionText();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }, 200);
        }
    }

    /**
     * Sets the bar to the remaining time. Example: 45 000 ms gives 45 000 / 120 000 = 0.375, and
     * 0.375 × 120 000 = 45 000, rounded up.
     */
    private void updateProgressBar(long time)
    {
        try
        {
            float percentage = (float) time / (float) TOTAL_GAME_TIME;

            _progressBar.setProgress((int) Math.ceil(percentage * ((float) TOTAL_GAME_TIME)));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A hinted word plus the grid cells that spell it, in the order returned by
     * WordFinder.getPositionsForWord. Starting and stopping only set every cell's selected state.
     */
    private class WordObj
    {
        public String word = "";
        public ArrayList<ItemGridLetter> letters = new ArrayList<>();

        public void startAnimation()
        {
            for (ItemGridLetter item : letters)
            {
                item.setViewSelected(true);
            }
        }

        public void stopAnimation()
        {
            for (ItemGridLetter item : letters)
            {
                item.setViewSelected(false);
            }
        }
    }
}
