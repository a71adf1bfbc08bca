/*
 * Builds an accept-or-refuse dialog for a pedestrian's invitation, whose id is read from the JSON;
 * the buttons pass that id to APIReader's accept or refuse call.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will help to create differents dialogs.
 */
public class DialogHelper {

	/**
	 * Only static helpers are offered, so no instance can be made.
	 */
	private DialogHelper() {}

	public static void acceptOrRefuseInvitation(final Activity act, final JSONObject datas) {
		final int invitation_id;
		// A payload without an integer id prints a stack trace and shows no dialog at all.
		try {
			invitation_id = datas.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
		alertDialogBuilder.setTitle("Invitation d'un pi\u00e9ton");
		final int final_invitation_id = invitation_id;
		alertDialogBuilder.setPositiveButton("Accepter",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						APIReader.acceptPedestrianInvite(act, final_invitation_id, false);
					}
				});
		alertDialogBuilder.setNegativeButton("Refuser",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						APIReader.refusePedestrianInvite(act, final_invitation_id, false);
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
