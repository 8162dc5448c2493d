package com.elnolin.forwatch.watch;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.R;

import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.Backend;
import backend.State;

/** Steps the watch tests share: accounts with their watches, and the watch tab's parts. */
final class Watches {

    static final String PASSWORD = "abc123";

    private Watches() {
    }

    static State.Account account(Backend backend, String nickname) throws Exception {
        return backend.addAccount(backend.newMobile(), AppHost.md5(PASSWORD), nickname);
    }

    /** A watch the run registers: its own id, bind code and number (none if {@code withNumber} is false). */
    static State.Watch watch(Backend backend, String name, boolean withNumber) {
        int userid = backend.state.newWatchUserid();
        return backend.state.addWatch(userid, String.valueOf(userid % 10000 + 3000), withNumber ? backend.newMobile() : "", name);
    }

    /** Logs in and waits until the watch tab has shown the server's list (or its absence). */
    static Activity login(final Backend backend, State.Account account) throws Exception {
        final int before = backend.calls("get_bind_watch_list");
        final Activity main = AppHost.login(account.mobile, PASSWORD);
        final int watches = backend.state.watchesOf(account.userid).size();
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return backend.calls("get_bind_watch_list") > before && cover(main).getAdapter().getCount() == watches
                        && main.findViewById(R.id.ll_loading).getVisibility() == View.GONE;
            }
        }, 5000);
        return main;
    }

    static Gallery cover(Activity main) {
        return (Gallery) main.findViewById(R.id.fancyCoverFlow);
    }

    /** The names under the watch heads, one per line. */
    static String names(Activity main) {
        return AppHost.texts(cover(main));
    }

    /** The texts of every row the list's adapter holds (rows off the small test screen included). */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(AppHost.texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    /** The address book (the talk tab's AddrFragment): each group's line, then its members' lines. */
    static String addressBook(Activity main) {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.explistview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder out = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            out.append(AppHost.texts(adapter.getGroupView(g, true, null, list)).replace('\n', ' ').trim()).append('\n');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // null: the list shrank since the count (the socket thread refreshes it)
                View row = adapter.getChildView(g, c, c == adapter.getChildrenCount(g) - 1, null, list);
                if (row != null) {
                    out.append("  ").append(AppHost.texts(row).replace('\n', ' ').trim()).append('\n');
                }
            }
        }
        return out.toString();
    }

    /** Waits until the address book lists a member with this name. */
    static void waitForAddressBook(final Activity main, final String name) throws Exception {
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return addressBook(main).contains("  " + name + "\n");
            }
        }, 5000);
        if (!addressBook(main).contains("  " + name + "\n")) {
            throw new AssertionError(name + " not in the address book:\n" + addressBook(main));
        }
    }

    static GridView grid(Activity main) {
        return (GridView) ((ViewGroup) main.findViewById(R.id.sv_app_list)).getChildAt(0);
    }

    /** Taps the cell of the watch tab's function grid at this position. */
    static void cell(Activity main, int position) {
        GridView grid = grid(main);
        grid.performItemClick(grid.getChildAt(position), position, position);
        AppHost.idle();
    }

    /** The watch tab's own title-bar button (bind a watch). */
    static View bindButton(Activity main) {
        View tab = (View) main.findViewById(R.id.swipe_refresh_layout).getParent();
        ViewGroup right = (ViewGroup) tab.findViewById(R.id.ll_title_right);
        return right.getChildAt(right.getChildCount() - 1);
    }

    /** Taps the selected watch's head (it opens the watch settings). */
    static void tapSelectedHead(Activity main) {
        Gallery cover = cover(main);
        int selected = cover.getSelectedItemPosition();
        cover.performItemClick(cover.getSelectedView(), selected, selected);
        AppHost.idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        if (!AppHost.idleUntil(condition, 5000)) {
            throw new AssertionError("timed out");
        }
    }

    /** The app has shown this toast (since the last ShadowToast.reset()). */
    static Callable<Boolean> toastIs(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        };
    }
}
