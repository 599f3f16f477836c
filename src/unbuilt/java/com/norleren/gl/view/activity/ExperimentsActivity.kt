/*
 * Builds an audio experiments settings screen in code with Anko, where each control starts from
 * the value stored in ExperimentsData and writes its new value back there when changed. Every
 * control's initial state is set before its listener is attached, so building the screen writes
 * nothing and only later changes are stored. The toolbar is created inside the layout with an id
 * and then looked up to become the action bar.
 */
package com.norleren.gl.view.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.norleren.gl.R
import drawables.GradientBackground
import helpers.AppHelper
import org.jetbrains.anko.checkBox
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.radioButton
import org.jetbrains.anko.radioGroup
import org.jetbrains.anko.seekBar
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

class ExperimentsActivity : AppCompatActivity() {

    /**
     * Turns seek bar progress into a start bitrate in kbps, showing it in the given label and
     * storing it on every change, whether made by the user or in code, since fromUser is not
     * checked.
     */
    class BitrateSeekListener(private val textView: TextView) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
            seekBar: SeekBar?,
            progress: Int,
            fromUser: Boolean
        ) {
            // Progress 122 becomes 128 kbps; this must stay the inverse of the subtraction used to
            // set the initial progress.
            val bitrate = progress + 6
            textView.text = "Start audio bitrate == $bitrate kbps"
            ExperimentsData.maxBitrate = bitrate
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            // Do nothing
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            // Do nothing
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        verticalLayout {
            // The id lets setSupportActionBar find this toolbar after the layout is built.
            ankoView({ Toolbar(it) }, theme = 0) {
                id = R.id.toolbar
            }.lparams(LinearLayout.LayoutParams.MATCH_PARENT)

            background = GradientBackground()

            orientation = LinearLayout.VERTICAL

            val bitrateLabel = textView("Start audio bitrate == ${ExperimentsData.maxBitrate} kbps")

            // progress 0..504 maps to a start bitrate of 6..510 kbps
            seekBar {
                max = 504
                // Inverse of the listener's offset: a stored 128 kbps gives progress 122, and a
                // stored value outside 6..510 is clamped by the SeekBar to 0..504.
                progress = ExperimentsData.maxBitrate - 6

                this.setOnSeekBarChangeListener(
                    BitrateSeekListener(bitrateLabel))
            }.lparams(matchParent)

            textView("Audio Codec").lparams {
                topMargin = dip(16)
            }
            radioGroup {
                val opusButton = radioButton { text = "OPUS" }
                val isacButton = radioButton { text = "iSAC" }

                // The stored strings differ in case, "opus" and "ISAC", and must match what
                // onCodecChanged writes; any other stored value leaves both buttons unchecked.
                when (ExperimentsData.codec) {
                    "opus" -> opusButton.isChecked = true
                    "ISAC" -> isacButton.isChecked = true
                }
                setOnCheckedChangeListener { group, checkedId -> onCodecChanged(group, checkedId) }
            }

            checkBox {
                text = "Audio processing"
                isChecked = ExperimentsData.audioProcessing
                setOnCheckedChangeListener { button, isChecked ->
                    onAudioProcessingChanged(
                        button,
                        isChecked
                    )
                }
            }.lparams { topMargin = dip(16) }

            checkBox {
                text = "Use OpenSL ES"
                isChecked = ExperimentsData.useOpenSLES
                setOnCheckedChangeListener { button, isChecked ->
                    onUseOpenSlesChanged(
                        button,
                        isChecked
                    )
                }
            }.lparams { topMargin = dip(16) }

            checkBox {
                text = "Use built-in AEC"
                isChecked = ExperimentsData.useBuiltInAEC
                setOnCheckedChangeListener { button, isChecked ->
                    onBuiltInAecChanged(button, isChecked)
                }
            }.lparams { topMargin = dip(16) }

            checkBox {
                text = "Use built-in AGC"
                isChecked = ExperimentsData.useBuiltInAGC
                setOnCheckedChangeListener { button, isChecked ->
                    onBuiltInAgcChanged(button, isChecked)
                }
            }.lparams { topMargin = dip(16) }

            checkBox {
                text = "Use built-in NS"
                isChecked = ExperimentsData.useBuiltInNS
                setOnCheckedChangeListener { button, isChecked ->
                    onBuiltInNsChanged(button, isChecked)
                }
            }.lparams { topMargin = dip(16) }

            checkBox {
                text = "Enable level control"
                isChecked = ExperimentsData.levelControl
                setOnCheckedChangeListener { button, isChecked ->
                    onLevelControlChanged(button, isChecked)
                }
            }.lparams { topMargin = dip(16) }

            checkBox {
                text = "Use WebRTC AGC and APF"
                isChecked = ExperimentsData.useAGCandAPF
                setOnCheckedChangeListener { button, isChecked ->
                    onAgcApfChanged(button, isChecked)
                }
            }.lparams { topMargin = dip(16) }
        }

        // Relies on the id given to the toolbar above; once that toolbar is the action bar,
        // supportActionBar is non-null for the !! below.
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(AppHelper.getUpIndicator(this@ExperimentsActivity))
            title = "Русское поле экспериментов"
        }
    }


    /**
     * Every item, the up arrow included, finishes the screen without checking which one was
     * picked.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    /**
     * Handlers like this store the new state straight into ExperimentsData; the button argument is
     * not used.
     */
    private fun onUseOpenSlesChanged(buttonView: CompoundButton, isChecked: Boolean) {
        ExperimentsData.useOpenSLES = isChecked
    }

    private fun onAudioProcessingChanged(buttonView: CompoundButton, isChecked: Boolean) {
        ExperimentsData.audioProcessing = isChecked
    }

    /**
     * Positions 0 and 1 follow the order in which the OPUS and iSAC buttons were added, so
     * reordering them changes which codec is stored; any other index leaves the codec unchanged.
     */
    private fun onCodecChanged(group: RadioGroup, id: Int) {
        // the listener passes the checked button's view id, so map it to its position
        when (group.indexOfChild(group.findViewById<View>(id))) {
            0 -> ExperimentsData.codec = "opus"
            1 -> ExperimentsData.codec = "ISAC"
        }
    }

    private fun onBuiltInAecChanged(buttonView: CompoundButton, isChecked: Boolean) {
        ExperimentsData.useBuiltInAEC = isChecked
    }

    private fun onBuiltInAgcChanged(buttonView: CompoundButton, isChecked: Boolean) {
        ExperimentsData.useBuiltInAGC = isChecked
    }

    private fun onBuiltInNsChanged(buttonView: CompoundButton, isChecked: Boolean) {
        ExperimentsData.useBuiltInNS = isChecked
    }

    private fun onLevelControlChanged(buttonView: CompoundButton, isChecked: Boolean) {
        ExperimentsData.levelControl = isChecked
    }

    private fun onAgcApfChanged(buttonView: CompoundButton, isChecked: Boolean) {
        ExperimentsData.useAGCandAPF = isChecked
    }

}
