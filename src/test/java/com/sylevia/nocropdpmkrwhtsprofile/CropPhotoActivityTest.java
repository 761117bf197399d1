/*
 * Drives the crop screen through a shared image: upright loading by EXIF orientation, the storage
 * permission flow and its dialogs, the rotate and aspect-ratio buttons, and Done, which extracts
 * data once and then opens the editor. The activity keeps the working picture in the static
 * CropPhotoActivity.currentBitmap, which the tests read after each step. DecodingMediaShadow makes
 * MediaStore decode the real file, so pixel colours can be checked.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.clickDialogButton;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.dialogMessage;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.idleUntil;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.latestDialog;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.redBlue;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.writeBitmap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DecodingMediaShadow.class)
public class CropPhotoActivityTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Shares the file the way another app would: ACTION_SEND, an image type and the file URI in
     * EXTRA_STREAM. It then idles until cropPending clears, so the picture has loaded or failed
     * before the test looks.
     */
    private CropPhotoActivity share(File file) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        CropPhotoActivity activity = Robolectric.buildActivity(CropPhotoActivity.class, intent).setup().get();
        idleUntil(() -> !activity.cropPending);
        return activity;
    }

    private File picture() throws Exception {
        // A 300x200 picture, red on its left half and blue on its right, cached under one fixed
        // name so later calls overwrite it.
        return writeBitmap(new File(app.getCacheDir(), "shared.png"), redBlue(300, 200), Bitmap.CompressFormat.PNG);
    }

    /**
     * The thresholds are loose because JPEG compression and resampling shift the exact colours.
     */
    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void sharedImageLoadsUprightByItsExifOrientation() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        File jpeg = writeBitmap(new File(app.getCacheDir(), "turned.jpg"), redBlue(60, 30), Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // ROTATE_90 tags a 60x30 image as needing a quarter clockwise turn, so the upright load is
        // 30 wide and 60 tall.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        share(jpeg);
        Bitmap loaded = CropPhotoActivity.currentBitmap;
        assertTrue(loaded.getHeight() > loaded.getWidth());
        // Turned clockwise: the left (red) half is now on top.
        assertTrue(isRed(loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 4)));
        assertFalse(isRed(loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() * 3 / 4)));
    }

    @Test
    public void permissionIsAskedWithCode51AndDenialOffersRetryOrSettings() throws Exception {
        // No permission is granted here, so loading the share makes the activity ask for storage.
        CropPhotoActivity activity = share(picture());
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(51, request.requestCode);
        String[] permissions = {STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // With a rationale to show, a denial opens the "Permission Denied" dialog. Its positive
        // button asks again, again with code 51.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onRequestPermissionsResult(51, permissions, denied);
        assertEquals("Permission Denied",
                ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(request, shadow.getLastRequestedPermission());
        assertEquals(51, shadow.getLastRequestedPermission().requestCode);

        // Without a rationale the permission can no longer be asked for, so the denial opens this
        // app's details page in Settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        activity.onRequestPermissionsResult(51, permissions, denied);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(51, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant loads the shared picture.
        assertNotNull(CropPhotoActivity.currentBitmap);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onRequestPermissionsResult(51, permissions, denied);
        // The negative button of the denial dialog closes the screen.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotateRatiosAndDoneExtractingDataOnce() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        CropPhotoActivity activity = share(picture());
        Bitmap loaded = CropPhotoActivity.currentBitmap;
        // 300 / 200 = 1.5, with 0.02 slack for resampling on load.
        assertEquals(300f / 200, (float) loaded.getWidth() / loaded.getHeight(), 0.02);

        activity.rotateButton.performClick();
        // Each rotate is a quarter turn. One swaps width and height; four in all return to 300x200
        // with red on the left again.
        assertEquals(loaded.getHeight(), CropPhotoActivity.currentBitmap.getWidth());
        for (int i = 0; i < 3; i++) activity.rotateButton.performClick();
        Bitmap restored = CropPhotoActivity.currentBitmap;
        assertEquals(loaded.getWidth(), restored.getWidth());
        // Pixels two or three in from the edges are sampled, clear of edge blending.
        assertTrue(isRed(restored.getPixel(2, restored.getHeight() / 2)));
        assertFalse(isRed(restored.getPixel(restored.getWidth() - 3, restored.getHeight() / 2)));

        int[] ids = {R.id.btnFree, R.id.btn1_1, R.id.btn3_4, R.id.btn4_3, R.id.btn9_16, R.id.btn16_9};
        for (int id : ids) {
            // The ratio buttons are exclusive: after each click only the clicked one is tagged "1"
            // and every other "0".
            activity.findViewById(id).performClick();
            for (int other : ids)
                assertEquals(other == id ? "1" : "0", activity.findViewById(other).getTag());
        }
        activity.findViewById(R.id.btn1_1).performClick();
        // With 1:1 chosen, Done crops the picture square.
        activity.doneButton.performClick();
        assertEquals(CropPhotoActivity.currentBitmap.getWidth(), CropPhotoActivity.currentBitmap.getHeight());

        // The first Done extracts the data, then opens the editor.
        assertFalse(activity.isDataAvailable());
        idleUntil(() -> activity.isFinishing());
        assertTrue(activity.isDataAvailable());
        assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Later Dones open it at once.
        CropPhotoActivity again = share(picture());
        again.doneButton.performClick();
        assertTrue(again.isFinishing());
        assertEquals(EditorActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedExtractionStaysWithDataMissing() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        CropPhotoActivity activity = share(picture());
        // A file where the data folder should be: nothing can be extracted into it.
        activity.baseDir = picture();
        // Done tries to extract, fails, shows a "Data missing" toast and leaves the screen open.
        activity.doneButton.performClick();
        idleUntil(() -> "Data missing".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreadableFileIsNotSupportedAndCloses() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        File text = new File(app.getCacheDir(), "notes.png");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a picture");
        }
        // Bytes that are not an image decode to nothing, so the activity shows the not-supported
        // dialog. Its positive button closes the screen.
        CropPhotoActivity activity = share(text);
        assertEquals("Selected file not support.", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
