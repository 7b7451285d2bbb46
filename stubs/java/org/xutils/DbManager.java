/* Stand-in for xUtils3's DbManager (not served by any registry): see README. */
package org.xutils;

public interface DbManager {

    class DaoConfig {
    }
}
