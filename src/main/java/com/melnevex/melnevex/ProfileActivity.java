/*
 * Shows and edits the signed-in user's profile, car details, photo and communities, and syncs them
 * with the server through APIReader while caching the last answers locally via APIHelper under the
 * keys "profile" and "car". On start, the cached JSON is rendered at once, then get_profile
 * fetches fresh copies and re-renders them on the UI thread. Edits go out through update, which
 * validates the email and may ask for confirmation, then through valid_update, which posts the
 * profile and car separately and then refetches. Photo picking and an optional Facebook login for
 * the email both come back through onActivityResult. The flags taking_photo and request_fb decide
 * when a fetched profile may overwrite the form.
 */
package com.melnevex.melnevex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activité correspondant à l'écran de profil de l'utilisateur. 
 * Synchronise les données utilisateurs avec le serveur distant, et met en cache les données de profil.
 */
public class ProfileActivity extends SidemenuActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * Radio name chosen in the favorite radio spinner, set by onItemSelected and cleared to null
	 * by onNothingSelected.
	 */
	private String mRadio;
	/**
	 * Set once a picked photo has been handled, so that the next profile answer in get_profile is
	 * skipped instead of overwriting the new photo; that skip also resets it.
	 */
	private boolean taking_photo = false;
	/**
	 * While true, get_profile sends no requests; the Facebook callbacks and fbSuccess set it back
	 * to false on every outcome.
	 */
	private boolean request_fb = false;
	private Profile mProfile;
	  /**
	   * Receives the results that onActivityResult forwards, so the login callback registered in
	   * onCreate can fire.
	   */
	  private CallbackManager callbackManager;
      private LoginManager loginManager;
	private ProfileCommunitiesAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		initMenu(this);

		// A stored "true" under token_sent makes the phone field editable and hides the car
		// section; any other value or no value keeps the car section visible.
		String val = APIHelper.getData(this, "token_sent");
		EditText cellular = (EditText) findViewById(R.id.cellular);
		if(val != null && val.equals("true")) {
			cellular.setEnabled(true);
			cellular.setFocusable(true);
			cellular.setFocusableInTouchMode(true);
			findViewById(R.id.car_infos).setVisibility(View.GONE);
		} else {
			findViewById(R.id.car_infos).setVisibility(View.VISIBLE);
		}

		// Accounts linked to Facebook have no local password, so the password block is hidden and
		// a connected notice is shown.
		String fb_token = APIHelper.getData(this, "facebook_uid");
		if (fb_token != null) {
			findViewById(R.id.text_connected_fb).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_password).setVisibility(View.GONE);
		}
		// Keeps the women-only checkbox visible only while the male button is unchecked;
		// refreshProfile toggles it the same way when it sets the gender.
		RadioGroup group = (RadioGroup) findViewById(R.id.gender_group);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton button = (RadioButton)findViewById(R.id.gender_male);
				if(button.isChecked()){
					ProfileActivity.this.findViewById(R.id.women_only).setVisibility(View.GONE);
				}else{
					ProfileActivity.this.findViewById(R.id.women_only).setVisibility(View.VISIBLE);
				}

			}
		});

		// The cached JSON is rendered first so the form is filled before the network answer
		// arrives; parseHash turns the stored text back into a JSONObject.
		String saved_profile = APIHelper.getData(this, "profile");
		String saved_car = APIHelper.getData(this, "car");
		if (saved_profile != null) {
			refreshProfile(APIHelper.parseHash(saved_profile));
		}
		if (saved_car != null) {
			refreshCar(APIHelper.parseHash(saved_car));
		}

		// Fetches fresh profile and car data, which replace what was just shown from the cache.
		get_profile();
		// The SDK is initialised before the CallbackManager and LoginManager are obtained, because
		// the login callback below depends on them.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
	    loginManager = LoginManager.getInstance();
	    
	    // Handles the result of facebook_getMail; any outcome ends the Facebook request by
	    // clearing request_fb, directly or through fbSuccess.
	    loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			
			
			// Kept in a field so the anonymous tracker can stop itself after the first profile
			// change.
			private ProfileTracker mProfileTracker;
			
			@Override
			public void onSuccess(LoginResult loginResult) {
				// A fresh login may not have a current Profile yet; in that case a tracker waits
				// for the first profile change, stores it in mProfile, stops tracking and only
				// then calls fbSuccess.
				AccessToken.refreshCurrentAccessTokenAsync();
				if (Profile.getCurrentProfile() == null) {
					mProfileTracker = new ProfileTracker() {
					    @Override
					    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
					        ProfileActivity.this.mProfile = currentProfile;
					        mProfileTracker.stopTracking();
					        Log.d("MSTOP Facebook", "Login success");
					        fbSuccess();
					    }
					};
					mProfileTracker.startTracking();
				} else {
					Log.d("MSTOP Facebook", "Login success");
					fbSuccess();
				}
				
			}
			
			@Override
			public void onCancel() {
				Log.d("MSTOP Facebook", "Login cancelled");
				ProfileActivity.this.request_fb = false;
			}
			
			@Override
			public void onError(FacebookException exception) {
				Log.d("MSTOP Facebook", "Login error");
				ProfileActivity.this.request_fb = false;
				exception.printStackTrace();
			}
		});

		Log.d("MSTOP Profile", "onCreate");
	}
	
	/**
	 * Asks the Graph "me" endpoint for the id and email with the current access token; a valid
	 * email is put in the form, cached under "email" and sent at once with valid_update. Without a
	 * token it only clears request_fb.
	 */
	private void fbSuccess() {
		if (AccessToken.getCurrentAccessToken() != null) {
			GraphRequest request = GraphRequest.newMeRequest(
			        AccessToken.getCurrentAccessToken(),
			        new GraphRequest.GraphJSONObjectCallback() {
						
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							Log.d("MSTOP FB Graph", response.toString());
							Log.d("MSTOP FB JSON", object.toString());
							try {
								// An answer with no email or an invalid one leaves the form as it
								// is; request_fb is still cleared below.
								if (object.has("email")) {
									if (EmailValidator.getInstance().isValid(object.getString("email"))) {
										final JSONObject answer = object;
										// The Graph callback may run off the UI thread, so the
										// form is updated through runOnUiThread.
										ProfileActivity.this.runOnUiThread(new Runnable() {
										
											@Override
											public void run() {
												// Handler to send the data to the UI thread
												try {
													((EditText)findViewById(R.id.email)).setText(answer.getString("email"));
													APIHelper.saveData(ProfileActivity.this, "email", answer.getString("email"));
												} catch (JSONException e) {
													e.printStackTrace();
												}
												findViewById(R.id.get_mail_facebook_button).setVisibility(View.GONE);
												valid_update();
											}
										});
									} 
								}
								ProfileActivity.this.request_fb = false;
							} catch (JSONException e) {
								ProfileActivity.this.request_fb = false;
								e.printStackTrace();
							}
						}
					});
			Bundle parameters = new Bundle();
		    // Limits the Graph answer to the two fields that are needed.
		    parameters.putString("fields", "id,email");
		    request.setParameters(parameters);
			request.executeAsync();
		} else {
			this.request_fb = false;
		}
		
	}

	@Override
	public void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
		// When the activity is restored while the account-validation token is marked as sent, the
		// user is sent back to the validation screen.
		String val = APIHelper.getData(this, "token_sent");
		if(val != null && val.equals("true"))
			ActivityHelper.redirect(ProfileActivity.this, AccountValidationActivity.class, true, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** Gestion du spinner de sélection de la radio préférée */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		mRadio = (String)parent.getItemAtPosition(pos);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mRadio = null;
	}

	/**
	 * Fills the form from a profile JSON and computes the completion percentage. Each field is
	 * read in its own try block, so a missing key only skips that field. The literal text "null"
	 * is treated as absent, which matches how getString renders a JSON null. A null profile does
	 * nothing.
	 */
	public void refreshProfile(JSONObject profile) {
		if (profile != null) {
			// Counts filled fields toward the completion score; 12 fields can add to it: email,
			// first and last name, phone, gender, address, city, zipcode, smoker, newsletter,
			// favorite radio and mood.
			int filledFields = 0;
			try {
				// Ranks 0 to 5 each pick a star drawable; any other value leaves the current
				// image.
				int rank = profile.getInt("rank");
				switch(rank) {
				case 0:
					((ImageView)findViewById(R.id.rank_profile)).setImageResource(R.drawable.rate_zero);
					break;
				case 1:
					((ImageView)findViewById(R.id.rank_profile)).setImageResource(R.drawable.rate_one);
					break;
				case 2:
					((ImageView)findViewById(R.id.rank_profile)).setImageResource(R.drawable.rate_two);
					break;
				case 3:
					((ImageView)findViewById(R.id.rank_profile)).setImageResource(R.drawable.rate_three);
					break;
				case 4:
					((ImageView)findViewById(R.id.rank_profile)).setImageResource(R.drawable.rate_four);
					break;
				case 5:
					((ImageView)findViewById(R.id.rank_profile)).setImageResource(R.drawable.rate_five);
					break;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			// The Facebook email button starts hidden and is shown again only when the email is
			// missing and the account is linked to Facebook.
			findViewById(R.id.get_mail_facebook_button).setVisibility(View.GONE);
			try {
				EditText email = ((EditText)findViewById(R.id.email));
				// Cleared first so that an earlier email does not stay when the new profile has
				// none.
				email.setText("");
				if (!profile.getString("email").equals("null") && !profile.getString("email").isEmpty()) {
					APIHelper.saveData(this, "email", profile.getString("email"));
					email.setText(profile.getString("email"));
					filledFields++;
				} else if (APIHelper.getData(this, "facebook_uid") != null) {
					findViewById(R.id.get_mail_facebook_button).setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The checks on first_name, last_name, phone_number, address, city, zipcode and mood
			// have no has() guard, so a missing key throws and is only logged.
			try {
				if (!profile.getString("first_name").equals("null")) {
					((EditText)findViewById(R.id.firstname)).setText(profile.getString("first_name"));
					filledFields++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				if (!profile.getString("last_name").equals("null")) {
					((EditText)findViewById(R.id.lastname)).setText(profile.getString("last_name"));
					filledFields++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}


			try {
				if (!profile.getString("photo").equals("null")) {
					// The photo is both shown and cached under "user_photo", which valid_update
					// sends back as the "asset" parameter.
					show_user_photo(profile.getString("photo"));
					APIHelper.saveData(this, "user_photo", profile.getString("photo"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			try {
				// Without a usable country_iso the spinner is still reset, by passing null.
				SpinnerCountryCode spinnerCountryCode = ((SpinnerCountryCode)findViewById(R.id.spinner_country_code));
				if (profile.has("country_iso") && !profile.isNull("country_iso"))
					spinnerCountryCode.setCountryDefault(profile.getString("country_iso"));
				else
					spinnerCountryCode.setCountryDefault(null);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				if (!profile.getString("phone_number").equals("null")) {
					((EditText)findViewById(R.id.cellular)).setText(profile.getString("phone_number"));
					filledFields++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				// Gender 1 means male and hides the women-only option; any other non-null value
				// selects female and shows it.
				if (profile.has("gender") && !profile.getString("gender").equals("null")) {
					if (profile.getInt("gender") == 1) {
						findViewById(R.id.women_only).setVisibility(View.GONE);
						((RadioButton) findViewById(R.id.gender_male)).setChecked(true);
						((RadioButton) findViewById(R.id.gender_female)).setChecked(false);
						filledFields++;
					} else {
						findViewById(R.id.women_only).setVisibility(View.VISIBLE);
						((RadioButton) findViewById(R.id.gender_male)).setChecked(false);
						((RadioButton) findViewById(R.id.gender_female)).setChecked(true);
						filledFields++;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				if (!profile.getString("address").equals("null")) {
					((EditText)findViewById(R.id.postal_address)).setText(profile.getString("address"));
					filledFields++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				if (!profile.getString("city").equals("null")) {
					((EditText)findViewById(R.id.city)).setText(profile.getString("city"));
					filledFields++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				if (!profile.getString("zipcode").equals("null")) {
					((EditText)findViewById(R.id.zipcode)).setText(profile.getString("zipcode"));
					filledFields++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Smoker and newsletter count toward completion, while detect_favorite_journeys,
			// women_only and accepts_detours are set without counting.
			try {
				if (profile.has("smoker") && !profile.getString("smoker").equals("null")) {
					((CheckBox)findViewById(R.id.smoker)).setChecked(profile.getBoolean("smoker"));
					filledFields++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				if (profile.has("newsletter") && !profile.getString("newsletter").equals("null")) {
					((CheckBox)findViewById(R.id.newsletter)).setChecked(profile.getBoolean("newsletter"));
					filledFields++;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				if (profile.has("detect_favorite_journeys") && !profile.getString("detect_favorite_journeys").equals("null")) {
					((CheckBox)findViewById(R.id.detect_favorite_journeys)).setChecked(profile.getBoolean("detect_favorite_journeys"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				if (profile.has("women_only") && !profile.getString("women_only").equals("null")) {
					((CheckBox)findViewById(R.id.women_only)).setChecked(profile.getBoolean("women_only"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				if (profile.has("accepts_detours") && !profile.getString("accepts_detours").equals("null")) {
					((CheckBox)findViewById(R.id.accepts_detours)).setChecked(profile.getBoolean("accepts_detours"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				// The radio name is looked up in the spinner's adapter to find its position; any
				// exception, including from the cast, is only logged.
				if (!profile.getString("favorite_radio").equals("null")) {
					Spinner spinner = ((Spinner)findViewById(R.id.favorite_radio));
					spinner.setSelection(((ArrayAdapter<String>)spinner.getAdapter()).getPosition(profile.getString("favorite_radio")));
					filledFields++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (!profile.getString("mood").equals("null")) {
					((EditText)findViewById(R.id.mood)).setText(profile.getString("mood"));
					filledFields++;
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}

			// For example 7 filled fields give 700 / 12 = 58.33, shown as "58%" because the
			// pattern has no decimals and rounds down; all 12 give "100%".
			Double profile_completion = (filledFields * 100.0) / 12.0;
			DecimalFormat df = new DecimalFormat("##");
			df.setRoundingMode(RoundingMode.DOWN);
			((TextView)findViewById(R.id.profile_completion_value)).setText(df.format(profile_completion) + "%");

			
			try {
				((EditText)findViewById(R.id.profile_community_code)).setText("");
				// An empty array hides the community section; otherwise each entry becomes a
				// Community in a new adapter, and the list height is fixed to fit all rows.
				JSONArray communities = profile.getJSONArray("communities");
				if (communities.length() == 0) {
					((LinearLayout)findViewById(R.id.profile_layout_community)).setVisibility(View.GONE);
				} else {
					List<Community> communitiesList = new ArrayList<Community>();
					for (int i = 0; i < communities.length(); i++) { 
						communitiesList.add(new Community(communities.getJSONObject(i)));
					}
					
					// Instanciation de l'adapter
					adapter = new ProfileCommunitiesAdapter(this, R.layout.profile_item_communities, communitiesList);
					// Récupération de la liste et application de l'adapter
					ListView lvCommunities = ((ListView)findViewById(R.id.profile_listview_communities));
					lvCommunities.setAdapter(adapter);
					((LinearLayout)findViewById(R.id.profile_layout_community)).setVisibility(View.VISIBLE);
					autoSizeListViewCommunities(lvCommunities, adapter);
				}
			} catch (JSONException e) {
				// A profile without a communities array shows the community code field and hides
				// the community list.
				e.printStackTrace();
				((EditText)findViewById(R.id.profile_community_code)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.profile_layout_community)).setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Fills the car fields from a car JSON, each in its own try block; the literal "null" leaves
	 * the field as it is, and a null car does nothing.
	 */
	public void refreshCar(JSONObject car) {
		if (car != null) {
			try {
				if (!car.getString("color").equals("null")) {
					((EditText)findViewById(R.id.car_color)).setText(car.getString("color"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				if (!car.getString("model").equals("null")) {
					((EditText)findViewById(R.id.car_model)).setText(car.getString("model"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				if (!car.getString("registration_plate").equals("null")) {
					((EditText)findViewById(R.id.car_registration_plate)).setText(car.getString("registration_plate"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				if (!car.getString("passenger_places").equals("null")) {
					((EditText)findViewById(R.id.car_passenger_places)).setText(car.getString("passenger_places"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** Met à jour l'image de l'utilisateur à partir de sa version encodée en Base64 **/
	public void show_user_photo(String photo) {
		if (photo != null) {
			byte[] bitmapdata = Base64.decode(photo, Base64.DEFAULT);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
			findViewById(R.id.user_photo_empty).setVisibility(View.GONE);
			ImageView user_photo = (ImageView) findViewById(R.id.user_photo);
			user_photo.setImageBitmap(bitmap);
			user_photo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts two independent requests, one for the profile and one for the car; they may finish in
	 * either order, and each saves its JSON to the cache and renders it on the UI thread.
	 */
	public void get_profile() {
		Log.d("MSTOP get_profile", String.valueOf(request_fb));
		if (!this.request_fb) {
			final ProfileActivity activity = this;
			APIReader.getProfile(this, new JSONAnswerThread(){
				public void run(){
					final JSONObject profile = json_object;
					ProfileActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Handler to send the data to the UI thread
							if(!ProfileActivity.this.taking_photo){
								Log.d("BLU", profile.toString());
								APIHelper.saveData(activity, "profile", profile.toString());
								refreshProfile(profile);
								// mAmbassadorJourneyHistoryView is re-initialised after each fresh
								// profile, and only when it has been set.
								if(mAmbassadorJourneyHistoryView != null) {
									mAmbassadorJourneyHistoryView.init();
								}
							}else{
								ProfileActivity.this.taking_photo = false;
							}
						}	
					});
				}
			});

			APIReader.get_car_info(this, new JSONAnswerThread(){
				public void run(){
					final JSONObject car = json_object;
					ProfileActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Handler to send the data to the UI thread
							Log.d("BLU", car.toString());
							APIHelper.saveData(activity, "car", car.toString());
							refreshCar(car);

						}	
					});
				}
			});
		}
	}
	
	
    /**
     * Request code that onActivityResult uses to recognise the chooser started by take_photo.
     */
    static final int REQUEST_IMAGE_CAPTURE = 44;

	/**
	 * Offers the gallery picker as the chooser's main option and the camera as an extra initial
	 * option.
	 */
	public void take_photo(View v){
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
        Intent pickIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pickIntent.setType("image/*");
		String title_choice = getString(R.string.profile_choose_or_take_photo);
        Intent chooserIntent = Intent.createChooser(pickIntent, title_choice);

        // EXTRA_INITIAL_INTENTS adds the camera capture to the same chooser.
        chooserIntent.putExtra
        (
          Intent.EXTRA_INITIAL_INTENTS, 
          new Intent[] { takePictureIntent }
        );
        // Runs the normal update flow before leaving the screen, so the current form edits go to
        // the server first.
        update(null);
		// The chooser only starts when a camera app can handle the capture intent; otherwise
		// nothing opens.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(chooserIntent, REQUEST_IMAGE_CAPTURE);
		}
	}
	
	/**
	 * Reads the image's ORIENTATION column from MediaStore and rotates the bitmap to match. A
	 * missing cursor or row counts as 0; values other than 90, 180 and 270 leave the bitmap as
	 * PhotoManager returned it.
	 */
	protected Bitmap verif_rotation(Uri uri) {
		String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
		Cursor cur = getContentResolver().query(uri, orientationColumn, null, null, null);
		int orientation = 0;
		// The cursor is closed whether or not it had a row.
		if (cur != null && cur.moveToFirst()) {
		    orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
		}
		if (cur != null) {
			cur.close();
		}
		
		Log.d("MSTOP Orientation", String.valueOf(orientation));
		
		Bitmap bitmap = PhotoManager.getBitmap(this, uri);
		
		switch (orientation) {
        case 90:

            bitmap = rotateImage(bitmap, 90);

            break;

        case 180:

            bitmap = rotateImage(bitmap, 180);

            break;

        case 270:

            bitmap = rotateImage(bitmap, 270);

            break;

        case 0:

        	break;
	     }



        return bitmap;
    }
	
	/**
	 * Builds a new bitmap rotated by the given angle; the filter flag smooths the resampled
	 * pixels.
	 */
	protected Bitmap rotateImage(Bitmap source, float angle) {
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);
	    Bitmap retVal = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
	            source.getHeight(), matrix, true);
	    return retVal;
	}
	
	/**
	 * A result with a URI is a gallery pick or a full-size image; without one, the camera
	 * thumbnail is read from the "data" extra. Either way the image is encoded as JPEG at quality
	 * 100, Base64-encoded, cached under "user_photo" and shown.
	 */
	protected void handlePhotoResult(Intent data) {
		if (data.getData() != null) {

			Uri uriFromOutput = data.getData();

			try {
				Bitmap bmp = null;
				bmp = verif_rotation(uriFromOutput);
				// Falls back to a plain MediaStore load when the rotation path returns no bitmap.
				if (bmp == null) {
					bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), uriFromOutput);
				}
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream );
				String encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
				
				// Refill the form from the cached profile before showing and saving the picked
				// image, so the new photo stays on screen and is the one sent.
				refreshProfile(APIHelper.parseHash(APIHelper.getData(this, "profile")));
				APIHelper.saveData(this, "user_photo", encodedImage);
				show_user_photo(encodedImage);
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			
			// The camera path expects a Bitmap under the "data" extra.
			Log.d("MSTOP DATA", data.getExtras().get("data").toString());
			
			Bitmap bmp = (Bitmap) data.getExtras().get("data");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
    
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] b = stream.toByteArray();
			String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
			
			// The form is filled from the cached profile before the new photo is shown, so the
			// cached server photo does not replace it on screen.
			refreshProfile(APIHelper.parseHash(APIHelper.getData(this, "profile")));
			APIHelper.saveData(this, "user_photo", encodedImage);
			show_user_photo(encodedImage);
		}
		// Set last so the next profile answer in get_profile is skipped rather than overwriting
		// the new photo.
		this.taking_photo = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* Si l'on revient du Choisir photo */
		this.taking_photo = false;
		// Results from this activity's chooser and from Camera's picture request both go through
		// handlePhotoResult; the crop result goes to the Camera singleton; anything else,
		// including a cancel, only clears taking_photo.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
			if (data.getData() != null) {
				Log.d("MSTOP ACTIVITY RESULT", data.getData().toString());
			}
			handlePhotoResult(data);
		} else if (resultCode == RESULT_OK && requestCode == Camera.CAMERA_PIC_REQUEST) {
			if (data.getData() != null) {
				Log.d("MSTOP ACTIVITY RESULT", data.getData().toString());
			}
			handlePhotoResult(data);
		}else if (resultCode == RESULT_OK && requestCode == Camera.PIC_CROP){
			try {
				Camera.getInstance().handleSmallCameraPhoto(data);
			} catch (IOException e) {
				e.printStackTrace();
				
			}
		}else{
			this.taking_photo = false;
		}
		// Every result is also forwarded to the Facebook callback manager, which handles the
		// results that belong to its login.
		this.callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/** Bouton Modifier le mot de passe, ouvre la page de changement de mot de passe */
	public void change_password(View v) {
		ActivityHelper.redirect(this, ChangePassword.class, false, null);
	}


	/* Validates the mail with the community code */
	public void check_validate_mail(final String email) {
		APIReader.APICheckValidateMail.check_validate_mail(this, email, new JSONAnswerThread() {

			@Override
			public void run() {
				ProfileActivity.this.valid_update(true);
			}
			
		});
	}

	/* Envoi la requete de mise a jour du profile au serveur */
	public void valid_update() {
		valid_update(false);
	}

	/**
	 * Builds the profile and car parameter maps from the form and posts them in two separate
	 * requests. With force false, one specific community code first triggers an email check and
	 * stops; check_validate_mail then calls this again with force true. The profile answer is
	 * cached, may open a welcome popin for a newly joined community, and then starts get_profile.
	 */
	public void valid_update(boolean force) {
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, String> car_params = new HashMap<String, String>();
		final String email = ((EditText) findViewById(R.id.email)).getText().toString();
		params.put("email", email);
		// A password is sent only for accounts not linked to Facebook, and only when one was
		// typed.
		if((APIHelper.getData(this, "facebook_uid") == null) && !((EditText) findViewById(R.id.password)).getText().toString().isEmpty()){
			params.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
		}

		// Validation du format du numéro de téléphone
		String phone_number = ((EditText) findViewById(R.id.cellular)).getText().toString();
		
		SpinnerCountryCode spinnerCountryCode = ((SpinnerCountryCode)findViewById(R.id.spinner_country_code));
		
		// Converts the typed number to E.164 using the country chosen in the spinner; the result
		// says whether it is valid and gives the number and country code to send.
		FormatHelper.PhoneNumberISO phoneNumberISO = FormatHelper.formatPhoneNumberToE164(phone_number, spinnerCountryCode.getLocaleSeleteced());
		
		String profileData = APIHelper.getData(this, "profile");
		JSONObject profile = APIHelper.parseHash(profileData);
		
		// The phone is treated as changed when it differs from the cached number, when the chosen
		// country differs from the cached country_iso, or when no country is chosen at all.
		boolean newPhone = false;
		try {
			if (profile != null && profile.has("phone_number")) {
				if (!profile.getString("phone_number").equals(phone_number))
					newPhone = true;
			}
			if (profile != null && profile.has("country_iso")) {
				if (spinnerCountryCode.getLocaleSeleteced() != null 
					&& !profile.getString("country_iso").equals(spinnerCountryCode.getLocaleSeleteced().getCountry()) 
					|| (spinnerCountryCode.getLocaleSeleteced() == null)) 
					newPhone = true;
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// An invalid changed number only shows a message; the update still goes out, just without
		// the phone fields.
		if (newPhone && !phoneNumberISO.isValid()) {
			Toast.makeText(this, R.string.err_phone_format, Toast.LENGTH_LONG).show();
		}
		params.put("first_name", ((EditText) findViewById(R.id.firstname)).getText().toString());
		params.put("last_name", ((EditText) findViewById(R.id.lastname)).getText().toString());
		// The phone and country are sent only when the number is valid and changed, so an
		// unchanged number is never re-sent.
		if (phoneNumberISO.isValid() && newPhone) {
			params.put("phone_number", phoneNumberISO.phone_number);
			params.put("country_iso", phoneNumberISO.country_iso);
		}
		params.put("address", ((EditText) findViewById(R.id.postal_address)).getText().toString());
		params.put("city", ((EditText) findViewById(R.id.city)).getText().toString());
		params.put("zipcode", ((EditText) findViewById(R.id.zipcode)).getText().toString());
		params.put("favorite_radio", ((Spinner) findViewById(R.id.favorite_radio)).getSelectedItem().toString());
		params.put("smoker", ((CheckBox) findViewById(R.id.smoker)).isChecked() + "");
		params.put("newsletter", ((CheckBox) findViewById(R.id.newsletter)).isChecked() + "");
		params.put("accepts_detours", ((CheckBox) findViewById(R.id.accepts_detours)).isChecked() + "");
		params.put("women_only", ((CheckBox) findViewById(R.id.women_only)).isChecked() + "");
		params.put("detect_favorite_journeys", ((CheckBox) findViewById(R.id.detect_favorite_journeys)).isChecked() + "");
		// Gender is sent as "1" when male is checked and "2" otherwise, matching the values
		// refreshProfile reads back.
		params.put("gender", ((RadioButton) findViewById(R.id.gender_male)).isChecked() ? "1" : "2");
		params.put("mood", ((EditText) findViewById(R.id.mood)).getText().toString());
		// The cached Base64 photo, either the server copy or a freshly picked one, goes out as the
		// asset.
		params.put("asset", APIHelper.getData(this, "user_photo"));

		EditText community_code = (EditText) findViewById(R.id.profile_community_code);
		if (community_code.length() > 0) {
			String community_code_str = community_code.getText().toString();
			// Only this one code, and only without force, routes through the email check; any
			// other non-empty code is sent directly.
			if (!force && "gensdeconfiance".equals(community_code_str)) {
				check_validate_mail(email);
				return;
			}
			
			params.put("community_code", community_code.getText().toString());
			
		}
		// The car fields are sent in their own request to a different endpoint.
		car_params.put("color", ((EditText) findViewById(R.id.car_color)).getText().toString());
		car_params.put("model", ((EditText) findViewById(R.id.car_model)).getText().toString());
		car_params.put("registration_plate", ((EditText) findViewById(R.id.car_registration_plate)).getText().toString());
		car_params.put("passenger_places", ((EditText) findViewById(R.id.car_passenger_places)).getText().toString());

		final ProfileActivity activity = this;
		APIReader.updateProfile(this, params, new JSONAnswerThread(){

			@Override
			public void run() {

				final JSONObject profile = json_object;
				
				JSONObject community = null;
				try {
					// A missing new_community key is only logged and leaves community null, so no
					// popin is shown.
					community = profile.getJSONObject("new_community");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				try {
					// The updated user object replaces the cached profile before the UI thread
					// refetches.
					APIHelper.saveData(activity, "profile", profile.getJSONObject("user").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				final Community finalCommunity = community == null ? null : new Community(community);
				ProfileActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (finalCommunity != null) {
							ActivityHelper.display_popin(ProfileActivity.this, R.layout.popin_welcome_community, null);
							Button popinOk = (Button)findViewById(R.id.validate_welcome_community);
							popinOk.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									close_popin(null);
								}
							});
							
							// When the community has no description, the welcome text is built
							// from its name, and a null name becomes an empty string.
							String strName = (finalCommunity.mName == null ? "" : finalCommunity.mName);
							String strDescription = finalCommunity.mDescription;
							if (strDescription == null) {
								strDescription = String.format(getString(R.string.popin_welcome_in_community), strName);
							}
							((TextView)findViewById(R.id.text_welcome_in_community)).setText(strDescription);
							if (finalCommunity.mPhoto != null) {
								ImageView imageView = ((ImageView)findViewById(R.id.popin_welcome_community_photo));
								imageView.setImageBitmap(ImageHelper.stringToBitmap(finalCommunity.mPhoto));
								imageView.setVisibility(View.VISIBLE);
							}
						}
						// Refetches so the form, communities and completion reflect what the
						// server stored.
						ProfileActivity.this.get_profile();
					}
				});
			}

		});
		// The car answer is only cached, not rendered; the car fields are filled again on the next
		// get_profile.
		APIReader.update_car(this, car_params, new JSONAnswerThread(){
			public void run(){
				final JSONObject car = json_object;
				APIHelper.saveData(activity, "car", car.toString());
			}

	    });
	}

	/** Valide si le changement de mail est effectif **/
	public void update(View v) {

		boolean update = true;
		// Validation du format de l'email
		if (APIHelper.getData(this, "facebook_uid") == null) {
			final String email = ((EditText) findViewById(R.id.email)).getText().toString();
	
			if (email.isEmpty() || !EmailValidator.getInstance().isValid(email)) {
				Toast.makeText(ProfileActivity.this, R.string.email_not_valid, Toast.LENGTH_LONG).show();
				return;
			}

			String data = APIHelper.getData(this, "profile");
			if (data != null) {
				JSONObject profile = APIHelper.parseHash(data);
				if (profile != null) {
					try {
						// A cached profile without an email key throws here, which is only logged,
						// and the update then goes out without confirmation.
						if (!profile.getString("email").equals(email)) {
							update = false;
							new AlertDialog.Builder(this)
							.setTitle(R.string.title_change_email)
							.setMessage(String.format(getString(R.string.confirm_change_email), email))
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) { 
									valid_update();
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							}).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Stays true unless the confirmation dialog took over sending.
		if (update)
			valid_update();
	}

	/**
	 * Starts a Facebook login asking for the email permission; the result reaches the callback
	 * from onCreate through onActivityResult.
	 */
	public void facebook_getMail(View v){
		loginManager.logInWithReadPermissions (this, Arrays.asList("email"));
	}

    /**
     * Asks for confirmation, then tells the server the user leaves the community. On the answer it
     * removes the row, resizes the list, hides the section when it is empty and rewrites the
     * cached profile without that community. An id of -1 does nothing.
     */
    public void leaveCommunity(final Community community, int position) {
    	final int community_id = community.mId;
    	String name = community.mName == null ? "" : community.mName; 
    	if (community_id != -1) {
    		final int f_community_id = community_id;
			new AlertDialog.Builder(this)
			.setTitle(R.string.title_leave_community)
			.setMessage(String.format(getString(R.string.confirm_leave_community), name))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					APIReader.leaveCommunity(ProfileActivity.this, f_community_id, new JSONAnswerThread() {
					
						@Override
						public void run() {
							ProfileActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() { // On refresh le profil suite au leave
									// The row is removed from the adapter held in the field, which
									// refreshProfile set when it built the list.
									adapter.remove(community);
									adapter.notifyDataSetChanged();
									ListView listView = ((ListView)findViewById(R.id.profile_listview_communities));
									autoSizeListViewCommunities(listView, (ProfileCommunitiesAdapter)listView.getAdapter());
									
									if (adapter.getCount() == 0) {
										((LinearLayout)findViewById(R.id.profile_layout_community)).setVisibility(View.GONE);
									}
									
									// The cached profile is rebuilt without entries whose id
									// matches, so a later render from the cache does not bring the
									// community back.
									JSONObject profile = APIHelper.parseHash(APIHelper.getData(ProfileActivity.this, "profile"));
									try {
										JSONArray communities = profile.getJSONArray("communities");
										JSONArray new_communities = new JSONArray();
										for (int j = 0; j < communities.length(); j++) {
											if (communities.getJSONObject(j).getInt("id") != f_community_id) {
												new_communities.put(communities.getJSONObject(j));
											}
										}
										profile.put("communities", new_communities);
										APIHelper.saveData(ProfileActivity.this, "profile", profile.toString());
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
									
									if(mAmbassadorJourneyHistoryView != null) {
										mAmbassadorJourneyHistoryView.init();
									}
								}
							});
						}
					});
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			}).show();
			
    	}
    }
    
    /**
     * Gives the list a fixed height equal to the sum of its measured rows plus the dividers
     * between them, so it shows every row without scrolling on its own. For example, 3 rows of 60
     * px with 2 px dividers give 180 + 2 × 2 = 184 px.
     */
    public void autoSizeListViewCommunities(ListView listView, ProfileCommunitiesAdapter adapter){
        int numberOfItems = adapter.getCount();

        // Get total height of all items.
        int totalItemsHeight = 0;
        for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
            View item = adapter.getView(itemPos, null, listView);
            // Measuring with 0, 0 (UNSPECIFIED) gives each row its natural height.
            item.measure(0, 0);

            totalItemsHeight += item.getMeasuredHeight();
        }
      
        // There is one divider fewer than there are rows.
        int totalDividersHeight = listView.getDividerHeight() *
                (numberOfItems - 1);
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalItemsHeight + totalDividersHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
