package com.cytevo.framework.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.cytevo.framework.R;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The row menu: a bottom sheet headed by a title with the items of a menu resource, one per line
 * in portrait and side by side in landscape. A tap closes the sheet and hands the item's id to
 * the listener.
 */
public class FrameworkKotlinMenu {

    public interface OnMenuItemListener {
        void onMenuItem(int itemId);
    }

    public void setMenu(Activity activity, String title, OnMenuItemListener listener, int menuRes, boolean isPortrait) {
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.getMenuInflater().inflate(menuRes, menu);

        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View sheet = LayoutInflater.from(activity).inflate(R.layout.framework_menu_sheet, null);
        ((TextView) sheet.findViewById(R.id.framework_menu_title)).setText(title);
        FlexboxLayout items = sheet.findViewById(R.id.framework_menu_items);
        items.setFlexDirection(isPortrait ? FlexDirection.COLUMN : FlexDirection.ROW);
        items.setFlexWrap(isPortrait ? FlexWrap.NOWRAP : FlexWrap.WRAP);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView row = (TextView) LayoutInflater.from(activity).inflate(R.layout.framework_menu_row, items, false);
            row.setText(item.getTitle());
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                listener.onMenuItem(item.getItemId());
            });
            items.addView(row);
        }
        dialog.setContentView(sheet);
        dialog.show();
    }
}
