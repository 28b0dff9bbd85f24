// Stand-in for kobakei's MaterialFabSpeedDial library: a button that opens labelled mini buttons.
package io.github.kobakei.materialfabspeeddial;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main button shows or hides one row per menu item (label and mini button); choosing a mini
 * button closes the dial and tells the listeners.
 */
public class FabSpeedDial extends LinearLayout {

    /**
     * Receives the chosen mini button, its label and the menu item id.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(FloatingActionButton miniFab, TextView label, int itemId);
    }

    private final LinearLayout items;
    private final List<OnMenuItemClickListener> listeners = new ArrayList<>();

    /**
     * Unlike the library, no layout attributes for the menu, icons or colours are read here, so
     * the menu comes only from setMenu.
     */
    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        items = new LinearLayout(context);
        items.setOrientation(VERTICAL);
        items.setGravity(Gravity.END);
        items.setVisibility(GONE);
        addView(items);
        FloatingActionButton mainFab = new FloatingActionButton(context);
        mainFab.setImageResource(android.R.drawable.ic_input_add);
        // Shows or hides the rows at once, where the library animates them.
        mainFab.setOnClickListener(v -> items.setVisibility(items.getVisibility() == VISIBLE ? GONE : VISIBLE));
        addView(mainFab);
    }

    public void setMenu(FabSpeedDialMenu menu) {
        items.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            final TextView label = new TextView(getContext());
            label.setText(item.getTitle());
            label.setPadding(0, 0, 16, 0);
            final FloatingActionButton miniFab = new FloatingActionButton(getContext());
            miniFab.setSize(FloatingActionButton.SIZE_MINI);
            miniFab.setImageDrawable(item.getIcon());
            miniFab.setOnClickListener(v -> {
                items.setVisibility(GONE);
                for (OnMenuItemClickListener listener : listeners) {
                    listener.onMenuItemClick(miniFab, label, item.getItemId());
                }
            });
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(label);
            row.addView(miniFab);
            items.addView(row);
        }
    }

    public void addOnMenuItemClickListener(OnMenuItemClickListener listener) {
        listeners.add(listener);
    }
}
