// Stand-in for the project's modified FancyCoverFlowAdapter: each item is a vertical box of the cover view and its name.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {

    private Context mContext;

    public void setContext(Context context) {
        mContext = context;
    }

    /** The cover of the item at position; reusableView is the one this item showed before, or null. */
    public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);

    /** The name shown under the cover, or null for none; textView is the one shown before, or null. */
    public View getNameTextView(int position, View textView, ViewGroup parent) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemWrapper item;
        if (convertView instanceof ItemWrapper) {
            item = (ItemWrapper) convertView;
        } else {
            item = new ItemWrapper(mContext != null ? mContext : parent.getContext());
        }
        View oldCover = item.getChildCount() > 0 ? item.getChildAt(0) : null;
        View oldName = item.getChildCount() > 1 ? item.getChildAt(1) : null;

        View cover = getCoverFlowItem(position, oldCover, parent);
        if (cover != oldCover) {
            item.removeAllViews();
            oldName = null;
            item.addView(cover);
        }
        // the cover may come with the Gallery's layout params; inside the box they must be the box's
        ViewGroup.LayoutParams lp = cover.getLayoutParams();
        if (lp != null && !(lp instanceof LinearLayout.LayoutParams)) {
            cover.setLayoutParams(new LinearLayout.LayoutParams(lp));
        }
        View name = getNameTextView(position, oldName, item);
        if (name != oldName) {
            if (oldName != null) {
                item.removeView(oldName);
            }
            if (name != null) {
                item.addView(name);
            }
        }
        return item;
    }

    private static class ItemWrapper extends LinearLayout {
        ItemWrapper(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
