/* Stand-in for the Sophix hot-fix service (not served by any registry): see README. */
package com.taobao.sophix;

import android.os.Process;

public class SophixManager {

    private static final SophixManager instance = new SophixManager();

    /** How many times a patch was asked for; there is no patch service here, so none is ever loaded. */
    public int patchQueries;

    public static SophixManager getInstance() {
        return instance;
    }

    /** Ends the app's process, so that it starts afresh. */
    public void killProcessSafely() {
        Process.killProcess(Process.myPid());
    }

    public void queryAndLoadNewPatch() {
        patchQueries++;
    }
}
