/*
 * Binds each community on the profile screen to a row with its photo, name and leave button.
 * Recycled rows are reused through a view holder, and leave clicks go back to the owning
 * ProfileActivity.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ProfileCommunitiesAdapter extends ArrayAdapter<Community> {
    /**
     * Typed as ProfileActivity so the leave button can call leaveCommunity.
     */
    private ProfileActivity mProfileActivity;

    public ProfileCommunitiesAdapter(ProfileActivity context, int resource, List<Community> objects) {
        super(context, resource, objects);
        mProfileActivity = context;
    }

    /**
     * Caches the three child views in the row's tag so recycled rows skip findViewById.
     */
    public static class HolderCommunity{
        public ImageView ivPhoto;
        public TextView tvName;
        public TextView tvLeaveButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        HolderCommunity holder = null;

        // A null convertView means there is no recycled row, so one is inflated and its holder
        // stored; otherwise the stored holder is reused.
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.profile_item_communities, parent, false);

            holder = new HolderCommunity();
            holder.ivPhoto = (ImageView) row.findViewById(R.id.profile_community_photo);
            holder.tvName = (TextView) row.findViewById(R.id.profile_community_name);
            holder.tvLeaveButton = (TextView) row.findViewById(R.id.profile_leave_community);
            row.setTag(holder);
        } else {
            holder = (HolderCommunity) row.getTag();
        }

        final Community community = getItem(position);
        if (community.mName != null)
            holder.tvName.setText(community.mName);
        else
            holder.tvName.setText("Pas de nom");

        // Clearing the image when there is no photo keeps a recycled row from showing the previous
        // community's picture.
        if (community.mPhoto != null)
            holder.ivPhoto.setImageBitmap(ImageHelper.stringToBitmap(community.mPhoto));
        else
            holder.ivPhoto.setImageDrawable(null);

        // The listener is reset on every bind, so a recycled row leaves the community now at this
        // position and passes that position along.
        holder.tvLeaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProfileActivity.leaveCommunity(community, position);
            }
        });

        return row;
    }
}
