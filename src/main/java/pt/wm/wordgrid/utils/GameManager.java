/*
 * Holds the current game, its history, the game type and the booster choices in static fields.
 */
package pt.wm.wordgrid.utils;

import pt.wm.wordgrid.game.GameGenerator;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.objects.History;

public class GameManager {

    public enum GameType {
        NORMAL,
        MULTIPLAYER,
        DAILYCHALLENGE
    }

    public static Game game;
    public static History history;

    public static GameType gameType = GameType.NORMAL;
    public static boolean selectedMoreTime;
    public static boolean selectedDoublePoints;
    public static boolean selectedRevealWords;

    /**
     * Clears the three booster choices. A new game is generated only when asked and not in
     * multiplayer, where game keeps its value.
     */
    public static void init(boolean generateGame) {
        selectedMoreTime = false;
        selectedDoublePoints = false;
        selectedRevealWords = false;

        if (generateGame && !isMultiPlayer()) {
            game = GameGenerator.getGame();
        }
    }

    public static boolean isMultiPlayer() {
        return gameType == GameType.MULTIPLAYER;
    }
}
