/*
 * Hosts ForumStatisticsFragment in a plain frame and passes the launching intent's extras, such as
 * the module id, straight through as its arguments.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ys.solutions.R;

import app.forum.account.ForumStatisticsFragment;

/** Hosts the forum statistics screen, handing it the intent's extras. */
public class ForumStatisticsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_host);
        // Only on a first start; after recreation the fragment manager restores the fragment, and
        // adding another would show two.
        if (savedInstanceState == null) {
            ForumStatisticsFragment fragment = new ForumStatisticsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_host, fragment).commit();
        }
    }
}
