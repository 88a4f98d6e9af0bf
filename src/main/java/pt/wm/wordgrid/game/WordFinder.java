/*
 * Builds random 4x4 letter boards and works out which dictionary words can be traced on them,
 * keeping per-language letter rules and word lists in static caches that are filled on first use.
 * A word counts as traced when each next letter sits in one of the eight cells around the previous
 * one and no cell is used twice. findWords first rules words out with a per-letter reachability
 * table, which ignores reuse of cells, then confirms the rest with a backtracking search.
 * getPositionsForWord runs the same two steps for a single word and reports the cells it used. The
 * dictionary must be loaded before findWords runs, as generateDictionary does.
 */
package pt.wm.wordgrid.game;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import pt.wm.wordgrid.classes.App;
import pt.wm.wordgrid.objects.Rules;

public class WordFinder {

    /**
     * Word lists per language code, read once from a file; a language stays absent until a read
     * finishes without an exception.
     */
    private static HashMap<String, ArrayList<String>> dictionaryHash = new HashMap<>();

    /**
     * Rules per language, fetched from the database on first request and kept from then on.
     */
    private static HashMap<String, Rules> rulesHash = new HashMap<>();

    /**
     * Letters without an entry in the rules' score table score 0.
     */
    public static int getScoreForLetter(String character, String language){
        if(rulesHash.get(language)==null){
            rulesHash.put(language, App.DB().getRulesForLanguage(language));
        }
        Integer value = rulesHash.get(language).scores.get(character);
        return value==null?0:value;
    }

    private static int numberOfVowels(char[][] board, Rules rules){
        int vowels = 0;
        for(char[] row: board){
            for(char character:row){
                if(rules.isVowel(""+character)) {
                    vowels++;
                }
            }
        }
       return vowels;
    }

