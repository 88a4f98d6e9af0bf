package pt.wm.wordgrid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import pt.wm.wordgrid.objects.Achievement;
import pt.wm.wordgrid.objects.Game;
import pt.wm.wordgrid.objects.Rules;
import pt.wm.wordgrid.utils.PreferencesManager;

public class DBAdapter {

    private final Context context;
	/**
	 * Static, so it is shared by every adapter instance and holds only the most recent insert.
	 */
	public static long lastGameInsertedId = -1;
	
    private DatabaseHelper DBHelper;
    private SQLiteDatabase db;
    private ArrayList<ContentValues> savedValues;

    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
    
    /**
     * Rewrites every dictionary file whatever version is saved; errors are only logged.
     */
    public void forceCopyWords()
    {
    	try 
    	{
			DBHelper.copyWordDatabase();
		} 
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    }
    
    /**
     * Must be called before any query method; until then db is null.
     */
    public DBAdapter open() throws SQLException 
    {
        db = DBHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * Rules is not among the tables this class creates, so the unqualified name has to be found in
     * an attached database.
     */
    public Rules getRulesForLanguage(String language)
    {
    	Rules value = null;
    	// String.valueOf turns a null language into the text "null", which is then looked up like
    	// any other value.
    	Cursor c = db.rawQuery("SELECT * FROM Rules WHERE language = ?", new String[] { String.valueOf(language) });
    	if( c.moveToFirst() )
    		value = Rules.initWithCursor(c);
		c.close();
    	return value;
    }
    
    public int getNumberOfGamesForLanguage(String language)
    {
    	int value = 0;
    	Cursor c = db.rawQuery("SELECT COUNT(id) FROM main.Game WHERE language = ?", new String[] { String.valueOf(language) });
    	if( c.moveToFirst() )
    		value = c.getInt(0);
		c.close();
    	return value;
    }
    
    /**
     * Takes a game out of the queue: the words are read before both rows are deleted, so each
     * stored game is returned only once.
     */
    public Game getGameForLanguage(String language)
    {
    	Game value = null;
    	Cursor c = db.rawQuery("SELECT * FROM main.Game WHERE language = ? LIMIT 1", new String[] { String.valueOf(language) });
    	
    	if( c.moveToFirst() ) // means we have moved to a row we can read
    		value = Game.initWithCursor(c);
		c.close();
		
		if( value != null )
		{
			c = db.rawQuery("SELECT * FROM main.Word WHERE idGame = '" + value.id + "'", null);
			while( c.moveToNext() ) // we are not in a row-position anymore, we have to move to it
			{
				value.addWordWithCursor(c);
			}
			c.close();
			db.execSQL("DELETE FROM main.Game WHERE id = '" + value.id + "'");
			db.execSQL("DELETE FROM main.Word WHERE idGame = '" + value.id + "'");
		}
    	return value;
    }
    
    /**
     * Picks a random game from the attached DbGames and leaves it in place. If onOpen could not
     * attach DbGames, the query fails.
     */
    public Game getGameTempForLanguage(String language)
    {
    	Game value = null;
    	Cursor c = db.rawQuery("SELECT * FROM DbGames.Game WHERE language = ? ORDER BY RANDOM() LIMIT 1", new String[] { String.valueOf(language) });
    	
    	if( c.moveToFirst() ) // means we have moved to a row we can read
    		value = Game.initWithCursor(c);
		c.close();
		
		if( value != null )
		{
			c = db.rawQuery("SELECT * FROM DbGames.Word WHERE idGame = '" + value.id + "'", null);
			while( c.moveToNext() ) // we are not in a row-position anymore, we have to move to it
			{
				value.addWordWithCursor(c);
			}
			c.close();
		}
    	return value;
    }
    
    public ArrayList<Achievement> getAchievements()
    {
    	ArrayList<Achievement> values = new ArrayList<Achievement>();
    	Cursor c = db.rawQuery("SELECT * FROM Achievement ORDER BY Type, Value ASC", null);
    	while( c.moveToNext() ) // we are not in a row-position anymore, we have to move to it
		{
			Achievement value = Achievement.initWithCursor(c);
			if( value != null )
				values.add(value);
		}
		c.close();
    	return values;
    }
    
    /**
     * Returns null when no row matches or the query throws.
     */
    public Achievement getAchievementForType(int type)
    {
    	Achievement value = null;
    	
    	try
    	{
	    	Cursor c = db.rawQuery("SELECT * FROM Achievement WHERE Type = '" + type + "'", null);
	    	
	    	if( c.moveToNext() )
	    	{
	    		value = Achievement.initWithCursor(c);
	    	}
	    	c.close();
    	}
    	catch (Exception e) 
    	{
    		e.printStackTrace();
		}
    	
    	return value;
    }
    
    /**
     * Stores a board and its words in main. A non -1 idGame first removes that game and its words,
     * so resaving replaces the old record.
     */
    public void insertGame(String language, char[][] board, ArrayList<String> words, long idGame )
    {
    	if( idGame != -1 )
    	{
    		db.execSQL("DELETE FROM main.Game WHERE id = " + idGame);
    		db.execSQL("DELETE FROM main.Word WHERE idGame = " + idGame);
    	}
    	
    	// Reset first so that a failed insert leaves -1 here; insertWithOnConflict also returns -1
    	// on error.
    	lastGameInsertedId = -1;
    	
    	// The board is stored as a comma separated list of its characters, row by row
    	String string = "";
    	// Row breaks are not kept: {{'a','b'},{'c','d'}} becomes "a,b,c,d", so the reader must
    	// know the row width.
    	for( char[] s : board )
    	{
    		for( char s1 : s )
    			string += ( string.equals("") ? "" : "," ) + s1;
    	}
    	
    	ContentValues value = new ContentValues();
		value.put("board", string);
		value.put("language", language);
		lastGameInsertedId = db.insertWithOnConflict("main.Game", null, value, SQLiteDatabase.CONFLICT_REPLACE);
		
		for( String word : words )
		{
			value = new ContentValues();
			value.put("idGame", lastGameInsertedId);
			value.put("word", word);
			db.insertWithOnConflict("main.Word", null, value, SQLiteDatabase.CONFLICT_REPLACE);
		}
    }
    
    private class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            // Raising this version number makes Android call onUpgrade on existing installs.
            super(context, "WM_Word_Grid", null, 7);
        }
        
