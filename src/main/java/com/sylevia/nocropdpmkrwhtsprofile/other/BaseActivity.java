/*
 * Gives every screen the same pieces: self references set in onCreate, permission checks,
 * resolving and orienting picked images, and the bitmap transforms of the crop and editor screens.
 * It also holds a box blur worked over pixel arrays in Java, and a preference flag that, together
 * with the gradient folder under baseDir, tells whether extracted data is ready. context, activity
 * and baseDir are null until onCreate runs, so subclasses must call super.onCreate first.
 */
package com.sylevia.nocropdpmkrwhtsprofile.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Shared base of the app's screens: permissions, reading picked images, the bitmap operations of
 * the crop and editor screens, and the extracted data that the editor reads from baseDir.
 */
public class BaseActivity extends AppCompatActivity {

    /** The largest side of the blur source; blurBitmap works over its pixels in Java. */
    private static final int BLUR_SOURCE_SIZE = 256;
    /** The blur radius, in pixels of the blur source, at 100 percent. */
    private static final int MAX_BLUR_RADIUS = 25;

    /**
     * Both point at this activity after onCreate; anonymous listeners in subclasses use activity
     * to build intents.
     */
    public Context context;
    public BaseActivity activity;
    /** The app's own folder that DataExtractTask extracts assets/data.zip into. */
    public File baseDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        // The app's private internal files folder.
        baseDir = getFilesDir();
    }

    /** True when every permission is granted; otherwise asks for them with requestCode. */
    public boolean checkAndRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            // As soon as one permission is missing, the whole array is requested. The answer
            // arrives in onRequestPermissionsResult with requestCode.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /** Opens this app's details page in the system settings. */
    public void openPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /** The file path of a file URI or of a media store content URI, else null. */
    public String getPathFromUri(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // Only media store URIs are queried; content URIs from any other provider give null.
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) return null;
        // The DATA column holds the file path; the finally block closes the cursor whether or not
        // a row is found.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Turns the bitmap upright by the EXIF orientation of the file behind uri. */
    public Bitmap correctOrientation(Bitmap bitmap, Uri uri) throws IOException {
        // Needs a non-null path, which callers check first. A missing tag reads as normal, and the
        // mirrored and transposed orientations fall to the default, so the bitmap comes back as it
        // was.
        switch (new ExifInterface(getPathFromUri(uri)).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }
    }

    /** The bitmap at the largest size inside width x height that keeps its ratio. */
    public Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        // For example, a 1000x500 bitmap fitted into 400x400 gives scale 0.4 and a 400x200 result;
        // a small bitmap is scaled up the same way.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /** The cropped picture fitted inside the editor's frame. */
    public Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return scaleToFit(bitmap, width, height);
    }

    public Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap with a matrix sizes the result to the rotated bounds, so 90 and 270 swap
        // width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** A mirrored copy of the bitmap. */
    public Bitmap flipBitmap(Bitmap bitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A negative scale mirrors that axis, and createBitmap shifts the result back into place,
        // so the size stays the same.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The picture scaled to cover a square, centre-cropped, no larger than BLUR_SOURCE_SIZE. */
    public Bitmap createBlurSource(Bitmap bitmap) {
        // The side is the larger dimension capped at 256. For example, 1000x500 gives side 256 and
        // scale 256/500 = 0.512, so the bitmap is scaled to 512x256 and cropped from x 128. A
        // 100x50 bitmap gives side 100 and is scaled up to 200x100.
        int side = Math.min(Math.max(bitmap.getWidth(), bitmap.getHeight()), BLUR_SOURCE_SIZE);
        float scale = (float) side / Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The max with side keeps rounding from leaving the short side one pixel below the crop.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(side, Math.round(bitmap.getWidth() * scale)),
                Math.max(side, Math.round(bitmap.getHeight() * scale)), true);
        return Bitmap.createBitmap(scaled, (scaled.getWidth() - side) / 2, (scaled.getHeight() - side) / 2, side, side);
    }

    /** A new bitmap box-blurred in proportion to percent (0..100); 0 gives an unblurred copy. */
    public Bitmap blurBitmap(Bitmap source, int percent) {
        int width = source.getWidth(), height = source.getHeight();
        // Integer arithmetic: 50 percent gives 12, and anything under 4 percent gives 0, which
        // skips the passes.
        int radius = percent * MAX_BLUR_RADIUS / 100;
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius > 0) {
            // Two one-dimensional passes, first rows and then columns, make a square box blur, and
            // each pass returns a new array. For rows, lines start width apart and pixels step by
            // 1; for columns it is the reverse.
            pixels = blurLines(pixels, height, width, width, 1, radius);
            pixels = blurLines(pixels, width, height, 1, width, radius);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each pixel with the radius pixels on either side of it along its line (a row or a
     * column), repeating the edge pixels past the ends.
     */
    private static int[] blurLines(int[] in, int lines, int length, int lineStep, int pixelStep, int radius) {
        int[] out = new int[in.length];
        // The window size; a radius of 12 averages 25 pixels.
        int count = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int[] sums = new int[4];
            // Fills the window for pixel 0: negative indexes clamp to the first pixel, so that
            // pixel counts radius+1 times.
            for (int i = -radius; i <= radius; i++)
                addPixel(sums, in[start + Math.min(Math.max(i, 0), length - 1) * pixelStep], 1);
            for (int i = 0; i < length; i++) {
                // Each channel is a truncated average, packed back with alpha in the top byte, the
                // order addPixel reads.
                out[start + i * pixelStep] = (sums[0] / count) << 24 | (sums[1] / count) << 16
                        | (sums[2] / count) << 8 | sums[3] / count;
                // Slides the window one step by adding the pixel entering at i+radius+1 and
                // removing the one leaving at i-radius, both clamped to the line. This makes each
                // pixel cost the same whatever the radius, and the edge pixel repeats past the
                // ends.
                addPixel(sums, in[start + Math.min(i + radius + 1, length - 1) * pixelStep], 1);
                addPixel(sums, in[start + Math.max(i - radius, 0) * pixelStep], -1);
            }
        }
        return out;
    }

    private static void addPixel(int[] sums, int pixel, int sign) {
        for (int channel = 0; channel < 4; channel++)
            sums[channel] += sign * ((pixel >>> (24 - 8 * channel)) & 0xFF);
    }

    /** The view drawn into a bitmap of its size. */
    public Bitmap getBitmapFromView(View view) {
        // The view must be laid out, since createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** True when extracted data is recorded and the gradient folder holds files. */
    public boolean isDataAvailable() {
        // list() gives null when the folder does not exist or cannot be read.
        String[] gradients = new File(baseDir, "gradient").list();
        // The flag alone is not enough: the files must still be present, for example if they were
        // removed after extraction.
        return getSharedPreferences("data", MODE_PRIVATE).getBoolean("dataExtracted", false)
                && gradients != null && gradients.length > 0;
    }

    /** Records the freshly extracted data as available. */
    public void loadExtractedData() {
        // apply writes to disk in the background, but the in-memory value is visible to
        // isDataAvailable at once.
        getSharedPreferences("data", MODE_PRIVATE).edit().putBoolean("dataExtracted", true).apply();
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            // Flags 0 only looks the package up; NameNotFoundException means it is not there.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
