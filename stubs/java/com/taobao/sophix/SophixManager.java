/* Stand-in for the Sophix hot-fix service (not served by any registry): see README. */
package com.taobao.sophix;

public class SophixManager {
}
