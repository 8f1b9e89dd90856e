package com.belvovio.ddna.testsupport;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code: Robolectric's default TabHost shadows keep the tab indicators off
 * the TabWidget, which AuthActivity dims and disables. Use with
 * robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * An empty shadow for TabSpec too, so TabSpec also runs its own code and builds the tab
     * indicators itself.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
