// Stand-in for yavski's fab-speed-dial library: a button that opens the mini buttons of the menu
// named by the layout attribute app:fabMenu.
package io.github.yavski.fabspeeddial;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.internal.NavigationMenu;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvinix.echeckit.R;

/**
 * The main button asks the listener to prepare the menu, then shows one row per visible item
 * (label and mini button); choosing one closes the dial and hands the item to the listener.
 */
public class FabSpeedDial extends LinearLayout {
    private final NavigationMenu menu;
    private final LinearLayout items;
    private SimpleMenuListenerAdapter menuListener;

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only app:fabMenu is read; the library's other attributes, such as fabGravity and the
        // mini button tints, are ignored here.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FabSpeedDial);
        int menuRes = a.getResourceId(R.styleable.FabSpeedDial_fabMenu, 0);
        a.recycle();
        menu = new NavigationMenu(context);
        new MenuInflater(context).inflate(menuRes, menu);

        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        items = new LinearLayout(context);
        items.setOrientation(VERTICAL);
        items.setGravity(Gravity.END);
        items.setVisibility(GONE);
        addView(items);
        FloatingActionButton mainFab = new FloatingActionButton(context);
        mainFab.setImageResource(android.R.drawable.ic_input_add);
        // Opens and closes at once, with none of the library's animation.
        mainFab.setOnClickListener(v -> {
            if (items.getVisibility() == VISIBLE) {
                items.setVisibility(GONE);
            } else if (menuListener == null || menuListener.onPrepareMenu(menu)) {
                open();
            }
        });
        addView(mainFab);
    }

    public void setMenuListener(SimpleMenuListenerAdapter menuListener) {
        this.menuListener = menuListener;
    }

    private void open() {
        items.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            TextView label = new TextView(getContext());
            label.setText(item.getTitle());
            label.setPadding(0, 0, 16, 0);
            FloatingActionButton miniFab = new FloatingActionButton(getContext());
            miniFab.setSize(FloatingActionButton.SIZE_MINI);
            miniFab.setImageDrawable(item.getIcon());
            miniFab.setOnClickListener(v -> {
                items.setVisibility(GONE);
                if (menuListener != null) menuListener.onMenuItemSelected(item);
            });
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(label);
            row.addView(miniFab);
            items.addView(row);
        }
        items.setVisibility(VISIBLE);
    }
}
