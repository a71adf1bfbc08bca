/*
 * Shows a rating popin for one invitation, lets the user pick one to five stars and sends the
 * value through APIReader. displayPopin inflates the layout, fills the name and wires the star,
 * send and close buttons. A star click calls rate, which clears every star, lights the first N and
 * stores N in mValue. Send calls sendNotation, which posts to rate_driver or rate_pedestrian
 * depending on mCurrentMode, updates the current navigation handler on answer and then closes.
 * displayPopin must run first, since rate, reset and close all use the star array it builds.
 */
package com.melnevex.melnevex;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Rate {
    /**
     * Invitation being rated; it is sent with the note and used as the key when the note is stored
     * in the navigation handler.
     */
    public int mInvit_id = -1;
    public String mName;
    private ImageView[] rate_list_img;
    /**
     * Chosen star count; 0 means nothing chosen yet and blocks sending.
     */
    public int mValue = 0;
    public User.Mode mCurrentMode;

    public Rate(int invit_id, String name, User.Mode currentMode){
        mInvit_id = invit_id;
        mName = name;
        mCurrentMode = currentMode;
    }

    public void displayPopin(final MapsActivity activity) {
        int popin_id = R.layout.popin_rate_journey;
        ActivityHelper.display_popin(activity, popin_id, null);

        TextView tvName = (TextView)activity.findViewById(R.id.rate_subtitle);
        if (tvName == null) /* check on Add Popin success */
            return;
        tvName.setText(this.mName);

        // The button colour follows the user's current mode from User, while the endpoint choice
        // in sendNotation follows mCurrentMode given at construction.
        if (User.getInstance().getMode() == User.Mode.DRIVER){
            activity.findViewById(R.id.rate_btn_send).setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugreen));

        } else {
            activity.findViewById(R.id.rate_btn_send).setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menublue));
        }

        rate_list_img = new ImageView[]{
                (ImageView)activity.findViewById(R.id.journey_rate_1),
                (ImageView)activity.findViewById(R.id.journey_rate_2),
                (ImageView)activity.findViewById(R.id.journey_rate_3),
                (ImageView)activity.findViewById(R.id.journey_rate_4),
                (ImageView)activity.findViewById(R.id.journey_rate_5),
        };

        for (final ImageView img : rate_list_img) {
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each star's layout tag holds its numeric value; a tag that is not a number
                    // makes parseInt throw.
                    rate(Integer.parseInt(img.getTag().toString()));
                }

            });
        }

        ((Button)activity.findViewById(R.id.rate_btn_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotation(activity);
            }
        });

        ((Button)activity.findViewById(R.id.rate_btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(activity);
            }
        });

    }

    private void reset(){
        for(ImageView v: rate_list_img){
            v.setImageResource(R.drawable.btn_historique_to_fav_grey);
        }
        mValue = 0;
    }

    private void sendNotation(final MapsActivity act) {
        // reset also sets mValue to 0, so sending right after opening or after close shows the
        // error toast.
        if (mValue == 0){
            Toast.makeText(act, R.string.rate_error , Toast.LENGTH_SHORT).show();
        } else {
            if(mCurrentMode == User.Mode.PEDESTRIAN){
                APIReader.rate_driver(act, mInvit_id, mValue, new JSONAnswerThread() {
                    @Override
                    public void run() {
                        // The note is stored and details are redrawn only when a navigation
                        // handler is current; the popin is closed in every case.
                        if (act.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerNavigation) {
                            ContextHandlerPedestrianNavigation handlerPedestrianNavigation = (ContextHandlerPedestrianNavigation) act.arrayAdapter.getCurrentContextHandler();
                            handlerPedestrianNavigation.setNote(mInvit_id, mValue);
                            handlerPedestrianNavigation.display_driver_details(act);
                        }
                        close(act);
                    }
                });

            } else {
                APIReader.rate_pedestrian(act, mInvit_id, mValue, new JSONAnswerThread() {
                    @Override
                    public void run() {
                        if (act.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerNavigation) {
                            ContextHandlerDriverNavigation handlerDriverNavigation = (ContextHandlerDriverNavigation) act.arrayAdapter.getCurrentContextHandler();
                            handlerDriverNavigation.setNote(mInvit_id, mValue);
                            // A negative mCurrentPedestrian means no pedestrian is selected, so
                            // there is no proposal view to refresh.
                            if (handlerDriverNavigation.mCurrentPedestrian >= 0) {
                                handlerDriverNavigation.selectProposal(act, handlerDriverNavigation.mCurrentPedestrian);
                            }
                        }
                        close(act);
                    }
                });
            }
        }
    }

    private void rate(int value){
        this.reset();
        // A value above the star count is ignored, leaving every star grey and mValue at 0.
        // Example: value 3 lights stars 0 to 2 and sets mValue to 3; value 7 lights none.
        if (rate_list_img.length >= value){

            for (int i = 0; i < value; ++i){
                rate_list_img[i].setImageResource(R.drawable.btn_historique_to_fav);
            }
            mValue = value;
        }
    }

    private void close(MapsActivity act) {
        this.reset();
        // With an empty array, reset and rate do nothing until displayPopin builds the array
        // again.
        this.rate_list_img = new ImageView[0];
        act.close_popin(null);
    }

}
