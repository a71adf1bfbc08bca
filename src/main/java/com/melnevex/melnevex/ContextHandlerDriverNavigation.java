/*
 * Drives the driver's navigation screen: it shows one passenger entry at a time from a combined
 * list, keeps the map markers and distance/time figures current, and turns the driver's accept or
 * refuse choices into API calls. Entries are addressed by a single index in which pedestrian
 * invitations come first and microstopers follow, so position p maps to getPedestrianInvit(p) when
 * p is below pedestrianInvitsSize(), and otherwise to getMicrostoper(p - pedestrianInvitsSize()).
 * Any change to the list resets the index to 0, rebuilds the bulb indicator with init_bulb and
 * reselects through changePedestrian, which delegates to selectProposal. A background Timer calls
 * refreshDistTime periodically once launchTimer has run.
 */
package com.melnevex.melnevex;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContextHandlerDriverNavigation extends ContextHandlerNavigation {

	/**
	 * Index of the entry currently shown, in the combined list described above; selectProposal is
	 * the only place that moves it to a new entry, and the list-changing methods reset it to 0.
	 */
	public int			mCurrentPedestrian;
	/**
	 * Guards init_bulb so the swipe listener on the details panel is attached only once; arrive
	 * clears it on a fresh arrival so the next init_bulb reattaches it.
	 */
	private boolean mSlingListenerInitialized = false;

	@Override
	public Collection<SubmenuAdapter.State> getBreadcrumb() {
      // The three submenu states, in this order, that make up this screen's breadcrumb trail.
      return Arrays.asList(SubmenuAdapter.State.DRIVER_DEFAULT, SubmenuAdapter.State.DRIVER_COMPOSE_JOURNEY, SubmenuAdapter.State.DRIVER_GO_TO);
	}
	
	@Override
	public void arrive(MapsActivity activity) {
		// A plain arrival is treated as a forward one, so the view is fully reinitialised.
		this.arrive(activity, false);
	}

	@Override
	public void arrive(MapsActivity activity, boolean from_back) {
		super.arrive(activity, from_back);
		// Coming back from a deeper screen keeps the current entry, listener flag and markers as
		// they were; only a fresh arrival resets them.
		if (from_back != true) {
			activity.findViewById(R.id.driver_vias).setVisibility(View.GONE);
			this.mCurrentPedestrian = 0;
			this.mSlingListenerInitialized = false;
			User user = User.getInstance();
			// The trailing true is a flag that back() does not pass when it reapplies the same
			// mode.
			user.setMode(user.getMode(), activity, true);
			
			// The driver marker needs both the current-position marker and a destination, so it is
			// skipped until both exist.
			if (mJourneyManager.mEndAddress != null && activity.mMarkerCurrentUserPosition != null) {
				User.markerDriver(
					activity.mMarkerCurrentUserPosition,
				  User.getInstance().getLastCertifiedPosition(activity),
					  mJourneyManager.mEndAddress
				);
			}
			
			this.initView(activity);
		}
	}

	 @Override
	  public void onRestoreInstanceState(final Bundle savedInstanceState, final MapsActivity act) {
		 // The timer is started here, before the parent restores its state, unless a restore is
		 // already in progress; launchTimer itself ignores the call if a timer already exists.
		 if (this.restoring != true) {
		     this.launchTimer(act);
		 }
		 super.onRestoreInstanceState(savedInstanceState, act);
	  }

	@Override
	public void initView(MapsActivity activity) {
		// A plain call is treated as not coming from the journey manager, so the duration/distance
		// banner is left untouched.
		this.initView(activity, false);
	}

	

	@Override
	public void initView(final MapsActivity act, boolean fromJourneyManager) {
		super.initView(act, fromJourneyManager);

		User user = User.getInstance();
		user.setMode(user.getMode(), act, true);

		// Via markers from an earlier display are cleared before the view is rebuilt.
		getJourneyManagerDriver().removeViasMarkers();

		if (mJourneyManager.mEndAddress != null && act.mMarkerCurrentUserPosition != null) {
			User.markerDriver(
					act.mMarkerCurrentUserPosition,
					User.getInstance().getLastCertifiedPosition(act),
					mJourneyManager.mEndAddress);
		}

		// Only a refresh triggered by the journey manager, with both endpoints known, carries
		// fresh mDuration and mDist worth showing.
		if (fromJourneyManager && mJourneyManager.mStartAddress != null && mJourneyManager.mEndAddress != null) {
			updateInfoJourneyDistTime(act, mJourneyManager.mDuration, mJourneyManager.mDist);
		}

		act.setLockOnMe();

		// The index is reset before init_bulb, because init_bulb lights the bulb at
		// mCurrentPedestrian and changePedestrian then shows that entry.
		mCurrentPedestrian = 0;
		init_bulb(act);
		this.changePedestrian(act, this.mCurrentPedestrian);

		launchTimer(act);
		
		Log.d("MSTOP r_AMR DriverNav", "Loaded");
	}

  @Override
  public void back(MapsActivity activity, SubmenuAdapter.State previous_state) {
    // Hides the passenger panel before the parent handles the back step, so it does not stay over
    // the previous screen.
    activity.findViewById(R.id.pedestrian_details).setVisibility(View.GONE);
    User user = User.getInstance();
    user.setMode(user.getMode(), activity);
    super.back(activity, previous_state);
  }

	
	@Override
	public void displayNotif(MapsActivity act) {
		JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();
		// Only a microstoper can be rated here, so the index must lie past the invitations. For
		// example, with 1 invitation and current index 2, microstoper 1 is used.
		if (journeyManagerDriver.mMicrostopers.size() > 0 && mCurrentPedestrian >= journeyManagerDriver.pedestrianInvitsSize()) {
			Microstoper current_microstoper = journeyManagerDriver.getMicrostoper(mCurrentPedestrian - journeyManagerDriver.pedestrianInvitsSize());
			mJourneyManager.displayPopinNotation(act, current_microstoper.get_id_pedestrian());
		}
    }
    
    @Override
    public void setNote(int id_invit, int value) {
    	JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();
    	Microstoper micro = journeyManagerDriver.getMicrostoperByIdInvit(id_invit);
    	if (micro != null) {
	    	micro.mMyRate = value;
	    	micro.mCanRate = false;
    	}
    }
	
	public void createJourney(final MapsActivity activity) {
		// Logs the singleton user in with the auth token stored under "auth_token" before any
		// journey work starts.
		User.getInstance().login(APIHelper.getData(activity, "auth_token"));
		Log.d("MSTOP", "User is logged, start navigation");
		
		User user = User.getInstance();

		GoogleMap map = activity.getMap();
		// Without a map, nothing is registered and the timer is not started, but the start popin
		// and showcase below are still shown.
		if (map != null) {
			activity.setLockOnMe();

			Calendar c = Calendar.getInstance();
			// A departure date already in the past is moved up to the current time before being
			// displayed and sent.
			if (mJourneyManager.mDepartureDate.before(c)) {
				mJourneyManager.mDepartureDate = Calendar.getInstance();
			}
			this.displayDateDeparture(activity);
			this.displayDatesRegularJourney(activity);
			// Passes this handler along with the route, presumably so results can come back to it.
			user.registerDestination(mJourneyManager.mStartAddress, mJourneyManager.mEndAddress, map, activity, true, this);
			launchTimer(activity);
		}
		
		ActivityHelper.display_popin(activity, R.layout.popin_driver_start_journey, null);
		ShowcaseHandler.displayShowcase(activity, ShowcaseHandler.TypeSowCase.MENU_JOURNEY_PLANNED);
	}

	public void disable_popin(MapsActivity activity) {
		activity.close_popin(null);
	}
	
	/**
	 * Rebuilds the bulb row and clears the driver view flipper, then wires the swipe gestures the
	 * first time it runs after an arrival. Callers set mCurrentPedestrian first, because the lit
	 * bulb is taken from it.
	 */
	public void init_bulb(final MapsActivity activity) {

		final LinearLayout bulbs_container = (LinearLayout) activity.findViewById(R.id.bulbs_container_driver);
		bulbs_container.removeAllViews();
		ViewFlipper invit_container = (ViewFlipper) activity.findViewById(R.id.viewFlipper_driver);
		invit_container.removeAllViews();

		final JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();
		
		// Right after removeAllViews the child count is always 0, so only the entry count matters.
		// Bulbs appear only with two or more entries; a single entry gets none, which also leaves
		// lightHelper with nothing to loop over.
		if (bulbs_container.getChildCount() == 0 && journeyManagerDriver.getNbInvits() > 1) {
			for (int i = 0; i < journeyManagerDriver.getNbInvits(); i++) {
				ImageView bulb = new ImageView(activity);
				bulb.setImageDrawable(activity.getResources().getDrawable(i == this.mCurrentPedestrian ? R.drawable.tutorial_bulb_on : R.drawable.tutorial_bulb_off));
				bulbs_container.addView(bulb);
			}
		}
		
		/*
		 * ATTENTION CETTE LIGNE PEUT PROVOQUER DES PROBLEMES:
		 * A cause de ListView et arrayadapter, il faut faire attention au fait
		 * que les items de l'object d'origine ne soient plus les meme que
		 * a ce qui a ete cree dans l'arrayadapter.
		 */
		
	    activity.arrayAdapter.notifyDataSetInvalidated();
		
		if (this.mSlingListenerInitialized != true) {

			//Sling listener
			final RelativeLayout pedestrian_details = (RelativeLayout) activity.findViewById(R.id.pedestrian_details);

			// The panel is made visible here so it can receive swipes; changePedestrian hides it
			// again when there are no entries.
			pedestrian_details.setVisibility(View.VISIBLE);

			ImageView img_left = (ImageView) pedestrian_details.findViewById(R.id.switch_invit_left);
			ImageView img_right = (ImageView) pedestrian_details.findViewById(R.id.switch_invit_right);

			img_left.setImageResource(R.drawable.arrow_left_2);
			img_right.setImageResource(R.drawable.arrow_right_2);
			// The arrows start hidden; selectProposal picks their images and shows them once there
			// is more than one entry.
			img_left.setVisibility(View.GONE);
			img_right.setVisibility(View.GONE);
			pedestrian_details.invalidate();

			pedestrian_details.setOnTouchListener(new OnSwipeTouchListener(activity) {
				public void onSwipeRight() {
					// A right swipe steps back one entry and does nothing at index 0, mirroring
					// uiClickSwitchLeft.
					if (ContextHandlerDriverNavigation.this.mCurrentPedestrian > 0) {
						ContextHandlerDriverNavigation.this.changePedestrian(activity, ContextHandlerDriverNavigation.this.mCurrentPedestrian - 1);
							ViewFlipper view_flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
							view_flipper.setInAnimation(activity, R.anim.tutorial_slide_in_from_right);
							view_flipper.setOutAnimation(activity, R.anim.tutorial_slide_out_to_left);
							view_flipper.showPrevious();
							view_flipper.startFlipping();
							ContextHandlerDriverNavigation.this.lightHelper(activity, ContextHandlerDriverNavigation.this.mCurrentPedestrian);
					}
				}
				public void onSwipeLeft() {
					// A left swipe steps forward one entry and only while a next entry exists;
					// with 3 entries it works from indices 0 and 1 but not 2. It mirrors
					// uiClickSwitchRight.
					if (ContextHandlerDriverNavigation.this.mCurrentPedestrian + 1 <= journeyManagerDriver.getNbInvits() - 1) {
						ContextHandlerDriverNavigation.this.changePedestrian(activity, ContextHandlerDriverNavigation.this.mCurrentPedestrian + 1);
							ViewFlipper view_flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
							view_flipper.setInAnimation(activity, R.anim.tutorial_slide_in_from_left);
							view_flipper.setOutAnimation(activity, R.anim.tutorial_slide_out_to_right);
							view_flipper.showNext();
							view_flipper.startFlipping();

							ContextHandlerDriverNavigation.this.lightHelper(activity, ContextHandlerDriverNavigation.this.mCurrentPedestrian);
					}
				}
					public void onSwipeTop() {}
					public void onSwipeBottom() {}
			});
			pedestrian_details.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

				}
			});
			pedestrian_details.setClickable(true);
			this.mSlingListenerInitialized = true;
		}
	}

	/**
	 * Lights the bulb at position and dims the others. (position + n) % n equals position for any
	 * index in range; for example, n = 3 and position 1 gives (1 + 3) % 3 = 1. The method is
	 * called after changePedestrian, so position is already the new index.
	 */
	private void lightHelper(final MapsActivity activity, int position) {
		ViewGroup vg = (ViewGroup) activity.findViewById(R.id.bulbs_container_driver);
		Drawable on = activity.getResources().getDrawable(R.drawable.tutorial_bulb_on);
		Drawable off = activity.getResources().getDrawable(R.drawable.tutorial_bulb_off);
		for (int i = 0; i < vg.getChildCount(); i++){
			ImageView bulb = (ImageView) vg.getChildAt(i);
			
			JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();
			bulb.setImageDrawable(i == (position + journeyManagerDriver.getNbInvits()) % journeyManagerDriver.getNbInvits() ? on : off);
		}
	}

	/**
	 * Button equivalent of a right swipe: it moves to the previous entry when one exists, animates
	 * the flipper and updates the bulbs.
	 */
	public void uiClickSwitchLeft(MapsActivity activity) {
		if (this.mCurrentPedestrian > 0) {
			this.changePedestrian(activity, this.mCurrentPedestrian - 1);
			ViewFlipper view_flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
			view_flipper.setInAnimation(activity, R.anim.tutorial_slide_in_from_right);
			view_flipper.setOutAnimation(activity, R.anim.tutorial_slide_out_to_left);
			view_flipper.showPrevious();
			view_flipper.startFlipping();
			this.lightHelper(activity, this.mCurrentPedestrian);
		}
	}
	/**
	 * Button equivalent of a left swipe: it moves to the next entry while new index + 1 does not
	 * exceed the count, then animates and updates the bulbs.
	 */
	public void uiClickSwitchRight(MapsActivity activity) {
	  final JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();
		if (mCurrentPedestrian + 1 <= journeyManagerDriver.getNbInvits() - 1) {
			this.changePedestrian(activity, this.mCurrentPedestrian + 1);
			ViewFlipper view_flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
			view_flipper.setInAnimation(activity, R.anim.tutorial_slide_in_from_left);
			view_flipper.setOutAnimation(activity, R.anim.tutorial_slide_out_to_right);
			view_flipper.showNext();
			view_flipper.startFlipping();

			this.lightHelper(activity, this.mCurrentPedestrian);
		}
	}
	
	private void changePedestrian(final MapsActivity activity, final int new_position) {
		final JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();
		Microstoper microstoper;
		// The selection is cleared first; selectProposal sets it again only when the new entry is
		// a pedestrian invitation.
		journeyManagerDriver.mActualPedestrianSelected = -1;
		
		if (journeyManagerDriver.getNbInvits() > new_position || new_position >= 0) {
			// With no entries, both passenger panels are hidden and the journey's own regular
			// dates are shown instead.
			if (journeyManagerDriver.getNbInvits() == 0) {
				activity.findViewById(R.id.pedestrian_invitation).setVisibility(View.GONE);
				activity.findViewById(R.id.pedestrian_details).setVisibility(View.GONE);
				displayDatesRegularJourney(activity);
			}
			else {				
				// mCurrentPedestrian still holds the old index here, because selectProposal
				// updates it last. This lets the previously shown invitation be hidden on the map
				// before the new one is revealed.
				if (this.mCurrentPedestrian < journeyManagerDriver.pedestrianInvitsSize()) {
					microstoper = journeyManagerDriver.getPedestrianInvit(this.mCurrentPedestrian);
				}
				else {
					microstoper = journeyManagerDriver.getMicrostoper(this.mCurrentPedestrian - journeyManagerDriver.pedestrianInvitsSize());
				}

				if (microstoper != null && microstoper.isInvit()) {
					journeyManagerDriver.setMicrostoperVisible(microstoper, false);
				}
				
				this.selectProposal(activity, new_position);
				
			}
		}
	}

  /**
   * Shows the entry at new_position: it resolves the entry through the combined index, refreshes
   * distance/time, makes an invitation visible on the map, fills the invitation or details panel,
   * sets the arrows, and finally stores new_position as the current index.
   */
  public void selectProposal(final MapsActivity activity, final int new_position) {

        final JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();
        Microstoper microstoper;

        if (new_position < journeyManagerDriver.pedestrianInvitsSize()) {
            microstoper = journeyManagerDriver.getPedestrianInvit(new_position);
            if (microstoper != null) {
                // Only pedestrian invitations are recorded as the selected pedestrian;
                // microstopers leave it at -1, as changePedestrian set it.
                journeyManagerDriver.mActualPedestrianSelected = new_position;
            }
        }
        else {
            microstoper = journeyManagerDriver.getMicrostoper(new_position - journeyManagerDriver.pedestrianInvitsSize());
        }

      this.refreshDistTime(activity);

		if (microstoper != null && microstoper.isInvit()) {
      journeyManagerDriver.setMicrostoperVisible(microstoper, true);
    }

    // Invitations get the accept/refuse panel on top of the details; other entries get the details
    // only. A null entry leaves the panels as they were.
    if (microstoper != null && microstoper.isInvit()) {
      this.display_pedestrian_invit(activity, microstoper);
    } else if(microstoper != null) {
      this.display_pedestrian_details(activity, microstoper);
    }

					final RelativeLayout pedestrian_details = (RelativeLayout) activity.findViewById(R.id.pedestrian_details);

					ImageView img_left = (ImageView) pedestrian_details.findViewById(R.id.switch_invit_left);
					ImageView img_right = (ImageView) pedestrian_details.findViewById(R.id.switch_invit_right);

					// Arrow images depend on the position: at the first entry the left arrow is
					// arrow_left_2 and the right one arrow_right_1; at the last entry these are
					// swapped; in between both use the _1 images. For example, with 3 entries,
					// index 2 gives arrow_left_1 and arrow_right_2.
					if (journeyManagerDriver.getNbInvits() > 1) {
						if (new_position == 0) {
							img_left.setImageResource(R.drawable.arrow_left_2);
							img_right.setImageResource(R.drawable.arrow_right_1);
						}
						else if (new_position == journeyManagerDriver.getNbInvits()  - 1) {
							img_left.setImageResource(R.drawable.arrow_left_1);
							img_right.setImageResource(R.drawable.arrow_right_2);
						}
						else {
							img_left.setImageResource(R.drawable.arrow_left_1);
							img_right.setImageResource(R.drawable.arrow_right_1);
						}
						img_left.setVisibility(View.VISIBLE);
						img_right.setVisibility(View.VISIBLE);
					} else {
						img_left.setVisibility(View.GONE);
						img_right.setVisibility(View.GONE);
					}
					// Updated last so that changePedestrian can still read the old index while
					// this method runs.
					this.mCurrentPedestrian = new_position;
	}
	
	public void add_pedestrian_invit(MapsActivity activity, JSONObject json_pedestrian_invit) {

		JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();
		
		// Adds the invitation from the JSON and recalculates stop points. The view then returns to
		// the first entry, because the count and the order may have changed.
		journeyManagerDriver.add_pedestrian_invit(activity, json_pedestrian_invit);
		journeyManagerDriver.refreshStopPoint(activity);

		this.mCurrentPedestrian = 0;
		this.init_bulb(activity);
		this.changePedestrian(activity, this.mCurrentPedestrian);
	}
	
	/**
	 * Removes the pedestrian with the given id, recalculates stop points, and rebuilds the bulbs
	 * and selection from the first entry.
	 */
	private void remove_pedestrian(final MapsActivity act, final int id) {

		JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();
		
		journeyManagerDriver.remove_pedestrian(id);
		journeyManagerDriver.refreshStopPoint(act);
		this.mCurrentPedestrian = 0;
		this.init_bulb(act);
		this.changePedestrian(act, 0);
	}
	

	/**
	 * Returns the invitation id from the journey manager, or -1 when the current entry is a
	 * microstoper rather than an invitation. In both cases the view returns to the first entry
	 * afterwards.
	 */
	public int accept_invit(MapsActivity activity) {
		Microstoper microstoper;
		int invit_id = -1;
		
		JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();

		if (this.mCurrentPedestrian < journeyManagerDriver.pedestrianInvitsSize()) {
			microstoper = journeyManagerDriver.getPedestrianInvit(this.mCurrentPedestrian);
			invit_id = journeyManagerDriver.accept_invit(microstoper);
		}
		this.mCurrentPedestrian = 0;
		this.init_bulb(activity);
		this.changePedestrian(activity, this.mCurrentPedestrian);
		return invit_id;
	}

	/**
	 * Like accept_invit, but for refusal: it also recalculates stop points and, once no entries
	 * remain, refreshes distance/time for the driver's plain route. It returns -1 when the current
	 * entry is not an invitation.
	 */
	public int refuse_invit(MapsActivity activity) {
		Microstoper microstoper;
		int invit_id = -1;
		
		JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();

		if (this.mCurrentPedestrian < journeyManagerDriver.pedestrianInvitsSize()) {
			microstoper = journeyManagerDriver.getPedestrianInvit(this.mCurrentPedestrian);
			invit_id = journeyManagerDriver.refuse_invit(microstoper);
		}
		journeyManagerDriver.refreshStopPoint(activity);
		this.mCurrentPedestrian = 0;
		this.init_bulb(activity);
		this.changePedestrian(activity, this.mCurrentPedestrian);
		if (journeyManagerDriver.getNbInvits() == 0) {
			this.refreshDistTime(activity);
		}
		return invit_id;
	}
	
	

	public void  cancelling_by_other(MapsActivity activity, int id)  {
		// An id of -1 means there is no pedestrian to cancel, so the call is ignored.
		if (id == -1) return;
		JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();

		Microstoper micro = journeyManagerDriver.getMicrostoperByID(id);
		String name = null;
		// An unknown id does nothing. A known pedestrian without a full name is announced with a
		// null name.
		if (micro != null) {
			if (micro.getFullName() != null) {
				name = micro.getFullName();
			}

			JourneyHelper.display_cancelled_journey(activity, name, null);
			this.remove_pedestrian(activity, id);
			if (journeyManagerDriver.getNbInvits() == 0) {
				this.refreshDistTime(activity);
			}
		}
	}


	public void handleNotificationAccept(final MapsActivity act) {
		act.findViewById(R.id.pedestrian_invitation).setVisibility(View.GONE);
		// Accepting first resets the view to entry 0, so the accepted passenger is then looked up
		// by the returned invitation id rather than by index.
		int invit_id = this.accept_invit(act);

		JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();
		Microstoper m = journeyManagerDriver.getMicrostoperByIdInvit(invit_id);

		APIReader.acceptPedestrianInvite(act, invit_id, m.mCommonRegularJourney.isRegular());
		// The first name is preferred in the popin title; the full name is used when the first
		// name is null.
		String name = m.getFirstName();
		if (name == null) {
			name = m.getFullName();
		}
		
		// Clears the stored pending-invitation data so it is not offered again.
		APIHelper.deleteData(act, "pedestrian_invit");
		APIHelper.deleteData(act, "invitation_rec");
		ActivityHelper.display_popin(act, R.layout.popin_driver_acc_invit, null);
		String text = String.format(act.getString(R.string.popin_driver_accepts_title), name);
		((TextView) act.findViewById(R.id.popin_driver_accepts_title)).setText(text);
	}

	public void handleNotificationRefuse(final MapsActivity act) {
		act.findViewById(R.id.pedestrian_invitation).setVisibility(View.GONE);

		JourneyManagerDriver journeyManagerDriver = getJourneyManagerDriver();
		// Acts only when the current entry is an invitation. The regular-journey flag is read
		// before refuse_invit, because refuse_invit resets the index and rebuilds the list.
		if (this.mCurrentPedestrian < journeyManagerDriver.pedestrianInvitsSize()) {
			Microstoper m = journeyManagerDriver.getPedestrianInvit(this.mCurrentPedestrian);
			boolean isCommonRegularJourney = m.mCommonRegularJourney.isRegular();

			int invit_id = this.refuse_invit(act);
			APIReader.refusePedestrianInvite(act, invit_id, isCommonRegularJourney);
		}
	}

	
	
	/**
	 * Shows the accept/refuse panel over the passenger details and reveals the invitation on the
	 * map. The button listeners are replaced on every call, so each tap acts on whatever entry is
	 * current at that moment.
	 */
	public void display_pedestrian_invit(final MapsActivity act, final Microstoper microstoper) {
		act.findViewById(R.id.pedestrian_invitation).setVisibility(View.VISIBLE);

		View refuse = act.findViewById(R.id.pedestrian_invitation_refuse);
		View accept = act.findViewById(R.id.pedestrian_invitation_accept);

		this.display_pedestrian_details(act, microstoper);
		JourneyManagerDriver journeyManagerDriver = this.getJourneyManagerDriver();
		journeyManagerDriver.setMicrostoperVisible(microstoper, true);
		
		refuse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleNotificationRefuse(act);
			}
		});

		

		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleNotificationAccept(act);
			}
		});
	}
	
	

	public void display_pedestrian_details(final MapsActivity act, final Microstoper microstoper) {
		act.findViewById(R.id.pedestrian_details).setVisibility(View.VISIBLE);
		act.findViewById(R.id.pedestrian_invitation).setVisibility(microstoper.isInvit() ? View.VISIBLE : View.GONE);
		// Dates come from three sources: the invitation's own regular journey for a regular
		// invitation, the journey manager's common regular journey for a regular non-invitation,
		// and otherwise null periods, no selected days and a false flag.
		if (microstoper.mCommonRegularJourney.isRegular() && microstoper.isInvit()) {
			this.displayDatesRegularJourney(
			  act,
				microstoper.mCommonRegularJourney.mCommonStartPeriod,
				microstoper.mCommonRegularJourney.mCommonEndPeriod,
				microstoper.mCommonRegularJourney.mCommonDaysSelected,
				microstoper.mCommonRegularJourney.isRegular()
		  );
		} 
		else if (microstoper.mCommonRegularJourney.isRegular()) {
			this.displayDatesRegularJourney(
					act,
					mJourneyManager.getCommonRegularJourneyStartPeriod(),
					mJourneyManager.getCommonRegularJourneyEndPeriod(),
					mJourneyManager.getCommonRegularJourneyDaysSelected(),
					mJourneyManager.getCommonRegularJourneyAreRegular()
			);
		}
		else {
			this.displayDatesRegularJourney(
					act,
					null,
					null,
					0,
					false
			);
		}
		

        if (microstoper.mCanRate == true) {
            act.findViewById(R.id.pedestrian_btn_to_rate).setVisibility(View.VISIBLE);
        } else {
            act.findViewById(R.id.pedestrian_btn_to_rate).setVisibility(View.GONE);
        }
		
		Log.d("MSTOP p", microstoper.getUserData().toString());

		String pedestrian_photo = microstoper.getPhoto();
		// The literal string "null" is treated like a missing photo; the default picture is female
		// for gender 2 and male otherwise.
		if (pedestrian_photo != null && !pedestrian_photo.equals("null")) {
			((ImageView) act.findViewById(R.id.pedestrian_details_photo)).setImageBitmap(ImageHelper.stringToBitmap(pedestrian_photo));
		} 
		else {
			int photoDefault = R.drawable.male;
			if (microstoper.getGender() != 0 && microstoper.getGender() == 2) {
				photoDefault = R.drawable.female;
			}
			((ImageView) act.findViewById(R.id.pedestrian_details_photo)).setImageResource(photoDefault);
		}

		String pedestrian_full_name = microstoper.getFullName();
		
		if (pedestrian_full_name != null) {
			((TextView) act.findViewById(R.id.pedestrian_details_full_name)).setText(pedestrian_full_name);
		} else {
			((TextView) act.findViewById(R.id.pedestrian_details_full_name)).setText(R.string.not_name);
		}

		if (microstoper.getSmoker()) {
			((TextView) act.findViewById(R.id.smoker_value)).setText(R.string.yes);
		} 
		else {
			((TextView) act.findViewById(R.id.smoker_value)).setText(R.string.no);
		}

		String mood = microstoper.getMood();
		LinearLayout linearLayoutMood = (LinearLayout) act.findViewById(R.id.pedestrian_details_mood);
		// The mood row is hidden for a null value, the string "null" or an empty string.
		if (mood != null && !mood.equals("null") && !mood.equals("")) {
			linearLayoutMood.setVisibility(View.VISIBLE);
			((TextView) act.findViewById(R.id.mood_value)).setText(mood);
		} else {
			linearLayoutMood.setVisibility(View.GONE);
		}

		String favorite_radio = microstoper.getFavoriteRadio();
		LinearLayout linearLayoutRadio = (LinearLayout) act.findViewById(R.id.pedestrian_details_radio);
		// The radio row is also hidden when the value equals the first entry of the radios array.
		if (favorite_radio != null && !favorite_radio.equals("null") && !act.getResources().getStringArray(R.array.radios)[0].equals(favorite_radio)) {
			linearLayoutRadio.setVisibility(View.VISIBLE);
			((TextView) act.findViewById(R.id.favorite_radio_value)).setText(favorite_radio);
		} else {
			linearLayoutRadio.setVisibility(View.GONE);
		}
      
      ImageView photo_community;
      TextView name_community;
      try {
          photo_community = ((ImageView) act.findViewById(R.id.pedestrian_community_photo));
          name_community = ((TextView) act.findViewById(R.id.pedestrian_community_name));
          // Both community views are hidden before parsing, so they stay hidden when the list is
          // empty or the JSON read fails. Only the first common community is shown, and its photo
          // and name are each shown only when present.
          photo_community.setVisibility(View.GONE);
          name_community.setVisibility(View.GONE);
          JSONArray jsonArray = microstoper.getCommonCommunities();
          if (jsonArray != null && jsonArray.length() > 0) {
          	JSONObject community = jsonArray.getJSONObject(0);
          	if (!community.getString("photo").isEmpty() && !community.getString("photo").equals("null")) {
          		photo_community.setImageBitmap(ImageHelper.stringToBitmap(community.getString("photo")));
          		photo_community.setVisibility(View.VISIBLE);
              }  
              if (community.has("small_name")) {
              	name_community.setText(community.getString("small_name"));
              	name_community.setVisibility(View.VISIBLE);
              }
          }

      } catch (JSONException e) {
          e.printStackTrace();
        }
      
		// Ranks 0 to 5 each select an image; any other value leaves the previous image in place.
		switch (microstoper.getRank()) {
			case 0:
				((ImageView) act.findViewById(R.id.pedestrian_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_zero);
				break;
			case 1:
				((ImageView) act.findViewById(R.id.pedestrian_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_one);
				break;
			case 2:
				((ImageView) act.findViewById(R.id.pedestrian_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_two);
				break;
			case 3:
				((ImageView) act.findViewById(R.id.pedestrian_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_three);
				break;
			case 4:
				((ImageView) act.findViewById(R.id.pedestrian_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_four);
				break;
			case 5:
				((ImageView) act.findViewById(R.id.pedestrian_details).findViewById(R.id.rank_image)).setImageResource(R.drawable.rate_five);
				break;
				default:
					break;
		}
	}


    /**
     * Starts one shared Timer, and only if none exists yet. Its first run comes after 1 ms, then
     * every 14000 ms on the timer's own thread.
     */
    public void launchTimer(final MapsActivity act) {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new TimerTask() {

                private boolean prepared = false;

                @Override
                public final synchronized void run() {
                    // Looper.prepare is attempted only on the first run, since the timer reuses
                    // one thread and a second prepare on the same thread would throw. Any
                    // exception is printed and the refresh still runs.
                    if (!prepared) {
                        try {
                            Looper.prepare();
                        } catch (final Exception e) {
                        	e.printStackTrace();
                        }
                        prepared = true;
                    }
                    refreshDistTime(act);
                }
            }, 1, 14000);
        }
    }

    public void refreshDistTime(final MapsActivity act) {
        final User user = User.getInstance();
        // No refresh happens until a destination is set; the start address may still be null when
        // it is passed on.
        if (mJourneyManager.mEndAddress != null) {
            user.refreshDistTime(mJourneyManager.mStartAddress, mJourneyManager.mEndAddress, act.getMap(), act);
        }
    }

}
