package com.elnolin.forwatch.account;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.R;

/** The main screen's account tab, as a person uses it: open the tab, tap a row by its name. */
public final class AccountTab {

    private AccountTab() {
    }

    /** Opens the account tab of the main screen and taps the row named {@code name}. */
    public static void tap(Activity main, String name) {
        AppHost.click(main, R.id.main_tab_account);
        ListView list = (ListView) main.findViewById(R.id.account_list);
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = (TextView) row.findViewById(R.id.itemname);
            if (label != null && name.contentEquals(label.getText())) {
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no row " + name + " in the account tab");
    }
}
