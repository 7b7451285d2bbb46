/*
 * Adapter for WheelView rows that uses the platform single-choice row layout, whose text shows
 * each item's toString.
 */
package com.seltarix.icm.csdlxy.control.wheel.widget.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * 滚轮数据适配器：每项显示其toString()
 */
public class ArrayWheelNewAdapter<T> extends ArrayAdapter<T> {

    public ArrayWheelNewAdapter(Context context, ArrayList<T> items) {
        super(context, android.R.layout.simple_list_item_single_choice, items);
    }
}
