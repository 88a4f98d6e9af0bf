/*
 * Draws one cell of the 4x4 letter board. setCharacter stores the letter, its board position and
 * its bonus, and looks up the letter's points for the current language. getScore applies letter
 * bonuses, while word bonuses are left to the caller. The cell also animates the press, the intro
 * fly-in and the end-of-game scatter. isPointInView and isNextTo let a drag gesture pick cells and
 * check that each new cell touches the previous one.
 */
package pt.wm.wordgrid.ui.views.game;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.game.WordFinder;
import pt.wm.wordgrid.utils.PreferencesManager;

/**
 * One cell of the 4x4 board: its letter, the letter's score and its bonus. The position is the
 * board index row * 4 + col.
 */
public class ItemGridLetter extends RelativeLayout
{
    /**
     * Letter bonuses act inside getScore; word bonuses are applied by the callers.
     */
    public enum WordType
    {
        /**
         * The numbers are the values given to typeForValue and also index the bonus labels in
         * setCharacter, so changing them changes both.
         */
        NORMAL(0),
        DOUBLE_LETTER(1),
        TRIPLE_LETTER(2),
        DOUBLE_WORD(3),
        TRIPLE_WORD(4);

        private final int _value;

        WordType(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        public static WordType typeForValue(int value)
        {
            for (WordType type : values())
            {
                if (type._value == value)
                {
                    return type;
                }
            }

            // Any unknown value falls back to no bonus. Example: 7 gives NORMAL.
            return NORMAL;
        }
    }

    /**
     * HIDE while a finger presses the cell, GROW once it is released.
     */
    public enum AnimationType
    {
        NONE,
        HIDE,
        GROW
    }

    /**
     * Length of the press and release scale, in milliseconds. INTRO_TIME is used for both the
     * fly-in and the scatter.
     */
    private static final long ANIMATION_TIME = 100;
    private static final long INTRO_TIME = 600;

    String _character;
    int _position;
    int _score;
    WordType _wordType = WordType.NORMAL;
    AnimationType _state = AnimationType.NONE;

    public ItemGridLetter(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Cells are square: the column width sets the height too.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width spec is passed for both dimensions, so the cell's height always equals its
        // width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setCharacter(Character c, int position, WordType type)
    {
        // A null character makes an empty cell with score 0 and no points label.
        _character = c == null ? null : c.toString();
        _position = position;
        _wordType = type;
        // The same letter can be worth different points in different languages, so the score is
        // looked up with the current language.
        _score = _character == null ? 0 : WordFinder.getScoreForLetter(_character, PreferencesManager.getLanguageShort());

        ((TextView) findViewById(R.id.letterTextView)).setText(_character);
        ((TextView) findViewById(R.id.letterScoreTextView)).setText(_character == null ? "" : "" + _score);

        TextView bonusTextView = findViewById(R.id.letterBonusTextView);
        String[] bonusLabels = new String[] { "", "2L", "3L", "2W", "3W" };
        // The labels are indexed by getValue and must stay in enum order; NORMAL shows an empty
        // label.
        bonusTextView.setText(bonusLabels[type.getValue()]);
    }

    public String getCharacter()
    {
        return _character;
    }

    public int getScore()
    {
        if (_wordType == WordType.DOUBLE_LETTER)
        {
            // Example: a letter worth 3 gives 6 on 2L and 9 on 3L. On 2W it stays 3, and the
            // caller doubles the whole word.
            return _score * 2;
        }
        else if (_wordType == WordType.TRIPLE_LETTER)
        {
            return _score * 3;
        }

        return _score;
    }

    public WordType getWordType()
    {
        return _wordType;
    }

    public AnimationType getState()
    {
        return _state;
    }

    /**
     * true shrinks the cell while it is pressed, false grows it back.
     */
    public void doAnimation(boolean hide)
    {
        // The state records the last press or release even before the scale animation finishes.
        _state = hide ? AnimationType.HIDE : AnimationType.GROW;

        float scale = hide ? 0.85f : 1f;
        animate().scaleX(scale).scaleY(scale).setDuration(ANIMATION_TIME).start();
    }

    public void setViewSelected(boolean selected)
    {
        setSelected(selected);
    }

    /**
     * Intro: the cell flies from the middle of the grid to its place. x and y place the grid in
     * the window; the cell's own offsets are relative to the grid.
     */
    public void startGame(float x, float y, int gridW, int gridH)
    {
        // Starts the cell at the grid's centre. Example: in a 400-wide grid, a 100-wide cell at x
        // 300 has its centre at 350, so it starts 150 to the left and animates back to translation
        // 0.
        setTranslationX(gridW / 2f - (getX() + getWidth() / 2f));
        setTranslationY(gridH / 2f - (getY() + getHeight() / 2f));
        setScaleX(0);
        setScaleY(0);

        animate().translationX(0).translationY(0).scaleX(1).scaleY(1).
                setInterpolator(new OvershootInterpolator()).
                setDuration(INTRO_TIME).
                start();
    }

    /**
     * End of the game: the cell flies away from the middle of the grid and fades out.
     */
    public void explode(float x, float y, int gridW, int gridH)
    {
        // The offset is positive for cells right of or below the centre. Each cell moves three
        // times that distance outwards and turns away from the centre on its own side.
        float dx = (getX() + getWidth() / 2f) - gridW / 2f;
        float dy = (getY() + getHeight() / 2f) - gridH / 2f;

        animate().translationX(dx * 3).translationY(dy * 3).rotation(dx > 0 ? 180 : -180).alpha(0).
                setInterpolator(new AccelerateInterpolator()).
                setDuration(INTRO_TIME).
                start();
    }

    /**
     * The letter's own test: the circle inside the cell, so a diagonal drag does not catch the
     * corners of the neighbours it passes.
     */
    public boolean isPointInView(PointF point)
    {
        int[] location = new int[2];
        getLocationInWindow(location);

        // The scaled size is used because a pressed cell is drawn at 0.85.
        float width = getWidth() * getScaleX();
        float height = getHeight() * getScaleY();
        float dx = point.x - (location[0] + width / 2f);
        float dy = point.y - (location[1] + height / 2f);
        // Example: a 100-pixel cell gives a 45-pixel radius, so its corners, about 70 pixels from
        // the centre, do not count.
        float radius = Math.min(width, height) * 0.45f;

        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * One of the eight neighbours on the 4x4 board.
     */
    public boolean isNextTo(ItemGridLetter other)
    {
        if (other == null || other == this)
        {
            return false;
        }

        // Compares row (position / 4) and column (position % 4). Positions 5 and 10 are diagonal
        // neighbours. Positions 3 and 4 are one apart, but their columns differ by 3, so rows do
        // not wrap.
        return Math.abs(other._position / 4 - _position / 4) <= 1 && Math.abs(other._position % 4 - _position % 4) <= 1;
    }
}
