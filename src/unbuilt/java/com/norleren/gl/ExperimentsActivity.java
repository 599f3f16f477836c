/*
 * Builds a settings screen in code: a vertical layout holding a toolbar, a bitrate label and seek
 * bar, a two-button codec radio group and seven check boxes, which is then attached to the
 * activity. Each control is first set from the matching ExperimentsData getter and only then given
 * its listener, so later changes go through the matching setter. The static handlers below are
 * those listeners, passed as method references, while the seek bar uses
 * ExperimentsActivity$BitrateListener. The toolbar becomes the action bar only after the tree is
 * attached, and any menu item closes the screen.
 */
package com.norleren.gl;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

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
    /**
     * Its signature matches CompoundButton.OnCheckedChangeListener, so it can be passed as a
     * method reference. The button argument is ignored and the new state is stored as given, on
     * every change whether from a tap or from code.
     */
    private static final void onAgcApfToggled(final CompoundButton compoundButton, final boolean checked) {
        ExperimentsData.instance.setUseAGCandAPF(checked);
    }

    /**
     * Same pattern as the other toggles: one check box, one setter, with no check against the
     * other flags.
     */
    private static final void onAudioProcessingToggled(final CompoundButton compoundButton, final boolean checked) {
        ExperimentsData.instance.setAudioProcessing(checked);
    }

    /**
     * Stores the flag for the "Use built-in AEC" box.
     */
    private static final void onBuiltInAecToggled(final CompoundButton compoundButton, final boolean checked) {
        ExperimentsData.instance.setUseBuiltInAEC(checked);
    }

    /**
     * Stores the flag for the "Use built-in AGC" box.
     */
    private static final void onBuiltInAgcToggled(final CompoundButton compoundButton, final boolean checked) {
        ExperimentsData.instance.setUseBuiltInAGC(checked);
    }

    /**
     * Stores the flag for the "Use built-in NS" box.
     */
    private static final void onBuiltInNsToggled(final CompoundButton compoundButton, final boolean checked) {
        ExperimentsData.instance.setUseBuiltInNS(checked);
    }

    /**
     * Position 0 stores "opus" and position 1 stores "ISAC", matching the order the buttons are
     * added in onCreate. Any other position writes nothing.
     */
    private static final void onCodecSelected(final RadioGroup radioGroup, final int checkedId) {
        // Read once so the write below goes to the shared instance that onCreate also read from.
        final ExperimentsData instance = ExperimentsData.instance;
        // The listener receives the checked button's view id, so resolve the button's position in the group
        final int position = radioGroup.indexOfChild(radioGroup.findViewById(checkedId));
        String codec;
        // Example: tapping iSAC, the second button added, gives position 1 and stores "ISAC". When
        // the group is cleared the listener receives -1, no child matches, position is -1 and
        // nothing is stored.
        if (position != 0) {
            if (position != 1) {
                return;
            }
            codec = "ISAC";
        }
        else {
            codec = "opus";
        }
        // Reached only for positions 0 and 1, so no value other than these two strings is ever
        // written here.
        instance.setCodec(codec);
    }

    /**
     * Stores the flag for the "Enable level control" box.
     */
    private static final void onLevelControlToggled(final CompoundButton compoundButton, final boolean checked) {
        ExperimentsData.instance.setLevelControl(checked);
    }

    /**
     * Stores the flag for the "Use OpenSL ES" box.
     */
    private static final void onOpenSlesToggled(final CompoundButton compoundButton, final boolean checked) {
        ExperimentsData.instance.setUseOpenSLES(checked);
    }

    /**
     * The order of steps matters: each control is added to its parent before its layout params are
     * set, and every stored value is applied before the listener that would write it back.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final c_2 viewGroups = c_2.r;
        final Function1<Context, _LinearLayout> layoutFactory = viewGroups.b();
        final AnkoInternals anko = AnkoInternals.INSTANCE;
        final _LinearLayout layout = layoutFactory.invoke(anko.wrapContextIfNeeded(this, 0));
        // The toolbar's context comes from the root layout, so it is built with the same context
        // as the rest of the tree.
        final Toolbar toolbar = new Toolbar(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        // This id is how setSupportActionBar finds the toolbar once the tree is attached.
        toolbar.setId(R.id.activity_toolbar);
        anko.addView(layout, toolbar);
        // LinearLayout params are used because the parent is a LinearLayout. The toolbar spans the
        // full width and takes only the height it needs.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setBackground(new BackgroundDrawable(0, 1, null));
        // Vertical, so controls stack in the order they are added.
        layout.setOrientation(LinearLayout.VERTICAL);
        final ExperimentsData instance = ExperimentsData.instance;
        // The label shows the stored value directly, while the seek bar below shows it offset by
        // 6.
        final String bitrateText = "Start audio bitrate == " + instance.getMaxBitrate() + " kbps";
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
        seekBar.setProgress(instance.getMaxBitrate() - 6);
        seekBar.setOnSeekBarChangeListener(new ExperimentsActivity$BitrateListener(bitrateLabel));
        anko.addView(layout, seekBar);
        // Full width so the 0..504 range gets the whole screen width for dragging.
        seekBar.setLayoutParams(new LinearLayout.LayoutParams(CustomLayoutPropertiesKt.getMatchParent(), LinearLayout.LayoutParams.WRAP_CONTENT));
        final TextView codecLabel = (TextView) views.h().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        codecLabel.setText("Audio Codec");
        anko.addView(layout, codecLabel);
        final LinearLayout.LayoutParams codecLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // dip turns 16 dp into pixels for this screen's density, for example 32 px at a density of
        // 2.0. The same gap is used above every check box below.
        codecLabelParams.topMargin = DimensionsKt.dip(layout.getContext(), 16);
        codecLabel.setLayoutParams(codecLabelParams);
        final _RadioGroup codecGroup = (_RadioGroup) viewGroups.c().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        // The radio buttons take their context from the group they are added to, not from the root
        // layout.
        final RadioButton opusButton = (RadioButton) views.f().invoke(anko.wrapContextIfNeeded(anko.getContext(codecGroup), 0));
        opusButton.setText("OPUS");
        anko.addView(codecGroup, opusButton);
        final RadioButton isacButton = (RadioButton) views.f().invoke(anko.wrapContextIfNeeded(anko.getContext(codecGroup), 0));
        isacButton.setText("iSAC");
        anko.addView(codecGroup, isacButton);
        // Only the exact strings "opus" and "ISAC" check a button. Any other stored value leaves
        // both buttons unchecked.
        final String codec = instance.getCodec();
        // The constant comes first in equals, so a null stored codec checks neither button instead
        // of throwing.
        if ("opus".equals(codec)) {
            opusButton.setChecked(true);
        }
        else if ("ISAC".equals(codec)) {
            isacButton.setChecked(true);
        }
        // Attached after the initial check, so restoring the saved codec writes nothing.
        codecGroup.setOnCheckedChangeListener(ExperimentsActivity::onCodecSelected);
        anko.addView(layout, codecGroup);
        // Each check box below follows the same steps: create, restore the stored flag, attach its
        // handler, set its text, add it, then give it its own params with a 16 dp top margin.
        final CheckBox audioProcessingBox = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        // Each check box gets its saved value before its listener is set, so restoring state
        // writes nothing back.
        audioProcessingBox.setChecked(instance.getAudioProcessing());
        audioProcessingBox.setOnCheckedChangeListener(ExperimentsActivity::onAudioProcessingToggled);
        audioProcessingBox.setText("Audio processing");
        anko.addView(layout, audioProcessingBox);
        final LinearLayout.LayoutParams audioProcessingParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        audioProcessingParams.topMargin = DimensionsKt.dip(layout.getContext(), 16);
        audioProcessingBox.setLayoutParams(audioProcessingParams);
        final CheckBox openSlesBox = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        // Defaults to false in ExperimentsData, so this box starts unchecked until the user turns
        // it on.
        openSlesBox.setChecked(instance.getUseOpenSLES());
        openSlesBox.setOnCheckedChangeListener(ExperimentsActivity::onOpenSlesToggled);
        openSlesBox.setText("Use OpenSL ES");
        anko.addView(layout, openSlesBox);
        final LinearLayout.LayoutParams openSlesParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        openSlesParams.topMargin = DimensionsKt.dip(layout.getContext(), 16);
        openSlesBox.setLayoutParams(openSlesParams);
        final CheckBox builtInAecBox = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        builtInAecBox.setChecked(instance.getUseBuiltInAEC());
        builtInAecBox.setOnCheckedChangeListener(ExperimentsActivity::onBuiltInAecToggled);
        builtInAecBox.setText("Use built-in AEC");
        anko.addView(layout, builtInAecBox);
        final LinearLayout.LayoutParams builtInAecParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        builtInAecParams.topMargin = DimensionsKt.dip(layout.getContext(), 16);
        builtInAecBox.setLayoutParams(builtInAecParams);
        final CheckBox builtInAgcBox = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        builtInAgcBox.setChecked(instance.getUseBuiltInAGC());
        builtInAgcBox.setOnCheckedChangeListener(ExperimentsActivity::onBuiltInAgcToggled);
        builtInAgcBox.setText("Use built-in AGC");
        anko.addView(layout, builtInAgcBox);
        final LinearLayout.LayoutParams builtInAgcParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        builtInAgcParams.topMargin = DimensionsKt.dip(layout.getContext(), 16);
        builtInAgcBox.setLayoutParams(builtInAgcParams);
        final CheckBox builtInNsBox = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        builtInNsBox.setChecked(instance.getUseBuiltInNS());
        builtInNsBox.setOnCheckedChangeListener(ExperimentsActivity::onBuiltInNsToggled);
        builtInNsBox.setText("Use built-in NS");
        anko.addView(layout, builtInNsBox);
        final LinearLayout.LayoutParams builtInNsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        builtInNsParams.topMargin = DimensionsKt.dip(layout.getContext(), 16);
        builtInNsBox.setLayoutParams(builtInNsParams);
        final CheckBox levelControlBox = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        // Also defaults to false in ExperimentsData, unlike most of the other boxes.
        levelControlBox.setChecked(instance.getLevelControl());
        levelControlBox.setOnCheckedChangeListener(ExperimentsActivity::onLevelControlToggled);
        levelControlBox.setText("Enable level control");
        anko.addView(layout, levelControlBox);
        final LinearLayout.LayoutParams levelControlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        levelControlParams.topMargin = DimensionsKt.dip(layout.getContext(), 16);
        levelControlBox.setLayoutParams(levelControlParams);
        final CheckBox agcApfBox = (CheckBox) views.b().invoke(anko.wrapContextIfNeeded(anko.getContext(layout), 0));
        agcApfBox.setChecked(instance.getUseAGCandAPF());
        agcApfBox.setOnCheckedChangeListener(ExperimentsActivity::onAgcApfToggled);
        agcApfBox.setText("Use WebRTC AGC and APF");
        anko.addView(layout, agcApfBox);
        final LinearLayout.LayoutParams agcApfParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        agcApfParams.topMargin = DimensionsKt.dip(layout.getContext(), 16);
        agcApfBox.setLayoutParams(agcApfParams);
        // Must run after every child is added and before the toolbar lookup below, which searches
        // the attached tree.
        anko.addView(this, layout);
        // findViewById only finds the toolbar after the root was added to the activity above.
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.activity_toolbar));
        // The action bar is not null here only because setSupportActionBar was called just above
        // with the toolbar. Enabling home-as-up shows the indicator whose tap reaches
        // onOptionsItemSelected.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(AppUtils.getHomeIndicator(this));
        // Fixed text in the code rather than a string resource, so it is not translated.
        this.getSupportActionBar().setTitle("\u0420\u0443\u0441\u0441\u043a\u043e\u0435 \u043f\u043e\u043b\u0435 \u044d\u043a\u0441\u043f\u0435\u0440\u0438\u043c\u0435\u043d\u0442\u043e\u0432");
    }

    /**
     * No options menu is inflated on this screen, so the home indicator is the item that normally
     * arrives here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Every menu item, including the home indicator, closes the screen.
        this.finish();
        // Returning true marks the item as handled, and the superclass method is never called.
        return true;
    }
}
