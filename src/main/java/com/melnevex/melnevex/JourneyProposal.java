/*
 * Turns one matching result from the server's JSON into a carpool proposal for a pedestrian. The
 * constructor copies the journey, stop point, drop point and driver data into fields, adds the
 * stop point to the current handler's cluster manager and, for a new proposal, starts a chain of
 * four direction requests. Each request's callback starts the next one: a walk to the stop point,
 * a drive to the drop point through the common deviations, a walk to the destination, then the
 * direct driving route. After the last one, ready builds the proposal's page in the view flipper.
 * setVisibility, save, restore and delete later show, persist, rebuild and remove the legs and the
 * page.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* class JourneyProposal
 *
 * Make the link between the api JSON response and the whole journey objects.
 */
public class JourneyProposal {

     /**
      * Raw server object the constructor was given; restore reads its "steps" array again later.
      */
     JSONObject mJourney = null;

     // positional informations
     public LatLng mStartLatLng = null;
     /**
      * Pedestrian's destination. The last walking leg ends here, and the whole-journey request
      * drives from mStartLatLng to here.
      */
     public LatLng mEndLatLng = null;
     /**
      * Filled from journey.common_deviations in server order and passed as vias to the driving leg
      * only. If one entry is malformed, the entries before it stay in the list.
      */
     public ArrayList<LatLng> mCommonDeviations = null;

     // driver informations
     public String mFirstName = null;
     public String mDriverName = null;
     /**
      * 0 when the server sends no gender; the value 2 picks the female default photo when the
      * driver has none.
      */
     public int mDriverGender = 0;
     public double mDriverRank = 0.0;
     public String mFavoriteRadio = null;
     public String mMood = null;
     /**
      * Either decoded from the base64 "photo" field or drawn from the gender default drawable;
      * null if that field is missing entirely.
      */
     public Bitmap mDriverPhoto = null;
     public int mDriverJourneyAsDriver = 0;
     public int mDriverJourneyAsPedestrian = 0;
     public boolean mDriverSmoker = false;
     public String mDriverCreationDate = null;
     public String mDriverCarRegistrationPlate = null;
     public String mDriverCarColor = null;
     public String mDriverCarModel = null;
     public String mCommunitySmallName = null;
     public Bitmap mCommunityPhoto = null;

     // this proposal's page in the flipper, added by ready
     private LinearLayout mPage = null;

     // booleans
     public boolean invit_sent = false;
     /**
      * The constructor leaves this false; the server's has_pending_invit flag goes into invit_sent
      * instead.
      */
     public boolean mHasPendingInvit = false;

     /**
      * Created only when the constructor's main try block gets past the driver fields;
      * setVisibility reads it without a null check.
      */
     public CommonRegularJourney mCommonRegularJourney = null;

     // Waiting Time
     public int mMinWaintingTime = 0;
     /**
      * Stays -1 when max_waiting_time is absent, so -1 marks "no maximum given" rather than a real
      * wait.
      */
     public int mMaxWaitingTime = -1;

     // time and approximation
     public Calendar mPedestrianRecommendedDepartureTime = null;
     public int mPedestrianRecommendedDepartureApproximation = 0;
     public Calendar mDriverDepartureTime = null;
     public int mDriverDepartureApproximation = 0;

     // stopPoint + dropPoint informations
     public int mId = 0;
     public int mStopPointId = 0;
     /**
      * Built from journey.stop_point and added to the choose-journey cluster manager; its position
      * is where the first leg ends and the driving leg starts.
      */
     public StopPoint mStopPoint = null;
     public int mDropPointId = 0;
     /**
      * End of the driving leg and start of the last walking leg.
      */
     public LatLng mDropPoint = null;
     public int mDriverId = 0;

     // journeys informations
     int mDuration = 0;
     /**
      * Both stay 0 until ready sums the three leg totals, so setVisibility reports 0 before the
      * route chain has finished.
      */
     double mDistance = 0;
     /**
      * Position of this proposal in the server list; only ordinal 0 selects itself once ready.
      */
     public int mOrdinal;

