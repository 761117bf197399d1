/*
 * Tests the gallery of saved pictures in the "Square Profile Photo" folder of external storage. It
 * covers listing newest first in a two-column grid, the empty state, reloading when the screen
 * returns, and select mode with select-all, toggling and deleting. The list loads in the
 * background, so tests wait on the adapter or the path list before checking views.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.clickDialogButton;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.dialogMessage;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.idleUntil;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.redBlue;
import static com.sylevia.nocropdpmkrwhtsprofile.TestUtil.writeBitmap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyCreationActivityTest {

    private final File folder = new File(Environment.getExternalStorageDirectory(), "Square Profile Photo");

    private MyCreationActivity open() throws Exception {
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        // The adapter is set only after the background listing finishes.
        idleUntil(() -> activity.adapter != null);
        return activity;
    }

    private File picture(String name, long modified) throws Exception {
        File file = writeBitmap(new File(folder, name), redBlue(8, 8), Bitmap.CompressFormat.PNG);
        // The modification time set here is the order the screen sorts by.
        file.setLastModified(modified);
        return file;
    }

    private View item(MyCreationActivity activity, int position) {
        // Idling the main looper lets the RecyclerView lay out its children, so the requested
        // position exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.creationList.getChildAt(position).findViewById(R.id.iv2);
    }

    @Test
    public void listsPicturesNewestFirstInTwoColumnsAndOpensPreview() throws Exception {
        File oldest = picture("a.png", 1000000);
        File newest = picture("b.jpg", 3000000);
        File middle = picture("c.png", 2000000);
        // A non-image file in the folder is left out of the list.
        assertTrue(new File(folder, "notes.txt").createNewFile());
        MyCreationActivity activity = open();
        // Sorted by modification time, newest first, whatever the names: b (3000000), then c
        // (2000000), then a (1000000).
        assertEquals(Arrays.asList(newest.getPath(), middle.getPath(), oldest.getPath()), activity.photoPaths);
        assertEquals(2, ((GridLayoutManager) activity.creationList.getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, activity.emptyText.getVisibility());

        item(activity, 1).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(middle.getPath(), preview.getStringExtra("path"));
    }

    @Test
    public void returningKeepsTheShownListUntilTheReloadIsDone() throws Exception {
        picture("a.png", 1000000);
        ActivityController<MyCreationActivity> controller = Robolectric.buildActivity(MyCreationActivity.class).setup();
        MyCreationActivity activity = controller.get();
        idleUntil(() -> activity.adapter != null);
        picture("b.png", 2000000);
        // Captures AsyncTask work instead of running it, so the test decides when the reload runs.
        List<Runnable> reloads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(reloads::add);
        // Returning to the screen starts a reload. Running its captured work here shows the
        // adapter keeps the old single item until the result is delivered on the main looper.
        controller.pause().stop().restart();
        reloads.get(0).run();
        assertEquals(1, activity.creationList.getAdapter().getItemCount());
        idleUntil(() -> activity.creationList.getAdapter().getItemCount() == 2);
    }

    @Test
    public void emptyFolderShowsTheEmptyText() throws Exception {
        MyCreationActivity activity = open();
        assertEquals(View.VISIBLE, activity.emptyText.getVisibility());
        assertEquals(View.INVISIBLE, activity.selectButton.getVisibility());
    }

    @Test
    public void selectModeTogglesSelectsAllAndDeletesTheSelected() throws Exception {
        // With no media provider registered, deletions against it are only recorded by the
        // resolver.
        ShadowContentResolver.registerProviderInternal("media", null);
        File first = picture("a.png", 2000000);
        File second = picture("b.png", 1000000);
        MyCreationActivity activity = open();

        activity.selectButton.performClick();
        assertEquals(View.VISIBLE, activity.selectionBar.getVisibility());
        item(activity, 0);
        assertEquals(View.VISIBLE, activity.creationList.getChildAt(0).findViewById(R.id.ivChk).getVisibility());
        // Delete with nothing selected only shows a toast.
        activity.deleteAllIcon.performClick();
        assertEquals("Please select photo", ShadowToast.getTextOfLatestToast());

        // Select all sets every flag and tags the icon "1". Deselecting one item drops the tag to
        // "0", and reselecting it restores "1".
        activity.selectAllIcon.performClick();
        assertEquals(Arrays.asList(true, true), activity.selectedFlags);
        assertEquals("1", activity.selectAllIcon.getTag());
        item(activity, 1).performClick();
        assertEquals(Arrays.asList(true, false), activity.selectedFlags);
        assertEquals("0", activity.selectAllIcon.getTag());
        item(activity, 1).performClick();
        assertEquals("1", activity.selectAllIcon.getTag());
        // The third click deselects the second picture, leaving only the first selected.
        item(activity, 1).performClick();

        activity.deleteAllIcon.performClick();
        assertEquals("Are you sure you want to delete selected photo?", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists());
        assertTrue(second.exists());
        // After the delete, the list reloads to the one remaining picture and the screen leaves
        // select mode.
        idleUntil(() -> activity.photoPaths.size() == 1);
        assertEquals(View.VISIBLE, activity.defaultBar.getVisibility());

        // Back leaves select mode before the screen.
        activity.selectButton.performClick();
        // In select mode Back only leaves that mode; a second Back closes the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.selectionBar.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
