/*
 * Handles a push telling the pedestrian that a driver accepted their invitation. pre_check lets it
 * run only on a MapsActivity whose current context handler is choosing a journey or waiting. exec
 * then asks the API for the invite using the journey id from the custom payload. The callback
 * checks that the answer still concerns the journey on screen, clears pending proposals and opens
 * the acceptance popin with the driver's name and photo. It also wires the start-navigation
 * button, stores the raw answer under "driver_invit", draws the pedestrian path for non-regular
 * journeys and hides pedestrian positions.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PNinvitationAcc extends PNbase implements PNinterface{

	public PNinvitationAcc(Context _c) {
		super(_c);
	}

	@Override
	public boolean pre_check(final SidemenuActivity activity) {
		if (activity instanceof MapsActivity){
			MapsActivity map = (MapsActivity)activity;
			if (super.pre_check(map)){
				if (map.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianChooseJourney ||
					map.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianWaiting){
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void exec(SidemenuActivity act) {
		if (this.pre_check(act)){
			final MapsActivity activity = (MapsActivity)act;
			Log.d("MSTOP PN", "Invitation accepted");
			try {
				// A missing or non-integer "id" throws here and is caught at the end, so no
				// request is sent.
				int id_journey = custom.getInt("id");
				APIReader.getPedestrianInvite(activity, id_journey, new JSONAnswerThread() {
					@Override
					public void run() {
						JSONObject json = json_object;
						JSONObject answer = null;
						try {
							// If "answer" is absent or can't be parsed, the exception is only
							// logged and answer stays null, which skips the whole display below.
							answer = APIHelper.parseHash(json.getString("answer"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (answer != null){

							if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerAddressable){
								try {
									// -1 stands for no regular journey; checkSameForJourney gets
									// it when the key is absent or holds JSON null.
									int regular_journey_id = -1;
									if (answer.has("regular_journey_id")){
										try{
											// A JSON null is read back by getString as the text
											// "null", so this keeps -1 instead of letting getInt
											// throw.
											if (!"null".equals(answer.getString("regular_journey_id"))){
												regular_journey_id = answer.getInt("regular_journey_id");
											}
										} catch (JSONException e){
										}
									}
									// Drops the answer when it belongs to another journey than the
									// one the current handler shows; for example journey_id 12
									// with no regular journey is checked as (12, -1). A missing
									// journey_id throws, is logged, and the display continues.
									if (!((ContextHandlerAddressable)activity.arrayAdapter.getCurrentContextHandler()).checkSameForJourney(answer.getInt("journey_id"), regular_journey_id)) return;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerPedestrianChooseJourney){
								((ContextHandlerPedestrianChooseJourney)activity.arrayAdapter.getCurrentContextHandler()).cleanProposals(activity);
							}

							// Nothing is shown if the current handler is not
							// ContextHandlerAddressable.
							if (!(activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerAddressable)) return;
							ContextHandlerAddressable handler = (ContextHandlerAddressable)activity.arrayAdapter.getCurrentContextHandler();
							ActivityHelper.display_popin(activity, R.layout.popin_pedestrian_invit_acc, null);
							// display_popin may fail to add the layout; without the button there
							// is nothing to wire, so the rest stops here.
							if (activity.findViewById(R.id.start_navigation) == null) /* check on Add Popin success */
								return;
							// Copied to a final local so the click listener can read the journey
							// id when the button is pressed.
							final JSONObject finalAnswer = answer;
							activity.findViewById(R.id.start_navigation).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Bundle extra = new Bundle();
									extra.putString("custom", custom.toString());
									try {
										activity.pedestrianStartNavigation(finalAnswer.getInt("journey_id"), v);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
							// Once data has arrived, the loading spinner is hidden and the name
							// and photo views are shown; a missing spinner view is only logged.
							try {
								((ProgressBar)activity.findViewById(R.id.loadingDriverAcc)).setVisibility(View.GONE);
							}catch (NullPointerException e){
								e.printStackTrace();
							}
							((TextView)activity.findViewById(R.id.driver_full_name)).setVisibility(View.VISIBLE);
							((ImageView)activity.findViewById(R.id.driver_photo_popin)).setVisibility(View.VISIBLE);

							String photo = null;
							String full_name = null;
							String first_name = null;
							JSONObject driver = null;
							try {
								Log.d("MSTOP", "invitation content: " + json.getString("answer"));
								// The raw answer text is saved under "driver_invit" before the
								// driver fields are read, so it is kept even if those fields are
								// missing.
								APIHelper.saveData(context, "driver_invit", json.getString("answer"));
								driver = answer.getJSONObject("driver");
								photo = driver.getString("photo");
								full_name = driver.getString("full_name");
								first_name = driver.getString("first_name");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The photo is Base64 image bytes; a missing value or the text "null"
							// falls back to a gender drawable, where gender 2 selects female and
							// any other value male.
							if (photo != null && !photo.equals("null")){
								byte[] bitmapdata = Base64.decode(photo, Base64.DEFAULT);
								Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata , 0, bitmapdata .length);
								((ImageView)activity.findViewById(R.id.driver_photo_popin)).setImageBitmap(bitmap);
							} else {
								int resource = R.drawable.male;
								if (driver != null && driver.has("gender")){
									try {
										if (driver.getInt("gender") == 2)
											resource = R.drawable.female;
									} catch (JSONException e) {
										e.printStackTrace();
									}
									((ImageView) activity.findViewById(R.id.driver_photo_popin)).setImageResource(resource);
								}
							}

							// The title prefers the first name and falls back to full_name; for
							// example, first_name "Ana" fills the title format with "Ana".
							if (first_name != null) {
								String title_format = String.format(activity.getString(R.string.popin_invit_acc_title), first_name);
								((TextView) activity.findViewById(R.id.popin_pedestrian_invit_acc_title)).setText(title_format);
							} else {
								String title_format = String.format(activity.getString(R.string.popin_invit_acc_title), full_name);
								((TextView) activity.findViewById(R.id.popin_pedestrian_invit_acc_title)).setText(title_format);
							}

							// An empty or missing full name shows the not_name string instead.
							if (full_name != null && ! full_name.equals("")){
								((TextView)activity.findViewById(R.id.driver_full_name)).setText(full_name);
							} else {
								((TextView)activity.findViewById(R.id.driver_full_name)).setText(R.string.not_name);
							}
							// The pedestrian path is set up only for one-off journeys; regular
							// journeys skip it.
							if (!handler.mJourneyManager.mRegularJourney.isRegular) {
								handler.initPathPedestrian(activity, answer);
							}
							activity.hidePedestrianPositions();
						}

					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
