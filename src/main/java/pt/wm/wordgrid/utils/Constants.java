/*
 * Holds two public, mutable static settings: an integer identifier and a boolean flag.
 */
package pt.wm.wordgrid.utils;

public class Constants {
    public static int WM_CP_APP_ID = 10;
    public static boolean CHEATER_MODE = false;
}
