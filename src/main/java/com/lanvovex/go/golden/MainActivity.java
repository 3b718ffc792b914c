/*
 * Starts the app on the apply screen by making ApplyMenuFragment the activity's whole content
 * view.
 */
package com.lanvovex.go.golden;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.lanvovex.go.golden.fragment.ApplyMenuFragment;

/**
 * The app's start: shows the apply screen.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Add only on a fresh start, since after recreation the fragment manager restores the
        // fragment it already holds.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ApplyMenuFragment())
                    .commit();
        }
    }
}
