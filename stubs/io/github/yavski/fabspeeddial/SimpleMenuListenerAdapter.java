// Stand-in for yavski's fab-speed-dial library: the listener of a FabSpeedDial's menu.
package io.github.yavski.fabspeeddial;

import android.support.design.internal.NavigationMenu;
import android.view.MenuItem;

/**
 * Callers override what they need: the menu is shown when onPrepareMenu returns true.
 */
public class SimpleMenuListenerAdapter {

    public boolean onPrepareMenu(NavigationMenu navigationMenu) {
        return true;
    }

    public boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }
}
