package com.elnolin.forwatch.store;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnolin.forwatch.AppHost;
import com.elnolin.forwatch.R;
import com.elnolin.forwatch.activity.MainActivity;
import com.elnolin.forwatch.activity.MiGuAppDetailActivity;
import com.elnolin.forwatch.activity.MiGuAppListActivity;
import com.elnolin.forwatch.activity.SearchAppActivity;
import com.elnolin.forwatch.activity.WatchAppDetailActivity;
import com.elnolin.forwatch.fragment.SoftFragment;
import com.elnolin.forwatch.soft.AppCenterWatchLocal;
import com.elnolin.forwatch.soft.ForwatchAppManager;
import com.elnolin.forwatch.soft.ForwatchMoreApp;
import com.elnolin.forwatch.utils.PathUtils;
import com.elnolin.forwatch.watch.WatchManager;
import com.jauker.widget.BadgeView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store tests' steps: a person with bound watches, from the launcher to the store's screens. */
final class Shop {

    final Backend backend;
    State.Account account;
    final List<State.Watch> watches = new ArrayList<State.Watch>();
    Activity main;

    Shop() throws Exception {
        backend = AppHost.start();
        // The app's store caches are holder singletons: a new run of the app starts without them.
        ForwatchAppManager.instance().clear();
        AppCenterWatchLocal.instance().clear();
        ForwatchMoreApp.instance().clear();
    }

    /** A new account with watches of these names bound to it (the run's setup). */
    Shop account(String... watchNames) throws Exception {
        String mobile = backend.newMobile();
        account = backend.addAccount(mobile, AppHost.md5("secret1"), "妈妈");
        for (String name : watchNames) {
            int id = backend.state.newWatchUserid();
            watches.add(backend.state.addWatch(id, "c" + id, backend.newMobile(), name));
            backend.state.bind(id, account.userid);
        }
        return this;
    }

    int watch(int i) {
        return watches.get(i).userid;
    }

