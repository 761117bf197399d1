/*
 * Shows the jpg and png images saved in a folder named after the app on external storage as a
 * two-column grid. The user can pick several and delete them, or tap one to open it in
 * PreviewActivity. loadPhotos runs on every start: it scans the folder off the main thread, then
 * swaps in two index-aligned lists, one path and one selection flag per image. The adapter, the
 * toolbar listener and updateSelectAllIcon all read those lists and selectedCount. Selection mode
 * is simply the second toolbar being visible, and each row copies that visibility when it is
 * bound.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sylevia.nocropdpmkrwhtsprofile.other.BaseActivity;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyCreationActivity extends BaseActivity
{
    /**
     * Image paths in display order; index i here matches index i in selectedFlags, and each load
     * replaces both lists together.
     */
    ArrayList<String> photoPaths;
    /**
     * One flag per path, true when that row is picked for deletion.
     */
    ArrayList<Boolean> selectedFlags;
    /**
     * Number of true flags, kept by hand rather than counted; updateSelectAllIcon compares it with
     * the list size.
     */
    int selectedCount = 0;

    RecyclerView creationList;
    TextView emptyText;
    CreationAdapter adapter;
    ImageView backButton, selectButton, deleteAllIcon, selectAllIcon, cancelButton;
    /**
     * defaultBar and selectionBar take turns being visible; the rest of the class treats
     * selectionBar being VISIBLE as selection mode.
     */
    LinearLayout defaultBar, selectionBar;
    private AdView bannerAd;

    @Override
    public void onBackPressed()
    {
        // In selection mode Back only leaves that mode, by running the cancel button's handler,
        // instead of closing the screen.
        if (selectionBar.getVisibility() == View.VISIBLE)
        {
            cancelButton.callOnClick();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_creation);

        // The banner is built from an id in resources, placed in its container and then asked to
        // load; onDestroy releases it.
        bannerAd = new AdView(this, getResources().getString(R.string.banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(bannerAd);
        bannerAd.loadAd();

        backButton = findViewById(R.id.ivBack);
        selectButton = findViewById(R.id.ivSelect);
        creationList = findViewById(R.id.rcMyCreation);
        emptyText = findViewById(R.id.tvEmpty);
        defaultBar = findViewById(R.id.ll1);
        selectionBar = findViewById(R.id.ll2);
        cancelButton = findViewById(R.id.ivBack2);
        selectAllIcon = findViewById(R.id.ivSelectAll);
        deleteAllIcon = findViewById(R.id.ivDeleteAll);

        // Each button gets its own listener instance, but every instance branches on which view
        // was clicked, so one chain in createClickListener handles all five.
        backButton.setOnClickListener(createClickListener());
        selectButton.setOnClickListener(createClickListener());
        cancelButton.setOnClickListener(createClickListener());
        selectAllIcon.setOnClickListener(createClickListener());
        deleteAllIcon.setOnClickListener(createClickListener());
    }

    @Override
    protected void onDestroy()
    {
        if (bannerAd != null)
        {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reloading on each start means a photo deleted in PreviewActivity is gone from the grid
        // when the user comes back.
        loadPhotos();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadPhotos()
    {
        // The disk scan runs in the background; the pre and post steps run on the main thread and
        // own the dialog and the views.
        new AsyncTask<Void, Void, Void>()
        {
            // Stays null if the activity was already finishing, which onPostExecute checks before
            // dismissing.
            ProgressDialog progressDialog = null;
            ArrayList<String> newPaths = new ArrayList<>();
            ArrayList<Boolean> newFlags = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params)
            {
                // New lists are filled here and replace both fields in onPostExecute. The adapter
                // and the click handlers read the fields each time, so they see the new lists once
                // this finishes.
                String path = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_name);
                File appDir = new File(path);
                if (appDir.exists())
                {
                    for (String fName : appDir.list())
                    {
                        File file = new File(appDir.getPath() + "/" + fName);
                        // A plain case-sensitive suffix match without the dot, so photo.JPG is
                        // skipped and any name ending in jpg or png is kept; each kept path gets a
                        // false flag at the same index.
                        if (file.getName().endsWith("jpg") || file.getName().endsWith("png"))
                        {
                            newPaths.add(file.getPath());
                            newFlags.add(false);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute()
            {
                if (!isFinishing())
                {
                    // A non-cancelable dialog covers the screen until the scan ends.
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Please wait");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }

            @Override
            protected void onPostExecute(Void unused)
            {
                super.onPostExecute(unused);

                if (progressDialog != null)
                {
                    if (progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                }
                photoPaths = newPaths;
                selectedFlags = newFlags;
                // Every new flag is false, so the selection count and icon start over too.
                selectedCount = 0;
                updateSelectAllIcon();
                // Newest photos first
                Collections.sort(photoPaths, new Comparator<String>()
                {
                    @Override
                    public int compare(String path1, String path2)
                    {
                        // Descending by lastModified: a file changed at 200 sorts before one at
                        // 100 because compare returns -1. Sorting only the paths keeps the lists
                        // aligned, since every flag is still false here.
                        File file1 = new File(path1);
                        File file2 = new File(path2);
                        if (file1.lastModified() > file2.lastModified()) return -1;
                        if (file1.lastModified() < file2.lastModified()) return 1;
                        return 0;
                    }
                });

                // A fresh two-column layout manager and adapter are set on every load, so the grid
                // is rebuilt from the new lists.
                creationList.setLayoutManager(new GridLayoutManager(context, 2));
                adapter = new CreationAdapter();
                creationList.setAdapter(adapter);

                // With no images the select button is hidden and disabled and the empty text
                // replaces the grid, so selection mode can't be entered on an empty list.
                if (photoPaths.size() > 0)
                {
                    selectButton.setVisibility(View.VISIBLE);
                    selectButton.setEnabled(true);
                    creationList.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                }
                else
                {
                    selectButton.setVisibility(View.INVISIBLE);
                    selectButton.setEnabled(false);
                    creationList.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    private View.OnClickListener createClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back, delete and unknown views return early; only the select, cancel and
                // select-all branches fall through to the notify at the end.
                if (v == backButton)
                {
                    onBackPressed();
                    return;
                }
                else if (v == selectButton)
                {
                    // Entering selection mode swaps the toolbars and resets the count; the final
                    // notify makes each row rebind and show its overlay and check icon.
                    defaultBar.setVisibility(View.GONE);
                    selectionBar.setVisibility(View.VISIBLE);
                    selectedCount = 0;
                    updateSelectAllIcon();
                }
                else if (v == cancelButton)
                {
                    selectionBar.setVisibility(View.GONE);
                    defaultBar.setVisibility(View.VISIBLE);
                    // Leaving selection mode resets the select-all icon by hand and clears every
                    // flag, so the next entry starts with nothing picked.
                    selectAllIcon.setTag("0");
                    selectAllIcon.setImageResource(R.drawable.ic_chk_empty);
                    for (int i=0; i<selectedFlags.size(); i++)
                    {
                        selectedFlags.set(i, false);
                    }
                }
                else if (v == selectAllIcon)
                {
                    // Tag "0" means not everything is picked, so the tap selects all; "1" means
                    // all are picked, so it clears all. Example with 3 images and 1 picked: the
                    // tag is "0", the count becomes 3 and every flag turns true.
                    if (selectAllIcon.getTag().toString().equals("0"))
                    {
                        selectedCount = photoPaths.size();
                    }
                    else
                    {
                        selectedCount = 0;
                    }
                    for (int i=0; i<selectedFlags.size(); i++)
                    {
                        // The tag is read for each flag before updateSelectAllIcon changes it, so
                        // every flag follows the same decision as the count above.
                        selectedFlags.set(i, selectAllIcon.getTag().toString().equals("0"));
                    }
                    updateSelectAllIcon();
                }
                else if (v == deleteAllIcon)
                {
                    // Looks for any true flag rather than relying on selectedCount; with none
                    // picked only a toast appears and no dialog opens.
                    boolean noneSelected = true;
                    for (Boolean flag : selectedFlags)
                    {
                        if (flag)
                        {
                            noneSelected = false;
                            break;
                        }
                    }
                    if (!noneSelected)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Are you sure you want to delete selected photo?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Each picked file is removed from disk and then from the media
                                // store, where the row is matched on the DATA column.
                                for (int i=0; i<selectedFlags.size(); i++)
                                {
                                    if (selectedFlags.get(i))
                                    {
                                        File fileDelete = new File(photoPaths.get(i));
                                        if (fileDelete.exists())
                                        {
                                            fileDelete.delete();
                                            // Remove the media store entry, retrying with the absolute path if needed
                                            ContentResolver resolver = getContentResolver();
                                            String canonicalPath;
                                            try
                                            {
                                                canonicalPath = fileDelete.getCanonicalPath();
                                            }
                                            catch (IOException e)
                                            {
                                                canonicalPath = fileDelete.getAbsolutePath();
                                            }
                                            Uri uri = MediaStore.Files.getContentUri("external");
                                            // The second delete runs only when this one removed no
                                            // rows and the absolute path differs from the
                                            // canonical one; when getCanonicalPath threw, both are
                                            // the absolute path and no second delete is sent.
                                            int result = resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
                                            if (result == 0)
                                            {
                                                String absolutePath = fileDelete.getAbsolutePath();
                                                if (!absolutePath.equals(canonicalPath))
                                                {
                                                    resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
                                                }
                                            }
                                        }
                                    }
                                }
                                // The lists are emptied and the adapter notified first, so no row
                                // still points at a deleted file. Cancel then leaves selection
                                // mode and finds no flags to clear, and loadPhotos rebuilds both
                                // lists from disk.
                                photoPaths.clear();
                                selectedFlags.clear();
                                adapter.notifyDataSetChanged();
                                selectButton.setVisibility(View.INVISIBLE);
                                selectButton.setEnabled(false);
                                cancelButton.callOnClick();
                                Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show();
                                loadPhotos();
                            }
                        });
                        builder.setNegativeButton("No", null);
                        builder.show();
                        return;
                    }
                    else
                    {
                        Toast.makeText(context, "Please select photo", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else
                {
                    return;
                }
                // Every row rebinds so its overlay, check icon and flag match the new mode or
                // selection.
                adapter.notifyDataSetChanged();
            }
        };
    }

    private void updateSelectAllIcon()
    {
        // All picked gives tag "1" and a filled icon; otherwise "0" and an empty one. Example: 2
        // of 3 picked gives "0". With an empty list both sides are 0, so the icon shows filled.
        if (selectedCount == selectedFlags.size())
        {
            selectAllIcon.setTag("1");
            selectAllIcon.setImageResource(R.drawable.ic_chk_fill);
        }
        else
        {
            selectAllIcon.setTag("0");
            selectAllIcon.setImageResource(R.drawable.ic_chk_empty);
        }
    }

    /**
     * Binds photoPaths and selectedFlags into grid rows by position; it reads the activity's
     * fields on every call, so it always sees the lists loadPhotos last assigned.
     */
    private class CreationAdapter extends RecyclerView.Adapter<CreationAdapter.CreationViewHolder>
    {
        @Override
        public CreationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new CreationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_creation, null));
        }

        @Override
        public void onBindViewHolder(final CreationViewHolder holder, final int position)
        {
            // Glide loads the image from its file path into the photo view.
            Glide.with(context)
                    .load(photoPaths.get(position))
                    .into(holder.photoView);

            // The overlay and check icon copy the selection bar's visibility, so they appear only
            // while selection mode is on.
            holder.selectOverlay.setVisibility(selectionBar.getVisibility());
            holder.checkIcon.setVisibility(selectionBar.getVisibility());
            holder.checkIcon.setImageResource(selectedFlags.get(position) ? R.drawable.ic_chk_fill : R.drawable.ic_chk_empty);

            holder.clickArea.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The check icon is only visible in selection mode, so there a row tap toggles
                    // the check; otherwise the tap opens the image in PreviewActivity with its
                    // path.
                    if (holder.checkIcon.getVisibility() == View.VISIBLE)
                    {
                        holder.checkIcon.callOnClick();
                    }
                    else
                    {
                        Intent intent = new Intent(context, PreviewActivity.class);
                        intent.putExtra("path", photoPaths.get(position));
                        startActivity(intent);
                    }
                }
            });

            holder.checkIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Toggling the flag moves the count by one in the matching direction. Example
                    // with 3 images and 2 picked: picking the third makes the count 3, equal to
                    // the size, so the select-all icon turns filled.
                    selectedFlags.set(position, !selectedFlags.get(position));
                    selectedCount = selectedFlags.get(position) ? selectedCount + 1 : selectedCount - 1;
                    updateSelectAllIcon();
                    // A full notify redraws every row so the tapped check icon shows its new
                    // state.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            // Reads photoPaths on each call; the adapter is only created after that field has been
            // assigned.
            return photoPaths.size();
        }

        /**
         * Holds a row's four image views: the photo, the check icon, the tap target and the
         * overlay shown in selection mode.
         */
        private class CreationViewHolder extends RecyclerView.ViewHolder
        {
            ImageView photoView, checkIcon, clickArea, selectOverlay;
            public CreationViewHolder(View itemView)
            {
                super(itemView);

                photoView = itemView.findViewById(R.id.iv1);
                checkIcon = itemView.findViewById(R.id.ivChk);
                clickArea = itemView.findViewById(R.id.iv2);
                selectOverlay = itemView.findViewById(R.id.iv3);
            }
        }
    }
}
