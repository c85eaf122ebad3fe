/*
 * Feeds an ExpandableListView from two collections held by reference: a list of header strings and
 * a map from group position to child strings. Group i shows header i and the list stored at key i.
 * The map must therefore be keyed 0 to n-1 in header order, not by header text.
 */
package com.eltabex.net.dtcfix.activity.sorgular;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.eltabex.net.dtcfix.R;

import java.util.HashMap;
import java.util.List;

/**
 * Sorgularim's list: each header text is a group, and its children are the entries that
 * listDataChild holds under that group's position.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context _context;
    private final List<String> _listDataHeader;
    /**
     * Every position from 0 to getGroupCount()-1 needs an entry here, with an empty list for a
     * group that has no children.
     */
    private final HashMap<Integer, List<String>> _listDataChild;

    public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<Integer, List<String>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public int getGroupCount() {
        return _listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // If key 2 maps to three codes, group 2 has three children.
        return _listDataChild.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return _listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return _listDataChild.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which shift when the lists change, so they are not declared stable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Inflates only when the list offers no recycled view. A recycled view's text is
        // overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.sorgular_list_group, parent, false);
        }
        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Child rows use their own layout and are recycled separately from group rows in the same
        // way.
        if (convertView == null) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.sorgular_list_item, parent, false);
        }
        TextView txtListChild = convertView.findViewById(R.id.lblListItem);
        txtListChild.setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets taps on a child reach the list's child-click listener.
        return true;
    }
}
