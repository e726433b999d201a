/*
 * Launcher screen: on a fresh start it puts the animated splash fragment over the whole content
 * view. When the fragment reports that its animation is about to finish, it starts the capture
 * screen and closes itself.
 */
package com.evtelix.mobile.stream.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import talmedex.animatedbg.SplashFragment;

/**
 * Launcher: shows the animated splash and opens the capture screen when the animation ends.
 */
public class SplashActivity extends AppCompatActivity implements SplashFragment.SplashFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment and replacing it would restart the animation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SplashFragment())
                    .commit();
        }
    }

    @Override
    public void onAnimationIsAboutToFinish() {
        // Skips the start if the activity is already finishing, so a late callback does not open a
        // second capture screen.
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, StreamCaptureActivity.class));
        finish();
    }

    @Override
    public void onAnimationFinish() {
    }
}
