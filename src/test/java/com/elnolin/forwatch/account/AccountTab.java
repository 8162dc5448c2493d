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
        AppHost.layout(list.getRootView());
        View row = row(list, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** The row of the account tab's list named {@code name}. */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.itemname);
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in the account tab");
    }
}
