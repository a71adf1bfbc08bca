/*
 * Checks that CalendarRegularJourney.populate rebuilds its day list from a JSON array: an entry
 * without a date key is dropped, a "null" date string becomes a null date, and hasInvitations
 * follows the invitation counts.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarRegularJourneyTest {

    @Test
    public void populateKeepsWellFormedDaysAndSkipsBrokenOnes() throws Exception {
        CalendarRegularJourney calendar = new CalendarRegularJourney();
        calendar.populate(new JSONArray("["
                + "{\"id_journey\":7,\"enabled\":true,\"date\":\"2026-12-21\",\"nb_invitations\":0},"
                + "{\"id_journey\":8,\"enabled\":false,\"date\":\"null\",\"nb_invitations\":2},"
                + "{\"id_journey\":9,\"enabled\":true,\"nb_invitations\":1}]"));

        assertEquals(2, calendar.listCalendarItems.size());
        assertEquals("2026-12-21", calendar.listCalendarItems.get(0).date);
        assertNull(calendar.listCalendarItems.get(1).date);
        assertTrue(calendar.hasInvitations());

        // Repopulating with one entry leaves one item, so populate replaces the list rather than
        // appending, and the earlier invitations disappear.
        calendar.populate(new JSONArray("[{\"id_journey\":7,\"enabled\":true,\"date\":\"2026-12-21\",\"nb_invitations\":0}]"));
        assertEquals(1, calendar.listCalendarItems.size());
        assertFalse(calendar.hasInvitations());
    }
}
