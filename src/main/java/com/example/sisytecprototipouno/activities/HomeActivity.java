/*
 * Hosts the three main screens in one container and swaps them from the bottom navigation. Each
 * selection replaces the container with a new fragment instance.
 */
package com.example.sisytecprototipouno.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.example.sisytecprototipouno.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.ui.HomeFragment;
import app.ui.ProfileFragment;
import app.ui.TimeRecordFragment;

/** Pantalla principal: inicio, registros y perfil bajo la navegación inferior. */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        BottomNavigationView bottomNav = findViewById(R.id.bottomNavigationView);
        // Any id other than records or profile falls back to the home screen. Returning true marks
        // the item as selected.
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            show(id == R.id.bottomRecords ? new TimeRecordFragment()
                    : id == R.id.bottomProfile ? new ProfileFragment() : new HomeFragment());
            return true;
        });
        // Only on the first creation. After recreation the fragment manager restores the fragment
        // it already had, so adding one here would duplicate it.
        if (savedInstanceState == null) {
            show(new HomeFragment());
        }
    }

    private void show(Fragment fragment) {
        // replace removes the current fragment and does not add to the back stack, so Back leaves
        // the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
}
