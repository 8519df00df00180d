/*
 * Shows a list of items in a ListView, inflating each row from one layout and leaving setup and
 * binding to a caller-supplied listener. initView runs only when a row is first inflated, with the
 * position that caused it, while getView runs on every call, so data for the current position
 * belongs in getView.
 */
package org.zenbeno.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TListAdapter<T> extends BaseAdapter {

    Context mContext;
    List<T> mItemList;
    HashMap<Integer, View> mViewList;
    OnGetViewCallbackListener mListener;
    int mResId;

    public TListAdapter(Context context, int resId, OnGetViewCallbackListener listener) {
        mContext = context;
        mResId = resId;
        mItemList = new ArrayList<>();
        mViewList = new HashMap<Integer, View>();
        mListener = listener;
    }

    /**
     * Changes made here and in the methods below are not announced, so the caller calls
     * notifyDataSetChanged afterwards.
     */
    public void clear() {
        mItemList.clear();
    }

    public void addItem(T item) {
        mItemList.add(item);
    }

    public void removeItem(int position) {
        // position is an index. An index outside the list throws.
        mItemList.remove(position);
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public T getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, mResId, null);
            mListener.initView(position, convertView);
        }
        mListener.getView(position, convertView);
        return convertView;
    }

    public interface OnGetViewCallbackListener {
        void initView(int position, View view);

        void getView(int position, View view);
    }
}
