/*
 * Shows a picked photo in a crop view, lets the user rotate it and choose a free or fixed aspect
 * ratio, then passes the cropped bitmap on to the editor screen. The image is loaded only after
 * the crop frame has a measured size. If storage permission is missing at that point, the
 * permission result handler loads it again once the permission is granted. The bitmap in use lives
 * in the static currentBitmap field, which loading, rotating and cropping each overwrite in turn.
 * A banner ad and an interstitial ad are created in onCreate and destroyed in onDestroy.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sylevia.nocropdpmkrwhtsprofile.crop.CropView;
import com.sylevia.nocropdpmkrwhtsprofile.other.BaseActivity;
import com.sylevia.nocropdpmkrwhtsprofile.other.DataExtractTask;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;

import java.io.IOException;

public class CropPhotoActivity extends BaseActivity {

    ImageView backButton;
    ImageView rotateButton;
    ImageView doneButton;

    CropView cropView;
    FrameLayout cropFrame;

    /**
     * Static, so the bitmap outlives this activity instance and can be reached through the class
     * name. It holds the loaded image, then each rotated copy, then the cropped result.
     */
    public static Bitmap currentBitmap;
    private ImageView freeButton;
    private ImageView button1x1;
    private ImageView button3x4;
    private ImageView button4x3;
    private ImageView button9x16;
    private ImageView button16x9;
    /**
     * Starts true and is cleared on the first layout pass. The global layout listener stays
     * registered, so this flag is what keeps later layout passes from calling loadImage again.
     */
    boolean cropPending = true;
    private InterstitialAd interstitialAd;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_photo);

        // The interstitial is requested here so it has time to load before Done is pressed; it is
        // shown only if it has loaded by then.
        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial));
        interstitialAd.loadAd();

        adView = new AdView(this, getResources().getString(R.string.banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);
        adView.loadAd();

        backButton = findViewById(R.id.ivBack);
        rotateButton = findViewById(R.id.ivRotate);
        doneButton = findViewById(R.id.ivDone);

        cropFrame = findViewById(R.id.flCrop);
        cropView = findViewById(R.id.ivCrop);

        freeButton = findViewById(R.id.btnFree);
        button1x1 = findViewById(R.id.btn1_1);
        button3x4 = findViewById(R.id.btn3_4);
        button4x3 = findViewById(R.id.btn4_3);
        button9x16 = findViewById(R.id.btn9_16);
        button16x9 = findViewById(R.id.btn16_9);

        // Each view gets its own listener instance, but every listener picks its branch by
        // comparing the clicked view with these fields, so the fields must be assigned before any
        // click can arrive.
        backButton.setOnClickListener(createClickListener());
        rotateButton.setOnClickListener(createClickListener());
        doneButton.setOnClickListener(createClickListener());

        freeButton.setOnClickListener(createClickListener());
        button1x1.setOnClickListener(createClickListener());
        button3x4.setOnClickListener(createClickListener());
        button4x3.setOnClickListener(createClickListener());
        button9x16.setOnClickListener(createClickListener());
        button16x9.setOnClickListener(createClickListener());

        // The image is loaded once, after the crop frame has been measured.
        cropFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (cropPending) {
                    cropPending = false;
                    loadImage();
                }
            }
        });

    }

    private void loadImage() {
        // Returns without loading when the check fails. onRequestPermissionsResult calls loadImage
        // again for request code 51 once the permission is granted.
        if (!checkAndRequestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 51))
            return;

        // When the extra is true, currentBitmap is used as it already stands. Otherwise the image
        // is read from the EXTRA_STREAM URI of the starting intent.
        if (!getIntent().getBooleanExtra("isFromHome", false)) {
            Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            try {
                currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                // Orientation is corrected only when the URI resolves to a file path. On
                // IOException currentBitmap is cleared, so the scaling below fails into the dialog.
                if (getPathFromUri(imageUri) != null)
                    currentBitmap = correctOrientation(currentBitmap, imageUri);

            } catch (IOException e) {
                e.printStackTrace();
                currentBitmap = null;
            }
        }

        try {
            // This runs after layout, so the frame width and height used for scaling are measured
            // values. Any exception from scaling or display leads to a non-cancelable dialog whose
            // Ok button finishes the activity.
            currentBitmap = scaleToFit(currentBitmap, cropFrame.getWidth(), cropFrame.getHeight());
            cropView.setImageBitmap(currentBitmap);
        } catch (Exception e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Selected file not support.");
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Builds a listener whose branch depends only on which view was clicked. Back, rotate and done
     * are matched first, so the tag check is reached only by the ratio buttons.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == backButton) onBackPressed();
                else if (v == rotateButton) {
                    // Replaces currentBitmap with the result of rotateBitmap called with 90, so
                    // rotations build up across clicks rather than restarting from the original.
                    currentBitmap = rotateBitmap(currentBitmap, 90);
                    cropView.setImageBitmap(currentBitmap);
                } else if (v == doneButton) {
                    // The cropped image replaces currentBitmap before the editor starts, so
                    // anything that reads the field afterwards sees the crop, not the full photo.
                    currentBitmap = cropView.getCroppedImage();
                    // When isDataAvailable is false, navigation waits on extractData and happens
                    // only if extraction succeeds.
                    if (isDataAvailable()) {
                        startActivity(new Intent(activity, EditorActivity.class));
                        // The editor is started first and the interstitial is shown on top of it
                        // only if it has loaded; otherwise the user goes straight on.
                        if (interstitialAd.isAdLoaded()) {
                            interstitialAd.show();
                        }
                        activity.finish();
                    } else extractData();
                } else if (v.getTag().toString().equals("0")) {
                    // All six buttons are reset to tag "0" and their normal images first, and then
                    // only the clicked one is marked, so exactly one ratio appears selected.
                    freeButton.setTag("0");
                    button1x1.setTag("0");
                    button3x4.setTag("0");
                    button4x3.setTag("0");
                    button9x16.setTag("0");
                    button16x9.setTag("0");

                    freeButton.setImageResource(R.drawable.img_free_normal);
                    button1x1.setImageResource(R.drawable.img_1_1_normal);
                    button3x4.setImageResource(R.drawable.img_3_4_normal);
                    button4x3.setImageResource(R.drawable.img_4_3_normal);
                    button9x16.setImageResource(R.drawable.img_9_16_normal);
                    button16x9.setImageResource(R.drawable.img_16_9_normal);

                    v.setTag("1");

                    // Each ratio is applied at once and again after a short delay.
                    if (v == freeButton) {
                        freeButton.setImageResource(R.drawable.img_free_press);
                        cropView.setFixedAspectRatio(false);

                        // The Handler is created on the thread running onClick, the main thread,
                        // so the 10 ms repeat also runs on the main thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cropView.setFixedAspectRatio(false);
                            }
                        }, 10);
                    } else if (v == button1x1) {
                        button1x1.setImageResource(R.drawable.img_1_1_press);
                        cropView.setAspectRatio(1, 1);
                        cropView.setFixedAspectRatio(true);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cropView.setAspectRatio(1, 1);
                                cropView.setFixedAspectRatio(true);
                            }
                        }, 10);
                    } else if (v == button3x4) {
                        button3x4.setImageResource(R.drawable.img_3_4_press);
                        cropView.setAspectRatio(3, 4);
                        cropView.setFixedAspectRatio(true);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cropView.setAspectRatio(3, 4);
                                cropView.setFixedAspectRatio(true);
                            }
                        }, 10);
                    } else if (v == button4x3) {
                        button4x3.setImageResource(R.drawable.img_4_3_press);
                        cropView.setAspectRatio(4, 3);
                        cropView.setFixedAspectRatio(true);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cropView.setAspectRatio(4, 3);
                                cropView.setFixedAspectRatio(true);
                            }
                        }, 10);
                    } else if (v == button9x16) {
                        button9x16.setImageResource(R.drawable.img_9_16_press);
                        // Passes the same two numbers as the 16:9 button, in swapped order.
                        cropView.setAspectRatio(9, 16);
                        cropView.setFixedAspectRatio(true);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cropView.setAspectRatio(9, 16);
                                cropView.setFixedAspectRatio(true);
                            }
                        }, 10);
                    } else if (v == button16x9) {
                        button16x9.setImageResource(R.drawable.img_16_9_press);
                        cropView.setAspectRatio(16, 9);
                        cropView.setFixedAspectRatio(true);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cropView.setAspectRatio(16, 9);
                                cropView.setFixedAspectRatio(true);
                            }
                        }, 10);
                    }
                }
            }
        };
    }

    /**
     * Runs DataExtractTask on data.zip. In its callback, success loads the extracted data, opens
     * the editor and finishes this screen. Failure shows a toast and leaves the activity open, so
     * Done can be pressed again.
     */
    private void extractData() {
        new DataExtractTask(activity, "data.zip",
                new DataExtractTask.OnDataExtractedListener() {
                    @Override
                    public void onDataExtracted(boolean status) {
                        if (status) {
                            loadExtractedData();
                            startActivity(new Intent(activity, EditorActivity.class));
                            activity.finish();
                        } else Toast.makeText(activity, "Data missing", Toast.LENGTH_SHORT).show();
                    }
                }).execute();
    }

    @Override
    protected void onDestroy() {

        // Both ads are destroyed before super.onDestroy. The null checks cover ad fields that were
        // never assigned.
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 51:
                // Any denial shows the dialog; the last result decides whether to load.
                boolean granted = false;
                boolean denied = false;
                String deniedPermission = "";
                // Example: results [DENIED, GRANTED] leave denied and granted both true, so the
                // denial handling runs and the image also loads. Results [GRANTED, DENIED] leave
                // granted false. An empty array, as for an interrupted request, sets neither flag,
                // and nothing happens.
                for (int i = 0; i < grantResults.length; i++) {
                    granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        denied = true;
                        deniedPermission = permissions[i];
                    }
                }
                if (denied) {
                    // Right after a denial, a false answer means the system prompt would not
                    // appear again, so the user is sent to the app settings instead of being asked
                    // again.
                    if (!shouldShowRequestPermissionRationale(deniedPermission)) {
                        openPermissionSettings(activity);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setCancelable(false);
                        builder.setTitle("Permission Denied");
                        builder.setMessage("Without this permission the app is unable to crop photo");
                        builder.setPositiveButton("RE-TRY", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retry requests the same permissions with the same code, so the
                                // answer returns to this method and goes through the same checks.
                                checkAndRequestPermissions(activity, permissions, requestCode);
                            }
                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel closes the activity, since loadImage cannot get past its
                                // permission check without the permission.
                                finish();
                            }
                        });
                        builder.show();
                    }
                }
                if (granted)
                    if (requestCode == 51)
                        loadImage();

                break;
        }
    }
}
