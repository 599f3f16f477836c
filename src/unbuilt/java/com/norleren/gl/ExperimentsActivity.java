package com.norleren.gl;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.geoloc.R;

import drawables.BackgroundDrawable;

import kotlin.jvm.functions.Function1;

import org.jetbrains.anko.CustomLayoutPropertiesKt;
import org.jetbrains.anko.DimensionsKt;
import org.jetbrains.anko._LinearLayout;
import org.jetbrains.anko._RadioGroup;
import org.jetbrains.anko.internals.AnkoInternals;

import utils.AppUtils;

import wf.b_2;
import wf.c_2;

/**
 * Settings screen built in code. Every control writes straight through to ExperimentsData as it
 * changes, with no separate save step.
 */
public final class ExperimentsActivity extends AppCompatActivity {
    private static final void onAgcApfToggled(final CompoundButton compoundButton, final boolean b) {
        ExperimentsData.instance.setUseAGCandAPF(b);
    }

    private static final void onAudioProcessingToggled(final CompoundButton compoundButton, final boolean b) {
        ExperimentsData.instance.setAudioProcessing(b);
    }

    private static final void onBuiltInAecToggled(final CompoundButton compoundButton, final boolean b) {
        ExperimentsData.instance.setUseBuiltInAEC(b);
    }

    private static final void onBuiltInAgcToggled(final CompoundButton compoundButton, final boolean b) {
        ExperimentsData.instance.setUseBuiltInAGC(b);
    }

    private static final void onBuiltInNsToggled(final CompoundButton compoundButton, final boolean b) {
        ExperimentsData.instance.setUseBuiltInNS(b);
    }

    /**
     * Position 0 stores "opus" and position 1 stores "ISAC", matching the order the buttons are
     * added in onCreate. Any other position writes nothing.
     */
    private static final void onCodecSelected(final RadioGroup radioGroup, final int checkedId) {
        final ExperimentsData instance = ExperimentsData.instance;
        // The listener receives the checked button's view id, so resolve the button's position in the group
        final int position = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
        String codec;
        if (position != 0) {
            if (position != 1) {
                return;
            }
            codec = "ISAC";
        }
        else {
            codec = "opus";
        }
        instance.setCodec(codec);
    }

    private static final void onLevelControlToggled(final CompoundButton compoundButton, final boolean b) {
        ExperimentsData.instance.setLevelControl(b);
    }