        /**
         * Each attached database follows the same pattern: copy it from assets when the saved
         * version is too low, then attach it. If anything throws, it copies once more and retries
         * the attach once, and a second failure is only logged.
         */
        @Override
        public void onOpen(SQLiteDatabase db)
        {
        	super.onOpen(db);
			try 
			{
				// copy if the saved database version is lower than this one, or if it does not exist in the SharedPreferences
				boolean copy = PreferencesManager.getSavedValue("preferences_db_rules_version", 0) < 3;
				if( copy )
				{
					// copy the database
					copyDataBase();
				}
				
				db.execSQL("attach database '" + context.getDatabasePath("WM_Word_Grid_Words") + "' as DbRules");
			} 
			catch (Exception e) 
	    	{
				e.printStackTrace();
				
				// could not attach the database, then copy
				try 
				{
					copyDataBase();
					db.execSQL("attach database '" + context.getDatabasePath("WM_Word_Grid_Words") + "' as DbRules");
				}
				catch (Exception e1) 
				{
					e1.printStackTrace();
				}
			}
			
			try 
			{
				// copy if the saved database version is lower than this one, or if it does not exist in the SharedPreferences
				boolean copy = PreferencesManager.getSavedValue("preferences_db_general_version", 0) < 6;
				if( copy )
				{
					// copy the database
					copyGeneralDataBase();
				}
				
				db.execSQL("attach database '" + context.getDatabasePath("WM_Word_Grid_General") + "' as DbGeneral");
			} 
			catch (Exception e) 
	    	{
				e.printStackTrace();
				
				// could not attach the database, then copy
				try 
				{
					copyGeneralDataBase();
					db.execSQL("attach database '" + context.getDatabasePath("WM_Word_Grid_General") + "' as DbGeneral");
				}
				catch (Exception e1) 
				{
					e1.printStackTrace();
				}
			}
			
			// Dictionaries are plain text files in the files dir, not attached. They are recopied
			// when the version is below 8 or when any language's file cannot be opened.
			try 
			{
				// copy if the saved dictionaries version is lower than this one, or if a dictionary file is missing
				boolean copy = PreferencesManager.getSavedValue("preferences_db_words_version", 0) < 8 || !checkIfDictionariesExists();
				if( copy )
				{
					// copy the dictionaries
					copyWordDatabase();
				}
			} 
			catch (Exception e) 
	    	{
				e.printStackTrace();
			}
			
			try 
			{
				// copy if the generated games have not been copied yet
				boolean copy = PreferencesManager.getSavedValue("preferences_db_copied_games_v3", false);
				if( !copy )
				{
					// copy the database
					copyGeneratedGames(false);
				}
				
				db.execSQL("attach database '" + context.getDatabasePath("WM_Word_Grid_Games") + "' as DbGames");
			} 
			catch (Exception e) 
	    	{
				e.printStackTrace();
				
				// could not attach the database, then copy
				try 
				{
					copyGeneratedGames(false);
					db.execSQL("attach database '" + context.getDatabasePath("WM_Word_Grid_Games") + "' as DbGames");
				}
				catch (Exception e1) 
				{
					e1.printStackTrace();
				}
			}
        }
        
