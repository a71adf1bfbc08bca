/*
 * Singleton that takes a picture with the system camera app, crops it to a square and returns it
 * as a Base64 JPEG. setActListener() must be called first, because takePicture() uses the stored
 * Activity without a null check. takePicture() reserves a MediaStore entry, keeps its Uri in
 * mCapturedImageURI and starts the capture intent. doCrop() takes a capture result and starts a
 * 256×256 crop. handleSmallCameraPhoto() takes a result holding a "data" bitmap, encodes it and
 * reports it to the listener.
 */
package com.melnevex.melnevex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Camera {

    /**
     * Request codes for startActivityForResult: 1111 for the capture and 1112 for the crop.
     */
    final static int CAMERA_PIC_REQUEST = 1111;
    final static int PIC_CROP = CAMERA_PIC_REQUEST+1;

    /**
     * Static, so the reserved capture Uri persists until the next takePicture() replaces it.
     */
    private static Uri mCapturedImageURI;

    private static Camera instance = null;

    private Activity mActivity;

    private OnCameraPictureCapturedListener mListener;

    /**
     * Keeps the last successful encoding. Failed captures report this previous value, which is
     * null before any success.
     */
    private String encodedImage;

    private boolean changedPicture = false;

    private Handler waitForPicturePosted = null;

    protected Camera () {
    }

    public static Camera getInstance() {
        if(instance == null) {
            instance = new Camera();
        }
        return instance;
    }

    public void setActListener(Activity act, OnCameraPictureCapturedListener list){
        mActivity = act;
        mListener = list;
    }

    private final boolean externalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    //Create Intent for cropping the captured image..
    protected void doCrop(Intent data) {
        if (mActivity!=null) {
            if (mCapturedImageURI == null) {
            }

            Uri mImageCaptureUri = null;

            // When storage is mounted, the Uri returned in the result intent is preferred.
            if (externalStorageWritable()) {
                //looking for picture as Uri
                if (data != null) {
                    mImageCaptureUri = data.getData();
                }
            }

            //if picture as path
            if (!externalStorageWritable() || mImageCaptureUri==null) {
                Cursor cursor = null;
                try {
                    String[] projection = { MediaStore.Images.Media.DATA };
                    cursor = mActivity.getContentResolver().query(mCapturedImageURI, projection, null, null, null);
                    int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();

                    String capturedImageFilePath = cursor.getString(column_index_data);

                    mImageCaptureUri = Uri.fromFile(new File(capturedImageFilePath));
                } catch (Exception e) {
                                e.printStackTrace();
                    if (mListener != null) {
                        mListener.onCameraPictureCaptured(0, null, encodedImage);
                    }
                    return;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            try {
                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                // Requests a square 1:1 crop scaled to 256×256 pixels and returned inline as data
                // rather than written to a file.
                cropIntent.setDataAndType(mImageCaptureUri, "image/*");
                cropIntent.putExtra("crop", "true");
                cropIntent.putExtra("aspectX", 1);
                cropIntent.putExtra("aspectY", 1);
                cropIntent.putExtra("outputX", 256);
                cropIntent.putExtra("outputY", 256);
                cropIntent.putExtra("return-data", true);
                // If no activity handles the crop, the exception is only printed and the listener
                // is not told.
                mActivity.startActivityForResult(cropIntent, PIC_CROP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Handle camera picture intent.
    protected void handleSmallCameraPhoto(Intent intent) throws IOException {
        Bitmap bmp = null;
        boolean pictureCaptured = false;

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Only the "data" extra is read; a crop with return-data set delivers the bitmap
            // there.
            if(extras.containsKey("data")) {
                bmp = (Bitmap) extras.get("data");

                if (bmp != null) {
                    pictureCaptured = true;

                    //encode to a Base64 string
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // JPEG at quality 100. Base64.DEFAULT wraps lines, so the resulting string
                    // contains line breaks.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byte_arr = stream.toByteArray();
                    encodedImage = Base64.encodeToString(byte_arr, Base64.DEFAULT);
                    changedPicture = true;
                }
            }
        }

        if (mListener != null) {
            // Status 1 with the new bitmap on success, otherwise 0 with a null bitmap. The string
            // passed is the newest successful encoding in both cases.
            mListener.onCameraPictureCaptured(pictureCaptured?1:0, bmp, encodedImage);
        }
    }

    public String getEncodedPicture() {
        return encodedImage;
    }

    public void takePicture() {
        dispatchTakePictureIntent(CAMERA_PIC_REQUEST);
    }

    private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Builds a name in the pattern MSTOP_yyyyMMdd_HHmmss.jpg, used only as the MediaStore
        // title.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "MSTOP_"+timeStamp+".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, imageFileName);

        // Inserting an empty row reserves a Uri, and EXTRA_OUTPUT asks the camera app to write the
        // full-size image there.
        mCapturedImageURI = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File imageFile = new File(imagePath);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        mActivity.startActivityForResult(takePictureIntent, actionCode);
    }
}