    private static final void onOpenSlesToggled(final CompoundButton compoundButton, final boolean b) {
        ExperimentsData.instance.setUseOpenSLES(b);
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final c_2 viewGroups = c_2.r;
        final Function1<Context, _LinearLayout> layoutFactory = viewGroups.b();
        final AnkoInternals anko = AnkoInternals.INSTANCE;
        final View root = layoutFactory.invoke(anko.wrapContextIfNeeded(this, 0));
        final _LinearLayout layout = (_LinearLayout) root;
        final Context toolbarContext = anko.wrapContextIfNeeded(anko.getContext(layout), 0);
        final Toolbar toolbar = new Toolbar(toolbarContext);
        // This id is how setSupportActionBar finds the toolbar once the tree is attached.
        toolbar.setId(R.id.activity_toolbar);
        anko.addView(layout, toolbar);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        layout.setBackground(new BackgroundDrawable(0, 1, null));
        // 1 is vertical, so controls stack in the order they are added.
        layout.setOrientation(1);
        final ExperimentsData instance = ExperimentsData.instance;
        // The label shows the stored value directly, while the seek bar below shows it offset by
        // 6.
        final String bitrateText = "Start audio bitrate == " + instance.getMaxBitrate2() + " kbps";
        final b_2 views = b_2.X;
        final TextView bitrateLabel = (TextView) views.h().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        bitrateLabel.setText(bitrateText);
        anko.addView(layout, bitrateLabel);
        final SeekBar seekBar = (SeekBar) views.g().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        // The bar spans 0..504 and the listener adds 6, so the bitrate ranges from 6 to 510 kbps.
        // For a stored 128 the thumb starts at 122.
        seekBar.setMax(504);
        // Set before the listener is attached, so placing the thumb does not fire it and write the
        // value back.
        seekBar.setProgress(instance.getMaxBitrate2() - 6);
        seekBar.setOnSeekBarChangeListener(new ExperimentsActivity$BitrateListener(bitrateLabel));
        anko.addView(layout, seekBar);
        final int matchParent = CustomLayoutPropertiesKt.getMatchParent();
        seekBar.setLayoutParams(new LinearLayout.LayoutParams(matchParent, -2));
        final TextView codecLabel = (TextView) views.h().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        codecLabel.setText("Audio Codec");
        anko.addView(layout, codecLabel);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        final Context context = layout.getContext();
        layoutParams.topMargin = DimensionsKt.dip(context, 16);
        codecLabel.setLayoutParams(layoutParams);
        final _RadioGroup codecGroup = (_RadioGroup) viewGroups.c().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        final RadioButton opusButton = (RadioButton) views.f().invoke(anko.wrapContextIfNeeded(anko.getContext(codecGroup), 0));
        opusButton.setText("OPUS");
        anko.addView(codecGroup, opusButton);
        final RadioButton isacButton = (RadioButton) views.f().invoke(anko.wrapContextIfNeeded(anko.getContext(codecGroup), 0));
        isacButton.setText("iSAC");
        anko.addView(codecGroup, isacButton);
        // Only the exact strings "opus" and "ISAC" check a button. Any other stored value leaves
        // both buttons unchecked.
        final String codec = instance.getCodec2();
        if ("opus".equals(codec)) {
            opusButton.setChecked(true);
        }
        else if ("ISAC".equals(codec)) {
            isacButton.setChecked(true);
        }
        // Attached after the initial check, so restoring the saved codec writes nothing.
        codecGroup.setOnCheckedChangeListener(ExperimentsActivity::onCodecSelected);
        anko.addView(layout, codecGroup);
        final CheckBox checkBox = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        // Each check box gets its saved value before its listener is set, so restoring state
        // writes nothing back.
        checkBox.setChecked(instance.getAudioProcessing2());
        checkBox.setOnCheckedChangeListener(ExperimentsActivity::onAudioProcessingToggled);
        checkBox.setText("Audio processing");
        anko.addView(layout, checkBox);
        final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-2, -2);
        final Context context2 = layout.getContext();
        layoutParams2.topMargin = DimensionsKt.dip(context2, 16);
        checkBox.setLayoutParams(layoutParams2);
        final CheckBox checkBox2 = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        checkBox2.setChecked(instance.getUseOpenSLES2());
        checkBox2.setOnCheckedChangeListener(ExperimentsActivity::onOpenSlesToggled);
        checkBox2.setText("Use OpenSL ES");
        anko.addView(layout, checkBox2);
        final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2);
        final Context context3 = layout.getContext();
        layoutParams3.topMargin = DimensionsKt.dip(context3, 16);
        checkBox2.setLayoutParams(layoutParams3);
        final CheckBox checkBox3 = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        checkBox3.setChecked(instance.getUseBuiltInAEC2());
        checkBox3.setOnCheckedChangeListener(ExperimentsActivity::onBuiltInAecToggled);
        checkBox3.setText("Use built-in AEC");
        anko.addView(layout, checkBox3);
        final LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
        final Context context4 = layout.getContext();
        layoutParams4.topMargin = DimensionsKt.dip(context4, 16);
        checkBox3.setLayoutParams(layoutParams4);
        final CheckBox checkBox4 = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        checkBox4.setChecked(instance.getUseBuiltInAGC2());
        checkBox4.setOnCheckedChangeListener(ExperimentsActivity::onBuiltInAgcToggled);
        checkBox4.setText("Use built-in AGC");
        anko.addView(layout, checkBox4);
        final LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-2, -2);
        final Context context5 = layout.getContext();
        layoutParams5.topMargin = DimensionsKt.dip(context5, 16);
        checkBox4.setLayoutParams(layoutParams5);
        final CheckBox checkBox5 = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        checkBox5.setChecked(instance.getUseBuiltInNS2());
        checkBox5.setOnCheckedChangeListener(ExperimentsActivity::onBuiltInNsToggled);
        checkBox5.setText("Use built-in NS");
        anko.addView(layout, checkBox5);
        final LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-2, -2);
        final Context context6 = layout.getContext();
        layoutParams6.topMargin = DimensionsKt.dip(context6, 16);
        checkBox5.setLayoutParams(layoutParams6);
        final CheckBox checkBox6 = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        checkBox6.setChecked(instance.getLevelControl2());
        checkBox6.setOnCheckedChangeListener(ExperimentsActivity::onLevelControlToggled);
        checkBox6.setText("Enable level control");
        anko.addView(layout, checkBox6);
        final LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(-2, -2);
        final Context context7 = layout.getContext();
        layoutParams7.topMargin = DimensionsKt.dip(context7, 16);
        checkBox6.setLayoutParams(layoutParams7);
        final CheckBox checkBox7 = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        checkBox7.setChecked(instance.getUseAGCandAPF2());
        checkBox7.setOnCheckedChangeListener(ExperimentsActivity::onAgcApfToggled);
        checkBox7.setText("Use WebRTC AGC and APF");
        anko.addView(layout, checkBox7);
        final LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(-2, -2);
        final Context context8 = layout.getContext();
        layoutParams8.topMargin = DimensionsKt.dip(context8, 16);
        checkBox7.setLayoutParams(layoutParams8);
        anko.addView(this, root);
        // findViewById only finds the toolbar after the root was added to the activity above.
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.activity_toolbar));
        final ActionBar supportActionBar = this.getSupportActionBar();
        supportActionBar.u(true);
        final ActionBar supportActionBar2 = this.getSupportActionBar();
        supportActionBar2.z(AppUtils.getHomeIndicator(this));
        final ActionBar supportActionBar3 = this.getSupportActionBar();
        supportActionBar3.D("\u0420\u0443\u0441\u0441\u043a\u043e\u0435 \u043f\u043e\u043b\u0435 \u044d\u043a\u0441\u043f\u0435\u0440\u0438\u043c\u0435\u043d\u0442\u043e\u0432");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Every menu item, including the home indicator, closes the screen.
        this.finish();
        return true;
    }
}
