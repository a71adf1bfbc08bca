/*
 * Shows a guided ShowcaseView highlight over a screen view, with a display limit for each
 * TypeSowCase. A lazily built singleton maps each type to its maximum count, target view id, title
 * string and content string. displayShowcase reads the stored count from Preference, increases it
 * while under the maximum, and builds the ShowcaseView when under the maximum or when forced.
 */
package com.melnevex.melnevex;

import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.HashMap;

public class ShowcaseHandler {

    enum TypeSowCase {
        TCHAT_AFTER_MATCHING,
        MENU_JOURNEY_PLANNED,
        REFRESHING_NEAR_ME,
    }

    /**
     * Created on first use by getInstance, with no locking.
     */
    private static ShowcaseHandler mShowcaseHandler;

    // int[]{nbr_display_max, id_View, id_string_title, id_string_content}
    private HashMap<TypeSowCase, int[]> mHashShowcase = new HashMap<TypeSowCase, int[]>();

    public ShowcaseHandler()
    {
        // All three enum constants get an entry here, so the lookup in displayShowcase never
        // returns null.
        this.mHashShowcase.put(TypeSowCase.TCHAT_AFTER_MATCHING, new int[]{
            3,
            R.id.layout_tchat,
            R.string.showcase_tchat_title,
            R.string.showcase_tchat_content
        });
        this.mHashShowcase.put(TypeSowCase.MENU_JOURNEY_PLANNED, new int[]{
            2,
            R.id.burger,
            R.string.showcase_journeys_planned_title,
            R.string.showcase_journeys_planned_content
        });
        this.mHashShowcase.put(TypeSowCase.REFRESHING_NEAR_ME, new int[]{
                1,
                R.id.button_refresh_nearme,
                R.string.nearme_title_showcase,
                R.string.nearme_content_showcase
        });
    }

    private static ShowcaseHandler getInstance(){
        if (mShowcaseHandler == null){
            mShowcaseHandler = new ShowcaseHandler();
        }
        return mShowcaseHandler;
    }

    public static void displayShowcase(SidemenuActivity activity, TypeSowCase typeSowCase){
        displayShowcase(activity, typeSowCase, false);
    }

    public static void displayShowcase(SidemenuActivity activity, TypeSowCase typeSowCase, boolean force){
        int count_display = Preference.getPrefInt(activity, typeSowCase);
        int[] showcase = ShowcaseHandler.getInstance().mHashShowcase.get(typeSowCase);
        boolean do_display = false;
        // Example for REFRESHING_NEAR_ME, maximum 1: stored 0 shows it and stores 1; the next call
        // reads 1, does not show and stores nothing. A forced call at the maximum shows without
        // counting.
        if (count_display < showcase[0]) {
            do_display = true;
            Preference.setPref(activity, typeSowCase, count_display+1);
        }

        if (do_display || force) {
            View view = activity.findViewById(showcase[1]);

            // When the target view is not on the current screen nothing is shown, yet the count
            // was already increased.
            if (view != null) {
                ViewTarget target = new ViewTarget(view);
                new ShowcaseView.Builder(activity)
                        .setTarget(target)
                        .setContentTitle(showcase[2])
                        .setContentText(showcase[3])
                        .build();
            }
        }
    }
}
