package com.seltarix.icm.csdlxy;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost run its own code (tab indicator views in the TabWidget) in place of Robolectric's list-only shadow. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Its tab specs likewise keep their own indicator and content. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
