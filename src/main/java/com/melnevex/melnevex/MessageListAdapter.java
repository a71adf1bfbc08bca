/*
 * Builds chat rows for one discussion from a list of JSON messages. The constructor reads the
 * cached profile. If that profile lacks first_name or gender, it asks the server for a fresh copy,
 * then stores it and redraws on the UI thread. getView reuses rows through ViewHolder. Each row is
 * filled from the message's from_me value: 1 uses the profile for a right-aligned green bubble, 0
 * uses the discussion for a left-aligned blue bubble with an optional community badge, and a
 * missing value shows a placeholder prompt.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListAdapter extends BaseAdapter {
	private static LayoutInflater inflater = null;
    private List<JSONObject> items;
    private Context context;
    private JSONObject discussion;
    private JSONObject profile;
    /**
     * Static, so it is shared by every instance and holds the value from the most recently
     * constructed adapter. It is -1 when the discussion has no readable id.
     */
    public static int discussion_id;

    public MessageListAdapter(Context context, List<JSONObject> items, JSONObject discussion) {
        this.context = context;
        // The caller's list is kept by reference, so addItem also changes the caller's list.
        this.items = items;
        this.discussion = discussion;
        try{
        	discussion_id = (int) discussion.getInt("discussion_id");
        } catch (JSONException e) {
        	e.printStackTrace();
        	discussion_id = -1;
        }
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.profile = APIHelper.parseHash(APIHelper.getData(this.context, "profile"));

        // The context must be an Activity. It is cast here and used to post the profile update to
        // the UI thread.
        final Activity activity = (Activity)context;
        if (!this.profile.has("first_name") || !this.profile.has("gender"))
        {
            // json_object is filled by the reader. The profile swap, the save and the redraw are
            // posted to the UI thread so the adapter's state changes only there.
            APIReader.getProfile((Activity)context, new JSONAnswerThread()
            {
                @Override
                public void run() {
                    final JSONObject json_profile = json_object;
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            profile = json_profile;
                            APIHelper.saveData(activity, "profile", json_profile.toString());
                            MessageListAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    }

    /**
     * Appends to the shared list and redraws, so the new message shows at the end of the list.
     */
    public void addItem(JSONObject content){
        items.add(content);
        notifyDataSetChanged();
    }

    /**
     * Throws for a position outside 0 to getCount() - 1.
     */
    public JSONObject getItem(int id){
        JSONObject item = items.get(id);
        return item;
    }

    @Override
    public long getItemId(int id){
        // Uses the position itself as the id.
        return id;
    }

    /**
     * Returns "" when the date cannot be parsed. Under one hour it shows whole minutes: 150 s ago
     * gives 2. Earlier the same day gives the hour and minute. Otherwise it shows the day,
     * month (counted from 1) and year.
     */
    public static String format_date(Context context, String date) {
    	String res = "";
    	Calendar cal_msg = Calendar.getInstance();
        Calendar cal_now = Calendar.getInstance();
        Date date_parsed = FormatHelper.formatDate(date);
        if (date_parsed != null){
            	cal_msg.setTime(date_parsed);
        } else {
        	cal_msg = null;
        }
        if(cal_msg != null){
        	// A date later than now also takes this branch, because the difference is negative.
        	// For example, 90 s ahead gives -90000 ms, and -90000 / 1000 / 60 truncates to -1
        	// minute.
        	if(cal_now.getTimeInMillis() - cal_msg.getTimeInMillis() < 3600 * 1000){
                int duree_min = (int)((cal_now.getTimeInMillis() - cal_msg.getTimeInMillis()) / 1000 / 60);
                res = String.format(context.getString(R.string.tchat_sent_1), duree_min);
             }
        	else if(cal_now.get(Calendar.DAY_OF_YEAR) == cal_msg.get(Calendar.DAY_OF_YEAR) && cal_now.get(Calendar.YEAR) == cal_msg.get(Calendar.YEAR)){
                res = String.format(context.getString(R.string.tchat_sent_2), FormatHelper.format0(cal_msg.get(Calendar.HOUR_OF_DAY)), FormatHelper.format0(cal_msg.get(Calendar.MINUTE)));
             }
        	else{
                res = String.format(context.getString(R.string.tchat_sent_3), FormatHelper.format0(cal_msg.get(Calendar.DAY_OF_MONTH)), FormatHelper.format0(cal_msg.get(Calendar.MONTH) + 1), cal_msg.get(Calendar.YEAR));
             }
        }
        return res;
    }

    /**
     * A recycled row keeps the visibility, text and images of its last use. That is why every view
     * is set again below instead of only the ones that changed.
     */
    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        if(convertView == null) {
            // Inflated with no parent, so the layout's root layout parameters are not applied
            // against the list.
            convertView = inflater.inflate(R.layout.message_item, null);

            holder = new ViewHolder();
            holder.mLayout_name_date = (LinearLayout)convertView.findViewById(R.id.layout_name_date);
            holder.mLayout_date = (LinearLayout)convertView.findViewById(R.id.layout_date);
            holder.mLayout_line_msg = (LinearLayout)convertView.findViewById(R.id.layout_line_msg);
            holder.mLayout_msg = (RelativeLayout)convertView.findViewById(R.id.layout_msg);
	        holder.mName = (TextView)convertView.findViewById(R.id.tchat_name);
	        holder.mTiret = (TextView)convertView.findViewById(R.id.tchat_tiret);
	        holder.mTime = (TextView)convertView.findViewById(R.id.tchat_time);
	        holder.mPhoto_me = (ImageView)convertView.findViewById(R.id.tchat_avatar_me);
            holder.mPhoto_other = (ImageView)convertView.findViewById(R.id.tchat_avatar_other);
	        holder.mMessage = (TextView)convertView.findViewById(R.id.tchat_msg);
            holder.mCommunityLayout = (RelativeLayout)convertView.findViewById(R.id.messages_list_layout_community);
            holder.mCommunityPhoto = (ImageView)convertView.findViewById(R.id.messages_list_community_photo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        JSONObject jsonMessage = items.get(position);
        if (jsonMessage != null) {
            String time = "";
            String content = "";
            String message_from;
            // -1 means the key was missing or not an int. It selects the placeholder row further
            // down.
            int from_me = -1;
            try {
				from_me = jsonMessage.getInt("from_me");
			} catch (JSONException e) {
				e.printStackTrace();
			}
            if(from_me == 1){
            	message_from = context.getString(R.string.me);
            } else {
                try {
                    message_from = discussion.getString("full_name");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    message_from = context.getString(R.string.tchat_anonyme);
                }
            }

            if (jsonMessage.has("date")) {
                try {
                    time = jsonMessage.getString("date");
                    time = format_date(context, time);
                    // The date block is shown whenever the key parses, even if format_date returns
                    // "". In that case only mTime is hidden below.
                    holder.mLayout_date.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    holder.mLayout_date.setVisibility(View.GONE);
                }
            } else {
                holder.mLayout_date.setVisibility(View.GONE);
            }

            try {
                content = jsonMessage.getString("content");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.mName.setText(message_from);
            // cette string sera utilisée pour afficher le texte par défaut
            if (from_me == -1){
                holder.mMessage.setText(String.format(context.getString(R.string.start_conversation_with), message_from));
                holder.mName.setVisibility(View.GONE);
                holder.mName.setText("");
                holder.mTiret.setVisibility(View.GONE);
            } else {
                holder.mMessage.setText(content);
                holder.mName.setVisibility(View.VISIBLE);
                holder.mName.setText(message_from);
                holder.mTiret.setVisibility(View.VISIBLE);
            }
            if(!time.isEmpty()){
            	holder.mTime.setVisibility(View.VISIBLE);
                holder.mTime.setText(time);
            } else{
            	holder.mTime.setVisibility(View.GONE);
                holder.mTime.setText("");
            }
            // Both avatars are hidden first. Only the one matching from_me is made visible again
            // further down, so a recycled row never shows both.
            holder.mPhoto_me.setVisibility(View.GONE);
            holder.mPhoto_other.setVisibility(View.GONE);
            
            try {
            	String photo = "";
            	if(from_me == 1) {
                    if (profile.has("photo")) {
                        photo = profile.getString("photo");
                    }
            		// The literal text "null" is treated like an absent photo. Otherwise the value
            		// is Base64-decoded into a bitmap.
            		if (photo != null && !photo.equals("null") && !photo.isEmpty()) {
            			byte[] bitmapdata = Base64.decode(photo, 0);
            	        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
            			holder.mPhoto_me.setImageBitmap(bitmap);
            		} else {
            			int photoDefault;
                        // A gender of 2 picks the female drawable. Any other value, or a missing
                        // key, picks the male one.
                        if (profile.has("gender"))
                        {
                            photoDefault = R.drawable.male;
                            if (profile.getInt("gender") == 2) {
                                photoDefault = R.drawable.female;
                            }
                        }
                        else
                        {
                            photoDefault = R.drawable.male;
                        }
                        holder.mPhoto_me.setImageResource(photoDefault);
            		}
            	} else if(from_me == 0) {
                    // Missing keys throw into the catch below. The rest of the photo step is then
                    // skipped for this row.
                    String avatar = discussion.getString("avatar");
                    if (avatar != null && !avatar.equals("null") && !avatar.isEmpty())
                    {
            			byte[] bitmapdata = Base64.decode(avatar, 0);
            	        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
            			holder.mPhoto_other.setImageBitmap(bitmap);
            		}
                    else
                    {
            			int photoDefault;
                        if (discussion.has("gender"))
                        {
                            photoDefault = R.drawable.male;
                            int gender = discussion.getInt("gender");
                            if (gender == 2) {
                                photoDefault = R.drawable.female;
                            }
                        }
                        else
                        {
                            photoDefault = R.drawable.male;
                        }
                        holder.mPhoto_other.setImageResource(photoDefault);
            		}
            	}
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Hidden first, then shown only when the other person's first common community has a
            // photo.
            holder.mCommunityLayout.setVisibility(View.GONE);

            // Own messages get a green bubble aligned right. Messages with from_me 0 or any other
            // value get a blue bubble aligned left. An avatar is shown only for 1 and 0.
            if(from_me == 1) {
                holder.mPhoto_me.setVisibility(View.VISIBLE);
                GradientDrawable bgShape = (GradientDrawable) holder.mLayout_msg.getBackground();
                bgShape.setColor(context.getResources().getColor(R.color.MSTOP_green));
                holder.mLayout_name_date.setGravity(Gravity.RIGHT);
                holder.mLayout_line_msg.setGravity(Gravity.RIGHT);
            }
            else if(from_me == 0){
                holder.mPhoto_other.setVisibility(View.VISIBLE);
	            GradientDrawable bgShape = (GradientDrawable)holder.mLayout_msg.getBackground();
	            bgShape.setColor(context.getResources().getColor(R.color.MSTOP_blue));
	            holder.mLayout_name_date.setGravity(Gravity.LEFT);
	            holder.mLayout_line_msg.setGravity(Gravity.LEFT);

                try
                {
                    // Only the first community in the array is used. An empty array, an empty
                    // photo or a "null" photo leaves the badge hidden, and JSON errors are ignored
                    // with it hidden too.
                    JSONArray jsonArray = discussion.getJSONArray("common_communities");
                    if(jsonArray.length() > 0)
                    {
                        JSONObject JSONCommu = jsonArray.getJSONObject(0);
                        if(JSONCommu.getString("photo").isEmpty() == false && JSONCommu.getString("photo").equals("null") == false)
                        {
                            holder.mCommunityPhoto.setImageBitmap(ImageHelper.stringToBitmap(JSONCommu.getString("photo")));
                            holder.mCommunityLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) { }
            } else {
	            GradientDrawable bgShape = (GradientDrawable)holder.mLayout_msg.getBackground();
	            bgShape.setColor(context.getResources().getColor(R.color.MSTOP_blue));
	            holder.mLayout_name_date.setGravity(Gravity.LEFT);
	            holder.mLayout_line_msg.setGravity(Gravity.LEFT);
            }
        }

        return convertView;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Caches the child views of one row. It is stored as the row's tag so findViewById runs only
     * when a row is first inflated.
     */
    public class ViewHolder {
        public LinearLayout mLayout_name_date;
        public LinearLayout mLayout_date;
        public LinearLayout mLayout_line_msg;
        public RelativeLayout mLayout_msg;
        public TextView mName;
        public TextView mTiret;
        public TextView mTime;
        public ImageView mPhoto_me;
        public ImageView mPhoto_other;
        public TextView mMessage;

        public RelativeLayout mCommunityLayout;
        public ImageView mCommunityPhoto;
    }
}
