/*
 * Supplies menu titles, content views and page-change handling to a HorizontalScrollMenu.
 * setHorizontalScrollMenu must be called before notifyDataSetChanged, which hands this adapter
 * back to that menu.
 */
package com.valrovo.video;

import android.view.View;

import java.util.List;

public abstract class MenuBaseAdapter {
    private HorizontalScrollMenu mHorizontalScrollMenu;

    public void setHorizontalScrollMenu(HorizontalScrollMenu horizontalScrollMenu){
        mHorizontalScrollMenu = horizontalScrollMenu;
    }

    public abstract List<String> getMenuItems();

    public abstract List<View> getContentViews();

    public abstract void onPageChanged(int index,boolean visited);

    public void notifyDataSetChanged(){
        mHorizontalScrollMenu.notifyDataSetChanged(this);
    }
}
