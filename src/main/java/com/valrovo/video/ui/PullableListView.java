package com.valrovo.video.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list inside a PullToRefreshLayout. canPullDown false turns pull-to-refresh off; otherwise
 * a pull counts only while the list shows its top (canPull()).
 */
public class PullableListView extends ListView {

    public boolean canPullDown = true;

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when pulling is allowed and the list is at its top: empty, or its first item fully shown.
     */
    boolean canPull() {
        if (!canPullDown) {
            return false;
        }
        if (getCount() == 0 || getChildCount() == 0) {
            return true;
        }
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }
}
