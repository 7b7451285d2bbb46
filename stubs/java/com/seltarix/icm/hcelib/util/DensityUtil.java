/* Stand-in for the maker's HCE library screen-size helper (com.seltarix.icm.hcelib): see README. */
package com.seltarix.icm.hcelib.util;

public class DensityUtil {
}
