/*
 * Runs one extraction through AsyncTask. onPreExecute shows a progress dialog that cannot be
 * cancelled; doInBackground copies every entry of the asset zip to the same relative path under
 * the activity's baseDir, overwriting existing files. onPostExecute then closes the dialog and
 * reports true or false to the listener, which must not be null.
 */
package com.sylevia.nocropdpmkrwhtsprofile.other;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips assets/&lt;assetName&gt; into the activity's baseDir behind a "Please wait" dialog, then
 * tells the listener on the UI thread whether it worked.
 */
public class DataExtractTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnDataExtractedListener {
        void onDataExtracted(boolean status);
    }

    @SuppressLint("StaticFieldLeak")
    private final BaseActivity activity;
    private final String assetName;
    private final OnDataExtractedListener listener;
    private ProgressDialog progressDialog;

    public DataExtractTask(BaseActivity activity, String assetName, OnDataExtractedListener listener) {
        this.activity = activity;
        this.assetName = assetName;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        byte[] buffer = new byte[8192];
        // try-with-resources closes the asset stream both on success and on any IOException.
        try (ZipInputStream zip = new ZipInputStream(activity.getAssets().open(assetName))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Entry names are used as paths relative to baseDir.
                File file = new File(activity.baseDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Creates the parent folders for files whose directory entry comes later or is
                // absent from the zip.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // zip.read returns only the current entry's data and stops at its end, so each
                    // file gets just its own bytes.
                    for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Any read or write failure stops the extraction; files already written stay in place.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean status) {
        // Runs on the UI thread, so the dialog is gone before the listener is told.
        progressDialog.dismiss();
        listener.onDataExtracted(status);
    }
}
