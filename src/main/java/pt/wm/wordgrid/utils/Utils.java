/*
 * Holds static helpers for text checks, view hit-testing and measuring, score and time formatting,
 * and accent removal.
 */
package pt.wm.wordgrid.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Static helpers shared by the screens.
 */
public class Utils {

    public static boolean isEmpty(String value) {
        // Whitespace-only text counts as empty, so "  " gives true.
        return value == null || value.trim().length() == 0;
    }

    /**
     * saveValue stores null as the text "null", so that text counts as empty too.
     */
    public static boolean isEmptyDB(String value) {
        return isEmpty(value) || value.trim().equalsIgnoreCase("null");
    }

    /**
     * The point is in window coordinates, as the root view's touch listener gives it.
     */
    public static boolean isPointInsideView(PointF point, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);

        // Bounds are half-open, so a point on the right or bottom edge falls outside. This means
        // two neighbouring views never both claim the same point.
        return point.x >= location[0] && point.x < location[0] + view.getWidth()
                && point.y >= location[1] && point.y < location[1] + view.getHeight();
    }

    public static Point measureView(Context context, View view) {
        // Two UNSPECIFIED specs let the view take its natural size, with no limit from a parent.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return new Point(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Thousands are grouped with commas, e.g. 1234567 gives "1,234,567".
     */
    public static String normalizeScoreForDisplay(long score) {
        return String.format(Locale.US, "%,d", score);
    }

    /**
     * Text that is not a whole number is returned as given.
     */
    public static String normalizeScoreForDisplay(String score) {
        try {
            // trim lets " 42 " give "42". Both null and non-numeric text end in the catch and come
            // back unchanged.
            return normalizeScoreForDisplay(Long.parseLong(score.trim()));
        } catch (Exception e) {
            return score;
        }
    }

    public static String removeAccents(String text) {
        // NFD splits an accented letter into the base letter and a combining mark, and the regex
        // then drops the marks, so "café" gives "cafe".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Minutes and seconds, rounded up to the next whole second, e.g. 120000 gives "2:00" and 9001
     * gives "0:10"; only 0 shows "0:00".
     */
    public static String timeToString(long ms) {
        // Adding 999 before dividing rounds up to whole seconds, so 61500 gives 62 seconds and
        // "1:02".
        long seconds = (ms + 999) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
