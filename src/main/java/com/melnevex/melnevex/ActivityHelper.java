/*
 * Static helpers shared by the app's activities: moving between screens with a slide animation, a
 * popin inflated into the R.id.global_container layout and later removed, saving Intents as URI
 * strings through APIHelper, and an update check. launchCheckUpdate asks APIReader for the update
 * status. From the JSON answer it shows either a dismissable popin or a blocker that has no later
 * button. The popin methods depend on each other: display_popin adds nothing while an R.id.popin
 * view exists, so close_popin has to run first when a popin must take over the screen.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHelper {
    static public MapsActivity runningMapActivity;

    /**
     * Starts next from current and copies transfer into the extras when it is given. With close
     * set, CLEAR_TOP and SINGLE_TOP are added and current is finished after the start call, so the
     * back stack does not keep it. The transition override comes after the start and finish calls,
     * so it applies to that switch.
     */
    public static void redirect(Activity current, Class<?> next, boolean close, Bundle transfer) {
        Intent mIntent = new Intent(current.findViewById(android.R.id.content).getContext(), next);
        if (transfer != null)
            mIntent.putExtras(transfer);
        if (close)
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
        current.startActivityForResult(mIntent, 0);
        if (close)
            current.finish();
        current.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
    }

    /**
     * Does nothing when the activity is null or a popin is already shown. Callers cannot read a
     * result from it, so they look up their own views afterwards to see whether it worked.
     */
    public static void display_popin(Activity a, int layout_id, Bundle transfer) {
        if (a == null)
            return;
        View popin_check = a.findViewById(R.id.popin);
        if (popin_check != null) {
            return;
        }
        RelativeLayout rl_screen = (RelativeLayout) a.findViewById(R.id.global_container);
        LayoutInflater mInflater = LayoutInflater.from(a);
        // inflate with a root attaches the views to rl_screen and returns rl_screen itself.
        // popin_parent is therefore the container, and the next lookup finds the R.id.popin view
        // that was just added.
        RelativeLayout popin_parent = (RelativeLayout)
                mInflater.inflate(R.layout.popin, rl_screen);
        mInflater.inflate(layout_id, (ViewGroup) popin_parent.findViewById(R.id.popin));
    }

    /**
     * Returns the Base64 text of a SHA digest of the package's signing certificate. With several
     * signatures the last one's hash is returned, and any failure is logged and gives null.
     */
    public static String printKeyHash(Activity context) {
        PackageInfo packageInfo;
        String key = null;
        try {
            //getting application package name, as defined in manifest
            String packageName = "com.melnevex.melnevex";
            //Retriving package info
            packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Log.e("Package Name=", "com.melnevex.melnevex");
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT, so the text ends with a line break.
                key = new String(Base64.encode(md.digest(), 0));
                Log.e("Key Hash=", key);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("Name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("No such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        return key;
    }

    /*
            SAVING INTENT FOR REDIRECTION
     */
    public static void saveIntent(Context ctx, Intent intent, String name) {
        APIHelper.saveData(ctx, name, intent.toUri(Intent.URI_INTENT_SCHEME));
    }

    /**
     * Returns null when nothing was saved under name, or when the stored string does not parse as
     * an intent: URI.
     */
    public static Intent restoreIntent(Context ctx, String name) {
        Intent intent = null;
        String uri = APIHelper.getData(ctx, name);
        if (uri != null) {
            try {
                intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * Linear search that returns the index of the first match, or -1. For IDs {4, 7, 7} and ID 7
     * it returns 1, and an empty array gives -1.
     */
    public static int findKeyFromIntArray(int[] IDs, int ID) {
        for (int i = 0; i < IDs.length; i++) {
            if (IDs[i] == ID) {
                return i;
            }
        }
        return -1;
    }

    /**
     * ***************************************************************************************************
     * UPDATE CHECKING
     * ***************************************************************************************************
     */
    public static void launchCheckUpdate(final Activity activity) {
        // The callback reads json_object, which JSONAnswerThread provides with the answer. Nothing
        // is shown when update_available is false.
        APIReader.checkUpdate(activity, new JSONAnswerThread() {
            public void run() {
                /* Expected answer
                    {
                        "update_available": boolean,
                        "force_update": boolean
                    }
                */
                JSONObject update = json_object;
                try {
                    if (update.getBoolean("update_available")) {
                        if (update.getBoolean("force_update")) {
                            displayPopinUpdateBlocker(activity);
                        } else {
                            displayPopinUpdateNormal(activity);
                        }
                    }
                } catch (JSONException e) {
                    // A missing or non-boolean key ends up here: the error is printed and no popin
                    // appears.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * mContent is null when display_popin added nothing because another popin was open, and the
     * screen is then left as it was. The update button is blue in pedestrian mode and green
     * otherwise, and the later button only closes the popin.
     */
    public static void displayPopinUpdateNormal(final Activity activity) {
        display_popin(activity, R.layout.popin_update_app_available, null);
        if (activity == null)
            return;
        final TextView mContent = (TextView) activity.findViewById(R.id.update_app_content);
        Button mBtnUpdate = (Button) activity.findViewById(R.id.update_app_btn_update);
        Button mBtnLater = (Button) activity.findViewById(R.id.update_app_btn_later);
        if (mContent != null) { /* check on Add Popin success */
            mContent.setText(R.string.update_app_content_normal);
            if (User.getInstance().getMode() == User.Mode.PEDESTRIAN) {
                mBtnUpdate.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menublue));
            } else {
                mBtnUpdate.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugreen));
            }
            mBtnUpdate.setVisibility(View.VISIBLE);
            mBtnLater.setVisibility(View.VISIBLE);
            mBtnLater.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ActivityHelper.close_popin(activity);
                }
            });
            mBtnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the store's details page for this package through a market: URI.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melnevex.melnevex"));
                    activity.startActivity(browserIntent);
                }
            });
        }
    }

    /**
     * Same popin as displayPopinUpdateNormal, but with the blocker text and the later button
     * hidden, so opening the store page is the only action offered.
     */
    public static void displayPopinUpdateBlocker(final Activity activity) {
        // The blocker comes before any other popin: the open one is closed so that it can show.
        close_popin(activity);
        display_popin(activity, R.layout.popin_update_app_available, null);
        if (activity == null)
            return;
        TextView mContent = (TextView) activity.findViewById(R.id.update_app_content);
        Button mBtnUpdate = (Button) activity.findViewById(R.id.update_app_btn_update);
        Button mBtnLater = (Button) activity.findViewById(R.id.update_app_btn_later);
        if (mContent != null) { /* check on Add Popin success */
            mContent.setText(R.string.update_app_content_blocker);
            if (User.getInstance().getMode() == User.Mode.PEDESTRIAN) {
                mBtnUpdate.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menublue));
            } else {
                mBtnUpdate.setBackgroundColor(activity.getResources().getColor(R.color.MSTOP_menugreen));
            }
            mBtnUpdate.setVisibility(View.VISIBLE);
            mBtnLater.setVisibility(View.GONE);
            mBtnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melnevex.melnevex"));
                    activity.startActivity(browserIntent);
                }
            });
        }
    }

    /**
     * Removes the R.id.popin_overlay view from global_container. A null activity, or a screen
     * without that container, is left alone.
     */
    public static void close_popin(final Activity a) {
        if (a == null)
            return;
        RelativeLayout rl_screen = (RelativeLayout) a.findViewById(R.id.global_container);
        if (rl_screen == null) { /* check global id */
            return;
        }
        rl_screen.removeView(a.findViewById(R.id.popin_overlay));
    }

}