    /**
     * Fills the board from the rules' letter pool, drawing without replacement, so a letter
     * appears on a board at most as many times as pool entries start with it. The pool must hold
     * at least 16 letters, or the draw reaches nextInt(0). It must also allow six vowels, since
     * whole boards are redrawn until at least six of the 16 cells are vowels.
     */
    static char[][] generateBoard(String language){

        char[][] board = new char[4][4];
        Random random = new Random();

        if(rulesHash.get(language)==null){
            rulesHash.put(language, App.DB().getRulesForLanguage(language));
        }
        Rules rules = rulesHash.get(language);


        final ArrayList<Character> letters = new ArrayList<>();
        // Only the first character of each pool entry is used.
        for(String letterPt:rules.board){
            letters.add(letterPt.charAt(0));
        }

        Collections.shuffle(letters, random);
        Collections.shuffle(letters, random);
        Collections.shuffle(letters, random);

        do {
            // Each attempt draws from a fresh copy, so a rejected board does not use up letters of
            // the shared pool.
            ArrayList<Character> lettersTmp = (ArrayList<Character>) letters.clone();

            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    int limit = lettersTmp.size();
                    int indexLetter = random.nextInt(limit);
                    board[i][j] = lettersTmp.get(indexLetter);
                    lettersTmp.remove(indexLetter);
                }
            }

        }while(numberOfVowels(board, rules)<6);

        return board;
    }

    public static ArrayList<String> dictionaryForLanguage(String language){
        if(shouldGenerateDictionary(language)){
            WordFinder.generateDictionary(App.getContext(), language, false);
        }
        return dictionaryHash.get(language);
    }

    public static boolean shouldGenerateDictionary(String language){
        return dictionaryHash.get(language)==null;
    }

    /**
     * On a missing file, the word files are copied again through the database and the read is
     * tried once more, with retry set so that it cannot recurse again. Any other read failure
     * returns the lines read so far without caching them, so the next call reads the file again.
     */
    public static ArrayList<String> generateDictionary(Context context, String language, boolean retry){
        if(dictionaryHash.get(language)==null) {
            ArrayList<String> words = new ArrayList<>();
            try {
                BufferedReader br = new BufferedReader(new FileReader(context.getFilesDir().getPath()+"/dic_"+language+".txt"));

                String line;

                while ((line = br.readLine()) != null) {
                    words.add(line);
                }

                br.close();

                dictionaryHash.put(language, words);
            } catch (IOException e) {
                e.printStackTrace();

                if(e instanceof FileNotFoundException){
                    if(!retry){
                        App.DB().forceCopyWords();
                        return generateDictionary(context, language, true);
                    }
                }

            }
            return words;
        }else{
            return dictionaryHash.get(language);
        }
    }

    /**
     * Row and column offsets of the eight neighbours, taken pairwise: index 0 is (0, 1), to the
     * right, and index 3 is (1, -1), down and to the left.
     */
    private static final int dx[] = { 0, 1, 1, 1, 0, -1, -1, -1 };
    private static final int dy[] = { 1, 1, 0, -1, -1, -1, 0, 1 };

    /**
     * Depth-first search, where x is the index of the letter already placed at (row, col) and
     * visited marks the cells used so far. It succeeds when x reaches the last index n - 1. A
     * neighbour that leads nowhere is unmarked before the next is tried, so cells stay marked only
     * along a path that succeeded.
     */
    private static boolean checkBoard(String word, int x, int row,
                               int col, int n, char[][] board, boolean[][] visited)
    {
        if (x == n - 1) {
            return true;
        }

        boolean found = false;

        for (int dir = 0; dir < 8; dir++) {
            int i = row + dx[dir];
            int j = col + dy[dir];
            if ((i >= 0)
                    && (i < 4)
                    && (j >= 0)
                    && (j < 4)
                    && (!visited[i][j])
                    && (word.charAt(x + 1) == board[i][j])) {
                visited[i][j] = true;
                found = checkBoard(word, x + 1, i, j, n, board,
                            visited);
                if (found)
                    return true;
                visited[i][j] = false;
            }
        }

        return found;
    }


    /**
     * Returns the dictionary words of at least two letters that can be traced on the board, each
     * once, in dictionary order. Words longer than 16 letters do not fit the path table.
     */
    public static ArrayList<String> findWords(char[][] board, String language)
    {

        // path[k][i][j] is true when letter k of the current word can sit at (i, j) at the end of
        // a chain of neighbours spelling letters 0 to k, with cells possibly reused.
        boolean[][][] path = new boolean[16][4][4];
        boolean[][] visited = new boolean[4][4];

        String lastTmpWord = "";

        int lastTmpWordLength = 0;

        ArrayList<String> words = dictionaryHash.get(language);

        ArrayList<String> foundWords = new ArrayList<>();

        for(String tmpWord:words){

            int tmpLength = tmpWord.length();

            if(tmpLength<2)continue;

            //encontrar keystart comun
            int commonLength = 0;
            // Row k of the table depends only on letters 0 to k, so rows for a prefix shared with
            // the previous word can be kept. Example: after "casa", the word "casco" shares "cas",
            // so commonLength is 3, rows 0 to 2 are kept and only rows 3 and 4 are rebuilt.
            for(int zz = 0;zz < tmpLength && zz < lastTmpWordLength;zz++){
                if(lastTmpWord.charAt(zz)==tmpWord.charAt(zz)){
                    commonLength++;
                }else{
                    break;
                }
            }

            // With no shared prefix, row 0 is rebuilt and the loop below starts at row 1;
            // otherwise it starts at row commonLength, right after the kept prefix. When the word
            // is itself a prefix of the previous one, no row is rebuilt at all.
            boolean foundCommon = commonLength == 0;

            if(foundCommon){
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        path[0][i][j] = (board[i][j] == tmpWord.charAt(0));
                    }
                }
            }

            //para as restantes letras construir com base numa ja criada
            for (int k = (foundCommon?1:commonLength); k < tmpLength; k++) {
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 4; j++) {
                        path[k][i][j] = false;
                        if (board[i][j] == tmpWord.charAt(k)) {
                            for (int x = 0; x < 8 && !path[k][i][j]; x++) {
                                int a = i + dx[x];
                                int b = j + dy[x];
                                if ((a >= 0) && (a < 4) && (b >= 0)
                                        && (b < 4) && (path[k - 1][a][b])) {
                                    path[k][i][j] = true;
                                }
                            }
                        }
                    }
                }
            }

            //afinal existe a palavra?
            boolean contemLetra = false;

            // A word whose last letter is reachable nowhere is dropped here without the slower
            // search.
            for (int i = 0; i < 4 && !contemLetra; i++) {
                for (int j = 0; j < 4 && !contemLetra; j++) {
                    if (path[tmpLength - 1][i][j]) {
                        contemLetra = true;
                    }
                }
            }

            // The table lets a cell be reused, so a reachable last letter only makes the word a
            // candidate; the backtracking search from cells holding the first letter decides.
            if(contemLetra) {
                for (int x = 0; x < 4; x++) {
                    for (int y = 0; y < 4; y++) {
                        if (tmpWord.charAt(0) == board[x][y]) {
                            // resetar o visited
                            for(int vi=0;vi<visited.length;vi++){
                                for(int vj=0;vj<visited[vi].length;vj++){
                                    visited[vi][vj]=false;
                                }
                            }
                            //colocar a true em visitados a origem
                            visited[x][y] = true;
                            if (checkBoard(tmpWord, 0, x, y, tmpLength, board, visited)) {
                                // The break leaves only the column loop, so a later row may find
                                // the word again; the contains check keeps it listed once, and
                                // also drops a word repeated in the dictionary.
                                if(!foundWords.contains(tmpWord))
                                    foundWords.add(tmpWord);
                                break;
                            }
                        }
                    }
                }
            }

            // Words shorter than two letters skip this update, so the next word is compared with
            // the last word that was checked.
            lastTmpWord = tmpWord;
            lastTmpWordLength = tmpLength;
        }

        return foundWords;
    }

    /**
     * Returns, for each letter of word, the cell index row * 4 + column where the traced path puts
     * it; cell (2, 1) gives 9. If no path exists, every entry stays 0. The word must have between
     * 1 and 16 letters.
     */
    public static int[] getPositionsForWord(String word, char[][] board){

        int pos[] = new int[word.length()];

        boolean[][][] path = new boolean[16][4][4];
        boolean[][] visited = new boolean[4][4];

        int len = word.length();

        //dessa vez nao iterava sobre a lista dicionario mas sim so para a word
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                path[0][i][j] = (board[i][j] == word.charAt(0));
            }
        }

        for (int k = 1; k < len; k++) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    path[k][i][j] = false;
                    if (board[i][j] == word.charAt(k)) {
                        for (int x = 0; x < 8 && !path[k][i][j]; x++) {
                            int a = i + dx[x];
                            int b = j + dy[x];
                            if ((a >= 0) && (a < 4) && (b >= 0)
                                    && (b < 4) && (path[k - 1][a][b])) {
                                path[k][i][j] = true;
                            }
                        }
                    }
                }
            }
        }

        boolean contemLetra = false;

        for (int i = 0; i < 4 && !contemLetra; i++) {
            for (int j = 0; j < 4 && !contemLetra; j++) {
                if (path[len - 1][i][j]) {
                    contemLetra = true;
                }
            }
        }

        if(contemLetra) {
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    if (word.charAt(0) == board[x][y]) {
                        // resetar o visited
                        for(int vi=0;vi<visited.length;vi++){
                            for(int vj=0;vj<visited[vi].length;vj++){
                                visited[vi][vj]=false;
                            }
                        }
                        //colocar a true em visitados a origem
                        visited[x][y] = true;
                        // checkBoard2 fills entries 1 onward as its recursion unwinds, and entry 0
                        // is set here to the start cell.
                        if (checkBoard2(word, 0, x, y, len, board, visited, pos)) {
                            pos[0]=x*4+y;
                            break;
                        }
                    }
                }
            }
        }
        return pos;
    }

    /**
     * Same search as checkBoard, but each successful step writes the cell of letter x + 1 into pos
     * before returning, so the positions come from the one path that succeeded.
     */
    private static boolean checkBoard2(String word, int x, int row,
                                      int col, int n, char[][] board, boolean[][] visited, int[] pos)
    {
        if (x == n - 1) {
            return true;
        }

        boolean found = false;

        for (int dir = 0; dir < 8; dir++) {
            int i = row + dx[dir];
            int j = col + dy[dir];
            if ((i >= 0)
                    && (i < 4)
                    && (j >= 0)
                    && (j < 4)
                    && (!visited[i][j])
                    && (word.charAt(x + 1) == board[i][j])) {
                visited[i][j] = true;
                found = checkBoard2(word, x + 1, i, j, n, board, visited, pos);
                if (found) {
                    if(x+1<pos.length) {
                        pos[x + 1] = i * 4 + j;
                    }
                    return true;
                }
                visited[i][j] = false;
            }
        }

        return found;
    }
}
