/*
 * Holds the calendar entries of a regular journey parsed from a JSON array, and reports whether
 * any entry has pending invitations.
 */
package com.melnevex.melnevex;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarRegularJourney {

    public CalendarRegularJourney (){
    }

    public class CalendarJourneyItem {
        public int idJourney;
        public boolean enabled;
        public String date;
        public int nbInvitations;

        public CalendarJourneyItem(){
            // -1 marks an item whose id was never read.
            idJourney = -1;
            nbInvitations = 0;
        }

        public boolean hasInvitations(){
            return nbInvitations>0;
        }
    }

    public List<CalendarJourneyItem> listCalendarItems = new ArrayList<CalendarJourneyItem>();

    public void clear(){
        listCalendarItems.clear();
    }

    public boolean hasInvitations(){
        // Becomes true as soon as any item has at least one invitation; later items no longer
        // change it. An empty list gives false.
        boolean hasInvit = false;
        for (CalendarJourneyItem item : listCalendarItems) {
            if (!hasInvit) {
                hasInvit = item.hasInvitations();
            }
        }
        return hasInvit;
    }

    public void populate(JSONArray json) {
        // Replaces the current list rather than appending to it.
        clear();
        for (int i=0;i<json.length();i++)
        {
            try {
                JSONObject tmp = json.getJSONObject(i);
                CalendarJourneyItem item = new CalendarJourneyItem();
                item.idJourney = tmp.getInt("id_journey");
                item.enabled = tmp.getBoolean("enabled");
                // The text "null" leaves date as null. getString on a missing key throws, which
                // drops the item.
                if (!("null".equals(tmp.getString("date")))) {
                    item.date = tmp.getString("date");
                }
                item.nbInvitations=tmp.getInt("nb_invitations");

                listCalendarItems.add(item);
            }  catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
