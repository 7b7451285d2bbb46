/* Stand-in for xUtils3's entry class x (not served by any registry): see README. */
package org.xutils;

public final class x {
}
