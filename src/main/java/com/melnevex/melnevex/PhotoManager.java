package com.melnevex.melnevex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads pictures at a reduced size, so large images do not fill the memory.
 */
public class PhotoManager {

    /**
     * Longest side, in pixels, that a picked photo keeps once loaded.
     */
    private static final int PHOTO_MAX_SIZE = 512;

    /**
     * Decodes a resource image scaled down by a power of two, never less than minSampleSize, and
     * further while it stays at least reqWidth x reqHeight. A size of 0 (a view not laid out yet)
     * gives minSampleSize alone.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight, int minSampleSize) {
        // First pass reads only the dimensions.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int inSampleSize = minSampleSize;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (inSampleSize * 2) >= reqWidth
                    && options.outHeight / (inSampleSize * 2) >= reqHeight) {
                inSampleSize *= 2;
            }
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Loads the image at uri (a picked photo, or a web address such as the Facebook profile
     * picture), halved until its longest side is at most PHOTO_MAX_SIZE. Null when the image
     * cannot be read.
     */
    public static Bitmap getBitmap(Context context, Uri uri) {
        try {
            // First pass reads only the dimensions.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = openStream(context, uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / inSampleSize > PHOTO_MAX_SIZE) {
                inSampleSize *= 2;
            }

            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            in = openStream(context, uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static InputStream openStream(Context context, Uri uri) throws IOException {
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return new URL(uri.toString()).openStream();
        }
        return context.getContentResolver().openInputStream(uri);
    }

    /*
     * Listener notified with the Base64 string of the loaded photo (null if it could not be read).
     */
    public interface AsyncListener
    {
        void onTaskComplete(String result);
    }

    /*
     * Loads the photo at the uri given to execute and hands it back as a Base64 JPEG string, the
     * form in which the API takes photos (the "asset" of a profile).
     */
    public static class LoadImage extends AsyncTask<String, Void, String>
    {
        private ProgressDialog dialog = null;
        private Context activity;
        private AsyncListener callback;
        private boolean must_show_dialog;

        public LoadImage(Context context, AsyncListener listener) {
            activity = context;
            callback = listener;
            must_show_dialog = false;
        }

        /*
         * Is there a loading dialog displayed while the photo is loaded.
         */
        public void setShowDialog(boolean b) {
            this.must_show_dialog = b;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if(must_show_dialog) {
                this.dialog = new ProgressDialog(activity);
                this.dialog.setMessage(activity.getString(R.string.envoi_serveur));
                this.dialog.show();
            }
        }

        @Override
        protected String doInBackground(String... uri)
        {
            Bitmap bitmap = PhotoManager.getBitmap(activity, Uri.parse(uri[0]));
            if (bitmap == null) {
                Log.d("MSTOP LoadImage", "No photo at " + uri[0]);
                return null;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            if(this.dialog != null && this.dialog.isShowing())
                this.dialog.dismiss();
            this.callback.onTaskComplete(result);
        }
    }
}