        private void copyDataBase() throws IOException
        {
        	String dbPathRules = "dbs/word_grid_rules.sqlite";
        	realCopyDatabase(dbPathRules, "WM_Word_Grid_Words");
        	
        	// Update preferences
        	PreferencesManager.saveValue("preferences_db_rules_version", 3);
        }
        
        /**
         * Overwrites dic_<language>.txt for every supported language. The version is saved only
         * after all of them are copied, so a failure partway leaves it unchanged and a later open
         * copies again.
         */
        private void copyWordDatabase() throws IOException
        {
        	for( String s : PreferencesManager.SUPPORTED_LANGUAGES )
        	{
        		// Open the dictionary asset as the input stream
        		InputStream dicStream = context.getAssets().open(
        				"dics/" + s + ".txt");
        		
        		OutputStream dicOut = new FileOutputStream(context.getFilesDir().getPath() + "/dic_" + s + ".txt", false);

        		// transfer byte array to the output file
        		byte[] kBuffer = new byte[1024];
        		int kLength;
        		while ((kLength = dicStream.read(kBuffer)) > 0) {
        			dicOut.write(kBuffer, 0, kLength);
        		}

        		// Close the streams
        		dicOut.flush();
        		dicOut.close();
        		dicStream.close();
        	}
        	
        	// Update preferences
        	PreferencesManager.saveValue("preferences_db_words_version", 8);
        	
        }
        
        private boolean checkIfDictionariesExists()
        {
        	for( String s : PreferencesManager.SUPPORTED_LANGUAGES )
        	{
        		try
        		{
	        		BufferedReader reader = new BufferedReader(new FileReader(context.getFilesDir().getPath() + "/dic_" + s + ".txt"));
        			reader.close();
        		}catch( Exception e )
        		{
        			e.printStackTrace();
        			return false;
        		}
        	}
        	
        	return true;
        }
        
