// Stand-in for kobakei's MaterialFabSpeedDial library: the menu of a FabSpeedDial.
package io.github.kobakei.materialfabspeeddial;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;

/**
 * A plain menu; each item becomes a mini button of the speed dial.
 */
public class FabSpeedDialMenu extends MenuBuilder {

    public FabSpeedDialMenu(Context context) {
        super(context);
    }
}
