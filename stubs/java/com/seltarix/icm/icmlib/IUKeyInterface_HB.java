/* Stand-in for the maker's icmlib Bluetooth card-terminal interface (a device): see README. */
package com.seltarix.icm.icmlib;

public interface IUKeyInterface_HB {
}
