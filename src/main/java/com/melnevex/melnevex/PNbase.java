/*
 * Base type for stored push notifications, with a reflection factory that maps a type string to a
 * subclass. custom holds the payload parsed from the push. extras holds the text, title, link,
 * read flag and time of receipt. serialize writes the two as a pair of files named from an id and
 * the type, and deserialize reads them back. Subclasses override pre_check and exec to act on a
 * SidemenuActivity, while expire, isRead and compareTo read the datetime and read values in
 * extras.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PNbase implements Comparable, PNinterface {
    /**
     * Maps a push type key to a simple class name in this package; getInstance adds the package
     * prefix to load it.
     */
    private static Hashtable<String,String> LIST_PN_CLASS = new Hashtable<>();
    static {
        LIST_PN_CLASS.put("ping_notif","PNpingNotif");
        LIST_PN_CLASS.put("invitation_rec","PNinvitationRec");
        LIST_PN_CLASS.put("invitation_acc","PNinvitationAcc");
        LIST_PN_CLASS.put("driver_match","PNdriverMatch");
        LIST_PN_CLASS.put("cancelled_journey","PNcancelledJourney");
        LIST_PN_CLASS.put("invitation_reject","PNinvitationReject");
        LIST_PN_CLASS.put("message_rec","PNmessageRec");
        LIST_PN_CLASS.put("notation","PNnotation");
    }

    protected Context context;
    /**
     * Set by getInstance right after construction, not by the constructor.
     */
    protected String PN_NAME = "";
    protected JSONObject custom;
    protected JSONObject extras;

    public PNbase(Context _context){
        this.context = _context;
    }

    /**
     * The default gate acts only on entries that are neither expired nor read.
     */
    public boolean pre_check(SidemenuActivity act){
        return !expire() && !isRead();
    }
    public void exec(SidemenuActivity act){}
    public boolean isNotif(){
        return true;
    }

    /**
     * Marks the entry read and saves it. If it is also over a week old, both the base and _extra
     * files are deleted, under id when custom has one and under id_file otherwise. If a lookup
     * throws, deletion is tried again under id_file.
     */
    public void discard(){
        try {
            extras.put("read",true);
            serialize();
            if(expire()){
                if(custom.has("id")){
                    APIHelper.deleteData(this.context, String.valueOf(custom.getInt("id")) +'_'+"PN"+'_'+this.PN_NAME);
                    APIHelper.deleteData(this.context, String.valueOf(custom.getInt("id")) +'_'+"PN"+'_'+this.PN_NAME + "_extra");
                }else{
                    APIHelper.deleteData(this.context, String.valueOf(custom.getInt("id_file")) +'_'+"PN"+'_'+this.PN_NAME);
                    APIHelper.deleteData(this.context, String.valueOf(custom.getInt("id_file")) +'_'+"PN"+'_'+this.PN_NAME + "_extra");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            try {
                APIHelper.deleteData(this.context, String.valueOf(custom.getInt("id_file")) +'_'+"PN"+'_'+this.PN_NAME);
                APIHelper.deleteData(this.context, String.valueOf(custom.getInt("id_file")) +'_'+"PN"+'_'+this.PN_NAME + "_extra");
            } catch (JSONException g) {
                g.printStackTrace();
            }
        }
    }

    /**
     * An entry expires once more than a week has passed since its stored datetime; a missing
     * datetime counts as expired.
     */
    protected boolean expire(){
        Date d = new Date();
        // 60*60*24*7*1000 = 604,800,000 ms, which fits in an int.
        long maxDuration =  60 * 60 * 24 * 7 * 1000; // 1 week
        try {
            return (d.getTime() - this.extras.getLong("datetime") > maxDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A missing read flag counts as unread.
     */
    public boolean isRead(){
        Boolean read = false;
        try{
            read = this.extras.getBoolean("read");
        }catch (JSONException j){
            j.printStackTrace();
        }
        return read;
    }

    /**
     * Builds custom from the payload's custom string and extras from the other bundle fields; link
     * defaults to 0 when absent.
     */
    public void jsonStock(Bundle b){
        custom = APIHelper.parseHash(b.getString("custom"));

        this.extras = new JSONObject();
        try {
            this.extras.put("message_text", b.getString("message_text"));
            this.extras.put("collapse_key", b.getString("collapse_key"));
            this.extras.put("title",b.getString("title"));
            this.extras.put("link",(b.getString("link") != null)? Integer.parseInt(b.getString("link")) : 0);
            this.extras.put("read",false);

            Date date= new Date();
            // Time of receipt in milliseconds, read by expire and compareTo.
            this.extras.put("datetime", date.getTime());
        }catch (JSONException jsonStock){
            jsonStock.printStackTrace();
        }

    }
    /**
     * Writes <id>_PN_<type> and <id>_PN_<type>_extra, the names that reloadAll scans for.
     */
    public void serialize(){
        try{
            // Copying id into id_file lets discard find the files later under either key.
            if(custom.has("id")){
                custom.put("id_file",custom.getInt("id"));
            }
            APIHelper.saveData(this.context, String.valueOf(custom.getInt("id")) +'_'+"PN"+'_'+this.PN_NAME, this.custom.toString());
            APIHelper.saveData(this.context, String.valueOf(custom.getInt("id")) +'_'+"PN"+'_'+this.PN_NAME + "_extra", this.extras.toString());
        }catch (JSONException classique){
            // Reached when custom has no id. An id_file that is already set, for example after
            // deserialize, is reused so the same files are overwritten. Otherwise a random id
            // below 1,000,000,000 is chosen and recorded in id_file.
            Random gen = new Random();
            int idRandom = gen.nextInt(1000000000);
            if( custom.has("id_file")){
                try{
                    idRandom = custom.getInt("id_file");
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }else{
                try{
                    custom.put("id_file",idRandom);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
            APIHelper.saveData(this.context, String.valueOf(idRandom) +'_'+"PN"+'_'+this.PN_NAME,this.custom.toString());
            APIHelper.saveData(this.context, String.valueOf(idRandom) +'_'+"PN"+'_'+this.PN_NAME + "_extra", this.extras.toString());
        }
    }
    /**
     * Loads the two files for the given id and records that id as id_file, so a later serialize or
     * discard addresses the same files.
     */
    public void deserialize(int id){
        this.custom = APIHelper.parseHash(APIHelper.getData(this.context, String.valueOf(id) +'_'+"PN"+'_'+this.PN_NAME)); // base
        this.extras = APIHelper.parseHash(APIHelper.getData(this.context, String.valueOf(id) +'_'+"PN"+'_'+this.PN_NAME + "_extra")); // extra_param
        try{
            custom.put("id_file",id);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public JSONObject getExtras() {
        return extras;
    }

    public String getPN_NAME(){
        return PN_NAME;
    }
    /**
     * Returns a new subclass instance for a known type, or null for an unknown type or any
     * reflection failure. Each subclass needs a public constructor that takes a Context.
     */
    public static PNbase getInstance(Context ctx, String name){
        Object object = null;
        if(LIST_PN_CLASS.containsKey(name)){
            try {
                final Class<?> clazz = Class.forName("com.melnevex.melnevex."+LIST_PN_CLASS.get(name));
                Constructor ctor = clazz.getConstructor(Context.class);
                object = ctor.newInstance(ctx);
                ((PNbase)object).PN_NAME = name;
            }catch (NoSuchMethodException e){
                    e.printStackTrace();
            }catch (ClassNotFoundException classEx){
                Log.e("MSTOP error class", "Class "+"com.melnevex.melnevex."+LIST_PN_CLASS.get(name)+ " not found.");
                classEx.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        PNbase pnbase = (object != null)? ((PNbase)object):null;
        return pnbase;
    }

    /**
     * Sorts by ascending datetime: a newer other gives -1, so this at 1000 and other at 2000
     * returns -1. If a read fails, the unread values stay 0.
     */
    @Override
    public int compareTo(Object o) {
        long id1 = 0;
        long id2 = 0;
        try {
            id1 = ((PNbase)o).getExtras().getLong("datetime");
            id2 = this.extras.getLong("datetime");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (id1 > id2)?-1:((id1 == id2)? 0:1);
    }
}
