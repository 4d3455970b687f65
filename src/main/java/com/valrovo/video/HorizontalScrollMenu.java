package com.valrovo.video;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Category tabs in a horizontal scroll bar over a pager of the categories' views, both from a
 * MenuBaseAdapter. Tapping a tab or swiping the pager selects that page and calls the adapter's
 * onPageChanged(index, visited), visited telling whether that page was selected before.
 */
public class HorizontalScrollMenu extends LinearLayout {

    private HorizontalScrollView hsv_menu;
    private RadioGroup rg_items;
    private View menuLine;
    private MyViewPager vp_content;

    private MenuBaseAdapter mAdapter;
    private List<View> contentViews;
    private boolean[] visited;
    private int currentIndex = -1;
    private boolean showLine = false;

    public HorizontalScrollMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.horizontal_scroll_menu, this, true);
        hsv_menu = (HorizontalScrollView) findViewById(R.id.hsv_menu);
        rg_items = (RadioGroup) findViewById(R.id.rg_items);
        menuLine = findViewById(R.id.menuLine);
        vp_content = (MyViewPager) findViewById(R.id.vp_content);
        vp_content.setOnPageChangeListener(pageChangeListener);
    }

    public void setAdapter(MenuBaseAdapter adapter) {
        adapter.setHorizontalScrollMenu(this);
        initView(adapter);
    }

    /**
     * Rebuilds tabs and pages from the adapter; nothing is selected until setSelectItem.
     */
    public void notifyDataSetChanged(MenuBaseAdapter adapter) {
        initView(adapter);
    }

    /**
     * false stops paging by swipe; tabs still switch pages.
     */
    public void setSwiped(boolean swiped) {
        vp_content.setSwiped(swiped);
    }

    /**
     * Selects tab and page index as a tap on its tab would; selecting the current one again
     * still calls onPageChanged.
     */
    public void setSelectItem(int index) {
        RadioButton rb = (RadioButton) rg_items.getChildAt(index);
        if (rb.isChecked()) {
            selectPage(index);
        } else {
            rb.setChecked(true);
        }
    }

    /**
     * Shows the line under the selected tab; it follows the selection from then on.
     */
    public void showMenuLine() {
        showLine = true;
        menuLine.setVisibility(View.VISIBLE);
        placeMenuLine();
    }

    private void initView(MenuBaseAdapter adapter) {
        mAdapter = adapter;
        List<String> items = adapter.getMenuItems();
        contentViews = adapter.getContentViews();
        visited = new boolean[items.size()];
        currentIndex = -1;

        rg_items.setOnCheckedChangeListener(null);
        rg_items.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < items.size(); i++) {
            RadioButton rb = (RadioButton) inflater.inflate(R.layout.menu_item, rg_items, false);
            // The group tells its buttons apart by id, so each gets its own.
            rb.setId(View.generateViewId());
            rb.setText(items.get(i));
            rg_items.addView(rb);
        }
        rg_items.setOnCheckedChangeListener(checkedChangeListener);

        vp_content.setAdapter(new ContentAdapter());
    }

    private void selectPage(int index) {
        currentIndex = index;
        vp_content.setCurrentItem(index, false);
        View rb = rg_items.getChildAt(index);
        hsv_menu.smoothScrollTo(rb.getLeft() - (hsv_menu.getWidth() - rb.getWidth()) / 2, 0);
        placeMenuLine();
        boolean wasVisited = visited[index];
        visited[index] = true;
        mAdapter.onPageChanged(index, wasVisited);
    }

    /**
     * Puts the line under the selected tab, as wide as the tab; before the first layout the tab
     * has no size yet, so onLayout places it again.
     */
    private void placeMenuLine() {
        if (!showLine || currentIndex < 0) {
            return;
        }
        View rb = rg_items.getChildAt(currentIndex);
        menuLine.setTranslationX(rb.getLeft());
        ViewGroup.LayoutParams lp = menuLine.getLayoutParams();
        if (lp.width != rb.getWidth()) {
            lp.width = rb.getWidth();
            menuLine.setLayoutParams(lp);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        placeMenuLine();
    }

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            View rb = group.findViewById(checkedId);
            if (rb != null) {
                selectPage(group.indexOfChild(rb));
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // A swipe checks the page's tab, which selects it; after a tap the tab is already
            // checked and nothing more happens.
            ((RadioButton) rg_items.getChildAt(position)).setChecked(true);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private class ContentAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return contentViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(contentViews.get(position));
            return contentViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(contentViews.get(position));
        }
    }
}
