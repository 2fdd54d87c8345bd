/*
 * Shows a privacy page in a WebView with a back arrow that closes the screen.
 */
package jp.gartenia.android.autorotatecontrolpro;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivityNew extends AppCompatActivity {

    public WebView webView;
    public ImageButton backButton;

    private void onBackArrowClick(View view) {
        // A zero delay still defers finish to a later pass of the handler's looper rather than
        // running it inside the click callback.
        new Handler().postDelayed(() -> {
            finish();
        }, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_activity_new);

        webView = findViewById(R.id.webview);

        backButton = findViewById(R.id.arrow_back);
        backButton.setOnClickListener(this::onBackArrowClick);

        // Setting a WebViewClient keeps page navigation inside this WebView instead of handing
        // links to another app.
        try {webView.setWebViewClient(new WebViewClient());
            webView.loadUrl("https://www.app-vendor.example/privacy");
        } catch (Exception e) {e.getStackTrace();}
    }

    @Override
    public void onResume() {super.onResume();}
}
