/*
 * Starts PrivacyActivity through Robolectric's full lifecycle. It checks that the web view was
 * asked to load the bundled privacy.html asset and that the asset has content, then expects the
 * back button to finish the activity.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    @Test
    public void showsTheBundledPageAndGoesBack() throws Exception {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        assertEquals("file:///android_asset/privacy.html", shadowOf(privacy.privacyWebView).getLastLoadedUrl());
        try (InputStream page = privacy.getAssets().open("privacy.html")) {
            // read gives the first byte, or -1 at the end of the stream, so a positive value means
            // the asset is not empty.
            assertTrue(page.read() > 0);
        }
        privacy.backButton.performClick();
        assertTrue(privacy.isFinishing());
    }
}
