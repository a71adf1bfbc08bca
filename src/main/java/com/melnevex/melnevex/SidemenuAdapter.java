/*
 * Turns an array of SidemenuItem into side menu rows. getView inflates the item's own layout only
 * when no recycled view is given, keeps the text1 view in a holder stored as the tag, then sets
 * the name and text colour and, when present, the sub name.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SidemenuAdapter extends ArrayAdapter<SidemenuItem> {

    private Context context;

    public SidemenuAdapter(Context context, int resource, SidemenuItem[] objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SidemenuItem item = getItem(position);
        SidemenuItemHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The item decides the layout only when inflating; a recycled view keeps the layout it
            // was first built with.
            convertView = inflater.inflate(item.getLayout(), null);
            holder = new SidemenuItemHolder();
            holder.tv = (TextView)convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (SidemenuItemHolder)convertView.getTag();
        }

        holder.tv.setText(item.getName());
        // getTextColor holds a colour resource id, turned into a colour here.
        holder.tv.setTextColor(context.getResources().getColor(item.getTextColor()));

        if (item.getSubName() != null) {
            TextView tvCredit;
            tvCredit = (TextView) convertView.findViewById(R.id.credits_value);
            // credits_value is looked up on every call and may not exist in the row's layout.
            if(tvCredit !=null && item.getSubName() != null) {
                tvCredit.setText(item.getSubName());
            }
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Layout ids serve as view types: the first row uses menu_first_item and every other row
        // menu_item.
        return position == 0 ? R.layout.menu_first_item : R.layout.menu_item;
    }

    static class SidemenuItemHolder {
        TextView tv;
    }
}
