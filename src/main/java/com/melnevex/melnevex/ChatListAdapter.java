package com.melnevex.melnevex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the discussion list. Each element is parsed again on every getItem/getView call.
 * Nothing is cached.
 */
public class ChatListAdapter extends BaseAdapter {

    String data;
    Context mcontext;
    JSONArray chatArray;
    /**
     * Static field, so every new adapter overwrites the inflater shared by all instances.
     */
    private static LayoutInflater inflater = null;

    /*
     *           CONSTRUCTOR OF ADAPTER
     *
     * jsonArray = Arrays of JSONObject containing the information about each discussion (name, photo of the sender, last message, ... )
     */

    public ChatListAdapter(Context context, JSONArray jsonArray) {
        chatArray = jsonArray;
        mcontext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /*
     *            ADAPTER OVERRIDE
     *
     * Override some function to get information from the Array
     */

    @Override
    public int getCount() {
        return chatArray.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the element at position cannot be read.
        JSONObject o = null;
        try {
            String s = chatArray.getString(position);
            o = APIHelper.parseHash(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     *           UI initialisation of Chat list view cell (Discussion between two users)
     *
     *  The result is all the parameters fill with the object of the array (photo, name, date, last message, ...)
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = new Holder();
        View rowView = convertView;


        // If the UI is null, we have to create it
        if(rowView == null)
        {
            rowView = inflater.inflate(R.layout.chat_list_cell, null);
            holder.ivAvator = (ImageView) rowView.findViewById(R.id.avator);
            holder.tvMessageFrom = (TextView) rowView.findViewById(R.id.message_from);
            holder.tvMessage = (TextView) rowView.findViewById(R.id.last_message);
            holder.tvtUserMode = (TextView) rowView.findViewById(R.id.tchat_user_mode);
            holder.tvDateLast = (TextView) rowView.findViewById(R.id.discussion_date);
            holder.ivCommunityPhoto = (ImageView) rowView.findViewById(R.id.tchat_list_community_photo);

            rowView.setTag(holder);
        }
        // Otherwise we are optimizing by reusing this view
        else
        {
            holder = (Holder) rowView.getTag();
        }


        // We get Object information to get the data we need
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = APIHelper.parseHash(chatArray.getString(position));
            Log.d("MSTOP TCHAT", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String message_from = "";
        // Look for the name of the other user
        try {
            message_from = jsonObject.getString("user_name"); // Looking for where the message comes
            holder.tvMessageFrom.setText(message_from);
        } catch (JSONException e) {
            message_from = mcontext.getString(R.string.tchat_anonyme); // If he user has no name, we say anonymous
            holder.tvMessageFrom.setText(message_from);
            e.printStackTrace();
        }

        // We look for the user mode (pedestrian, driver, ...)

        String current_mode = null;

        try{
            current_mode = jsonObject.getString("current_mode");
        } catch (JSONException e) {
            // the key has not been found
        }

        // Matching ignores case. Any other or missing mode hides the badge, so a recycled row
        // never keeps a previous user's mode.
        if(current_mode != null) {
            if(current_mode.toLowerCase().equals("pedestrian")) {
                holder.tvtUserMode.setText(R.string.pedestrian);
                holder.tvtUserMode.setVisibility(View.VISIBLE);
            } else {
                if(current_mode.toLowerCase().equals("driver")) {
                    holder.tvtUserMode.setText(R.string.driver);
                    holder.tvtUserMode.setVisibility(View.VISIBLE);
                } else {
                    holder.tvtUserMode.setVisibility(View.GONE);
                }
            }
        } else {
            holder.tvtUserMode.setVisibility(View.GONE);
        }

        // We look if the user has a profile photo
        try {
            String photo = jsonObject.getString("avatar");
            // The text "null" is how org.json returns a JSON null avatar.
            if(!photo.equals("null")) { // if the photo exist

                byte[] bitmapdata = Base64.decode(photo, Base64.DEFAULT); // Decode the Base64 string into image bytes

                Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);

                holder.ivAvator.setImageBitmap(bitmap);
            } else {
                // Gender 2 selects the female image. A missing gender throws and the catch sets
                // the male image.
                if(jsonObject.getInt("gender") == 2) {
                    holder.ivAvator.setImageResource(R.drawable.female); // The avatar is female
                } else {
                    holder.ivAvator.setImageResource(R.drawable.male);  // All the other cases default to male
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            holder.ivAvator.setImageResource(R.drawable.male);
        }

        // Take the last message and put the whole information
        try {
            JSONObject last_message = null;
            String message;

            // getJSONObject throws when the key is missing or not an object. The catch then clears
            // the message and hides the date.
            last_message = jsonObject.getJSONObject("last_message");
            if(last_message != null && last_message.getString("content").isEmpty()) {
                // An empty last message becomes the start-conversation text with the other user's
                // name, e.g. "…with Anna".
                message = String.format(mcontext.getString(R.string.start_conversation_with_2), message_from);
            } else {
                message = jsonObject.getJSONObject("last_message").getString("content");
            }

            if(last_message != null) {
                holder.tvDateLast.setVisibility(View.VISIBLE);
                holder.tvDateLast.setText(MessageListAdapter.format_date(this.mcontext, last_message.getString("date")));
            } else {
                holder.tvDateLast.setVisibility(View.GONE);
            }
            holder.tvMessage.setText(message);

        } catch (JSONException e) {
            e.printStackTrace();
            holder.tvMessage.setText("");
            holder.tvDateLast.setVisibility(View.GONE);
        }

        // Reset to normal weight first because rows are reused. Without it a bold row would stay
        // bold.
        holder.tvMessage.setTypeface(Typeface.create(holder.tvMessage.getTypeface(), Typeface.NORMAL)); // Reset the discussion to normal weight

        // Look in the map if the user is open
        try {
            // The context must be an Activity for this cast. Rows whose id MapsHelper.hasID
            // reports are shown in bold.
            if(MapsHelper.hasID((Activity)mcontext, jsonObject.getInt("id"))) {
                holder.tvMessage.setTypeface(holder.tvMessage.getTypeface(), Typeface.BOLD); // Making the discussion in bold to pop out
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Show the community photo of the discussion if exist
        holder.ivCommunityPhoto.setImageDrawable(null);
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("communities");
            // Only the first community's photo is used. An empty or "null" photo leaves the image
            // view empty.
            if(jsonArray.length() > 0) {
                JSONObject community = jsonArray.getJSONObject(0);
                if(!community.getString("photo").isEmpty() && !community.getString("photo").equals("null")) {
                    holder.ivCommunityPhoto.setImageBitmap(ImageHelper.stringToBitmap(community.getString("photo")));
                }

            }
        } catch (JSONException e) {
            // The community is null
        }

        return rowView;

    }
    /**
     * View references kept in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public class Holder
    {
        private ImageView ivAvator;
        private ImageView ivCommunityPhoto;
        private TextView tvMessageFrom;
        private TextView tvMessage;
        private TextView tvtUserMode;
        private TextView tvDateLast;
    }
}
