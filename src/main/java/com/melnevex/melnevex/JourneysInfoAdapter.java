/*
 * Turns JourneysInfoItem objects into list rows. Each row is inflated once from the item's layout,
 * its child views are cached in a holder stored as the view's tag, and recycled views reuse that
 * holder. Binding sets the date, a type icon with its background colour, a distance shown in
 * metres or kilometres, the start and end zip codes, and an optional mate line.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class JourneysInfoAdapter extends ArrayAdapter<JourneysInfoItem> {
	/**
	 * Kept so getView can obtain the layout inflater service.
	 */
	private Context context;
	
	public JourneysInfoAdapter(Context context, int textViewResourceId, JourneysInfoItem[] objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}
	
	public JourneysInfoAdapter(
			JourneysInfoActivity journeysInfoActivity,
			int menu_item, List<JourneysInfoItem> mItems) {
		super(journeysInfoActivity, menu_item, mItems);
		this.context = journeysInfoActivity;
	}

	/**
	 * Caches the child views of one row so findViewById runs only when that row is first inflated.
	 */
	static class JourneysInfoItemHolder {
	    TextView date;
	    TextView distance;
	    TextView start;
	    TextView dest;
	    TextView mate;
	    LinearLayout mate_container;
	    ImageView type;
	    ImageButton delete;
	    ImageView img_ava;
	    LinearLayout item_holder;
	    
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			JourneysInfoItem journeysInfoItem = getItem(position);

		    View rowView = convertView;
		    JourneysInfoItemHolder holder;
		     
		    // A null convertView means there is no recycled row, so a new one is inflated and its
		    // holder is built and stored as the tag.
		    if (rowView == null) {
		        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        rowView = inflater.inflate(journeysInfoItem.getLayout(), null);
		    	
		    	holder = new JourneysInfoItemHolder();
		     
		        holder.date = (TextView) rowView.findViewById(R.id.date);
		        holder.type = (ImageView) rowView.findViewById(R.id.journey_type_icon);
		        holder.distance = (TextView) rowView.findViewById(R.id.distance);
		        holder.start = (TextView) rowView.findViewById(R.id.zipstart);
		        holder.dest = (TextView) rowView.findViewById(R.id.zipend);
		        holder.mate = (TextView) rowView.findViewById(R.id.names);
		        
		        holder.mate_container = (LinearLayout) rowView.findViewById(R.id.other);
		        holder.delete = (ImageButton) rowView.findViewById(R.id.delete_journey);
		        holder.img_ava = (ImageView) rowView.findViewById(R.id.img_avatar_journey);
		        
		        holder.item_holder = (LinearLayout) rowView.findViewById(R.id.item_holder);
		         
		        rowView.setTag(holder);
		    }
		    else {
		    	holder = (JourneysInfoItemHolder) rowView.getTag();
		    }
		    
		    Context ctx = parent.getContext();
		    
		    holder.date.setText(journeysInfoItem.getDate());
		    // Only "Pedestrian" and "Driver" set the icon, so any other type leaves the icon and
		    // background as they were; on a recycled row, that means the previous row's.
		    if (journeysInfoItem.getType().equals("Pedestrian")) {
		    	holder.type.setImageDrawable(ctx.getResources().getDrawable(R.drawable.menu_pieton));
		    	holder.type.setBackgroundColor(ctx.getResources().getColor(R.color.MSTOP_menublue));
		    } else if (journeysInfoItem.getType().equals("Driver")) {
		    	holder.type.setImageDrawable(ctx.getResources().getDrawable(R.drawable.menu_conducteur));
		    	holder.type.setBackgroundColor(ctx.getResources().getColor(R.color.MSTOP_menugreen));
		    }
		    
		    // Distance arrives as a string. For example, "1500" parses to 1500.0, reaches 1000 and
		    // shows "1.5 km"; "850.7" shows "850 m" because the int cast truncates; and "" fails
		    // to parse and shows "0 m".
		    double distance = 0;
		    try {
		        distance = Double.valueOf(journeysInfoItem.getDistance());
		    } catch (NumberFormatException e) {
		        // No usable distance stored; the row shows 0 m.
		    }
   		    if (distance >= 1000 ) {
     		   distance = distance / 1000;
     		   holder.distance.setText(String.valueOf(distance) + " km");
     	    } else {
    		    holder.distance.setText(String.valueOf((int)distance) + " m");
     	    }
		    holder.start.setText(journeysInfoItem.getZipStart());
		    holder.dest.setText(journeysInfoItem.getZipEnd());
		    // Without a mate the whole container is hidden, and it is shown again explicitly
		    // because rows are recycled.
		    if (journeysInfoItem.getMate() != null) {
		    holder.mate.setText(journeysInfoItem.getMate());
		    holder.mate_container.setVisibility(LinearLayout.VISIBLE);
		    } else {
			    holder.mate_container.setVisibility(LinearLayout.GONE);		    	
		    }
		    
		    journeysInfoItem.getId();
		     
		    return rowView;
	}
		
	@Override
	public int getItemViewType(int position) {
	    // Returns a layout resource id for each position: one id for the first row and another for
	    // every other row.
	    return position == 0 ? R.layout.menu_first_item : R.layout.menu_item;
	}
}
