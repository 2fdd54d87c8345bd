package jp.gartenia.android.autorotatecontrolpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.gc.materialdesign.views.LayoutRipple;

public class Review extends FragmentActivity {

    public SharedPreferences.Editor editor;
    public TextView descriptionView;
    public LinearLayout layout1 = null;
    public LinearLayout layout2 = null;
    public LottieAnimationView starView;
    public LayoutRipple button1 = null;
    public LayoutRipple button2 = null;
    public SharedPreferences prefs = null;

    /**
     * Left empty so the back key does nothing, and the screen can only be closed by one of the two
     * buttons.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must run before setContentView, because window features cannot be requested once
            // content has been set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.review);
            // This is the same "app" preference file that the receivers and services in this
            // package read and write.
            prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);

            button1 = findViewById(R.id.button1);
            button2 = findViewById(R.id.button2);

            layout1 = findViewById(R.id.layout1);
            layout2 = findViewById(R.id.layout2);

            starView = findViewById(R.id.star);

            descriptionView = findViewById(R.id.setsumei);
            descriptionView.setText(getString(R.string.te603, getString(R.string.app_name)));


            // The Handler binds to the looper of the thread running onCreate, which is the main
            // thread, so the animation starts on the UI thread one second after setup.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        starView.playAnimation();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }, 1000);


            button1.setRippleSpeed(120);
            button2.setRippleSpeed(120);

            button1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editor = prefs.edit();
                    editor.putBoolean("reviewzumi", true);
                    editor.apply();

                    finish();
                }
            });


            button2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    editor = prefs.edit();
                    editor.putBoolean("reviewzumi", true);
                    editor.apply();

                    try {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    finish();
                }
            });

        } catch (Exception e) {
            e.getStackTrace();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onConfigurationChanged(Configuration Config) {
        super.onConfigurationChanged(Config);
    }
}
