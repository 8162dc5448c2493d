package com.elnolin.forwatch.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.elnolin.forwatch.FWApplication;

/**
 * Base of the app's support fragments: a title that the host sets before showing the fragment, a
 * toast that works without an activity, and the visibility hooks.
 * <p>
 * Inside a ViewPager the adapter's user-visible hint says whether the page is shown; a fragment
 * added directly keeps the default hint (true), so each resume shows it again. Reports: the first
 * time shown onFirstVisible, later onVisible (again at every resume while shown); the first time
 * hidden (including a page that starts off screen) onFirstInvisible, later onInvisible; a fragment
 * shown when its activity pauses (another activity covers it) gets onInvisible then, also the first
 * time, so that the onVisible of its return follows an onInvisible. Nothing is reported before the
 * first resume, so the view exists when a hook runs.
 */
public class BaseFragment extends Fragment {
    private String mTitleText;
    /** null until the first report, then the state last reported. */
    private Boolean mShown;
    private boolean mFirstVisibleDone;
    private boolean mFirstInvisibleDone;

    public BaseFragment() {
    }

    public void setTitleText(String titleText) {
        mTitleText = titleText;
    }

    public String getTitleText() {
        return mTitleText;
    }

    /**
     * Uses the application context when the fragment is not attached.
     */
    protected void showToast(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Context context = getActivity();
        if (context == null) {
            context = FWApplication.getContext();
        }
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A change while not resumed is reported by the next onResume.
        if (isResumed()) {
            report(isVisibleToUser, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        report(getUserVisibleHint(), true);
    }

    @Override
    public void onPause() {
        if (Boolean.TRUE.equals(mShown)) {
            mShown = Boolean.FALSE;
            onInvisible();
        }
        super.onPause();
    }

    private void report(boolean shown, boolean fromResume) {
        if (mShown != null && mShown.booleanValue() == shown && !(shown && fromResume)) {
            return;
        }
        mShown = Boolean.valueOf(shown);
        if (shown) {
            if (!mFirstVisibleDone) {
                mFirstVisibleDone = true;
                onFirstVisible();
            } else {
                onVisible();
            }
        } else {
            if (!mFirstInvisibleDone) {
                mFirstInvisibleDone = true;
                onFirstInvisible();
            } else {
                onInvisible();
            }
        }
    }

    /** The first time the fragment is shown. */
    protected void onFirstVisible() {
    }

    /** Every later time the fragment is shown. */
    protected void onVisible() {
    }

    /** The first time the fragment is hidden, or found hidden at its first resume. */
    protected void onFirstInvisible() {
    }

    /** Every later time the fragment is hidden. */
    protected void onInvisible() {
    }
}
