/*
 * Dialog fragment that lets the user pick a date or a time and writes the choice into the journey
 * being composed. Before it is shown, the caller sets the activity with setContext, an optional
 * starting Calendar with setDefaultCal and a mode with setModePicker. The tag it is shown with
 * decides which journey date a chosen date updates. onTimeSet and onDateSet replace past choices
 * with now (or, for the end period, with the departure date), then ask the current compose handler
 * to refresh its time button.
 */
package com.melnevex.melnevex;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateTimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * Tags compared with getTag() in onDateSet. The plain date tag and the start-period tag set
     * the departure date, while the end-period tag sets only the regular journey's end period.
     */
    public static final String TAG_DATE_PICKER = "datePicker";
    public static final String TAG_DATE_PICKER_START_PERIOD = "datePickerStartPeriod";
    public static final String TAG_DATE_PICKER_END_PERIOD = "datePickerEndPeriod";
    public static final String TAG_TIME_PICKER = "timePicker";
    enum PickerMode {
        DATE_PICKER, TIME_PICKER;
    }

    private MapsActivity activity = null;
    private Calendar mCalendar = null;
    /**
     * A null mode opens a date picker.
     */
    private PickerMode mPickerMode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {
        // Without setDefaultCal, the dialog opens on the current date and time.
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        final Calendar calendar =  mCalendar;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min  = calendar.get(Calendar.MINUTE);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Log.d("MSTOP DateTimePicker", "initialised");
        // Create a date or time picker dialog according to the picker mode
        if (mPickerMode == null || mPickerMode == PickerMode.DATE_PICKER){ //default date picker
            // Calendar months are zero-based, and DatePickerDialog takes them that way, so month
            // is passed unchanged.
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }else if (mPickerMode == PickerMode.TIME_PICKER){
            return new TimePickerDialog(getActivity(), this, hour, min, DateFormat.is24HourFormat(getActivity()));
        }
        else{
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (activity != null) {
            Log.d("MSTOP Prog Horaire", String.valueOf(hourOfDay) + ":" + String.valueOf(minute));

            // Only addressable handlers carry a JourneyManager; in any other state the choice is
            // dropped.
            if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerAddressable) { // if in compose stage
                JourneyManager journeyManager = ((ContextHandlerAddressable) activity.arrayAdapter.getCurrentContextHandler()).mJourneyManager;

                final Calendar cNow = Calendar.getInstance();
                // The Calendar from setDefaultCal is changed in place, so the caller's object also
                // takes the new hour and minute. Only the hour and minute change; the day stays.
                Calendar cChoose = mCalendar;
                if (mCalendar == null) cChoose = Calendar.getInstance();
                cChoose.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cChoose.set(Calendar.MINUTE, minute);

                // Example: at 14:30 today, picking 14:00 falls before now, so departure and start
                // period become the current moment instead.
                if (cChoose.getTimeInMillis() >= cNow.getTimeInMillis()) {
                    journeyManager.mDepartureDate = cChoose;
                    journeyManager.mRegularJourney.mStartPeriod = cChoose;
                    Log.d("MSTOP Prog Horaire", "Heure choisie OK.");
                } else {
                    journeyManager.mDepartureDate = cNow;
                    journeyManager.mRegularJourney.mStartPeriod = cNow;
                    Log.d("MSTOP Prog Horaire", "Heure choisie avant. " + cChoose.toString());
                }

                ((ContextHandlerCompose) activity.arrayAdapter.getCurrentContextHandler()).updateTimeBtn(activity);
            }
        }
        else{
            Log.d("MSTOP Prog Horaire", "activity is null");
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (activity != null) {
            Log.d("MSTOP Prog Horaire", String.valueOf(dayOfMonth) + "/" + String.valueOf(monthOfYear) + "/" + String.valueOf(year));

            if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerAddressable) { // if in compose stage
                JourneyManager journeyManager = ((ContextHandlerAddressable) activity.arrayAdapter.getCurrentContextHandler()).mJourneyManager;

                Calendar cNow = Calendar.getInstance();
                // For the end period, the lower bound is a copy of the departure date instead of
                // now, so an end date before departure falls back to the departure date.
                if (TAG_DATE_PICKER_END_PERIOD.equals(getTag()) && journeyManager.mDepartureDate != null){
                    cNow = (Calendar)journeyManager.mDepartureDate.clone();
                }
                Calendar cChoose = mCalendar;
                if (mCalendar == null) cChoose = Calendar.getInstance();
                // Only year, month and day are changed, so the time of day already in the Calendar
                // is kept.
                cChoose.set(year, monthOfYear, dayOfMonth);

                if (cChoose.getTimeInMillis() >= cNow.getTimeInMillis()) {
                    if (TAG_DATE_PICKER_START_PERIOD.equals(getTag())){
                        // When the new start is after the current end period, or no end is set,
                        // the end moves to a copy of the start so it never falls before it.
                        if (journeyManager.mRegularJourney.mEndPeriod == null || cChoose.after(journeyManager.mRegularJourney.mEndPeriod)) {
                            journeyManager.mRegularJourney.mEndPeriod = (Calendar) cChoose.clone();
                        }
                        journeyManager.mDepartureDate = cChoose;
                        journeyManager.mRegularJourney.mStartPeriod = cChoose;
                    }
                    else if (TAG_DATE_PICKER_END_PERIOD.equals(getTag())){
                        journeyManager.mRegularJourney.mEndPeriod = cChoose;
                    }
                    else{//TAG_DATE_PICKER
                        journeyManager.mDepartureDate = cChoose;
                        journeyManager.mRegularJourney.mStartPeriod = cChoose;
                    }
                } else {
                    if (TAG_DATE_PICKER_END_PERIOD.equals(getTag())){
                        journeyManager.mRegularJourney.mEndPeriod = cNow;
                    }
                    else{//TAG_DATE_PICKER or TAG_DATE_PICKER_START_PERIOD
                        journeyManager.mDepartureDate = cNow;
                        journeyManager.mRegularJourney.mStartPeriod = cNow;
                    }
                }

                ((ContextHandlerCompose) activity.arrayAdapter.getCurrentContextHandler()).updateTimeBtn(activity);
            }
        }
        else{
            Log.d("MSTOP Prog Horaire", "activity is null");
        }
    }


    /**
     * Without this call, both callbacks only log and change nothing.
     */
    public void setContext(MapsActivity activity) {
        this.activity = activity;
    }

    public void setDefaultCal(Calendar mCalendar_) {
        this.mCalendar = mCalendar_;
    }

    public void setModePicker(PickerMode pickerMode_) {
        this.mPickerMode = pickerMode_;
    }

}
