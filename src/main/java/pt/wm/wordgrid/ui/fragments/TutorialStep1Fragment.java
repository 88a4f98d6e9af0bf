/*
 * Runs the first tutorial screen. A word grid is generated off the main thread and revealed after
 * a "ready" shimmer. The player is then guided through five target words, after which a continue
 * button appears. Control runs from onCreateView to loadWords, then drawLetterLayout, then
 * startGame, whose delayed task queues the targets and enables touch. Window touches are routed by
 * one tracked pointer into touchesBegan, touchesMoved and touchesEnded, which build
 * _selectedCharacters; on release checkAndClearSelection scores the selection, pops the target
 * queue and, once it is empty, switches to free practice.
 */
package pt.wm.wordgrid.ui.fragments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.game.GameGenerator;
import pt.wm.wordgrid.game.WordFinder;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.ui.adapters.GameAdapter;
import pt.wm.wordgrid.ui.animation.ScaleInAnimation;
import pt.wm.wordgrid.ui.views.game.CongratulationsTextView;
import pt.wm.wordgrid.ui.views.game.ItemGridLetter;
import pt.wm.wordgrid.ui.views.game.NoTouchPathGridView;
import pt.wm.wordgrid.utils.MediaUtils;
import pt.wm.wordgrid.utils.PopUp;
import pt.wm.wordgrid.utils.PreferencesManager;
import pt.wm.wordgrid.utils.Utils;

/**
 * Acts as its own click listener for the continue button and its own touch listener for the whole
 * window.
 */
