/*
 * A settings screen with a master glance switch above a SettingsFragment. onCreate inflates the
 * layout, sets up the action bar and queues the fragment under a class-string tag. It then calls
 * initView to bind the switch to the current glance mode. Each toggle saves the choice to
 * preferences, writes the secure doze_enabled setting and writes the kernel node. It then updates
 * the status text and enables or disables every preference in the fragment. Both Up paths,
 * getParentActivityIntent and the home menu item, just finish this activity.
 */
package com.ralneza.glance;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ralneza.glance.utils.LogTool;
import com.ralneza.glance.utils.Utils;

public class GlanceSettingsActivity extends Activity {
    private static final String TAG = GlanceSettingsActivity.class.getSimpleName();
    private static final String SUBTAG = "[" + GlanceSettingsActivity.class.getName() + "]";

    /**
     * The preference key the switch writes its checked state to.
     */
    private static final String KEY_PREF_GLANCE_SETTINGS = "glance_settings";
    private static final String DOZE_ENABLED = "doze_enabled";

    private TextView mSwitchStatusTextView;

    private void initView() {
        SharedPreferences sharedPref = Utils.getSharedPreferences(this);
        // The editor is created once and captured by the listener, so every toggle reuses the same
        // editor.
        final SharedPreferences.Editor editor = sharedPref.edit();

        boolean isGlanceSettingsOn = Utils.isGlanceMode(this);
        LogTool.d(TAG, SUBTAG + "isGlanceSettingsOn: " + isGlanceSettingsOn);

        mSwitchStatusTextView = (TextView) findViewById(R.id.switch_text);
        mSwitchStatusTextView.setText(
                isGlanceSettingsOn ? getResources().getString(R.string.switch_on_text) :
                        getResources().getString(R.string.switch_off_text));

        Switch glanceSwitch = (Switch) findViewById(R.id.glance_settings_switch);
        // The checked state is set before the listener is attached, so restoring the initial state
        // does not trigger the writes in onCheckedChanged.
        glanceSwitch.setChecked(isGlanceSettingsOn);
        glanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogTool.d(TAG, SUBTAG + "Glance Switch: " + isChecked);

                editor.putBoolean(KEY_PREF_GLANCE_SETTINGS, isChecked);
                // A failed commit is only logged. The doze and kernel writes below still run with
                // the new value.
                boolean commitResult = editor.commit();
                if (!commitResult) {
                    LogTool.e(TAG, "commit Glance Switch fail!!");
                }
                ContentResolver contentResolver = getContentResolver();
                // Writing Settings.Secure needs the WRITE_SECURE_SETTINGS permission. The switch
                // state is written as 1 for on and 0 for off.
                boolean dozeWriteResult = Settings.Secure.putInt(contentResolver, DOZE_ENABLED,
                        isChecked ? 1 : 0);
                LogTool.d(TAG, SUBTAG + "write DOZE_ENABLED result: " + dozeWriteResult);

                boolean writeResult = Utils.notifyGlanceSettingsToKernel(isChecked);
                LogTool.d(TAG, "Write Glance option file node result: " + writeResult);

                // The status text and the fragment's preferences are updated last, after all the
                // writes.
                updatePreferenceState(isChecked);
            }
        });
    }

    @Override
    public Intent getParentActivityIntent() {
        finish();
        return null;
    }

    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(R.string.app_name);
        }
    }

    private void updatePreferenceState(boolean isChecked) {
        // Uses the same tag string that onCreate gave the fragment. If no fragment is found,
        // neither the status text nor the preferences change.
        Fragment fragment = getFragmentManager().findFragmentByTag(SettingsFragment.class.toString());
        if (fragment != null && fragment instanceof SettingsFragment) {
            mSwitchStatusTextView.setText(
                    isChecked ? R.string.switch_on_text : R.string.switch_off_text);
            ((SettingsFragment) fragment).setAllPreferenceEnabled(isChecked);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_glance_settings);

        setupActionBar();
        // The tag is SettingsFragment.class.toString(), and updatePreferenceState must look the
        // fragment up with exactly this string.
        getFragmentManager().beginTransaction()
                .replace(R.id.main_content, new SettingsFragment(), SettingsFragment.class.toString())
                .commit();
        // The fragment transaction is only queued by commit. initView does not touch the fragment,
        // so it can run before the fragment is attached.
        initView();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returning true lets the options menu be shown even though nothing is added to it here.
	    super.onCreateOptionsMenu(menu);
        return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the home item has an action. Every item, handled or not, is reported as consumed by
	    // returning true.
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	            finish();
	            break;
	    default:
	        break;
	    }
	    return true;
    }

    /**
     * Gives the status bar a solid dark background. Translucency is cleared and system-bar drawing
     * is enabled before the color is set, so the color can apply.
     */
    public void setStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);    //  Clear window flag transparent status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);    //  Add window flag can update the status bar background
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.background_dark));   // Set dark background color
    }
}
