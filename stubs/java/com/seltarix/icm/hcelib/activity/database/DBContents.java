/* Stand-in for the maker's HCE library card database (com.seltarix.icm.hcelib): see README. */
package com.seltarix.icm.hcelib.activity.database;

public class DBContents {

    private static DBContents instance;

    public static synchronized DBContents getInstance() {
        if (instance == null) {
            instance = new DBContents();
        }
        return instance;
    }
}
