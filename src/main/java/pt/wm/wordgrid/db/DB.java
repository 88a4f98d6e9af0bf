/*
 * Holds the schema SQL that DBAdapter's helper runs when it creates the database: each CREATE_DB
 * statement in order, then INSERT_DEFAULT, which is empty.
 */
package pt.wm.wordgrid.db;

public class DB {

    /**
     * On an upgrade from version 2 or later only the first entry is dropped, so reordering this
     * array changes which table loses its rows.
     */
    static final String[] DB_TABLES = { "SavedValues", "Game", "Word" };

    static final String[] CREATE_DB = { "CREATE TABLE IF NOT EXISTS 'SavedValues' ( 'Name' text primary key, 'Value' text);",
            "CREATE TABLE IF NOT EXISTS 'Game' ( 'id' integer primary key, 'language' text, 'board' text);",
            "CREATE TABLE IF NOT EXISTS 'Word' ( 'id' integer primary key, 'idGame' integer, 'word' text);" };

    static String[] INSERT_DEFAULT = {
    };
}
