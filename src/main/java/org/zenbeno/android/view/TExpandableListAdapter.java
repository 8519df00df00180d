/*
 * Adapts a map of child lists to an expandable list: group position n shows the list stored under
 * key n. Rows are inflated from two layout ids and filled by a caller-supplied listener. One-time
 * setup belongs in initView and per-row binding in getView or getGroupView.
 */
package org.zenbeno.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TExpandableListAdapter<T> extends BaseExpandableListAdapter {

    Context mContext;
    /**
     * Keys must run from 0 to size minus 1, because the group count is the map size and positions
     * are looked up as keys. A missing key returns null to the lookups below.
     */
    Map<Integer, List<T>> mItemList;
    OnGetViewCallbackListener mListener;
    int mGroupResId;
    int mChildResId;

    public TExpandableListAdapter(Context context, int groupResId, int childResId, OnGetViewCallbackListener listener) {
        mContext = context;
        mGroupResId = groupResId;
        mChildResId = childResId;
        mItemList = new HashMap<>();
        mListener = listener;
    }

    public void clear() {
        mItemList.clear();
    }

    /**
     * An existing key has its list replaced. Neither this method nor clear notifies the list view,
     * so the caller calls notifyDataSetChanged.
     */
    public void addItem(Integer l, List<T> item) {
        mItemList.put(l, item);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mItemList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, mChildResId, null);
            // This runs only for a freshly inflated view, with the child position that caused the
            // inflation.
            mListener.initView(childPosition, convertView);
        }
        mListener.getView(groupPosition, childPosition, convertView);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mItemList.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mItemList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mItemList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, mGroupResId, null);
        }
        mListener.getGroupView(groupPosition, convertView);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public interface OnGetViewCallbackListener {
        void initView(int childId, View view);

        void getView(int l, int position, View view);

        void getGroupView(int l, View view);
    }
}