public class TutorialStep1Fragment extends SuperFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Only used as the base of the delay before interaction starts: 600 × 1.5 gives a 900 ms wait
     * after the cells begin animating.
     */
    public static long END_GAME_EXPLOSION_TIME = 600;
    /**
     * Duration in ms and overshoot tension of the scale-in played when the points label goes from
     * hidden to shown.
     */
    public static long TEMP_POINTS_TIME = 100;
    public static float TEMP_POINTS_OVERSHOOT = 2F;

    /* Variables and Object Declarations */
    View _rootView;
    GameAdapter _gameAdapter;
    /**
     * False until startGame's delayed task runs. While false, onTouch swallows every event and
     * checkAndClearSelection records no word.
     */
    boolean _isInteractionEnabled = false;
    GridView _gridView;
    ShimmerTextView _readyTextView;
    Shimmer _shimmerAnimation;
    Game _game;
    /**
     * Set in loadWords; startGame keeps reposting itself until 2000 ms after this moment.
     */
    long _shimmerStartTime;
    /**
     * -1 means no pointer is tracked; only the tracked pointer's events change the selection.
     */
    int _currentPointerId = -1;
    /**
     * Last cell added to the drag; touchesMoved accepts only cells for which isNextTo this one is
     * true. Reset to null on release.
     */
    ItemGridLetter _lastTouched = null;
    /**
     * Cells of the current drag in touch order. setSelectionText(null) replaces it with a new
     * empty list.
     */
    ArrayList<ItemGridLetter> _selectedCharacters = new ArrayList<>();
    /**
     * Text of the active target, drawn dimmed in tempWordTextView with the typed prefix brightened
     * while guided mode is on.
     */
    String _currentRevealedWord = null;
    /**
     * First cell of the active target; checkAndClearSelection only pops the queue while this is
     * non-null.
     */
    ItemGridLetter _currentSelectedLetter = null;
    /**
     * True during the guided phase; it selects the tutorial sentence and the matching rule. It is
     * set false once every target is found.
     */
    boolean _find5Active = true;
    /**
     * Queue of targets; index 0 is always the active one that gets highlighted and matched.
     */
    ArrayList<WordObj> _wordsToFind = new ArrayList<>();


    /* Fragment Lifecycle */
    @Override
    public View onCreateView(@NonNull LayoutInflater lf, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because getView() is still null inside onCreateView, and the calls below
        // look up children through it.
        _rootView = lf.inflate(R.layout.fragment_tutorial_1, container, false);

        // Labels are hidden and listeners attached before loadWords, which may draw the grid
        // straight away when a game already exists.
        buildUI();
        setListeners();
        loadWords();
        return _rootView;
    }

    @NonNull
    @Override
    public View getView() {
        // Falls back to the inflated root so findViewById works before onCreateView has returned.
        return super.getView() == null ? _rootView : super.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Texts are re-read on every resume, and the sentence follows _find5Active, so it shows
        // the practice text after the guided phase.
        updateStrings();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == R.id.continueButton) {
            doButtonContinue();
        }
    }

    /* Custom Methods */
    @SuppressLint("SetTextI18n")
    private void buildUI() {
        // Alpha 0, not GONE, because setSelectionText treats alpha 0 as "hidden" and plays the
        // scale-in when the first points appear.
        findViewById(R.id.hintWordTextView).setAlpha(0);
        findViewById(R.id.pointsCurrentWordTextView).setAlpha(0);
        // Stays hidden until activateContinue runs at the end of the guided phase.
        findViewById(R.id.continueButton).setVisibility(View.GONE);

    }

    private View findViewById(@IdRes int id) {
        return getView().findViewById(id);
    }

    private void setListeners() {
        // Registered on the window's root view, so a drag keeps reaching onTouch as the finger
        // moves between cells.
        getActivity().getWindow().getDecorView().getRootView().setOnTouchListener(this);

        findViewById(R.id.continueButton).setOnClickListener(this);
    }

    private void updateStrings() {
        ((TextView) findViewById(R.id.readyTextView)).setText(App.getLocalizedString(R.string.ready));

        ((TextView) findViewById(R.id.tutorialSentence)).setText(App.getLocalizedString(_find5Active ? R.string.tutorialLinkLetters : R.string.tutorialPractice));

        ((TextView) findViewById(R.id.continueButton)).setText(App.getLocalizedString(R.string.continueToGame));
    }

    private void loadWords() {
        //clear words
        setSelectionText(null);
        // Renders the now empty selection, which resets the text colour to white and hides the
        // points label.
        setSelectionText();

        //setup view
        _gridView = (GridView) findViewById(R.id.gameBoardGridView);
        // The grid stays invisible until startGame sets its alpha to 1.
        _gridView.setAlpha(0);
        //cleared so that drawLetterLayout sets up the grid
        _gridView = null;
        // The shimmer runs on the ready label until startGame cancels it no earlier than 2000 ms
        // after _shimmerStartTime.
        _readyTextView = (ShimmerTextView) findViewById(R.id.readyTextView);
        _shimmerAnimation = new Shimmer();
        _shimmerAnimation.start(_readyTextView);

        MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeReady);

        //setup timer
        _shimmerStartTime = System.currentTimeMillis();

        // Hidden again in drawLetterLayout, or in onPostExecute on failure.
        PopUp.showProgressDialog(getActivity());

        //calculate words
        if (_game == null) {
            // Generation only runs when no game exists; an existing game is drawn directly.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        // The monitor is held so wait(100) is legal. wait releases it and acts as
                        // a 100 ms pause between polls until getGame returns a game.
                        synchronized (this) {
                            Game newGame = null;
                            while (newGame == null) {
                                newGame = GameGenerator.getGame();
                                if (newGame == null) {
                                    try {
                                        wait(100);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Written on the worker thread and read on the main thread in
                            // drawLetterLayout after onPostExecute.
                            _game = newGame;

                            // The tutorial board is played with all three power-up flags cleared.
                            newGame.hasDoublePointsPowerUp = false;
                            newGame.hasHintsPowerUp = false;
                            newGame.hasTimerStopPowerUp = false;
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // false means an exception was thrown during generation, so the host activity
                    // is closed. A screen left meanwhile has nothing to draw on.
                    if (getActivity() == null) {
                        return;
                    }
                    if (result) {
                        drawLetterLayout();
                    } else {
                        PopUp.hideProgressDialog();
                        getActivity().finish();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            drawLetterLayout();
        }
    }

    private void drawLetterLayout() {
        // The dialog is dismissed before the early return, so a missing board cannot leave it
        // showing.
        PopUp.hideProgressDialog();

        if (_game == null || _game.board == null) {
            return;
        }

        _gameAdapter = new GameAdapter(getActivity(), _game.board, null);
        // Null on the first draw because loadWords cleared it, so sizing and centring run only
        // then.
        if (_gridView == null) {
            _gridView = (GridView) findViewById(R.id.gameBoardGridView);
            //setup grid layout
            Point screenSize = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(screenSize);
            // Example: on 1080×1920, maxWidth is 756, which is not above 1920, so calcWidth is 756
            // and columns are 189 px. On 1920×1080, maxWidth 1344 exceeds 1080, so maxHeight 972
            // is used and columns are 243 px.
            float maxWidth = screenSize.x * .7f;
            float maxHeight = screenSize.y * .9f;
            float calcWidth = maxWidth > screenSize.y ? maxHeight : maxWidth;

            // The divisor is a fixed 4, while the column count below follows board.length.
            int columnWidth = (int) (calcWidth / 4);
            _gridView.setStretchMode(GridView.NO_STRETCH);
            _gridView.setNumColumns(_game.board.length);
            _gridView.setColumnWidth(columnWidth);
            // A width of 0 means the grid has not been laid out, and centring needs its real size,
            // so setup waits for the first global layout pass.
            if (_gridView.getWidth() == 0) {
                _gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so the adapter is set and startGame runs
                        // only once.
                        _gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        centerGridView(_gridView.getColumnWidth());
                        _gridView.setAdapter(_gameAdapter);
                        startGame();
                    }
                });
            } else {
                centerGridView(columnWidth);
                _gridView.setAdapter(_gameAdapter);
                startGame();
            }

        } else {
            _gridView.setAdapter(_gameAdapter);
            startGame();
        }
    }

    /**
     * Pads the grid so its cells sit centred. Example: 4 columns of 189 px with no spacing give
     * 756 px; in a 1000 px wide grid that leaves 122 px of padding on each side.
     */
    private void centerGridView(int itemWidth) {
        int totalWordWidth = itemWidth * _game.board.length;
        totalWordWidth += (_game.board.length - 1) * _gridView.getHorizontalSpacing();

        // The height also uses itemWidth, treating cells as square.
        int totalWordHeight = itemWidth * _game.board.length;
        totalWordHeight += (_game.board.length - 1) * _gridView.getVerticalSpacing();

        int spaceWidth = (_gridView.getWidth() - totalWordWidth) / 2;
        int spaceHeight = (_gridView.getHeight() - totalWordHeight) / 2;

        _gridView.setPadding(spaceWidth, spaceHeight, spaceWidth, spaceHeight);
    }

    /**
     * Only changes the list: null starts a new empty list and a cell is appended otherwise.
     * Callers pair it with the no-arg overload to refresh the screen.
     */
    private void setSelectionText(ItemGridLetter newCharacter) {
        try {
            if (newCharacter == null) {
                _selectedCharacters = new ArrayList<>();
            } else {
                _selectedCharacters.add(newCharacter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSelectionText() {
        try {
            // An empty selection returns the text to white, undoing the result colour set by
            // checkAndClearSelection.
            if (_selectedCharacters == null || _selectedCharacters.size() == 0) {
                ((TextView) findViewById(R.id.tempWordTextView)).setTextColor(getResources().getColor(R.color.white));
            }

            String selection = "";
            int points = 0;
            int wordMultiply = 1;
            // Example: cells scoring 1, 2 and 3 with one DOUBLE_WORD give 6 × 2 = 12; a
            // DOUBLE_WORD and a TRIPLE_WORD together multiply by 6.
            for (ItemGridLetter item : _selectedCharacters) {
                selection += item.getCharacter();
                points += item.getScore();
                if (item.getWordType() == ItemGridLetter.WordType.DOUBLE_WORD) {
                    wordMultiply *= 2;
                } else if (item.getWordType() == ItemGridLetter.WordType.TRIPLE_WORD) {
                    wordMultiply *= 3;
                }
            }
            points *= wordMultiply;

            // The guided display is used while the selection is empty or still a prefix of the
            // target; any other selection is shown as plain text.
            if (_find5Active && _currentRevealedWord != null && (selection.equals("") || _currentRevealedWord.startsWith(selection))) {
                int cor = getResources().getColor(R.color.white);
                // Same colour with alpha 255 × 0.6 = 153 for the untyped part of the target.
                int colorLessAlpha = Color.argb((int) (255 * 0.6), Color.red(cor), Color.green(cor), Color.blue(cor));

                Spannable sp = new SpannableString(_currentRevealedWord);
                if (selection.length() > 0) {
                    sp.setSpan(new ForegroundColorSpan(cor), 0, selection.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }

                // Characters from the selection length to the end are dimmed. For target "CASA"
                // with "CA" selected, "SA" is dimmed.
                sp.setSpan(new ForegroundColorSpan(colorLessAlpha), selection.length(), _currentRevealedWord.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ((TextView) findViewById(R.id.tempWordTextView)).setText(sp);
            } else {
                //check if there is a selection
                if (!_find5Active) {
                    // Outside guided mode there is no target, so the stored first letter is
                    // dropped.
                    if (_currentSelectedLetter != null) {
                        _currentSelectedLetter = null;
                    }
                }

                ((TextView) findViewById(R.id.tempWordTextView)).setText(selection);
            }

            String pointText = "";
            // Zero points leaves the text empty, which hides the label below.
            if (points != 0) {
                pointText += points;
            }

            ((TextView) findViewById(R.id.pointsCurrentWordTextView)).setText(pointText);

            if (pointText.equals("")) {
                findViewById(R.id.pointsCurrentWordTextView).setAlpha(0);
            } else {
                // The scale-in plays only on the change from hidden to shown, not on each added
                // letter.
                if (findViewById(R.id.pointsCurrentWordTextView).getAlpha() == 0) {
                    findViewById(R.id.pointsCurrentWordTextView).setAlpha(1);
                    new ScaleInAnimation(findViewById(R.id.pointsCurrentWordTextView)).setDuration(TEMP_POINTS_TIME).setInterpolator(new OvershootInterpolator(TEMP_POINTS_OVERSHOOT)).animate();
                }
            }

            // The layout's grid must be a NoTouchPathGridView; it is handed the selected cells to
            // draw the path.
            if (_gridView != null) {
                ((NoTouchPathGridView) _gridView).setPathViews(_selectedCharacters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs in stages through repeated calls. Before 2000 ms of shimmer it reposts itself; next it
     * stops the shimmer, fades the label and recurses with _shimmerAnimation null; that call shows
     * and animates the cells.
     */
    private void startGame() {
        if (_shimmerAnimation != null) {
            long currentTime = System.currentTimeMillis();
            // Example: the shimmer started at t = 0 and startGame is called at 1200, so it is
            // reposted with an 800 ms delay.
            if (_shimmerStartTime + 2000 > currentTime) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startGame();
                    }
                }, (_shimmerStartTime + 2000) - currentTime);
                return;
            }

            _shimmerAnimation.cancel();
            _shimmerAnimation = null;

            // Fades the ready label from 1 to 0 over 800 ms.
            ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
            animator.setDuration(800);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                long startTime = -1;
                boolean _didPlayStartGame = false;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The first frame records a start time. The start sound plays once, on the
                    // first frame at least 200 ms later.
                    if (startTime == -1) {
                        startTime = System.currentTimeMillis();
                    } else {
                        if (!_didPlayStartGame && System.currentTimeMillis() - startTime >= 200) {
                            _didPlayStartGame = true;
                            MediaUtils.play(MediaUtils.SOUND_TYPE.SoundTypeStart);
                        }
                    }
                    _readyTextView.setAlpha((float) animation.getAnimatedValue());
                }
            });
            animator.start();

            // Runs at once, so the cells animate while the label is still fading.
            startGame();
        } else {
            _gridView.setAlpha(1F);

            //iterate grid and start animation
            int items = _gridView.getChildCount();
            View container = findViewById(R.id.boardLinearLayoutContainer);
            for (int i = 0; i < items; i++) {
                // Each cell gets the grid's on-screen offset (grid position plus container
                // position) and the grid's size for its entry animation.
                if (_gridView.getChildAt(i) instanceof ItemGridLetter) {
                    ((ItemGridLetter) _gridView.getChildAt(i)).startGame(_gridView.getX() + container.getX(), _gridView.getY() + container.getY(), _gridView.getWidth(), _gridView.getHeight());
                }
            }
            // Interaction is enabled last, after the targets exist and the first is revealed, so
            // no touch is scored against an empty queue.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadWordsToFind();
                    setWordToFind();
                    //save game start time
                    PreferencesManager.saveValue("preferences_game_start_time", System.currentTimeMillis());

                    _isInteractionEnabled = true;
                }
            }, (long) (END_GAME_EXPLOSION_TIME * 1.5f));
        }
    }

    /**
     * Picks two 3-letter, two 4-letter and one 5-letter unfound word at random, in that order and
     * each once, since a target traced twice scores as already found and would not advance; the
     * loop ends only once every count reaches zero.
     */
    private void loadWordsToFind() {
        ArrayList<String> loadedWords = new ArrayList<>();

        // When every word is already found nothing is picked and _wordsToFind stays unchanged.
        if (_game.foundWords.size() < _game.words.size()) {
            //3 letter words
            int threeLetterWordsCount = 2;
            //4 letter words
            int fourLetterWordsCount = 2;
            //5 letter words
            int fiveLetterWordsCount = 1;

            Random rand = new Random();

            while (threeLetterWordsCount + fourLetterWordsCount + fiveLetterWordsCount > 0) {
                // Picks with repetition; a pick that is rejected simply leads to another draw.
                String word = _game.words.get(rand.nextInt(_game.words.size()));

                if (!_game.foundWords.contains(word) && !loadedWords.contains(word) && word.length() > 2) {
                    //Get 3 letter words first
                    if (threeLetterWordsCount > 0) {
                        if (word.length() == 3) {
                            loadedWords.add(word);

                            threeLetterWordsCount--;
                        }
                    } else if (fourLetterWordsCount > 0) {
                        if (word.length() == 4) {
                            loadedWords.add(word);

                            fourLetterWordsCount--;
                        }
                    } else if (fiveLetterWordsCount > 0) {
                        if (word.length() == 5) {
                            loadedWords.add(word);

                            fiveLetterWordsCount--;
                        }
                    }
                }
            }
        }

        // Each target is turned into cells by taking the grid child at every index WordFinder
        // returns for it on the board.
        for (String word : loadedWords) {
            WordObj newWord = new WordObj();
            newWord.word = word;
            int[] indices = WordFinder.getPositionsForWord(word, _game.board);

            for (int j : indices) {
                newWord.letters.add((ItemGridLetter) _gridView.getChildAt(j));
            }

            _wordsToFind.add(newWord);
        }
    }

    /**
     * Makes the queue head the active target, highlights its cells and renders it dimmed in the
     * word label.
     */
    private void setWordToFind() {
        _currentRevealedWord = _wordsToFind.get(0).word;
        _wordsToFind.get(0).startAnimation();
        _currentSelectedLetter = _wordsToFind.get(0).letters.get(0);

        setSelectionText();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // For ACTION_MOVE the action index is 0, so moves are read from the first pointer's id and
        // coordinates.
        int index = event.getActionIndex();
        int action = event.getActionMasked();
        int pointerId = event.getPointerId(index);

        PointF point = new PointF(event.getX(index), event.getY(index));

        // Events are consumed but ignored until the targets are loaded.
        if (!_isInteractionEnabled) {
            return true;
        }

        boolean needsConsumption = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The first finger down claims tracking. A later down is honoured only if it has
                // the same id.
                if (_currentPointerId == -1) {
                    _currentPointerId = pointerId;
                    needsConsumption = touchesBegan(point);
                } else {
                    if (_currentPointerId == pointerId) {
                        needsConsumption = touchesBegan(point);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (_currentPointerId == pointerId && _currentPointerId != -1) {
                    needsConsumption = touchesMoved(point);
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the tracked pointer's release or cancel ends the selection; tracking is
                // then freed for the next finger.
                if (_currentPointerId == pointerId && _currentPointerId != -1) {
                    needsConsumption = touchesEnded(point);
                    _currentPointerId = -1;
                }
                break;
        }

        // Began and moved return true to keep receiving the gesture; ended returns false.
        return needsConsumption;
    }

    /**
     * A touch outside the grid is consumed without selecting. Inside, the first cell containing
     * the point decides. Hidden or empty cells are ignored, and the cell's own isPointInView check
     * must also pass before it starts the selection.
     */
    private synchronized boolean touchesBegan(PointF point) {
        try {
            if (!Utils.isPointInsideView(point, _gridView)) {
                return true;
            }

            int itemCount = _gridView.getChildCount();
            for (int i = 0; i < itemCount; i++) {
                ItemGridLetter letter = (ItemGridLetter) _gridView.getChildAt(i);

                if (Utils.isPointInsideView(point, letter)) {
                    if (letter.getState() == ItemGridLetter.AnimationType.HIDE || letter.getCharacter() == null) {
                        return true;
                    }

                    if (letter.isPointInView(point)) {
                        letter.doAnimation(true);
                        letter.setViewSelected(true);
                        setSelectionText(letter);
                        setSelectionText();

                        _lastTouched = letter;
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure returns false so the event is not consumed.
            return false;
        }
        return true;
    }

    /**
     * A cell joins the drag only if it is not yet selected, holds a character, passes its inner
     * hit test and is next to _lastTouched. Otherwise the drag goes on unchanged.
     */
    private synchronized boolean touchesMoved(PointF point) {
        try {
            if (Utils.isPointInsideView(point, _gridView)) {
                int itemCount = _gridView.getChildCount();
                for (int i = 0; i < itemCount; i++) {
                    ItemGridLetter letter = (ItemGridLetter) _gridView.getChildAt(i);

                    if (Utils.isPointInsideView(point, letter)) {
                        if (letter.getState() == ItemGridLetter.AnimationType.HIDE) {
                            break;
                        }

                        if (_selectedCharacters.contains(letter) == false && letter.getCharacter() != null && letter.isPointInView(point) && letter.isNextTo(_lastTouched)) {
                            letter.doAnimation(true);
                            letter.setViewSelected(true);
                            setSelectionText(letter);
                            setSelectionText();

                            _lastTouched = letter;
                        }
                        break;
                    }
                }
            }

            // Selected cells the finger has left that are in HIDE state get doAnimation(false).
            if (_selectedCharacters != null) {
                for (ItemGridLetter letter : _selectedCharacters) {
                    if (Utils.isPointInsideView(point, letter) == false) {
                        if (letter.getState() == ItemGridLetter.AnimationType.HIDE) {
                            letter.doAnimation(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Clears the adjacency anchor so the next drag starts fresh, then scores and clears the
     * selection.
     */
    private synchronized boolean touchesEnded(PointF point) {
        _lastTouched = null;

        checkAndClearSelection();

        return false;
    }

    /**
     * Scores the selection the same way setSelectionText does, then classifies it as new, already
     * found or wrong. It resets cell highlights, shows the result in the matching colour and
     * sound, and advances the guided queue.
     */
    private void checkAndClearSelection() {
        boolean isWord = false;
        boolean alreadyFoundWord = false;
        boolean isWrongWord = false;

        MediaUtils.SOUND_TYPE soundType = null;

        String word = "";
        int points = 0;
        int wordMultiply = 1;

        String foundWord = null;

        //Calculate word
        if (_selectedCharacters != null && _selectedCharacters.size() > 0) {
        for (ItemGridLetter item : _selectedCharacters) {
            word += item.getCharacter();
            points += item.getScore();
            if (item.getWordType() == ItemGridLetter.WordType.DOUBLE_WORD) {
                wordMultiply *= 2;
            } else if (item.getWordType() == ItemGridLetter.WordType.TRIPLE_WORD) {
                wordMultiply *= 3;
            }
        }
        points *= wordMultiply;

        if (_find5Active) {
            for (WordObj obj : _wordsToFind) {
                // In guided mode a match needs the active target's text and every selected cell
                // among that target's cells, so the same word traced elsewhere on the board, or a
                // target still queued, does not count.
                if (obj == _wordsToFind.get(0) && obj.word.equals(word.toUpperCase(Locale.ENGLISH)) && obj.letters.containsAll(_selectedCharacters)) {
                    foundWord = word.toUpperCase(Locale.ENGLISH);
                    break;
                }
            }
        } else {
            //Check if is a word
            if (_game.words.contains(word.toUpperCase(Locale.ENGLISH))) {
                foundWord = word.toUpperCase(Locale.ENGLISH);
            }
        }

        // A new word is recorded with its points only while interaction is enabled.
        if (foundWord != null && _game.foundWords.contains(foundWord) == false) {
            if (_isInteractionEnabled) {
                _game.setFoundWord(foundWord, points);

                // Words longer than 3 letters trigger the celebration text, and those of 5 or more
                // also set the big-word sound. A 4-letter word gets the celebration and the
                // default correct sound.
                if (foundWord.length() > 3) {
                    if (foundWord.length() >= 5) {
                        soundType = MediaUtils.SOUND_TYPE.SoundTypeBigWordFound;
                    }
                    CongratulationsTextView congratulations = (CongratulationsTextView) findViewById(R.id.celebrationTextView);
                    int[] location = new int[2];
                    congratulations.getLocationInWindow(location);
                    congratulations.start(location[1], foundWord.length());
                }

                isWord = true;
            }
        } else if (foundWord != null && _game.foundWords.contains(foundWord)) {
            alreadyFoundWord = true;
        } else if (foundWord == null) {
            // Set whenever nothing matched; in guided mode this includes a real word that is not
            // the active target.
            isWrongWord = true;
        }


        //Remove selection from views
        try {
            // Selected cells are animated back unless in GROW state or empty. Every highlight is
            // cleared except the active target's cells, so the hint stays visible.
            int itemCount = _gridView.getChildCount();
            for (int i = 0; i < itemCount; i++) {
                ItemGridLetter letter = (ItemGridLetter) _gridView.getChildAt(i);
                if (letter.getState() == ItemGridLetter.AnimationType.GROW || letter.getCharacter() == null) {
                    //do nothing
                } else if (_selectedCharacters.contains(letter)) {
                    letter.doAnimation(false);
                }

                if (_wordsToFind.size() != 0 && _wordsToFind.get(0).letters.contains(letter)) {
                    //keep the letters of the word to find highlighted
                } else {
                    letter.setViewSelected(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }}

        // Result code: 0 no selection, 1 new word, 2 already found, 3 wrong.
        int messageType = 0;
        //set word validation
        if (alreadyFoundWord) {
            messageType = 2;
        } else if (isWord) {
            messageType = 1;
        } else if (isWrongWord) {
            messageType = 3;
        }

        if (messageType == 0) {
            setSelectionText(null);
            setSelectionText();
        } else {
            int colorId;
            if (messageType == 1) {
                colorId = R.color.correctWordColor;
                // Keeps the big-word sound if it was already chosen.
                if (soundType == null) {
                    soundType = MediaUtils.SOUND_TYPE.SoundTypeWordCorrect;
                }
            } else if (messageType == 2) {
                colorId = R.color.existingWordColor;
                soundType = MediaUtils.SOUND_TYPE.SoundTypeWordExists;
            } else {
                colorId = R.color.wrongWordColor;
                soundType = MediaUtils.SOUND_TYPE.SoundTypeWordWrong;
            }

            // Rebuilt from the cells before the list is cleared below.
            String selection = "";
            for (ItemGridLetter item : _selectedCharacters) {
                selection += item.getCharacter();
            }

            if (_find5Active && _currentRevealedWord != null && messageType == 1) {
                // Only the exact active target advances the queue.
                if (_currentRevealedWord.equals(selection)) {
                    if (_currentSelectedLetter != null) {
                        _wordsToFind.get(0).stopAnimation();
                        _wordsToFind.remove(0);
                    }
                    if (_wordsToFind.size() > 0) {
                        _currentRevealedWord = _wordsToFind.get(0).word;
                        _currentSelectedLetter = _wordsToFind.get(0).letters.get(0);
                        _wordsToFind.get(0).startAnimation();
                    } else {
                        // With the queue empty, free mode starts and the continue button is shown.
                        _find5Active = false;
                        activateContinue();
                    }
                }
            }

            ((TextView) findViewById(R.id.tempWordTextView)).setTextColor(getResources().getColor(colorId));
            ((TextView) findViewById(R.id.tempWordTextView)).setText(selection);

            MediaUtils.play(soundType);

            // The list is cleared now but rendering waits 200 ms, so the coloured result stays
            // briefly visible before the label returns to white.
            setSelectionText(null);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        setSelectionText();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        }
    }

    private void activateContinue() {
        // Called after _find5Active becomes false, so the sentence changes to the practice text.
        updateStrings();
        findViewById(R.id.continueButton).setVisibility(View.VISIBLE);
    }

    private void doButtonContinue() {
        getBaseActivity().goToNextStep();
    }

    /**
     * Get the identification tag of this fragment.
     *
     * @return Identification <code>String</code> of this fragment.
     */
    public static String getNameTag() {
        return "tutorial_step_1_fragment";
    }

    /* Custom Classes */
    private class WordObj {
        /**
         * Target text and its cells in the order WordFinder returned them; letters.get(0) becomes
         * _currentSelectedLetter.
         */
        public String word = "";
        public ArrayList<ItemGridLetter> letters = new ArrayList<>();

        /**
         * Highlights every cell of the target.
         */
        public void startAnimation() {
            for (ItemGridLetter letter : letters) {
                letter.setViewSelected(true);
            }
        }

        /**
         * Removes the highlight from every cell of the target once it is found.
         */
        public void stopAnimation() {
            for (ItemGridLetter letter : letters) {
                letter.setViewSelected(false);
            }
        }
    }
}
