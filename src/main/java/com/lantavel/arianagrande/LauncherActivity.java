/*
 * Builds a tappable list of this package's activities that name this activity as their parent,
 * shows each one by its manifest label, and starts the tapped one by class name.
 */
package com.lantavel.arianagrande;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: lists the screens whose parent it is, by their titles, and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> classNames = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        try {
            final PackageManager pm = getPackageManager();
            // Only manifest entries whose parentActivityName equals this class's full name are
            // kept, and the name and title are added together, so both lists stay aligned by
            // index.
            for (final ActivityInfo activity : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (getClass().getName().equals(activity.parentActivityName)) {
                    classNames.add(activity.name);
                    titles.add(activity.loadLabel(pm).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package; a failure is rethrown unchecked and ends onCreate.
            throw new IllegalStateException(e);
        }
        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The tapped position indexes titles in the adapter, and classNames was filled in
                // the same order, so the same index names the activity to start.
                startActivity(new Intent().setClassName(LauncherActivity.this, classNames.get(position)));
            }
        });
        setContentView(list);
    }
}
