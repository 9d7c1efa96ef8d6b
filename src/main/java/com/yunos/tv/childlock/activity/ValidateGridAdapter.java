/*
 * Adapter for the keypad grid. ValidateLockActivity fills items, and each cell is inflated from
 * validate_grid_item once and then recycled through a ViewHolder. getView shows either the icon or
 * the label, depending on iconId.
 */
package com.yunos.tv.childlock.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yunos.tv.childlock.R;

import java.util.ArrayList;

/**
 * Keypad cells: a digit shows its label, a key with an icon shows the icon.
 */
public class ValidateGridAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    /**
     * Public and mutable, so callers must call notifyDataSetChanged after changing it; getCount
     * treats null as empty, but getItem does not.
     */
    public ArrayList<ValidateLockActivity.GridItem> items = new ArrayList<ValidateLockActivity.GridItem>();

    public ValidateGridAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ValidateLockActivity.GridItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled cell reuses the holder stored in its tag, so findViewById runs once per
        // inflated view.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.validate_grid_item, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.key_text);
            holder.icon = (ImageView) convertView.findViewById(R.id.key_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ValidateLockActivity.GridItem item = getItem(position);
        // iconId 0 means no icon. Each branch resets the other view, since a recycled cell may
        // last have shown the other kind of key.
        if (item.iconId != 0) {
            holder.icon.setImageResource(item.iconId);
            holder.icon.setVisibility(View.VISIBLE);
            holder.text.setText(null);
            holder.text.setVisibility(View.GONE);
        } else {
            holder.text.setText(item.center);
            holder.text.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(null);
            holder.icon.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView text;
        ImageView icon;
    }
}
