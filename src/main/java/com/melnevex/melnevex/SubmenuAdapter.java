/*
 * State machine for the map's context submenu, built on an ArrayAdapter of strings. Each State
 * maps to a ContextHandlerBase. changeState tells the leaving handler back or forth, loads the new
 * handler's breadcrumb into mPreviousStates, calls arrive and resets the rows. revertState and
 * confirmRevertState walk that breadcrumb back one state at a time. The context must be a
 * MapsActivity, since handler calls cast it, and dispatchAction calls a handler method by name
 * through reflection.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

public class SubmenuAdapter extends ArrayAdapter<String> {
	private Context context;
	/**
	 * Null until the first changeState. Most methods use it as a key into mStateHandlers, and
	 * Hashtable throws NullPointerException for a null key.
	 */
	private State mCurrentState;
	public static enum State {PEDESTRIAN_DEFAULT, DRIVER_DEFAULT, PEDESTRIAN_CREATE_STOPPOINT, PEDESTRIAN_COMPOSE_JOURNEY, PEDESTRIAN_PROPOSE_JOURNEY, PEDESTRIAN_WAITING, PEDESTRIAN_CHOOSE_JOURNEY, PEDESTRIAN_NAVIGATION, DRIVER_COMPOSE_JOURNEY, DRIVER_GO_TO, DRIVER_NAVIGATION};
	/**
	 * Breadcrumb of states that going back passes through, with the nearest state last; it is
	 * empty whenever a default state is current.
	 */
	private ArrayList<State> mPreviousStates;
	/**
	 * Ten of the eleven states get a handler; PEDESTRIAN_PROPOSE_JOURNEY has none, so get returns
	 * null for it.
	 */
	private Hashtable<State, ContextHandlerBase> mStateHandlers;


	public SubmenuAdapter(Context _context, State resource) {
		super(_context, android.R.layout.simple_list_item_1);
		context = _context;

		mPreviousStates = new ArrayList<State>();
		mStateHandlers = new Hashtable<State, ContextHandlerBase>();
		mStateHandlers.put(State.PEDESTRIAN_DEFAULT, new ContextHandlerPedestrianDefault());
		mStateHandlers.put(State.PEDESTRIAN_CREATE_STOPPOINT, new ContextHandlerCreateStopPoint());
		mStateHandlers.put(State.PEDESTRIAN_COMPOSE_JOURNEY, new ContextHandlerPedestrianCompose());
		mStateHandlers.put(State.PEDESTRIAN_WAITING, new ContextHandlerPedestrianWaiting());
		mStateHandlers.put(State.PEDESTRIAN_CHOOSE_JOURNEY, new ContextHandlerPedestrianChooseJourney());
		mStateHandlers.put(State.PEDESTRIAN_NAVIGATION, new ContextHandlerPedestrianNavigation());
		
		mStateHandlers.put(State.DRIVER_DEFAULT, new ContextHandlerDriverDefault());
		mStateHandlers.put(State.DRIVER_COMPOSE_JOURNEY, new ContextHandlerDriverCompose());
		mStateHandlers.put(State.DRIVER_GO_TO, new ContextHandlerDriverGoto());
		mStateHandlers.put(State.DRIVER_NAVIGATION, new ContextHandlerDriverNavigation());

	}
	
	/**
	 * Does nothing when the breadcrumb is empty. When the current handler asks for confirmation,
	 * confirmBack receives the target state and nothing is reverted here; otherwise
	 * confirmRevertState unwinds the whole breadcrumb.
	 */
	public void revertState()
	{
		int indexToClear = mPreviousStates.size() - 1;
		if (indexToClear >= 0) {
			State forward = mPreviousStates.get(indexToClear);
			boolean preventBackAction = mStateHandlers.get(mCurrentState).shouldConfirmBack();
			if (preventBackAction) {
				mStateHandlers.get(mCurrentState).confirmBack((MapsActivity)context, forward);
			} else {
				confirmRevertState();
			}		
		}
	}

	/**
	 * Returns the last breadcrumb entry, the state one back step leads to, or null when the
	 * breadcrumb is empty.
	 */
	public State getPreviousState() {
		State previousState = null;
		int indexToClear = mPreviousStates.size() - 1;
		if (indexToClear >= 0) {
			previousState = mPreviousStates.get(indexToClear);
		}
		return previousState;
		
	}
	
	/**
	 * Pops one state, runs back on the leaving handler, empties the items as changeState does
	 * (the submenu shows no rows) and calls arrive(true), then recurses until the breadcrumb is
	 * empty. Example: from WAITING with [DEFAULT, COMPOSE] it goes WAITING→COMPOSE→DEFAULT, then
	 * calls arrive(false) on DEFAULT.
	 */
	public void confirmRevertState()
	{
		int indexToClear = mPreviousStates.size() - 1;
		if(indexToClear >= 0)
		{
			State forward = mPreviousStates.get(indexToClear);
			mStateHandlers.get(mCurrentState).back((MapsActivity)context, forward);
			Log.d("MSTOP backAll", "back:" + mCurrentState.name() + " -> " + forward.name() );
			mCurrentState = forward;
			mPreviousStates.remove(indexToClear);
			clear();			
			addAll(itemsForCurrentState());
			clear();
			notifyDataSetInvalidated();
			
  		// The default UI is restored only on landing on one of the two default states.
  		if (mCurrentState == State.PEDESTRIAN_DEFAULT || mCurrentState == State.DRIVER_DEFAULT)
  		{
  			MapsHelper.toggleDefaultUI(true, (MapsActivity)context);
    		}
  		mStateHandlers.get(mCurrentState).arrive((MapsActivity) context, true);
			
  			// Unroll several states
  			confirmRevertState();
			
		} else {
  			mStateHandlers.get(mCurrentState).arrive((MapsActivity) context, false);
		}
	}
	
	/**
	 * Looks for the tab host inside the submenu list and changes nothing if either lookup fails.
	 * It removes the tab host's views, hides it, and gives its FrameLayout parent list-row params
	 * of height 0 so the row takes no space.
	 */
	public void emptyTabHost()
	{
		ListView lv = ((ListView) ((MapsActivity)context).findViewById(R.id.submenu));
		if (lv != null)
		{
			LinearLayout tabhost = (LinearLayout) lv.findViewById(R.id.submenu_tabhost);
			if (tabhost != null)
			{
				tabhost.removeAllViews();
				tabhost.setVisibility(View.GONE);
				AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
				((FrameLayout) tabhost.getParent()).setLayoutParams(param);
			}
		}
	}
	
	public void changeState(State state) {
		
		final MapsActivity act = (MapsActivity)context;
		// Re-entering the current state only calls the one-argument arrive; the breadcrumb, rows
		// and default UI stay as they are.
		if (state == mCurrentState) {
			mStateHandlers.get(mCurrentState).arrive(act);
		} else {
			// Leaving a state for a default one: the leaving handler's back runs only when a
			// breadcrumb exists, and then the breadcrumb is cleared. On the first call
			// mCurrentState is null, so even a default target takes the other branch, which hides
			// the default UI.
			if ((state == State.PEDESTRIAN_DEFAULT || state == State.DRIVER_DEFAULT) && mCurrentState != null) {

				if (mPreviousStates.size() > 0)
				{
					mStateHandlers.get(mCurrentState).back((MapsActivity)context, state);
					mPreviousStates.clear();
				}
				MapsHelper.toggleDefaultUI(true, act);
			} 
			else {
				Log.d("MSTOP state",String.valueOf(mCurrentState));
				if (mCurrentState != null)
				{
					// forth tells the leaving handler which state comes next, before it is
					// replaced.
					mStateHandlers.get(mCurrentState).forth((MapsActivity)context, state);
				}
		    MapsHelper.toggleDefaultUI(false, act);
			}			
	
			mCurrentState = state;
			// Non-default states replace the breadcrumb with their own handler's; default states
			// keep the empty one left above.
			if (mCurrentState != State.DRIVER_DEFAULT && mCurrentState != State.PEDESTRIAN_DEFAULT) {
				mPreviousStates.clear();
				mPreviousStates.addAll(mStateHandlers.get(state).getBreadcrumb());
			}
			
			Log.d("MSTOP","State is " + state );
			//TODO do not execute it if automatically changing activities
			mStateHandlers.get(mCurrentState).arrive((MapsActivity) context);
			// The rows are filled and then cleared again, so the list ends up with no rows.
			clear();			
			addAll(itemsForCurrentState());
			clear();
			emptyTabHost();
    	notifyDataSetInvalidated();
		}
	}

	public State getCurrentState() {
		return mCurrentState;
	}
	
	public ContextHandlerBase getCurrentContextHandler() {
		return mStateHandlers.get(mCurrentState);
	}

	public ContextHandlerBase getContextHandlerForState(State s) {
		return mStateHandlers.get(s);
	}
	
	/**
	 * Inflates submenu_item only when no recycled view is passed in, then writes the item into its
	 * text1 view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String item = getItem(position);

		if (convertView == null) {
			LayoutInflater mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView=mInflater.inflate(R.layout.submenu_item, null);
		}

		TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
		tv.setText(item);
		return convertView;
	}
	
	/**
	 * Asks the current handler for its rows; this throws if no state has been set yet.
	 */
	public String[] itemsForCurrentState() {
		return mStateHandlers.get(mCurrentState).itemsForCurrentState(context);
	}

	/**
	 * This method and the two below forward to the current handler with the activity.
	 */
	public void uiCancel() {
		mStateHandlers.get(mCurrentState).uiCancel((MapsActivity) context);
	}
	public void uiCancelAddress() {
		mStateHandlers.get(mCurrentState).uiCancelAddress((MapsActivity) context);
	}

	public void uiAccept() {
		mStateHandlers.get(mCurrentState).uiAccept((MapsActivity) context);
	}
	
	/**
	 * Looks up a public method with this name taking a MapsActivity on the current handler's
	 * class, inherited ones included, and invokes it. Any failure, including an exception thrown
	 * by the method itself (wrapped as InvocationTargetException), is printed and swallowed, so
	 * the caller gets no signal.
	 */
	public void dispatchAction(String action)
	{
		try {
			Method toConfirm = mStateHandlers.get(mCurrentState).getClass().getMethod(action, MapsActivity.class);
			toConfirm.invoke(mStateHandlers.get(mCurrentState), (MapsActivity)context);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
