/*
 * A single-choice list used as a picker. Tapping a row makes it the current item and marks it
 * checked, and every registered listener is told if the index changed. The height is fixed to a
 * number of 44dp rows, so the list shows that many rows and scrolls the rest.
 */
package com.seltarix.icm.csdlxy.control.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择滚轮：单选列表，点选一项即为当前项，并通知监听者
 */
public class WheelView extends ListView {

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    /**
     * This starts at 0, so a first setCurrentItem(0) checks row 0 without notifying anyone.
     */
    private int currentItem = 0;
    private int visibleItems = 5;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setCurrentItem(position);
            }
        });
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        // Listeners run in the order they were added, and one already present by equals is not
        // added again.
        if (!changingListeners.contains(listener)) {
            changingListeners.add(listener);
        }
    }

    public void setViewAdapter(ListAdapter adapter) {
        setAdapter(adapter);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        // requestLayout applies the new count in the next measure pass.
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int old = currentItem;
        currentItem = index;
        setItemChecked(index, true);
        if (old != index) {
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度为可见项数乘以行高
        int rowHeight = (int) (44 * getResources().getDisplayMetrics().density);
        // Example: density 2.0 gives rowHeight 88 px, and 5 visible items give exactly 440 px
        // whatever the parent offers. The int cast drops fractions, so density 1.33 gives 58.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(rowHeight * visibleItems, MeasureSpec.EXACTLY));
    }
}
