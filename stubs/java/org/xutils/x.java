/* Stand-in for xUtils3's entry class x (not served by any registry): see README. */
package org.xutils;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

public final class x {

    private static Application app;
    private static final Map<String, DbManager> dbs = new HashMap<String, DbManager>();

    public static class Ext {

        public static void init(Application application) {
            app = application;
            dbs.clear();
        }
    }

    /** The database of the config, one per name, over Android's SQLite. */
    public static synchronized DbManager getDb(DbManager.DaoConfig config) {
        DbManager db = dbs.get(config.getDbName());
        if (db == null) {
            db = new DbManager(app.openOrCreateDatabase(config.getDbName(), 0, null));
            dbs.put(config.getDbName(), db);
        }
        return db;
    }
}
