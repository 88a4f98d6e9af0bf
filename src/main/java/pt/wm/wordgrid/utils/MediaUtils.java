/*
 * Plays short game sound effects through one shared SoundPool, and one looping background track
 * through a MediaPlayer. All effects are loaded once, when the class is first used. Their pool IDs
 * are kept in soundIds, keyed by SOUND_TYPE value. play(SOUND_TYPE) looks up the ID and passes it
 * to play(int), which applies the current music-stream volume. Effects and background music are
 * both skipped unless canPlaySound allows them. The background player and its resource are static
 * state that playBg replaces and stopBg releases.
 */
package pt.wm.wordgrid.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import pt.wm.wordgrid.R;
import pt.wm.wordgrid.classes.App;

public class MediaUtils {
    private static int currentBgMusic = -1;
    private static MediaPlayer backgroundMP;
    /**
     * This map must be declared before soundPool. Static fields initialize in order, and
     * loadSoundPool fills this map while it builds the pool, so the map has to exist already.
     */
    private static final SparseIntArray soundIds= new SparseIntArray();
    private static final SoundPool soundPool = loadSoundPool();

    /**
     * The pool plays up to 15 streams at once on the music stream. SoundTypeClick and
     * SoundTypeLetterTouch load the same resource but get separate pool IDs.
     */
    private static SoundPool loadSoundPool() {
        SoundPool soundPool = new SoundPool(15, AudioManager.STREAM_MUSIC, 0);

        soundIds.put(SOUND_TYPE.SoundTypeClick.getValue(), soundPool.load(App.getContext(), R.raw.lettertouch2, 1));
        soundIds.put(SOUND_TYPE.SoundTypeLast10Seconds.getValue(), soundPool.load(App.getContext(), R.raw.final_seconds_notification, 1));
        soundIds.put(SOUND_TYPE.SoundTypeCountDown.getValue(), soundPool.load(App.getContext(), R.raw.final_countdown, 1));
        soundIds.put(SOUND_TYPE.SoundTypeWordCorrect.getValue(), soundPool.load(App.getContext(), R.raw.word_correct, 1));
        soundIds.put(SOUND_TYPE.SoundTypeWordWrong.getValue(), soundPool.load(App.getContext(), R.raw.word_wrong, 1));
        soundIds.put(SOUND_TYPE.SoundTypeWordExists.getValue(), soundPool.load(App.getContext(), R.raw.word_exists, 1));
        soundIds.put(SOUND_TYPE.SoundTypeAchievement.getValue(), soundPool.load(App.getContext(), R.raw.challenge_won, 1));
        soundIds.put(SOUND_TYPE.SoundTypeLetterTouch.getValue(), soundPool.load(App.getContext(), R.raw.lettertouch2, 1));
        soundIds.put(SOUND_TYPE.SoundTypeExplode.getValue(), soundPool.load(App.getContext(), R.raw.pieces_expand, 1));
        soundIds.put(SOUND_TYPE.SoundTypeSelectPowerUp.getValue(), soundPool.load(App.getContext(), R.raw.powerup_on, 1));
        soundIds.put(SOUND_TYPE.SoundTypeRemovePowerUp.getValue(), soundPool.load(App.getContext(), R.raw.powerup_off, 1));
        soundIds.put(SOUND_TYPE.SoundTypeReady.getValue(), soundPool.load(App.getContext(), R.raw.ready, 1));
        soundIds.put(SOUND_TYPE.SoundTypeStart.getValue(), soundPool.load(App.getContext(), R.raw.start_game, 1));
        soundIds.put(SOUND_TYPE.SoundTypeBigWordFound.getValue(), soundPool.load(App.getContext(), R.raw.longwordfound, 1));
        soundIds.put(SOUND_TYPE.SoundTypeCoins.getValue(), soundPool.load(App.getContext(), R.raw.win_coins, 1));
        return soundPool;
    }

    public static boolean canPlaySound() {
        return PreferencesManager.canPlaySound();
    }

    /**
     * Each constant's value is the key under which loadSoundPool stored that sound's pool ID, so
     * values must stay unique and match the puts there.
     */
    public enum SOUND_TYPE {
        SoundTypeClick(0),
        SoundTypeLast10Seconds(1),
        SoundTypeCountDown(2),
        SoundTypeWordCorrect(3),
        SoundTypeWordWrong(4),
        SoundTypeWordExists(5),
        SoundTypeAchievement(6),
        SoundTypeLetterTouch(7),
        SoundTypeExplode(8),
        SoundTypeSelectPowerUp(9),
        SoundTypeRemovePowerUp(10),
        SoundTypeReady(11),
        SoundTypeStart(12),
        SoundTypeBigWordFound(13),
        SoundTypeCoins(14);

        int value;

        SOUND_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static void init() {

    }

    public static void play(SOUND_TYPE soundType) {
        int soundId = soundIds.get(soundType.getValue());

        if (soundId != -1) {
            play(soundId);
        }
    }

    public static void playClick() {
        play(SOUND_TYPE.SoundTypeClick);
    }

    /**
     * Volume is the music stream's current level over its maximum. For example, level 7 of 15
     * gives about 0.47 on both channels. The sound plays once (loop 0) at normal rate with
     * priority 1.
     */
    public static void play(final int soundId) {
        if (!canPlaySound())
            return;

        AudioManager am = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final float volume = streamVolumeCurrent / streamVolumeMax;
        soundPool.play(soundId, volume, volume, 1, 0, 1f);
    }

    /**
     * Asking for the track that is already playing does nothing, so the music is not restarted.
     */
    public static void playBg(int resId) {
        if (!canPlaySound())
            return;

        if (backgroundMP != null && currentBgMusic != -1 && currentBgMusic == resId)
            return;

        // A track already playing is stopped and released first.
        stopBg();
        currentBgMusic = resId;
        try {
            // The player loops until stopBg is called. Any exception while creating or starting it
            // is printed and not rethrown.
            backgroundMP = MediaPlayer.create(App.getContext(), currentBgMusic);
            backgroundMP.setLooping(true);
            backgroundMP.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releasing the player frees its native resources. Resetting currentBgMusic lets the next
     * playBg start any track, including the last one.
     */
    public static void stopBg() {
        if (backgroundMP != null) {
            backgroundMP.stop();
            backgroundMP.release();
            backgroundMP = null;
        }
        currentBgMusic = -1;
    }
}
