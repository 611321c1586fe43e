/*
 * Hosts the app's fragments under a toolbar action bar, fixed to portrait. On creation it asks for
 * storage and location permissions on Android 6.0 and later, loads the preferences that fragments
 * later read through Common, starts Admob and adds a banner at the bottom of main_body. Its
 * options menu moves to the settings and about screens through the primary navigation fragment's
 * controller, and the back handler updates the up arrow.
 */
package com.fenletec.qrbarscanner;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.navigation.fragment.NavHostFragment;

import com.fenletec.qrbarscanner.lib.AdManager;
import com.fenletec.qrbarscanner.lib.Common;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the permission request; onRequestPermissionsResult checks it to
     * recognise the answer.
     */
    public final static int REQUEST_PERMISSION_RESULT = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock the screen orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If any one of the three permissions is missing, all three are requested together.
            // The rationale toast considers only write storage.
            if (
                    (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                            (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                            (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "Application required access to external storage", Toast.LENGTH_SHORT).show();
                }
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_RESULT);
            }
        }

        // load preferences
        Common.setPreferences(this, R.xml.root_preferences);

        // Initialize Admob
        AdManager.initializeAdmob(this);

        // Put Admob banner
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The banner is pinned to the parent's bottom and centred by tying both its start and its
        // end to the parent.
        lp.bottomToBottom = ConstraintSet.PARENT_ID;
        lp.startToStart = ConstraintSet.PARENT_ID;
        lp.endToEnd = ConstraintSet.PARENT_ID;
        AdManager.putAdView("Main", AdManager.makeAdmobBanner(this, R.id.main_body, lp));

    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Make sure it's our original storage permission request
        if (requestCode == REQUEST_PERMISSION_RESULT) {
            // Only grantResults[0] is checked, which is the write-storage entry by its place in
            // the request array, so refusing read storage or location alone shows no toast. An
            // empty array, as from an interrupted request, shows nothing.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
            Toast.makeText(getApplicationContext(), "Application will not have external storage", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();


        // When a view carries the item's id, as a shown action button may, it bounces; otherwise v
        // is null and no animation runs.
        View v = findViewById(id);
        if (v != null) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.bounce);
            v.startAnimation(animation);
        }


        // Home is handled as back but does not return true, so it also reaches
        // super.onOptionsItemSelected.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_settings) {
            // Navigation looks these actions up from the current destination, so these calls
            // assume the menu screen is showing.
            NavHostFragment.findNavController(getSupportFragmentManager().getPrimaryNavigationFragment())
                    .navigate(R.id.action_MenuFragment_to_SettingsFragment);
            return true;
        } else if (id == R.id.action_about) {
            NavHostFragment.findNavController(getSupportFragmentManager().getPrimaryNavigationFragment())
                    .navigate(R.id.action_MenuFragment_to_AboutFragment);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The up arrow stays only while the activity's fragment manager still has back-stack
        // entries.
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

}
