/*
 * Feeds an expandable list of goods categories, where each GoodClass group may hold a children
 * list. Selection is two indices, a group index and a child index, changed through
 * setSelectPosition, which redraws the list. A group row's look depends on whether it is the
 * selected group and whether it has children. A child row is highlighted only when both indices
 * match. Rows are reused through holders kept in each view's tag.
 */
package com.elnenia.xd.user.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.activity.cart.CartsManager;
import com.elnenia.xd.user.model.GoodClass;

import java.util.List;

public class GoodsClassAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private CartsManager cartsManager;
    private List<GoodClass> mData;
    /**
     * Group 0 starts as selected; child -1 means no child is selected.
     */
    private int groupSelectPosition = 0;
    private int childSelectPosition = -1;


    public GoodsClassAdapter(Context mContext, CartsManager cartsManager, List<GoodClass> mData) {
        this.mContext = mContext;
        this.cartsManager = cartsManager;
        this.mData = mData;
    }

    /**
     * Does not redraw; the caller must call notifyDataSetChanged afterwards.
     */
    public void setData(List<GoodClass> mData) {
        this.mData = mData;
    }

    @Override
    public int getGroupCount() {
        // mData must not be null, or this throws.
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null children list counts as none, as in getGroupView.
        return mData.get(groupPosition).children == null ? 0 : mData.get(groupPosition).children.size();
    }

    public void setSelectPosition(int groupPosition, int childPosition) {
        // -1 means "keep the current value", so setSelectPosition(3, -1) moves the group to 3 but
        // keeps the old child index.
        if (groupPosition != -1) groupSelectPosition = groupPosition;
        if (childPosition != -1) childSelectPosition = childPosition;
        notifyDataSetChanged();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildrenCount, this reads children without a null check.
        return mData.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions and change when the data changes, which matches hasStableIds
        // returning false; child ids repeat across groups.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final ViewParent viewHolder;
        // A new row gets its holder stored as the tag; a reused row takes it back from there.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.good_class_parent_item, null);
            viewHolder = new ViewParent();
            viewHolder.selectedImg = (ImageView) convertView.findViewById(R.id.group_parent_selected);
            viewHolder.nameTxt = (TextView) convertView.findViewById(R.id.group_parent_name);
            viewHolder.arrowImg = (ImageView) convertView.findViewById(R.id.group_parent_arrow);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewParent) convertView.getTag();
        }
        final GoodClass group = mData.get(groupPosition);
        viewHolder.nameTxt.setText(group.stc_name);
        // A selected group with children acts as a heading, with an arrow and grey background. A
        // selected group without children is itself the choice, with a check mark, green text and
        // white background.
        if (groupPosition == groupSelectPosition) { // 上次选择了这个
            if (group.children != null && group.children.size() > 0) { // 有子类
                viewHolder.arrowImg.setVisibility(View.VISIBLE);
                viewHolder.selectedImg.setVisibility(View.INVISIBLE);
                viewHolder.nameTxt.setTextColor(mContext.getResources().getColor(R.color.black_3));
                if (isExpanded)
                    viewHolder.arrowImg.setImageResource(R.drawable.goods_class_arrow_up);
                else
                    viewHolder.arrowImg.setImageResource(R.drawable.goods_class_arrow_down);
                convertView.setBackgroundColor(mContext.getResources().getColor(R.color.gray_f8));
            } else { // 没有子类
                viewHolder.arrowImg.setVisibility(View.INVISIBLE);
                viewHolder.selectedImg.setVisibility(View.VISIBLE);
                viewHolder.nameTxt.setTextColor(mContext.getResources().getColor(R.color.green_98));
                convertView.setBackgroundColor(Color.WHITE);
            }
        } else { // 上次没有选择这个
            viewHolder.selectedImg.setVisibility(View.INVISIBLE);
            viewHolder.nameTxt.setTextColor(mContext.getResources().getColor(R.color.black_6));
            if (group.children != null && group.children.size() > 0) { // 有子类
                viewHolder.arrowImg.setVisibility(View.VISIBLE);
                if (isExpanded)
                    viewHolder.arrowImg.setImageResource(R.drawable.goods_class_arrow_up);
                else
                    viewHolder.arrowImg.setImageResource(R.drawable.goods_class_arrow_down);
            } else { //没有子类
                viewHolder.arrowImg.setVisibility(View.INVISIBLE);
            }
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.gray_f8));
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final ViewSub viewHolder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.good_class_sub_item, null);
            viewHolder = new ViewSub();
            viewHolder.selectedImg = (ImageView) convertView.findViewById(R.id.group_sub_selected);
            viewHolder.nameTxt = (TextView) convertView.findViewById(R.id.group_sub_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewSub) convertView.getTag();
        }
        GoodClass item = mData.get(groupPosition).children.get(childPosition);
        viewHolder.nameTxt.setText(item.stc_name);
        // The group index must match too, so the same child index in another group stays plain.
        if (groupPosition == groupSelectPosition && childPosition == childSelectPosition) {
            viewHolder.selectedImg.setVisibility(View.VISIBLE);
            viewHolder.nameTxt.setTextColor(mContext.getResources().getColor(R.color.green_98));
        } else {
            viewHolder.selectedImg.setVisibility(View.INVISIBLE);
            viewHolder.nameTxt.setTextColor(mContext.getResources().getColor(R.color.black_6));
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the row's views so a reused group row skips findViewById.
     */
    class ViewParent {
        public ImageView arrowImg;
        public ImageView selectedImg;
        public TextView nameTxt;
    }

    class ViewSub {
        public ImageView selectedImg;
        public TextView nameTxt;
    }

}
