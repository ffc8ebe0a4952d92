/*
 * Hosts the RD testing settings screen: onCreate inflates the layout, sets up the action bar,
 * places a SettingsFragmentTesting in R.id.main_content tagged with its class string, and then
 * wires up a switch. Toggling the switch saves the testing flag to shared preferences, updates the
 * on/off label and enables or disables the fragment's preferences. The fragment is found again by
 * the same tag it was added under, so the tag used in onCreate and updatePreferenceState must stay
 * the same.
 */
package com.ralneza.glance.testing;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ralneza.glance.R;
import com.ralneza.glance.utils.LogTool;
import com.ralneza.glance.utils.Utils;

/**
 * Settings activity for Glance.
 */
public class GlanceSettingsActivityTesting extends Activity {

  private static final String TAG = GlanceSettingsActivityTesting.class.getSimpleName();
  public static final String KEY_PREF_RD_TESTING_SETTINGS = "rd_testing_settings";
  private TextView mSwitchStatusTextView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_glance_settings);
    setupActionBar();

    // Display the fragment as the main content.
    getFragmentManager().beginTransaction()
      .replace(R.id.main_content, new SettingsFragmentTesting(),
        SettingsFragmentTesting.class.toString())
      .commit();
    // Runs right after commit, which is asynchronous, so the fragment may not yet be findable by
    // its tag while this runs.
    initView();
  }

  private void initView() {
    // One editor is created here and reused by the switch listener for every toggle.
    final SharedPreferences sharedPref = Utils.getSharedPreferences(this);
    final SharedPreferences.Editor editor = sharedPref.edit();
    // The current flag seeds both the label text and the switch's checked state.
    boolean isSwitchOn = Utils.isRdTestingOn(this);
    LogTool.d(TAG, "isRdTestingOn: " + isSwitchOn);

    mSwitchStatusTextView = (TextView) findViewById(R.id.switch_text);
    mSwitchStatusTextView.setText(isSwitchOn ? getResources().getString(R.string.switch_on_text)
      : getResources().getString(R.string.switch_off_text));
    Switch glanceSettingsSwitch = (Switch) findViewById(R.id.glance_settings_switch);
    // The checked state is set before the listener is attached, so seeding it does not trigger a
    // write.
    glanceSettingsSwitch.setChecked(isSwitchOn);
    glanceSettingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LogTool.d(TAG, "Testing Switch: " + isChecked);
        editor.putBoolean(KEY_PREF_RD_TESTING_SETTINGS, isChecked);
        // commit writes synchronously and returns false on failure; a failure is only logged, and
        // the label and fragment are still updated to match the switch.
        boolean ret = editor.commit();
        if (!ret) {
          LogTool.e(TAG, "commit switch fail!!");
        }
        updatePreferenceState(isChecked);
      }
    });
  }

  private void setupActionBar() {
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      getActionBar().setTitle(R.string.app_name);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // Returning true lets the menu show; nothing is added to it here.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The up arrow closes this activity; every item, handled or not, is reported as consumed by
      // returning true.
      case android.R.id.home:
        this.finish();
        return true;
      default:
        break;
    }
    return true;
  }

  /**
   * Makes the status bar opaque and paints it the platform darker gray;
   * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
   */
  public void setStatusBar() {
    Window w = getWindow();
    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    w.setStatusBarColor(ContextCompat.getColor(this, android.R.color.darker_gray));
  }

  @Override
  public Intent getParentActivityIntent() {
    // Finishing and returning null makes up navigation simply close this screen instead of
    // starting a parent activity.
    finish();
    return null;
  }

  private void updatePreferenceState(boolean isTestingEnable) {
    Fragment fragment = getFragmentManager().findFragmentByTag(SettingsFragmentTesting.class.toString());
    // If the fragment is not found under its tag, the method returns before touching the label as
    // well.
    if (fragment == null || !(fragment instanceof SettingsFragmentTesting)) {
      return;
    }
    mSwitchStatusTextView.setText(isTestingEnable ? R.string.switch_on_text
      : R.string.switch_off_text);
    ((SettingsFragmentTesting) fragment).setAllPreferenceEnabled(isTestingEnable);
  }
}
