/*
 * Adds the app's shared preferences file to Android key/value backup, and gives callers a static
 * hook that tells the backup system the data has changed.
 */
package pt.wm.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;

//This class' purpose is to track changes to and instructions to backup the given changes
public class WMBackupAgent extends BackupAgentHelper {
	/**
	 * Key under which this helper's data is stored in the backup set, so a restore matches it back
	 * to the same helper.
	 */
	private static final String PREFS_KEY = "wm_word_grid_user_prefs_backup";
	/**
	 * Created lazily on the first backup() call from the Context passed in, then reused by later
	 * calls.
	 */
	private static BackupManager instance;
	
	@Override
	public void onCreate() {
		// Backs up the preferences file named "wm_word_grid_user_prefs".
		SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, "wm_word_grid_user_prefs"); 
		addHelper(PREFS_KEY, prefs);
	}
	
	public static void backup(Context context){
		if(instance == null)
			instance = new BackupManager(context);
		// Only flags the data as changed; the system chooses when to run the agent.
		instance.dataChanged();
	}
}
