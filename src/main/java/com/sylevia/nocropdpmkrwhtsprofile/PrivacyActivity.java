/*
 * Shows the privacy page bundled in the app's assets in a WebView, with a back button that closes
 * the screen.
 */
package com.sylevia.nocropdpmkrwhtsprofile;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity
{
    ImageView backButton;
    WebView privacyWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        backButton = findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        privacyWebView = findViewById(R.id.webPrivacy);
        // JavaScript is turned on so any script in the bundled page can run; the asset URL reads
        // privacy.html from the app's assets folder.
        privacyWebView.getSettings().setJavaScriptEnabled(true);
        privacyWebView.loadUrl("file:///android_asset/privacy.html");
    }
}
