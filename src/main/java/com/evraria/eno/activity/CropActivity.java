/*
 * Shows an image for cropping at a fixed aspect ratio, allows 90° rotations, and on confirm saves
 * the cropped bitmap as a PNG in the cache directory. The saved path is returned to the caller.
 * The image comes from a file path extra, or from a content URI when no path is given; either way
 * it is decoded bounded by the screen size. SaveTask does the compression and write off the UI
 * thread, then sets RESULT_OK with the path under "data" only if the write succeeded. Cancel
 * finishes with no result set.
 */
package com.evraria.eno.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evraria.eno.R;
import com.evraria.eno.common.BitmapUtil;
import com.evraria.eno.common.Constants;
import com.evraria.eno.common.FileUtils;
import com.evraria.eno.common.Settings;
import com.evraria.eno.view.MyProgressDialog;
import com.evraria.eno.view.OnSingleClickListener;
import com.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class CropActivity extends BaseActivity {
    private static final int ROTATE_NINETY_DEGREES = 90;
    private Button mCancelButton;
    private Button mConfimButton;
    private Button mRotateButton;
    private CropImageView mCropImageView;

    private String mImagePath;
    private int mAspectRatioX;
    private int mAspectRatioY;
    private Uri mImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_layout);
        mImageUri = getIntent().getParcelableExtra(Constants.INTENT_IMAGE_URI);
        mImagePath = getIntent().getStringExtra(Constants.INTENT_IMAGE_PATH);
        // Missing ratio extras default to 0.
        mAspectRatioX = getIntent().getIntExtra(Constants.INTENT_CROP_X, 0);
        mAspectRatioY = getIntent().getIntExtra(Constants.INTENT_CROP_Y, 0);
        mCropImageView = (CropImageView) findViewById(R.id.cropImageView);
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setAspectRatio(mAspectRatioX, mAspectRatioY);
        // A path extra takes precedence over a URI when both are supplied.
        if (mImagePath != null) {
            Bitmap bitmap = BitmapUtil.getBitmapFromFile(new File(mImagePath), Settings.P_WIDTH, Settings.P_HEIGHT);
            mCropImageView.setImageBitmap(bitmap);
        } else if (mImageUri != null) {
            String path = BitmapUtil.getPath(this, mImageUri);
            Bitmap bitmap = BitmapUtil.getBitmapFromFile(new File(path), Settings.P_WIDTH, Settings.P_HEIGHT);
            mCropImageView.setImageBitmap(bitmap);
        }
        findView();

        setListener();
    }

    private void findView() {
        mCancelButton = (Button) findViewById(R.id.btn_cancel);
        mRotateButton = (Button) findViewById(R.id.btn_rotate);
        mConfimButton = (Button) findViewById(R.id.btn_save);

    }

    private void setListener() {
        mCancelButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                finish();
            }
        });

        mRotateButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Each tap rotates a further 90° from the current orientation.
                mCropImageView.rotateImage(ROTATE_NINETY_DEGREES);

            }
        });

        mConfimButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                new SaveTask().execute();

            }
        });
    }

    /**
     * Inner task tied to this activity; it reads the crop view and finishes the activity when
     * done.
     */
    class SaveTask extends AsyncTask<Void, Void, Void> {
        MyProgressDialog myProgressDialog;
        /**
         * Fixed when the task is created, and null once the save fails. The millisecond timestamp
         * gives each save its own file name.
         */
        String path = Settings.CACHE_PATH + File.separator + System.currentTimeMillis() + ".png";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = MyProgressDialog.createDialog(CropActivity.this);
            myProgressDialog.setMessage(R.string.saving);
            myProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap bitmap = mCropImageView.getCroppedImage();
                // compress and produce
                bitmap.compress(CompressFormat.PNG, 0, stream);
                File file = new File(path);
                byte[] bytes = stream.toByteArray();
                FileUtils.saveBytesToFile(bytes, file);
            } catch (Exception e) {
                // Nothing was saved: no path goes back, and the caller sees a cancelled crop.
                path = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog opened in onPreExecute is dismissed before deciding the result.
            myProgressDialog.dismiss();
            if (path != null) {
                Intent intent = new Intent();
                intent.putExtra("data", path);
                setResult(RESULT_OK, intent);
            }
            // finish() runs whether or not the save worked; without setResult the caller gets the
            // default cancelled result.
            finish();
        }
    }
}
