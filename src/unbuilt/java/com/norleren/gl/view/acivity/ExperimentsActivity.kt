package com.norleren.gl.view.acivity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.geoloc.R
import ui.shimmer.ShimmerDrawable
import app.support.getBackArrowIcon
import cm.b_2
import cm.c_2
import cm.j0_2
import cm.p_2
import cm.r_2
import em.a_2

class ExperimentsActivity : AppCompatActivity() {
    /**
     * Maps seek bar progress to kbps with an offset of 6, so progress 0 is 6 kbps. Every change is
     * written straight to ExperimentsData.
     */
    class SeekBarListener(private val view: TextView): SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) {  }
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        /**
         * This also fires for changes made in code (fromUser false), so setting progress after the
         * listener is attached would write it back.
         */
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            view.text = "Start audio bitrate == ${progress + 6} kbps"
            ExperimentsData.maxBitrate = progress + 6
        }
    }

    private fun onOpenSLESChanged(button: CompoundButton, b: Boolean) {
        ExperimentsData.useOpenSLES = b
    }

    private fun onBuiltInAecChanged(button: CompoundButton, b: Boolean) {
        ExperimentsData.useBuiltInAEC = b
    }

    private fun onBuiltInAgcChanged(button: CompoundButton, b: Boolean) {
        ExperimentsData.useBuiltInAGC = b
    }

    private fun onBuiltInNsChanged(button: CompoundButton, b: Boolean) {
        ExperimentsData.useBuiltInNS = b
    }

    private fun onLevelControlChanged(button: CompoundButton, b: Boolean) {
        ExperimentsData.levelControl = b
    }

    private fun onAgcApfChanged(button: CompoundButton, b: Boolean) {
        ExperimentsData.useAGCandAPF = b
    }

    /**
     * The stored strings must match those compared when the buttons are first checked in onCreate.
     * Any position other than 0 or 1 leaves the stored codec unchanged.
     */
    private fun onCodecChanged(group: RadioGroup, id: Int) {
        // The group reports the checked button's view id; map it back to the button's position.
        ExperimentsData.codec = when(group.indexOfChild(group.findViewById<View>(id))){
            0 -> "opus"
            1 -> "ISAC"
            else -> return
        }
    }

    private fun onAudioProcessingChanged(button: CompoundButton, b: Boolean) {
        ExperimentsData.audioProcessing = b
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = c_2.b().invoke(a_2.l(this, 0))
        val toolbar = Toolbar(a_2.l(a_2.g(layout), 0))
        // The id lets setSupportActionBar find this toolbar once the layout is set as content.
        toolbar.id = R.id.activity_toolbar
        a_2.c(layout, toolbar)
        toolbar.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        layout.background = ShimmerDrawable()
        layout.orientation = LinearLayout.VERTICAL
        val v = ExperimentsData
        val start_audio_bitrat_kbps = "Start audio bitrate == ${v.maxBitrate} kbps"
        val label = b_2.i().invoke(a_2.l(a_2.g(layout), 0)) as TextView
        label.text = start_audio_bitrat_kbps
        a_2.c(layout, label)
        val bar = b_2.g().invoke(a_2.l(a_2.g(layout), 0)) as SeekBar
        // Progress 0..504 maps to 6..510 kbps.
        bar.max = 504
        // This is the inverse of the +6 offset: the default 128 kbps gives progress 122. It is set
        // before the listener is attached, so the restored value is not written back.
        bar.progress = v.maxBitrate - 6
        bar.setOnSeekBarChangeListener(SeekBarListener(label))
        a_2.c(layout, bar)
        bar.layoutParams = LinearLayout.LayoutParams(p_2.a(), LinearLayout.LayoutParams.WRAP_CONTENT)

        val codecLabel = b_2.i().invoke(a_2.l(a_2.g(layout), 0)) as TextView
        codecLabel.text = "Audio Codec"
        a_2.c(layout, codecLabel)
        val codecLabelParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        codecLabelParams.topMargin = r_2.a(layout.context, 16)
        codecLabel.layoutParams = codecLabelParams

        // Child order matters: onCodecChanged reads position 0 as opus and position 1 as ISAC, so
        // OPUS must be added first.
        val group = c_2.c().invoke(a_2.l(a_2.g(layout), 0)) as j0_2
        val opusButton = b_2.f().invoke(a_2.l(a_2.g(group), 0)) as RadioButton
        opusButton.text = "OPUS"
        a_2.c(group, opusButton)
        val isacButton = b_2.f().invoke(a_2.l(a_2.g(group), 0)) as RadioButton
        isacButton.text = "iSAC"
        a_2.c(group, isacButton)
        // A stored value other than these two leaves neither button checked.
        when(v.codec){
            "opus" -> opusButton.isChecked = true
            "ISAC" -> isacButton.isChecked = true
        }
        // Attached after the initial check, so restoring the saved codec does not trigger a write.
        group.setOnCheckedChangeListener { checkedGroup, checkedId ->
            onCodecChanged(checkedGroup, checkedId)
        }
        a_2.c(layout, group)

        val audioProcessingBox = b_2.b().invoke(a_2.l(a_2.g(layout), 0)) as CheckBox
        // Each box gets its saved state before its listener is attached, so restoring state writes
        // nothing back. The boxes below keep the same order.
        audioProcessingBox.isChecked = v.audioProcessing
        audioProcessingBox.setOnCheckedChangeListener { button, b ->
            onAudioProcessingChanged(button, b)
        }
        audioProcessingBox.text = "Audio processing"
        a_2.c(layout, audioProcessingBox)
        val audioProcessingParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        audioProcessingParams.topMargin = r_2.a(layout.context, 16)
        audioProcessingBox.layoutParams = audioProcessingParams

        val openSlesBox = b_2.b().invoke(a_2.l(a_2.g(layout), 0)) as CheckBox
        openSlesBox.isChecked = v.useOpenSLES
        openSlesBox.setOnCheckedChangeListener { button, b ->
            onOpenSLESChanged(button, b)
        }
        openSlesBox.text = "Use OpenSL ES"
        a_2.c(layout, openSlesBox)
        val openSlesParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        openSlesParams.topMargin = r_2.a(layout.context, 16)
        openSlesBox.layoutParams = openSlesParams

        val aecBox = b_2.b().invoke(a_2.l(a_2.g(layout), 0)) as CheckBox
        aecBox.isChecked = v.useBuiltInAEC
        aecBox.setOnCheckedChangeListener { button, b ->
            onBuiltInAecChanged(button, b)
        }
        aecBox.text = "Use built-in AEC"
        a_2.c(layout, aecBox)
        val aecParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        aecParams.topMargin = r_2.a(layout.context, 16)
        aecBox.layoutParams = aecParams

        val agcBox = b_2.b().invoke(a_2.l(a_2.g(layout), 0)) as CheckBox
        agcBox.isChecked = v.useBuiltInAGC
        agcBox.setOnCheckedChangeListener { button, b ->
            onBuiltInAgcChanged(button, b)
        }
        agcBox.text = "Use built-in AGC"
        a_2.c(layout, agcBox)
        val agcParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        agcParams.topMargin = r_2.a(layout.context, 16)
        agcBox.layoutParams = agcParams

        val nsBox = b_2.b().invoke(a_2.l(a_2.g(layout), 0)) as CheckBox
        nsBox.isChecked = v.useBuiltInNS
        nsBox.setOnCheckedChangeListener { button, b ->
            onBuiltInNsChanged(button, b)
        }
        nsBox.text = "Use built-in NS"
        a_2.c(layout, nsBox)
        val nsParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        nsParams.topMargin = r_2.a(layout.context, 16)
        nsBox.layoutParams = nsParams

        val levelControlBox = b_2.b().invoke(a_2.l(a_2.g(layout), 0)) as CheckBox
        levelControlBox.isChecked = v.levelControl
        levelControlBox.setOnCheckedChangeListener { button, b ->
            onLevelControlChanged(button, b)
        }
        levelControlBox.text = "Enable level control"
        a_2.c(layout, levelControlBox)
        val levelControlParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        levelControlParams.topMargin = r_2.a(layout.context, 16)
        levelControlBox.layoutParams = levelControlParams

        val agcApfBox = b_2.b().invoke(a_2.l(a_2.g(layout), 0)) as CheckBox
        agcApfBox.isChecked = v.useAGCandAPF
        agcApfBox.setOnCheckedChangeListener { button, b ->
            onAgcApfChanged(button, b)
        }
        agcApfBox.text = "Use WebRTC AGC and APF"
        a_2.c(layout, agcApfBox)
        val agcApfParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        agcApfParams.topMargin = r_2.a(layout.context, 16)
        agcApfBox.layoutParams = agcApfParams

        a_2.a(this, layout)

        setSupportActionBar(findViewById<Toolbar>(R.id.activity_toolbar))
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(getBackArrowIcon(this@ExperimentsActivity))
            title = "Русское поле экспериментов"
        }
    }

    /**
     * Every item, not only home, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }
}
