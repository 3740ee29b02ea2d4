/*
 * Lets the user turn a default tip on or off and pick its percentage, writing both straight to the
 * shared Settings. onCreate sets up the toolbar, then the views, then the seek bar listener. The
 * switch enables or disables the label, the info text and the seek bar together. The seek bar
 * snaps to steps of five with a floor of one and saves only when a drag ends.
 */
package uk.co.beldanor.lib.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;

public class TipsActivity extends AmberActivity {

    private TextView txtDefaultTips, txtLabelInfo;
    private SeekBar seekPercentage;
    private Settings mAppSettings;
    private SwitchCompat switchTips;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tips);
        mAppSettings = AmberApp.getSettings();
        initActionBar();
        // Must follow initViews because the listener needs seekPercentage. The stored progress is
        // set before the listener exists, so it is shown without snapping and is not saved again.
        initViews();
        initActions();
    }

    private void enableFields(boolean isChecked){
        txtDefaultTips.setEnabled(isChecked);
        txtLabelInfo.setEnabled(isChecked);
        seekPercentage.setEnabled(isChecked);
    }

    private void initViews() {
         // Found before the seek bar is set up, so setProgressLabelText, which skips a null label,
         // can fill it in.
         txtDefaultTips = findViewById(R.id.txtDefaultTips);
        txtLabelInfo =findViewById(R.id.txtDefaultTipsInfo);
        initPercentageSeekBar();
        // Runs last because enableFields also touches seekPercentage.
        initSwitch();
    }


    private void initSwitch() {
        switchTips = findViewById(R.id.DefaultTipsSwitch);
        switchTips.setChecked(mAppSettings.getDefaultTipEnabled());
        enableFields(mAppSettings.getDefaultTipEnabled());
        switchTips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableFields(isChecked);
                // A toggle is saved at once, separately from the percentage.
                mAppSettings.setDefaultTipsEnabled(isChecked);
            }
        });
    }

    private void initPercentageSeekBar() {
        seekPercentage = findViewById(R.id.seekDefaultTips);
        Integer defaultPercentage= mAppSettings.getDefaultTipPercentage();
        seekPercentage.setProgress(defaultPercentage);
        setProgressLabelText(defaultPercentage);

    }

    private void initActionBar() {
        Toolbar toolbar = findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.lt_custom_abs_normal);
        ab.setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.ab_title)).setText(R.string.nav_tips);

        Drawable upArrow = ContextCompat.getDrawable(this,R.drawable.abc_ic_ab_back_material);
        // Tints the up arrow with the navbar_text colour so it matches the toolbar title.
        upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    private void setProgressLabelText(Integer progress){
        if (txtDefaultTips!=null) {
            // Formats the seek bar's current progress; the progress argument is not used.
            String percentValueText = String.format(getString(R.string.actv_def_tips_value), seekPercentage.getProgress());
            txtDefaultTips.setText(percentValueText);
        }
    }

    private void initActions() {

        seekPercentage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // Rounds down to a multiple of five, with zero raised to one. For example, 23
               // becomes 20, and 4 becomes 0 and then 1.
               int val = (progress / 5) * 5;
                if (val==0){
                    val=1;
                }
                // This re-enters onProgressChanged, but a snapped value maps to itself (20 stays
                // 20, 1 stays 1), so the loop settles.
                seekBar.setProgress(val);
                setProgressLabelText(val);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the snapped value once per drag rather than on every change.
                mAppSettings.setDefaultTipPercentage(seekPercentage.getProgress());
            }
        });
    }

    @Override
    public void checkPermissions() {

    }

    @Override
    public void onPermissionDenied(String permission) {

    }


}
