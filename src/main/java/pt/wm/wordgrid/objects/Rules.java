/*
 * Loads one language's game rules from a database row: vowel list, board letters and per-letter
 * scores. Fields start empty, so a failed parse still leaves an object whose arrays and map can be
 * read.
 */
package pt.wm.wordgrid.objects;

import android.database.Cursor;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Rules {

    public String[] vowels = new String[]{};
    public String[] board = new String[]{};
    public HashMap<String, Integer> scores = new HashMap<>();

    private Rules(){

    }

    /**
     * Never returns null; if a column or the score JSON fails, fields set before the failure keep
     * their values and the rest stay empty.
     */
    public static Rules initWithCursor(Cursor c) {
        Rules r = new Rules();
        try {
            c.getString(c.getColumnIndex("language"));

            String vowels = c.getString(c.getColumnIndex("vowels"));
            String alphabet = c.getString(c.getColumnIndex("alphabet"));
            String boardLetters = c.getString(c.getColumnIndex("boardLetters"));
            String letterScore = c.getString(c.getColumnIndex("letterScore"));

            // Letters are separated by single spaces, so "a e i" gives three entries.
            r.vowels = vowels.split(" ");
            alphabet.split(" ");
            r.board = boardLetters.split(" ");

            // letterScore is a JSON array of objects with "letter" and "score"; a later entry for
            // the same letter overwrites the earlier score.
            JSONArray scoreArray = new JSONArray(letterScore);
            int len = scoreArray.length();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    JSONObject obj = scoreArray.getJSONObject(i);
                    r.scores.put(obj.getString("letter"), obj.getInt("score"));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return r;
    }

    /**
     * Case-insensitive linear scan of vowels; a null letter throws NullPointerException.
     */
    public boolean isVowel(String letter) {
        for (String l : vowels) {
            if (letter.equalsIgnoreCase(l)) {
                return true;
            }
        }

        return false;
    }

}
