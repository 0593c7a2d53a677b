/*
 * Sets up a tab host with two tabs, answer showing HomeFragment and me showing MeFragment, both
 * placed in tab_content.
 */
package top.answer.assistant.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;

import top.answer.assistant.R;

/**
 * The launcher: the answer tab (HomeFragment) and the me tab (MeFragment).
 */
public class MainActivity extends AppCompatActivity {
    public FragmentTabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabHost = findViewById(android.R.id.tabhost);
        // setup must run before addTab; it gives the host the fragment manager and the container
        // the tabs fill.
        tabHost.setup(this, getSupportFragmentManager(), R.id.tab_content);
        tabHost.addTab(tabHost.newTabSpec("answer").setIndicator(getString(R.string.answer)), HomeFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("me").setIndicator(getString(R.string.me)), MeFragment.class, null);
    }
}
