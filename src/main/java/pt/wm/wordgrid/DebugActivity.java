/*
 * Builds a debug screen entirely in code: a language spinner, four single-line uppercase text
 * fields, a button and a result label, each given a fixed numeric id that later code uses to find
 * it. The keyboard's next action moves focus from one field to the next, and the search action on
 * the last field clicks the button. On click, the chosen language's dictionary is generated if
 * WordFinder asks for it, the four fields' text is joined into a 4x4 character grid, and the
 * number of words WordFinder finds is shown in the label. onClick relies on the views that
 * onCreate created and gave ids.
 */
package pt.wm.wordgrid;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.classes.SuperActivity;
import pt.wm.wordgrid.game.WordFinder;

/**
 * Registers itself as the button's click listener, so SuperActivity must supply the
 * View.OnClickListener type that onClick overrides.
 */
public class DebugActivity extends SuperActivity {

    /**
     * Vertical container that holds every view; children are found again by their ids 1 to 7
     * rather than kept in fields.
     */
    LinearLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        setContentView(rootView);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = 20;

        Spinner spinner = new Spinner(this);
        spinner.setLayoutParams(params);
        // Id 7 is how onClick reads the selected language code.
        spinner.setId(7);
        // The entries are passed as the language argument to WordFinder; position 0, "de", is
        // selected by default.
        List<String> list = new ArrayList<>();
        list.add("de");
        list.add("en");
        list.add("es");
        list.add("fr");
        list.add("it");
        list.add("pt");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setSelection(0);
        rootView.addView(spinner);


        // One LayoutParams object is shared by all four text fields.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        EditText editText1 = new EditText(this);
        editText1.setLayoutParams(params);
        editText1.setId(1);
        editText1.setAllCaps(true);
        // setAllCaps only changes how text is displayed, while the AllCaps filter changes the
        // stored text, so the grid receives uppercase characters.
        editText1.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        editText1.setImeOptions(EditorInfo.IME_ACTION_NEXT );
        editText1.setSingleLine(true);
        editText1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int pAction, KeyEvent pEvent) {
                // Returning false still lets the default editor action handling run after focus
                // moves to field 2.
                if (pAction == EditorInfo.IME_ACTION_NEXT)findViewById(2).requestFocus();
                return false;
            }
        });
        rootView.addView(editText1);

        EditText editText2 = new EditText(this);
        editText2.setLayoutParams(params);
        editText2.setId(2);
        editText2.setAllCaps(true);
        editText2.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        editText2.setImeOptions(EditorInfo.IME_ACTION_NEXT );
        editText2.setSingleLine(true);
        editText2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int pAction, KeyEvent pEvent) {
                if (pAction == EditorInfo.IME_ACTION_NEXT)findViewById(3).requestFocus();
                return false;
            }
        });
        rootView.addView(editText2);


        EditText editText3 = new EditText(this);
        editText3.setLayoutParams(params);
        editText3.setId(3);
        editText3.setAllCaps(true);
        editText3.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        editText3.setImeOptions(EditorInfo.IME_ACTION_NEXT );
        editText3.setSingleLine(true);
        editText3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int pAction, KeyEvent pEvent) {
                if (pAction == EditorInfo.IME_ACTION_NEXT)findViewById(4).requestFocus();
                return false;
            }
        });
        rootView.addView(editText3);

        EditText editText4 = new EditText(this);
        editText4.setLayoutParams(params);
        editText4.setId(4);
        editText4.setAllCaps(true);
        editText4.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        // The last field offers a search action instead of next, so pressing it on the keyboard
        // runs the same path as tapping the button.
        editText4.setImeOptions(EditorInfo.IME_ACTION_SEARCH );
        editText4.setSingleLine(true);
        editText4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int pAction, KeyEvent pEvent) {
                // Id 5 is the button, so performClick calls onClick below.
                if (pAction == EditorInfo.IME_ACTION_SEARCH)findViewById(5).performClick();
                return false;
            }
        });
        rootView.addView(editText4);


        Button button = new Button(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 10;
        params.bottomMargin = 10;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(params);
        button.setText("Do it");
        button.setId(5);
        button.setOnClickListener(this);
        rootView.addView(button);


        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 5;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        TextView textView = new TextView(this);
        textView.setLayoutParams(params);
        textView.setId(6);
        textView.setText("");
        // The label shows either the error text or the word count.
        textView.setTextSize(22);
        rootView.addView(textView);



    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) return;

        if (view.getId() == 5) {
            String language = ((Spinner)findViewById(7)).getSelectedItem().toString();
            // The dictionary is prepared before any search runs.
            if (WordFinder.shouldGenerateDictionary(language))WordFinder.generateDictionary(App.getContext(), language, false);
            char[][] grid = new char[4][4];
            EditText editText1 = (EditText) findViewById(1);
            EditText editText2 = (EditText) findViewById(2);
            EditText editText3 = (EditText) findViewById(3);
            EditText editText4 = (EditText) findViewById(4);

            // Rows are not checked separately: "ABCDE" + "FGH" + "IJKL" + "MNOP" still gives 16
            // characters, and the extra "E" shifts into the second row.
            String text = editText1.getText().toString() + editText2.getText().toString() + editText3.getText().toString() + editText4.getText().toString();
            // With fewer than 16 characters in total, the error is shown and the grid is never
            // searched. Otherwise index i goes to grid[i/4][i%4], so i = 6 fills row 1, column 2.
            if (text.length() < 16) {
                ((TextView)findViewById(6)).setText("Erro!! Falta chars");
                return;
            }
            // Fill the 4x4 grid row by row; extra characters are ignored
            for(int i = 0; i < 16; i++) grid[i/4][i%4] = text.charAt(i);

            // Only the size of the returned list is displayed; the words themselves are not shown.
            ArrayList<String> words = WordFinder.findWords(grid, language);
            ((TextView)findViewById(6)).setText("Words: " + words.size());
        }

    }

}
