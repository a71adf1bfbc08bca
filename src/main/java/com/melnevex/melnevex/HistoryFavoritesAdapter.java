/*
 * Binds saved Location entries to rows of a side-menu list and handles taps on them, in one of two
 * modes chosen by the mode string. Each row shows the location's name. In favorites mode the left
 * icon opens an edit of the favorite and a visible remove icon deletes it. In history mode the
 * left icon toggles the entry's favorite state and the remove icon is hidden. A tap on the row
 * itself passes the Location to the owning SidemenuActivity, so callers must set mode and activity
 * before the list is shown or tapped.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ArrayAdapter for which we can add Location content for our ListView in the sidemenu.
 * We can also add behavior for ListView elements.
 */
public class HistoryFavoritesAdapter extends ArrayAdapter<Location> implements AdapterView.OnItemClickListener {
    private Context context;
    /**
     * Receives row taps in onItemClick; nothing here assigns it, so the owner must set it before
     * any row is tapped.
     */
    public SidemenuActivity activity;
    /**
     * Compared with equals in getView and onItemClick, so a null value throws; any other string
     * leaves the icons as the layout or a recycled row had them and makes row taps do nothing.
     */
    public String mode; // 'favorites' or 'history'

    public HistoryFavoritesAdapter(Context context, int textViewResourceId, ArrayList<Location> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Location item = this.getItem(position);

        // A recycled row keeps the icons, visibility and listeners set for its previous item,
        // which is why each branch below resets the drawable, visibility and click listener of
        // each icon it uses.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the row root's layout parameters come from defaults
            // rather than from the ListView.
            row = inflater.inflate(R.layout.address_item, null);
        }
        TextView txtView = (TextView) row.findViewById(R.id.address_content);
        txtView.setText(item.getName());

        // The listeners below capture item as final, so each click acts on the Location this row
        // was last bound to.
        if (mode.equals("favorites")) {
            ((ImageView) row.findViewById(R.id.address_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.btn_edit_form));
            ((ImageView) row.findViewById(R.id.address_icon)).setOnClickListener(new View.OnClickListener() {
                // Flags a MapsActivity host before editing so that the favorite it then creates is
                // not treated as coming from an address search; the edit call casts the context to
                // SidemenuActivity in every case.
                @Override
                public void onClick(View v) {
                    // indicate in MapsActivity that the next create favorite is not due to an address research
                    if (v.getContext() instanceof MapsActivity) ((MapsActivity) v.getContext()).createFavoriteMode = true;
                    ((SidemenuActivity) v.getContext()).edit_favorite(item);
                }
            });

            ((ImageView) row.findViewById(R.id.remove_icon)).setVisibility(View.VISIBLE);
            ((ImageView) row.findViewById(R.id.remove_icon)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MapsActivity) v.getContext()).remove_favorite(item);
                }
            });

        } else if (mode.equals("history")) {

            ((ImageView) row.findViewById(R.id.remove_icon)).setVisibility(View.INVISIBLE);
            ((ImageView) row.findViewById(R.id.remove_icon)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MapsActivity) v.getContext()).remove_favorite(item);
                }
            });

            // The icon reflects the favorite state at bind time and, on tap, switches to the
            // opposite drawable before toggle_favorite_state runs; for example, a favorite shows
            // btn_historique_to_fav and turns to btn_fav_historique when tapped.
            if (item.isFavorite()) {
                ((ImageView) row.findViewById(R.id.address_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.btn_historique_to_fav));
                ((ImageView) row.findViewById(R.id.address_icon)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ImageView) v).setImageDrawable(v.getContext().getResources().getDrawable(R.drawable.btn_fav_historique));
                        ((SidemenuActivity) v.getContext()).toggle_favorite_state(item);
                    }
                });

            } else {
                ((ImageView) row.findViewById(R.id.address_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.btn_fav_historique));
                ((ImageView) row.findViewById(R.id.address_icon)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ImageView) v).setImageDrawable(v.getContext().getResources().getDrawable(R.drawable.btn_historique_to_fav));
                        ((SidemenuActivity) v.getContext()).toggle_favorite_state(item);
                    }
                });
            }
        }
        return row;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both modes pass the tapped Location to the same activity method; the mode check only
        // keeps other mode values from doing anything.
        if (mode.equals("favorites")) {
            Location item = this.getItem(position);
            activity.use_favorite_history_item(item);

        } else if (mode.equals("history")) {
            Location item = this.getItem(position);
            activity.use_favorite_history_item(item);
        }
    }
}
