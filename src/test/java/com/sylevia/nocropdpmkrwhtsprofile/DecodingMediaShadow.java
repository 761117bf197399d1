/*
 * Test-only replacement for MediaStore.Images.Media.getBitmap, used by the tests that list it in
 * their @Config shadows.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100x100 bitmap; this shadow
 * decodes the stream behind the URI instead, as the framework does.
 */
@Implements(MediaStore.Images.Media.class)
public class DecodingMediaShadow {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        // The stream is closed after decoding. decodeStream returns null for bytes that are not an
        // image, so callers see null instead of a blank bitmap.
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