     // journeys sub-parts
     boolean mJourneyReady;
     /**
      * Set by ready's caller chain to true only after all four direction requests have succeeded.
      */
     Journey mJourneyToStopPoint;
     Journey mJourneyToDropPoint;
     Journey mJourneyToDestPoint;
     /**
      * Direct driving route from start to end; it is stored and coloured, but unlike the legs it
      * gets no polyline and is neither saved nor toggled.
      */
     Journey mWholeJourney;

     // failed requests of the leg being fetched; each leg gets LIMIT_REQUEST_TRYING attempts
     private final int LIMIT_REQUEST_TRYING = 5;
     /**
      * One counter shared by all four legs and reset to 0 after each successful leg. Because it is
      * pre-incremented and compared with < 5, a leg is requested at most five times: the first try
      * plus four retries.
      */
     private int mRequestTrying = 0;

    /**
     * New proposals pass restored=false, so the route requests start right away.
     */
    public JourneyProposal(MapsActivity act, JSONObject j, int ordinal, LatLng s_latLng, LatLng e_latLng) {
        this(act, j, ordinal, s_latLng, e_latLng, false);
    }

    /**
     * Parsing is split into many try blocks so that an optional field's absence only skips that
     * field. Everything from journey.id onward sits in one block, though, and the first missing
     * required key there skips all later fields and the route requests.
     */
    public JourneyProposal(MapsActivity act, JSONObject j, int ordinal, LatLng s_latLng, LatLng e_latLng, boolean restored) {

           mJourney = j;
           // Empty defaults mean that a missing "driver" or "journey" object makes the later reads
           // throw JSONException inside their own try blocks rather than dereference null.
           JSONObject driver = new JSONObject();
           JSONObject journey = new JSONObject();
           mStartLatLng = s_latLng;
           mEndLatLng = e_latLng;
           mCommonDeviations = new ArrayList<LatLng>();

           try {
                driver = mJourney.getJSONObject("driver");
           } catch (JSONException e) {
                e.printStackTrace();
           }

           // get information about the journey in the JSON files
           try {
                journey = mJourney.getJSONObject("journey");
           } catch (JSONException e) {
                e.printStackTrace();
           }

           mOrdinal = ordinal;
           invit_sent = false;
           mHasPendingInvit = false;
           mMinWaintingTime = 0;
           mMaxWaitingTime = -1;
           mDuration = 0;
           mDistance = 0;

           try {
               // The server flag goes into invit_sent; mHasPendingInvit is not touched here.
               this.invit_sent = mJourney.getBoolean("has_pending_invit");
           } catch (JSONException e) {
               e.printStackTrace();
           }

           try {
               JSONArray common_deviation = journey.getJSONArray("common_deviations");
               for (int i = 0; i < common_deviation.length(); i++) {
                   JSONObject coord = common_deviation.getJSONObject(i);
                   this.mCommonDeviations.add(new LatLng(coord.getDouble("lat"), coord.getDouble("lng")));
               }
           } catch (JSONException e) {
               e.printStackTrace();
           }

           try {
                // Time and approximation share one block: if the time parses but the approximation
                // key is missing, the time is kept and the approximation stays 0.
                this.mPedestrianRecommendedDepartureTime = FormatHelper.formatStringToCal(journey.getString("pedestrian_recommended_departure_time"));
                this.mPedestrianRecommendedDepartureApproximation = journey.getInt("pedestrian_recommended_departure_approximation");
           } catch (JSONException e) {
                e.printStackTrace();
           }

           try {
                this.mDriverDepartureTime = FormatHelper.formatStringToCal(journey.getString("driver_departure_time"));
           } catch (JSONException e) {
                e.printStackTrace();
           }

           try {
                this.mDriverDepartureApproximation = journey.getInt("driver_departure_approximation");
           } catch (JSONException e) {
                e.printStackTrace();
           }

           try {
                // Keys read without an inner try from here on (id, stop_point, drop_point, driver
                // id, name, rank, favorite_radio, mood, journey counts, smoker, creation_date) are
                // required. The first one missing jumps to the outer catch at the end of the
                // constructor.
                this.mId = journey.getInt("id");

                JSONObject json_stop_point = journey.getJSONObject("stop_point");
                this.mStopPointId = json_stop_point.getInt("id");
                LatLng sp = new LatLng(json_stop_point.getDouble("lat"), json_stop_point.getDouble("lng"));

                // Point type 2 is used when the stop point carries no point_type.
                int ptype = 2;
                try {
                   ptype = json_stop_point.getInt("point_type");
                } catch (JSONException e) {
                   e.printStackTrace();
                }

                this.mStopPoint = new StopPoint(sp.latitude, sp.longitude, json_stop_point.getString("name"), mStopPointId, ptype);

                if (json_stop_point.has("comment")) {
                  this.mStopPoint.setmComment(json_stop_point.getString("comment"));
                }

                if (json_stop_point.has("address")) {
                  this.mStopPoint.setmAddress(json_stop_point.getString("address"));
                }

                if (json_stop_point.has("photos")) {
                  this.mStopPoint.setmPhotos(json_stop_point.getJSONArray("photos"));
                }

                // Matching stop points all get the same label from resources rather than a server
                // value.
                this.mStopPoint.mWaitingHere = act.getString(R.string.stop_point_comment_matching);

                // add a StopPoint to a cluster manager
                ContextHandlerPedestrianChooseJourney contextHandlerPedestrianChooseJourney;
                // The cast requires that the current context handler is the choose-journey one;
                // any other handler throws ClassCastException out of the constructor.
                contextHandlerPedestrianChooseJourney = (ContextHandlerPedestrianChooseJourney) act.arrayAdapter.getCurrentContextHandler();

                // The item is added and then the manager is re-clustered so the marker shows. It
                // stays in the cluster manager even if a later required field fails.
                contextHandlerPedestrianChooseJourney.mClusterManagerStopPoint.addItem(this.mStopPoint);
                contextHandlerPedestrianChooseJourney.mClusterManagerStopPoint.cluster();

                try {
                   // Read as double and truncated toward zero, so 4.9 becomes 4.
                   this.mMinWaintingTime = (int) journey.getDouble("min_waiting_time");
                } catch (JSONException e) {
                   e.printStackTrace();
                }

                try {
                   this.mMaxWaitingTime = (int) journey.getDouble("max_waiting_time");
                } catch (JSONException e) {
                   e.printStackTrace();
                }

                JSONObject drop_point = journey.getJSONObject("drop_point");
                this.mDropPointId = drop_point.getInt("id");

                this.mDropPoint = new LatLng(drop_point.getDouble("lat"), drop_point.getDouble("lng"));
                // Required: a driver without id aborts the rest of the parsing, including the
                // route requests.
                this.mDriverId = driver.getInt("id");

                try {
                   this.mFirstName = driver.getString("first_name");
                } catch (JSONException e) {
                   e.printStackTrace();
                }

                this.mDriverName = driver.getString("name");

                this.mDriverGender = 0;
                try {
                  // Reset to 0 just above, so a missing gender leaves 0 and the male default
                  // photo.
                  this.mDriverGender = driver.getInt("gender");
                } catch (JSONException e) {
                  e.printStackTrace();
                }

                this.mDriverRank = driver.getDouble("rank");
                this.mFavoriteRadio = driver.getString("favorite_radio");
                this.mMood = driver.getString("mood");

                try {
                  String driver_photo = driver.getString("photo");
                  // org.json returns a JSON null as the text "null", which is why the string is
                  // compared as well as the reference.
                  if (driver_photo == null || driver_photo.equals("null")) {
                    Drawable photoDefault = act.getResources().getDrawable(R.drawable.male);
                    if (mDriverGender == 2) {
                      photoDefault = act.getResources().getDrawable(R.drawable.female);
                    }

                    mDriverPhoto = ImageHelper.drawableToBitmap(photoDefault);
                  } else {
                    // Base64 text is decoded to bytes and then to a bitmap; BitmapFactory returns
                    // null if the bytes are not an image it can read.
                    byte[] bitmapdata = Base64.decode(driver_photo, Base64.DEFAULT);
                    mDriverPhoto = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }

                this.mDriverJourneyAsDriver = driver.getInt("journey_as_driver");
                this.mDriverJourneyAsPedestrian = driver.getInt("journey_as_pedestrian");
                this.mDriverSmoker = driver.getBoolean("smoker");
                this.mDriverCreationDate = driver.getString("creation_date");

                try {
                  // The car fields are all-or-nothing only in order: if color is missing, the
                  // plate is already set and the color and model stay null.
                  JSONObject json_car = driver.getJSONObject("car");
                  this.mDriverCarRegistrationPlate = json_car.getString("registration_plate");
                  this.mDriverCarColor = json_car.getString("color");
                  this.mDriverCarModel = json_car.getString("model");
                } catch (JSONException e) {
                  e.printStackTrace();
                }

                // get the first common community of the driver and the pedestrian
                try {
                  // Only the first shared community is used, and any JSON error here is ignored
                  // without a log.
                  JSONArray jsonArray = driver.getJSONArray("common_communities");
                  if (jsonArray.length() > 0) {
                    JSONObject community = jsonArray.getJSONObject(0);
                    if(community.has("small_name")) {
                      this.mCommunitySmallName = community.getString("small_name");
                    }
                    // "photo" is required inside the community object. If it is missing, the
                    // exception leaves the photo null, but small_name may already be set.
                    if (!community.getString("photo").isEmpty() && !community.getString("photo").equals("null")) {
                      this.mCommunityPhoto = ImageHelper.stringToBitmap(community.getString("photo"));
                    }
                  }
                } catch (JSONException e) {
                }

                // check if the journey is regular
                mCommonRegularJourney = new CommonRegularJourney();


               try {
                  // Without the key, the CommonRegularJourney keeps its default state, which
                  // setVisibility treats through isRegular().
                  if(this.mJourney.has("common_regular_journey")) {
                      mCommonRegularJourney.populate(this.mJourney.getJSONObject("common_regular_journey"));
                  }
               } catch (JSONException e) {
               }

               // it's a new journey
               if (!restored) {
                  // Restored proposals skip the network chain; their legs come from restore()
                  // instead.
                  getJourneyToStopPoint(act);
               }
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Called once the whole-journey request succeeds. It inflates a fresh page into the flipper,
     * fills in times, the wait and the driver data, then computes the totals. Calling it twice
     * adds a second page.
     */
    public void ready(MapsActivity act) {
        mJourneyReady = true;

        Log.d("MSTOP JP ready", act.arrayAdapter.getCurrentState().name());

        // Same cast as the constructor: the current handler must still be the choose-journey one.
        ContextHandlerPedestrianChooseJourney ctx_handler = (ContextHandlerPedestrianChooseJourney) act.arrayAdapter.getCurrentContextHandler();

        ViewFlipper view_flipper = (ViewFlipper) act.findViewById(R.id.viewFlipper);

        // Create a new LinearLayout and inflate layout xml files
        LayoutInflater inflater2 = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false so the page can be added explicitly and kept in mPage.
        LinearLayout journey_proposal = (LinearLayout) inflater2.inflate(R.layout.submenu_journey, view_flipper, false);

        // insert layout into flipper
        view_flipper.addView(journey_proposal);
        // Kept so delete can remove exactly this page from the flipper.
        mPage = journey_proposal;

        // update estimated times
        String toStopPoint = String.format(act.getString(R.string.min), (int) Math.ceil((double) this.mJourneyToStopPoint.mTotalDuration / 60));
        // Seconds are rounded up to whole minutes, so a 125 s leg gives ceil(2.08) = 3 and a 60 s
        // leg gives 1.
        String toDropPoint = String.format(act.getString(R.string.min), (int) Math.ceil((double) this.mJourneyToDropPoint.mTotalDuration / 60));
        String toDestPoint = String.format(act.getString(R.string.min), (int) Math.ceil((double) this.mJourneyToDestPoint.mTotalDuration / 60));
        ((TextView) journey_proposal.findViewById(R.id.to_stoppoint)).setText(toStopPoint);
        ((TextView) journey_proposal.findViewById(R.id.to_droppoint)).setText(toDropPoint);
        ((TextView) journey_proposal.findViewById(R.id.to_destpoint)).setText(toDestPoint);

        // compute waiting time
        int avg = this.mDriverDepartureApproximation;
        // The driver's approximation is the default; a recommended pedestrian departure time
        // switches the display to the pedestrian's approximation.
        if (this.mPedestrianRecommendedDepartureTime != null) {
            avg = this.mPedestrianRecommendedDepartureApproximation;
        }

        // display it
        ((TextView) journey_proposal.findViewById(R.id.wait_stoppoint)).setText(act.getString(R.string.min, avg));
        // Waits under 5 minutes are shown in red; for example avg 3 gives a red "3" from the min
        // format.
        if (avg < 5) {
            ((TextView) journey_proposal.findViewById(R.id.wait_stoppoint)).setTextColor(Color.RED);
        }

        // Zero or negative waits replace the formatted text, so avg 0 shows a red "< 0 min".
        if (avg <= 0) {
            ((TextView) journey_proposal.findViewById(R.id.wait_stoppoint)).setText("< 0 min");
        }

        // get driver informations and display them
        if (this.mFirstName != null) {
            ((TextView) journey_proposal.findViewById(R.id.journey_first_name))
                        .setText(String.format(act.getResources().getString(R.string.journeys_covoit), this.mFirstName));
        }

        ((TextView) journey_proposal.findViewById(R.id.driver_name)).setText(this.mDriverName);
        ((ImageView) journey_proposal.findViewById(R.id.driver_photo)).setImageBitmap(this.mDriverPhoto);

        // Each optional community view is shown or hidden explicitly, so the page never keeps the
        // layout's default visibility.
        if (this.mCommunityPhoto != null) {
          ImageView photo_community = ((ImageView) journey_proposal.findViewById(R.id.jp_community_photo));
          photo_community.setImageBitmap(this.mCommunityPhoto);
          photo_community.setVisibility(View.VISIBLE);
        } else {
          ((ImageView) journey_proposal.findViewById(R.id.jp_community_photo)).setVisibility(View.GONE);
        }

        if (this.mCommunitySmallName != null) {
          TextView community_name = ((TextView) journey_proposal.findViewById(R.id.jp_community_name));
          community_name.setText(this.mCommunitySmallName);
          community_name.setVisibility(View.VISIBLE);
        } else {
          journey_proposal.findViewById(R.id.jp_community_name).setVisibility(View.GONE);
        }

        // define total distance and time
        this.mDuration = this.mJourneyToStopPoint.mTotalDuration + this.mJourneyToDropPoint.mTotalDuration + this.mJourneyToDestPoint.mTotalDuration;
        // The totals cover the three legs only; the direct mWholeJourney is not counted. For
        // example, legs of 300, 900 and 240 s give mDuration 1440.
        this.mDistance = this.mJourneyToStopPoint.mTotalDistance + this.mJourneyToDropPoint.mTotalDistance + this.mJourneyToDestPoint.mTotalDistance;

        // select the first proposal only
        if (mOrdinal == 0) {
            // Only the first proposal is selected when its page is ready; the others wait for the
            // user.
            ctx_handler.selectProposal(act, 0);
        }

    }

    /**
     * Leg one of the chain: a walking route from the pedestrian's start to the stop point.
     */
    private void getJourneyToStopPoint(MapsActivity act) {
        // retrieve current journey id
        ContextHandlerAddressable ctx_handler = (ContextHandlerAddressable) act.arrayAdapter.getCurrentContextHandler();
        // The manager id is captured now and compared in the callback, so a result that arrives
        // after a new search is dropped, and no retry follows.
        final int idCurrentJourney = ctx_handler.mJourneyManager.id;

        GetDirectionsTask direction = new GetDirectionsTask(act) {
            @Override
            protected void onPostExecute(Journey journey) {
                // This check also gates the retry, so a stale failure does not start more
                // requests.
                if (idCurrentJourney == ctx_handler.mJourneyManager.id) {
                    // A null result means the request failed. It is retried at once, up to
                    // LIMIT_REQUEST_TRYING requests, for as long as the search id still matches.
                    if (journey == null) {
                        // the task failed, retry
                        if (++mRequestTrying < LIMIT_REQUEST_TRYING) JourneyProposal.this.getJourneyToStopPoint(act);
                    } else {
                        // update color, path and polyline reference
                        journey.setColor(Journey.JourneyColor.BLUE);
                        // Path reset and polyline creation happen before the leg is stored, so the
                        // stored leg already has a map polyline.
                        journey.resetPath();
                        journey.setPolylineReference(MapsHelper.preparePolyline(journey, act.getMap()));
                        JourneyProposal.this.mJourneyToStopPoint = journey;

                        // Both walking legs get z-index 1; the driving leg's polyline keeps
                        // whatever preparePolyline gave it.
                        JourneyProposal.this.mJourneyToStopPoint.getPolylineReference().setZIndex(1);

                        User u = User.getInstance();
                        // The user singleton's target route becomes this walking leg. When several
                        // proposals are fetched, the latest one to arrive overwrites it.
                        u.mGoTo = journey;

                        // Clearing the shared counter gives the next leg its own five attempts.
                        mRequestTrying = 0;
                        JourneyProposal.this.getJourneyToDropPoint(act);
                    }
                }
            }
        };

        // params
        direction.mMap = act.getMap();
        direction.master = act;
        // The map and activity must be set on the task before execute; the travel mode picks a
        // walking route.
        direction.mMode = GetDirectionsTask.TravelMode.WALKING;

        Log.d("MSTOP JP To StopPoint", "go");
        // The origin and destination are passed as the two execute arguments.
        direction.execute(this.mStartLatLng, this.mStopPoint.getPosition());
    }

    /**
     * Leg two: the driver's route from the stop point to the drop point, coloured green.
     */
    private void getJourneyToDropPoint(MapsActivity act) {
        ContextHandlerAddressable ctx_handler = (ContextHandlerAddressable) act.arrayAdapter.getCurrentContextHandler();
        final int idCurrentJourney = ctx_handler.mJourneyManager.id;

        GetDirectionsTask direction = new GetDirectionsTask(act) {
            @Override
            protected void onPostExecute(Journey journey) {
                // Same stale-result rule as the first leg, keyed on the id captured below.
                if (idCurrentJourney == ctx_handler.mJourneyManager.id) {
                    if (journey == null) {
                        // the task failed, retry
                        if (++mRequestTrying < LIMIT_REQUEST_TRYING) JourneyProposal.this.getJourneyToDropPoint(act);
                    } else {
                        // update color, path and polyline reference
                        journey.setColor(Journey.JourneyColor.GREEN);
                        // The result is prepared the same way as the walking legs, but its z-index
                        // is not raised.
                        journey.resetPath();
                        journey.setPolylineReference(MapsHelper.preparePolyline(journey, act.getMap()));
                        JourneyProposal.this.mJourneyToDropPoint = journey;

                        mRequestTrying = 0;
                        // Success starts leg three only after this leg is stored, so ready can
                        // rely on all three legs being set.
                        JourneyProposal.this.getJourneyToDestPoint(act);
                    }
                }
            }
        };

        // params
        Log.d("MSTOP JP to drop", "go");
        direction.mMap = act.getMap();
        direction.master = act;
        // Driving mode with the common deviations as vias, so the route follows the driver's
        // detours.
        direction.mMode = GetDirectionsTask.TravelMode.DRIVING;
        direction.mViasParam = this.mCommonDeviations;

        direction.execute(this.mStopPoint.getPosition(), this.mDropPoint);
    }

    /**
     * Leg three: a walking route from the drop point to the pedestrian's destination.
     */
    private void getJourneyToDestPoint(MapsActivity act) {
        ContextHandlerAddressable ctx_handler = (ContextHandlerAddressable) act.arrayAdapter.getCurrentContextHandler();
        final int idCurrentJourney = ctx_handler.mJourneyManager.id;

        GetDirectionsTask direction = new GetDirectionsTask(act) {
            @Override
            protected void onPostExecute(Journey journey) {
                if (idCurrentJourney == ctx_handler.mJourneyManager.id) {
                    if (journey == null) {
                        // the task failed, retry
                        if (++mRequestTrying < LIMIT_REQUEST_TRYING) JourneyProposal.this.getJourneyToDestPoint(act);
                    } else {
                        // Coloured like the first walking leg, so both walks look the same on the
                        // map.
                        journey.setColor(Journey.JourneyColor.BLUE);
                        journey.resetPath();
                        journey.setPolylineReference(MapsHelper.preparePolyline(journey, act.getMap()));
                        JourneyProposal.this.mJourneyToDestPoint = journey;

                        JourneyProposal.this.mJourneyToDestPoint.getPolylineReference().setZIndex(1);

                        mRequestTrying = 0;
                        // Success moves to the last request, which alone leads to ready.
                        JourneyProposal.this.getWholeJourney(act);
                    }
                }
            }
        };

        // params
        Log.d("MSTOP JP to destPoint", "go");
        direction.mMap = act.getMap();
        direction.master = act;
        direction.mMode = GetDirectionsTask.TravelMode.WALKING;

        // The origin is the drop point, so mDropPoint must have been parsed, which the
        // constructor's required block ensures before the chain starts.
        direction.execute(this.mDropPoint, this.mEndLatLng);
    }

    /**
     * Last request: a direct driving route from start to end. It is the only leg whose success
     * calls ready.
     */
    private void getWholeJourney(MapsActivity act) {
        ContextHandlerAddressable ctx_handler = (ContextHandlerAddressable) act.arrayAdapter.getCurrentContextHandler();
        final int idCurrentJourney = ctx_handler.mJourneyManager.id;

        GetDirectionsTask direction = new GetDirectionsTask(act) {
            @Override
            protected void onPostExecute(Journey journey) {
                if (idCurrentJourney == ctx_handler.mJourneyManager.id) {
                    if (journey == null) {
                        // the task failed, retry
                        if (++mRequestTrying < LIMIT_REQUEST_TRYING) JourneyProposal.this.getWholeJourney(act);
                    } else {
                        // No resetPath or polyline here, so this route is never drawn by this
                        // class.
                        journey.setColor(Journey.JourneyColor.BLUE);
                        JourneyProposal.this.mWholeJourney = journey;

                        // ready to make use of informations
                        JourneyProposal.this.ready(act);
                    }
                }
            }
        };

        // params
        Log.d("MSTOP JP whole", "go");
        direction.mMap = act.getMap();
        direction.master = act;
        // The direct route uses no vias, unlike the drop-point leg.
        direction.mMode = GetDirectionsTask.TravelMode.DRIVING;

        direction.execute(this.mStartLatLng, this.mEndLatLng);
    }

    /**
     * Shows or hides this proposal on the map: the three leg polylines and the stop point marker.
     * It then refreshes the handler's departure, regular-journey and distance/time displays from
     * this proposal, whatever b is.
     */
    public void setVisibility(MapsActivity act, boolean b) {
        // Each leg is checked separately because a failed or unfinished chain leaves later legs
        // null.
        if (this.mJourneyToStopPoint != null && this.mJourneyToStopPoint.getPolylineReference() != null) {
            this.mJourneyToStopPoint.getPolylineReference().setVisible(b);
        }

        if (this.mJourneyToDropPoint != null && this.mJourneyToDropPoint.getPolylineReference() != null) {
            this.mJourneyToDropPoint.getPolylineReference().setVisible(b);
        }

        if (this.mJourneyToDestPoint != null && this.mJourneyToDestPoint.getPolylineReference() != null) {
            this.mJourneyToDestPoint.getPolylineReference().setVisible(b);
        }

        // The stop point marker is toggled through the cluster renderer rather than through the
        // leg polylines.
        this.showStopPoint(act, b);

        // With a recommended pedestrian time the handler shows that time and its approximation;
        // otherwise it shows its default departure display.
        if (this.mPedestrianRecommendedDepartureTime != null) {
            ContextHandlerAddressable contextHandlerAddressable;
            contextHandlerAddressable = (ContextHandlerAddressable) act.arrayAdapter.getCurrentContextHandler();
            contextHandlerAddressable.displayDateDeparture(act, mPedestrianRecommendedDepartureTime, mPedestrianRecommendedDepartureApproximation, true);
        } else {
            ((ContextHandlerAddressable) act.arrayAdapter.getCurrentContextHandler()).displayDateDeparture(act);
        }

        // mCommonRegularJourney must be non-null here, which holds only when the constructor
        // reached its creation.
        if (this.mCommonRegularJourney.isRegular()) {
            ContextHandlerAddressable contextHandlerAddressable;
            contextHandlerAddressable = (ContextHandlerAddressable) act.arrayAdapter.getCurrentContextHandler();
            contextHandlerAddressable.displayDatesRegularJourney(
                act,
                mCommonRegularJourney.mCommonStartPeriod,
                mCommonRegularJourney.mCommonEndPeriod,
                mCommonRegularJourney.mCommonDaysSelected,
                mCommonRegularJourney.isRegular()
            );
        } else {
            ContextHandlerAddressable contextHandlerAddressable;
            contextHandlerAddressable = (ContextHandlerAddressable) act.arrayAdapter.getCurrentContextHandler();
            contextHandlerAddressable.displayDatesRegularJourney(act);
        }

        ((ContextHandlerAddressable) act.arrayAdapter.getCurrentContextHandler())
            .updateInfoJourneyDistTime(act, this.mDuration, (int) this.mDistance);
    }

    /**
     * If the renderer has no marker for this stop point at the moment, nothing changes.
     */
    public void showStopPoint(MapsActivity act, boolean display) {
        Marker stopPointMarker = this.getMarkerStopPoint(act);

        if (stopPointMarker != null) {

            // The flag is passed through as the marker's visibility.
            if(display) {
                stopPointMarker.setVisible(true);
            } else {
                stopPointMarker.setVisible(false);
            }
        }
    }

    /**
     * Looks the marker up in the matching renderer, which can return null for an item it is not
     * drawing as a single marker.
     */
    public Marker getMarkerStopPoint(MapsActivity act) {
        // get stopPoint cluster renderer
        ContextHandlerPedestrianChooseJourney contextHandlerPedestrianChooseJourney;
        // The cast requires the current handler to be the choose-journey handler.
        contextHandlerPedestrianChooseJourney = (ContextHandlerPedestrianChooseJourney) act.arrayAdapter.getCurrentContextHandler();

        // get the stop point marker
        return contextHandlerPedestrianChooseJourney.mClusterRendererStopPointMatching
            .getMarker(this.mStopPoint);
    }

    /**
     * Serialises the three legs in order (stop, drop, destination). Null legs are skipped, so
     * after a failed chain the later entries move to lower indices.
     */
    public JSONArray save() {
        JSONArray jsonArray = new JSONArray();

        // The direct whole journey is not included, so restore rebuilds only three legs.
        if (this.mJourneyToStopPoint != null)
            jsonArray.put(this.mJourneyToStopPoint.toJSON());

        if (this.mJourneyToDropPoint != null)
            jsonArray.put(this.mJourneyToDropPoint.toJSON());

        if (this.mJourneyToDestPoint != null)
            jsonArray.put(this.mJourneyToDestPoint.toJSON());

        return jsonArray;
    }

    /**
     * Rebuilds the three legs from mJourney's "steps" array, reading index 0, 1 and 2 as the stop,
     * drop and destination legs, which is the order save writes.
     */
    public void restore(MapsActivity act) {
        if(this.mJourney != null) {
            JSONArray jsonArray = new JSONArray();

            // steps
            try {
                // A missing "steps" leaves an empty array, so each getJSONObject below throws and
                // is caught.
                jsonArray = this.mJourney.getJSONArray("steps");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Each leg is created before its data is read, so a missing index leaves a new,
            // unrestored Journey in the field rather than null.
            try {
                this.mJourneyToStopPoint = new Journey();
                this.mJourneyToStopPoint.restore(jsonArray.getJSONObject(0), act.getMap());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.mJourneyToDropPoint = new Journey();
                this.mJourneyToDropPoint.restore(jsonArray.getJSONObject(1), act.getMap());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                this.mJourneyToDestPoint = new Journey();
                this.mJourneyToDestPoint.restore(jsonArray.getJSONObject(2), act.getMap());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes this proposal's page from the flipper, and the bulbs, which showProposals builds
     * again for the proposals left.
     */
    public void delete(MapsActivity act) {
        // Hiding first takes the polylines and the marker off the map, since removing the page
        // alone would leave them drawn.
        this.setVisibility(act, false);
        ViewFlipper view_flipper = (ViewFlipper) act.findViewById(R.id.viewFlipper);
        // mPage is set only by ready, so for a proposal that never became ready there is no page
        // of its own to remove.
        view_flipper.removeView(mPage);
        ((LinearLayout) act.findViewById(R.id.bulbs_container)).removeAllViews();
    }
}
