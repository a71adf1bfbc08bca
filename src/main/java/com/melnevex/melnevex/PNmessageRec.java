/*
 * Handles a push about a new chat message for a logged-in user. It marks the discussion unread and
 * refreshes the unread counter. It then reloads the discussion list or, if that discussion is
 * open, its messages.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.util.Log;
import android.widget.ListView;

import org.json.JSONException;

public class PNmessageRec extends PNbase {
	public PNmessageRec(Context _c) {
		super(_c);
	}

	@Override
	public boolean pre_check(SidemenuActivity activity) {
		return super.pre_check(activity) && User.getInstance().logged();
	}

	@Override
	public boolean isNotif() {
		// Defaults to true, so a payload without "isNotif" is treated as a notification.
		boolean isNotif = true;
		try {
			isNotif = custom.getBoolean("isNotif");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isNotif;
	}

	@Override
	public void exec(SidemenuActivity activity){
		if (this.pre_check(activity)){
			Log.d("MSTOP message", "Message non lu");

			int id_discussion = -1;
			try {
				id_discussion = custom.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The adapter is found only when a chat list backed by a MessageListAdapter is on
			// screen.
			ListView mListView = (ListView)activity.findViewById(R.id.chat_list);
			MessageListAdapter arrayAdapter = null;
			if (mListView != null && mListView.getAdapter() instanceof MessageListAdapter) {
				arrayAdapter = (MessageListAdapter) mListView.getAdapter();
			}
			MapsHelper.addDiscussionNotRead(activity, id_discussion);
			// The count is taken after adding, so it includes this discussion.
			int nb = MapsHelper.getNbDiscussionNotRead(activity);
			MapsHelper.updateNbNotifMsg(activity, nb);

			if (MapsHelper.messageMode == MapsHelper.MessageMode.DISCUSSIONS){
				MapsHelper.loadDiscussions(activity);
			} else if (MapsHelper.messageMode == MapsHelper.MessageMode.MESSAGES && id_discussion > -1 && arrayAdapter != null) {
				// Messages are reloaded only when the open discussion is the one the push names.
				if (MessageListAdapter.discussion_id == id_discussion) {
					MapsHelper.loadMessages(activity, id_discussion);
				}
			}
		}
	}
}