    /** Logs in from the launcher and waits until the watch tab shows the watches, one picked. */
    Activity login() throws Exception {
        main = AppHost.login(account.mobile, "secret1");
        AppHost.until("the watch tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WatchManager.instance().getAllWatch().size() == watches.size()
                        && ((MainActivity) main).mWatchUserid != null;
            }
        });
        return main;
    }

    /** The store tab, once its columns and the watch's free space show. */
    View store() throws Exception {
        AppHost.click(main, R.id.main_tab_soft);
        final View store = fragment(SoftFragment.class).getView();
        shows(store, "实用工具");
        AppHost.until("the free space", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) store.findViewById(R.id.t_space_text)).getText().length() > 0;
            }
        });
        return store;
    }

    <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens the watch tab's tile (0 定位 ... 7 应用列表). */
    Activity tile(int position) throws Exception {
        AppHost.click(main, R.id.main_tab_watch);
        AdapterView<?> grid = (AdapterView<?>) ((ViewGroup) main.findViewById(R.id.sv_app_list)).getChildAt(0);
        grid.performItemClick(grid.getChildAt(position), position, position);
        return AppHost.next();
    }

    /** Waits until the view shows this text. */
    static void shows(final View root, final String text) throws Exception {
        AppHost.until("\"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.texts(root).contains(text);
            }
        });
    }

    static void shows(Activity activity, String text) throws Exception {
        shows(activity.getWindow().getDecorView(), text);
    }

    /** Taps the text, or the nearest enclosing view that reacts to taps. */
    static void tap(View root, String text) {
        View view = AppHost.withText(root, text);
        assertTrue("no \"" + text + "\" in\n" + AppHost.texts(root), view != null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    /** The "更多 >" link of the store column with this name. */
    static void more(View store, String column) {
        View row = (View) AppHost.withText(store, column).getParent();
        row.findViewById(R.id.tv_more).performClick();
        AppHost.idle();
    }

    /** The list's row that shows this app. */
    static View row(ListView list, String appName) {
        settle(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.withText(list.getChildAt(i), appName) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row \"" + appName + "\" in\n" + AppHost.texts(list));
    }

    /** Taps a row of the list (not its button). */
    static void open(ListView list, String appName) {
        View row = row(list, appName);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** The person scrolls the list to its end, and the scroll comes to rest. */
    static void scrollToEnd(ListView list, AbsListView.OnScrollListener screen) {
        settle(list);
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppHost.idle();
    }

    /** Lays the list out in its place, as the next frame does after its data changed. */
    static void settle(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** The popup the app showed last, if it still shows. */
    static PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** Confirms the app's dialog (确定). */
    static void confirm() {
        popup().getContentView().findViewById(R.id.btn_ok).performClick();
        AppHost.idle();
    }

    /** Whether a red badge shows over this view. */
    static boolean badged(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof BadgeView && parent.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** Taps the app on the store home; its detail, once loaded. */
    static WatchAppDetailActivity detail(View store, String app) throws Exception {
        tap(store, app);
        final WatchAppDetailActivity detail = (WatchAppDetailActivity) AppHost.next();
        AppHost.until("the detail of " + app, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE;
            }
        });
        return detail;
    }

    /** The search button in the store's title bar. */
    static SearchAppActivity search(View store) throws Exception {
        AppHost.find(store.findViewById(R.id.ll_title), ImageButton.class).performClick();
        AppHost.idle();
        return (SearchAppActivity) AppHost.next();
    }

    /** Searches: field 0 手表, 1 手机. */
    static void search(SearchAppActivity search, int field, String keyword) {
        ((Spinner) search.findViewById(R.id.app_watch)).setSelection(field);
        EditText edit = (EditText) search.findViewById(R.id.edit_search);
        edit.requestFocus();
        edit.setText(keyword);
        search.findViewById(R.id.btn_search).performClick();
        AppHost.idle();
    }

    /** Picks a fee point in the popup the app shows. */
    static void pick(final int position, String name) throws Exception {
        AppHost.until("the fee points", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return popup() != null && popup().getContentView().findViewById(R.id.list_fee_point) != null;
            }
        });
        ListView points = (ListView) popup().getContentView().findViewById(R.id.list_fee_point);
        View item = points.getAdapter().getView(position, null, points);
        assertEquals(name, AppHost.text(item, R.id.text_fee_name));
        points.performItemClick(item, position, position);
        AppHost.idle();
    }

    static void count(final ListView list, final int n) throws Exception {
        AppHost.until(n + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() - list.getFooterViewsCount() == n;
            }
        });
    }

    /** The store's MiGu entry: the games' list, once loaded. */
    ListView games() throws Exception {
        store().findViewById(R.id.iv_migu).performClick();
        AppHost.idle();
        MiGuAppListActivity list = (MiGuAppListActivity) AppHost.next();
        ListView games = (ListView) list.findViewById(R.id.soft_list);
        count(games, 3);
        return games;
    }

    MiGuAppDetailActivity game(String name) throws Exception {
        return game(games(), name);
    }

    /** Taps the game in the list; its detail, once loaded. */
    static MiGuAppDetailActivity game(ListView games, String name) throws Exception {
        open(games, name);
        final MiGuAppDetailActivity detail = (MiGuAppDetailActivity) AppHost.next();
        AppHost.until("the detail of " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE;
            }
        });
        return detail;
    }

    /** Where the app keeps the MiGu resources of the account's first watch. */
    File miguDir() {
        return new File(PathUtils.getMiGuDownloadDir(String.valueOf(account.userid), String.valueOf(watch(0))));
    }

    static void label(final Button button, final String text) throws Exception {
        AppHost.until("\"" + text + "\" on the button (" + button.getText() + ")", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.getText().toString().endsWith(text);
            }
        });
    }
}