        private void copyGeneralDataBase() throws IOException
        {
        	String dbPathGeneral = "dbs/word_grid_general.sqlite";
        	realCopyDatabase(dbPathGeneral, "WM_Word_Grid_General");
        	
        	// Update preferences
        	PreferencesManager.saveValue("preferences_db_general_version", 6);
        }
        
        private void copyGamesDataBase() throws IOException
        {
        	String dbPathGeneral = "dbs/word_grid_games.sqlite";
        	realCopyDatabase(dbPathGeneral, "WM_Word_Grid_Games");
        }
        
        /**
         * Overwrites the named database file with the asset's bytes.
         */
        private void realCopyDatabase(String dbPath, String dbName) throws IOException
        {
        	InputStream assestDB = context.getAssets().open(
        			dbPath);
        	
        	// Open the empty db as the output stream
        	OutputStream myOutput = new FileOutputStream(context.getDatabasePath(dbName), false);

        	// transfer byte array to the output file
        	byte[] kBuffer = new byte[1024];
        	int kLength;
        	while ((kLength = assestDB.read(kBuffer)) > 0) {
        		myOutput.write(kBuffer, 0, kLength);
        	}

        	// Close the streams
        	myOutput.flush();
        	myOutput.close();
        	assestDB.close();
        }
        
        /**
         * The copied flag is saved only on success. On failure it calls itself once with force
         * set, which stops any further retry.
         */
        private void copyGeneratedGames(boolean force)
        {
        	try
        	{
	        	copyGamesDataBase();
	        	
	        	// Update preferences
	        	PreferencesManager.saveValue("preferences_db_copied_games_v3", true);
        	}
        	catch (Exception e)
        	{
    			e.printStackTrace();
    			
    			// retry once
    			if( !force )
    			{
	        		try
	        		{
	        			copyGeneratedGames(true);
	        		}
	        		catch (Exception e1)
	        		{
	        			e1.printStackTrace();
	        		}
    			}
        	}
        }

        /**
         * Copy failures are logged, not thrown, so table creation still succeeds without the asset
         * databases.
         */
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	for( int i = 0; i < DB.CREATE_DB.length; i++ )
        		db.execSQL(DB.CREATE_DB[i]);
        	
        	try 
        	{
				copyDataBase();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
        	
        	try 
        	{
				copyGeneralDataBase();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
        	
        	try 
        	{
				copyGeneratedGames(false);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
        	
        	for( int i = 0; i < DB.INSERT_DEFAULT.length; i++ )
        		db.execSQL(DB.INSERT_DEFAULT[i]);
        	
        	// restore the values kept during an upgrade
        	if( savedValues != null )
        	{
        		for( ContentValues value : savedValues )
        		{
        			db.insertWithOnConflict("SavedValues", null, value, SQLiteDatabase.CONFLICT_REPLACE);
        		}
        		savedValues = null;
        	}
        }

        /**
         * SavedValues rows are read into memory before the drop so that onCreate can write them
         * back.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
        	try
        	{
	        	Cursor c = db.rawQuery("SELECT * FROM SavedValues", null);
	        	
	    		if( c.moveToFirst() ) // means we have moved to a row we can read
	    		{
	    			savedValues = new ArrayList<ContentValues>();
	    			 // Loop until the last row
	    			while( !c.isAfterLast() )
	    			{
	    				ContentValues value = new ContentValues();
	    				value.put("Name", c.getString(c.getColumnIndex("Name")));
	    				value.put("Value", c.getString(c.getColumnIndex("Value")));
	    				savedValues.add(value);
	    				c.moveToNext();
	    			}
	    		}
	    		c.close();
        	}catch (Exception e) {
				e.printStackTrace();
			}
        	

        	// from version 2 on only the first table is dropped
        	for( int i = 0; i < DB.DB_TABLES.length; i++ )
        		if( !(oldVersion >= 2 && i > 0) )
        			db.execSQL("DROP TABLE IF EXISTS " + DB.DB_TABLES[i]);
        	
            onCreate(db);
        }


    }
}
