/*
 * Slider listener that turns seek bar progress into an audio bitrate, shows it in a label and
 * stores it in ExperimentsData.
 */
package com.norleren.gl;

import android.widget.SeekBar;
import android.widget.TextView;

public final class ExperimentsActivity$BitrateListener implements SeekBar.OnSeekBarChangeListener {
    final TextView label;

    ExperimentsActivity$BitrateListener(final TextView label) {
        this.label = label;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Progress is offset by 6, so progress 0 gives 6 kbps and 26 gives 32; fromUser is
        // ignored, so changes made in code are stored too.
        final int bitrate = progress + 6;
        this.label.setText("Start audio bitrate == " + bitrate + " kbps");
        ExperimentsData.instance.setMaxBitrate(bitrate);
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
