/*
 * Holds storage key names; SYNC_SERVER names the stored sync queue.
 */
package com.melnevex.melnevex.utils;

public class Constant {

    public class FileName {
        public final static String AMBASS_HISTORY = "ambass_history";
        public final static String SYNC_SERVER = "sync_server";
    }

}
