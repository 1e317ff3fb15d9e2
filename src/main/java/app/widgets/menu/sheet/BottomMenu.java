/*
 * Builds a vertical list of text rows from a menu resource, skips the item ids the caller hides,
 * and passes each row's tap, with its MenuItem, to the listener given at construction. The dark
 * flag picks the row text colour.
 */
package app.widgets.menu.sheet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.ys.solutions.R;

import java.util.List;

/** A menu resource shown as a list of rows, less the hidden item ids; a tap hands the item to the listener. */
public class BottomMenu extends LinearLayout {
    public enum Style { LIST }

    public interface OnItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final OnItemClickListener listener;
    private final boolean dark;

    public BottomMenu(Context context, Style style, String title, OnItemClickListener listener, boolean dark) {
        super(context);
        setOrientation(VERTICAL);
        this.listener = listener;
        this.dark = dark;
    }

    public void setMenu(int menuRes, List<Integer> hiddenIds) {
        // Clears earlier rows, so a second setMenu call replaces the list instead of appending to
        // it.
        removeAllViews();
        // The menu is inflated into a detached MenuBuilder only so its items can be read; it is
        // never shown as a menu.
        Menu menu = new MenuBuilder(getContext());
        new MenuInflater(getContext()).inflate(menuRes, menu);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // hiddenIds must not be null; an item whose id it holds gets no row, and the rest keep
            // their resource order.
            if (hiddenIds.contains(item.getItemId())) {
                continue;
            }
            TextView row = (TextView) inflater.inflate(R.layout.bottom_menu_item, this, false);
            row.setText(item.getTitle());
            row.setTextColor(getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title));
            // The listener's boolean result is not used here.
            row.setOnClickListener(v -> listener.onMenuItemClick(item));
            addView(row);
        }
    }
}
