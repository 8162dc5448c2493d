package com.elnolin.forwatch.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.State;

import static org.robolectric.Shadows.shadowOf;

/** Steps the contacts tests share: the address book tab, its rows, popups, waiting for answers. */
final class Screens {

    private Screens() {
    }

    /** A new account of the run. */
    static State.Account account(Backend backend, String nickname) throws Exception {
        return backend.addAccount(backend.newMobile(), AppHost.md5("secret1"), nickname);
    }

    /** Lets delayed work of the main looper run (the app posts some popups a second later). */
    static void later(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The main screen's talk tab, on its address book page. */
    static ExpandableListView addressBook(Activity main) {
        AppHost.click(main, R.id.main_tab_talk);
        AppHost.click(main, R.id.radio1);
        return (ExpandableListView) main.findViewById(R.id.explistview);
    }

    /** The names a person sees in one group of an expandable list, as its adapter shows them. */
    static List<String> rows(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            rows.add(AppHost.texts(adapter.getChildView(group, i, false, null, list)).trim());
        }
        return rows;
    }

    /** Waits until a group of the list shows exactly these rows. */
    static void untilRows(final ExpandableListView list, final int group, final List<String> expected) throws Exception {
        AppHost.until("rows " + expected + " in group " + group, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list, group).equals(expected);
            }
        });
    }

    /** Clicks the child row as a person taps it. */
    static void clickChild(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
        AppHost.idle();
    }

    /** The row of a plain list, as its adapter shows it. */
    static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(position, null, list);
    }

    /** The content of the popup window shown last (the app's dialogs are popups). */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The last view of the title bar's right part (buttons pages add there). */
    static View titleRight(Activity activity) {
        ViewGroup right = (ViewGroup) activity.findViewById(R.id.ll_title_right);
        return right.getChildAt(right.getChildCount() - 1);
    }
}
