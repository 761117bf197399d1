/*
 * Covers the preview screen for one saved picture passed in by path. It checks showing the
 * picture, sharing through a chooser, and deleting with confirmation plus media-store cleanup. It
 * also checks sending the picture as a profile photo or message to a messenger package, preferring
 * com.whatsapp.w4b when both packages are installed.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.clickDialogButton;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.dialogMessage;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.redBlue;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.writeBitmap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {

    /**
     * Named like the editor's output files: IMG- followed by digits.
     */
    private final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG-1.png");

    private PreviewActivity open(boolean isEditor) throws Exception {
        // The picture is 40x30, so the shown bitmap's width identifies this file.
        writeBitmap(file, redBlue(40, 30), Bitmap.CompressFormat.PNG);
        Intent intent = new Intent().putExtra("path", file.getPath()).putExtra("isEditor", isEditor);
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers an installed package, so the activity's package checks find it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void showsTheFileAndSharesItThroughAChooser() throws Exception {
        PreviewActivity preview = open(false);
        assertEquals(40, ((BitmapDrawable) preview.previewImage.getDrawable()).getBitmap().getWidth());

        preview.shareIcon.performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The share text includes the app's package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(preview.getPackageName()));

        preview.backButton.performClick();
        // The back button only closes the screen and starts nothing.
        assertNull(shadowOf(preview).getNextStartedActivity());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndGoesToMyCreations() throws Exception {
        // No media provider: the resolver records the media store cleanup.
        ShadowContentResolver.registerProviderInternal("media", null);
        // isEditor is set, the way the editor opens this screen.
        PreviewActivity preview = open(true);
        preview.deleteButton.performClick();
        assertEquals("Are you sure you want to delete?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        ShadowContentResolver.DeleteStatement cleanup = shadowOf(preview.getContentResolver()).getDeleteStatements().get(0);
        // The file's media-store entry is removed by a delete on the external Files URI, with the
        // file's canonical path as the selection argument.
        assertEquals(MediaStore.Files.getContentUri("external"), cleanup.getUri());
        assertEquals(file.getCanonicalPath(), cleanup.getSelectionArgs()[0]);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // After deleting, the screen goes to the creations list and closes.
        assertEquals(MyCreationActivity.class.getName(),
                shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void profilePhotoAndMessengerShareTryTheBusinessPackageFirst() throws Exception {
        PreviewActivity preview = open(false);
        preview.setDpButton.performClick();
        // With neither package installed, setting the profile photo shows a toast and sharing
        // starts nothing.
        assertEquals("Whatsapp not installed", ShadowToast.getTextOfLatestToast());
        preview.shareToWhatsAppButton.performClick();
        assertNull(shadowOf(preview).getNextStartedActivity());

        install("com.whatsapp");
        preview.setDpButton.performClick();
        Intent attach = shadowOf(preview).getNextStartedActivity();
        // The profile photo goes out as ACTION_ATTACH_DATA with the file URI, addressed to the
        // installed package.
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(Uri.fromFile(file), attach.getData());
        assertEquals("com.whatsapp", attach.getPackage());

        install("com.whatsapp.w4b");
        // Once com.whatsapp.w4b is installed as well, it is chosen for both the profile photo and
        // the chooser's send intent.
        preview.setDpButton.performClick();
        assertEquals("com.whatsapp.w4b", shadowOf(preview).getNextStartedActivity().getPackage());
        preview.shareToWhatsAppButton.performClick();
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp.w4b", send.getPackage());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
