/*
 * Shows one saved image full screen, taking its path from the "path" extra. From there the image
 * can be shared, deleted, or handed to one of two external packages, either to attach or to send,
 * with com.whatsapp.w4b checked before com.whatsapp. Every toolbar button uses the same kind of
 * listener, which branches on the clicked view and reads filePath at click time. A banner and an
 * interstitial ad load when the screen opens. The interstitial is shown on the way out if it is
 * ready, and onDestroy releases both ads.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.sylevia.nocropdpmkrwhtsprofile.other.BaseActivity;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;

public class PreviewActivity extends BaseActivity
{
    ImageView backButton, shareIcon, deleteButton, previewImage, setDpButton, shareToWhatsAppButton;
    /**
     * Path from the launching intent; every action builds its File or Uri from it.
     */
    String filePath;
    private AdView bannerAd;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview);

        // Loading starts as soon as the screen opens, so the ad may be ready by the time
        // onBackPressed checks isAdLoaded.
        interstitialAd = new InterstitialAd(this, getString(R.string.interstitial));
        interstitialAd.loadAd();

        bannerAd = new AdView(this, getResources().getString(R.string.banner), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(bannerAd);
        bannerAd.loadAd();

        backButton = findViewById(R.id.ivBack);
        shareIcon = findViewById(R.id.ivShare);
        deleteButton = findViewById(R.id.ivDelete);
        previewImage = findViewById(R.id.ivPreview);
        setDpButton = findViewById(R.id.btnSet);
        shareToWhatsAppButton = findViewById(R.id.btnShare);

        backButton.setOnClickListener(createClickListener());
        shareIcon.setOnClickListener(createClickListener());
        deleteButton.setOnClickListener(createClickListener());
        setDpButton.setOnClickListener(createClickListener());
        shareToWhatsAppButton.setOnClickListener(createClickListener());

        // decodeFile returns null for a path it can't read or decode, which leaves the preview
        // empty.
        filePath = getIntent().getStringExtra("path");
        previewImage.setImageBitmap(BitmapFactory.decodeFile(filePath));
    }

    @Override
    public void onBackPressed()
    {
        // Only a caller that sets "isEditor" to true gets the creation grid started first.
        // MyCreationActivity passes only "path", so Back from a grid-opened preview just finishes
        // back to the grid.
        if (getIntent().getBooleanExtra("isEditor", false))
        {
            startActivity(new Intent(context, MyCreationActivity.class));
        }
        // The ad is shown only if it has finished loading; either way the activity finishes, so
        // Back never waits for the ad.
        if (interstitialAd.isAdLoaded())
        {
            interstitialAd.show();
        }
        finish();
    }

    @Override
    protected void onDestroy()
    {
        if (bannerAd != null)
        {
            bannerAd.destroy();
        }
        if (interstitialAd != null)
        {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    private View.OnClickListener createClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (v == backButton)
                {
                    onBackPressed();
                }
                else if (v == shareIcon)
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, "I created this photo using this app. Download now:\nhttp://play.google.com/store/apps/details?id=" + getPackageName());
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                    startActivity(Intent.createChooser(intent, "Share via"));
                }
                else if (v == deleteButton)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
                    builder.setMessage("Are you sure you want to delete?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The file and its media store row are removed; the row is matched by
                            // canonical path, falling back to the absolute path when nothing
                            // matched and the two paths differ.
                            File file = new File(filePath);
                            if (file.exists())
                            {
                                file.delete();
                                // Remove the media store entry, retrying with the absolute path if needed
                                ContentResolver resolver = getApplicationContext().getContentResolver();
                                String canonicalPath;
                                try
                                {
                                    canonicalPath = file.getCanonicalPath();
                                }
                                catch (IOException e)
                                {
                                    canonicalPath = file.getAbsolutePath();
                                }
                                Uri uri = MediaStore.Files.getContentUri("external");
                                int result = resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
                                if (result == 0)
                                {
                                    String absolutePath = file.getAbsolutePath();
                                    if (!absolutePath.equals(canonicalPath))
                                    {
                                        resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
                                    }
                                }
                            }
                            // The toast and onBackPressed run even if the file was already gone;
                            // going back finishes this screen, and the grid's onStart reloads
                            // without the file.
                            Toast.makeText(getApplicationContext(), "Deleted", Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
                else if (v == setDpButton)
                {
                    // com.whatsapp.w4b is checked first, so when both packages are installed only
                    // that one is used.
                    if (isPackageInstalled("com.whatsapp.w4b"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.setPackage("com.whatsapp.w4b");
                            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(context, "Unable to set dp, try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (isPackageInstalled("com.whatsapp"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.setPackage("com.whatsapp");
                            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                            startActivity(intent);
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(context, "Unable to set dp, try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        // Neither package is installed, so nothing is started.
                        Toast.makeText(context, "Whatsapp not installed", Toast.LENGTH_SHORT).show();
                    }
                }
                else if (v == shareToWhatsAppButton)
                {
                    if (isPackageInstalled("com.whatsapp.w4b"))
                    {
                        try
                        {
                            // ACTION_SEND with setPackage limits the chooser to that package's
                            // activities; the image goes as EXTRA_STREAM along with the link text.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setPackage("com.whatsapp.w4b");
                            intent.putExtra(Intent.EXTRA_TEXT, "I created this photo using this app. Download now:\nhttp://play.google.com/store/apps/details?id=" + getPackageName());
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                            startActivity(Intent.createChooser(intent, "Share via"));
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(context, "Unable to share, try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (isPackageInstalled("com.whatsapp"))
                    {
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setPackage("com.whatsapp");
                            intent.putExtra(Intent.EXTRA_TEXT, "I created this photo using this app. Download now:\nhttp://play.google.com/store/apps/details?id=" + getPackageName());
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                            startActivity(Intent.createChooser(intent, "Share via"));
                        }
                        catch (Exception e)
                        {
                            Toast.makeText(context, "Unable to share, try again", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(context, "Whatsapp not installed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }
}
