/*
 * Builds the about screen from its layout, fills the version line with the installed version name,
 * and turns on the action bar's up arrow, which closes the screen.
 */
package jp.branotix.nobapp.soundanalyzer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import jp.branotix.nobapp.soundanalyzer.free.R;

/**
 * The about screen: the app's name and version, and the link to the upgrade page.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        try {
            // The version comes from the package manager's entry for this app's own package; the
            // checked lookup failure is rethrown unchecked, so onCreate ends with an exception
            // instead of showing no version.
            final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.aboutVersion)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar gives null when the theme provides no action bar, so the up arrow is
        // only enabled when one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and closes this screen; every other item goes
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
