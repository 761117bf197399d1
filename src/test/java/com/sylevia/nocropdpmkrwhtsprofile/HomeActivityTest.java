/*
 * Walks the launcher screen. The gallery button asks the system picker for an image. The picked
 * result is decoded into CropPhotoActivity.currentBitmap before the crop screen starts. The other
 * two buttons open the creations and privacy screens.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DecodingMediaShadow.class)
public class HomeActivityTest {

    @Test
    public void launcherPicksPhotoForCropScreenAndOpensOtherScreens() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);

        home.findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        File png = TestUtil.writeBitmap(new File(home.getCacheDir(), "picked.png"), TestUtil.redBlue(30, 20),
                Bitmap.CompressFormat.PNG);
        // Feeds the picker's answer back as a file URI. DecodingMediaShadow decodes it, so the
        // 30-pixel width shows the real file was read.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CropPhotoActivity.class.getName(), crop.getComponent().getClassName());
        // The crop intent carries isFromHome, and the picture is already in the static field
        // before that screen starts.
        assertTrue(crop.getBooleanExtra("isFromHome", false));
        assertEquals(30, CropPhotoActivity.currentBitmap.getWidth());

        home.findViewById(R.id.btnMyCreation).performClick();
        assertEquals(MyCreationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btnPrivacy).performClick();
        assertEquals(PrivacyActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
