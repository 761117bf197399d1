/*
 * Runs the start screen: the gallery button sends the user to the system image picker, and the
 * other two buttons open their own screens. When the picker returns a picture, it is decoded into
 * the static CropPhotoActivity.currentBitmap and turned upright when its URI resolves to a file
 * path. The crop screen is then started with isFromHome set. A cancelled result, or a result for
 * another request, starts nothing.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.sylevia.nocropdpmkrwhtsprofile.other.BaseActivity;

import java.io.IOException;

/**
 * The launcher: picks a photo from the gallery for the crop screen, and opens My creations and
 * the privacy page.
 */
public class HomeActivity extends BaseActivity {

    /**
     * Request code that ties the picker's answer back to onActivityResult.
     */
    private static final int PICK_IMAGE = 1;

    View galleryButton, myCreationButton, privacyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        galleryButton = findViewById(R.id.btnGallery);
        myCreationButton = findViewById(R.id.btnMyCreation);
        privacyButton = findViewById(R.id.btnPrivacy);

        // Each call makes a new listener, but every one branches on which of the three field views
        // was clicked. The fields must therefore be assigned first, as above.
        galleryButton.setOnClickListener(createClickListener());
        myCreationButton.setOnClickListener(createClickListener());
        privacyButton.setOnClickListener(createClickListener());
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == galleryButton) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, PICK_IMAGE);
                } else if (v == myCreationButton) {
                    startActivity(new Intent(activity, MyCreationActivity.class));
                } else if (v == privacyButton) {
                    startActivity(new Intent(activity, PrivacyActivity.class));
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns without opening the crop screen when the result belongs to another request, was
        // cancelled, or carries no intent.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) return;

        // Read and turned upright as the crop screen does for a shared image; a file that cannot
        // be read leaves no bitmap, and the crop screen says it is not supported.
        Uri imageUri = data.getData();
        try {
            CropPhotoActivity.currentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
            // ExifInterface needs a real file path, so a URI that resolves to none keeps the
            // bitmap exactly as decoded.
            if (getPathFromUri(imageUri) != null)
                CropPhotoActivity.currentBitmap = correctOrientation(CropPhotoActivity.currentBitmap, imageUri);
        } catch (IOException e) {
            e.printStackTrace();
            CropPhotoActivity.currentBitmap = null;
        }
        // The bitmap reaches the crop screen through the static field, not the intent; only the
        // isFromHome flag travels as an extra.
        Intent intent = new Intent(activity, CropPhotoActivity.class);
        intent.putExtra("isFromHome", true);
        startActivity(intent);
    }
}
