/*
 * Builds an audio-experiments settings screen in code with Anko: a start-bitrate seek bar, a codec
 * radio group and a column of checkboxes under a toolbar. Each control is filled from
 * ExperimentsData, and its change listener writes the new value back there, so settings persist
 * across launches. Every control sets its initial state before its listener is attached, so
 * loading the stored values does not trigger a write. Any options item, including the back arrow,
 * finishes the activity.
 */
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
import org.jetbrains.anko.checkBox
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.radioButton
import org.jetbrains.anko.radioGroup
import org.jetbrains.anko.seekBar
import org.jetbrains.anko.textView

class ExperimentsActivity : AppCompatActivity() {
    /**
     * Maps seek bar progress to kbps by adding 6. With max 504 this gives 6 to 510 kbps. It
     * updates the label and stores the value on every change, whether or not the user made it.
     */
    class SeekBarListener(private val view: TextView): SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar?) {  }
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            // For example, progress 122 shows and stores 128 kbps, the stored default.
            view.text = "Start audio bitrate == ${progress + 6} kbps"
            ExperimentsData.maxBitrate = progress + 6
        }
    }

    /**
     * Each checkbox handler below copies the new state into one ExperimentsData field; the button
     * argument is not read.
     */
    private fun onOpenSLESChanged(button: CompoundButton, checked: Boolean) {
        ExperimentsData.useOpenSLES = checked
    }

    private fun onBuiltInAecChanged(button: CompoundButton, checked: Boolean) {
        ExperimentsData.useBuiltInAEC = checked
    }

    private fun onBuiltInAgcChanged(button: CompoundButton, checked: Boolean) {
        ExperimentsData.useBuiltInAGC = checked
    }

    private fun onBuiltInNsChanged(button: CompoundButton, checked: Boolean) {
        ExperimentsData.useBuiltInNS = checked
    }

    private fun onLevelControlChanged(button: CompoundButton, checked: Boolean) {
        ExperimentsData.levelControl = checked
    }

    private fun onAgcApfChanged(button: CompoundButton, checked: Boolean) {
        ExperimentsData.useAGCandAPF = checked
    }

    /**
     * The position mapping must match the order the two radio buttons are added in onCreate, OPUS
     * first and iSAC second.
     */
    private fun onCodecChanged(group: RadioGroup, id: Int) {
        // The group reports the checked button's view id; map it back to the button's position.
        ExperimentsData.codec = when(group.indexOfChild(group.findViewById<View>(id))){
            0 -> "opus"
            1 -> "ISAC"
            else -> return
        }
    }

    private fun onAudioProcessingChanged(button: CompoundButton, checked: Boolean) {
        ExperimentsData.audioProcessing = checked
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        linearLayout {
            // The toolbar is the first child, so it sits at the top; its id lets
            // setSupportActionBar find it after the layout is built.
            ankoView({ Toolbar(it) }, theme = 0) {
                id = R.id.activity_toolbar
            }.lparams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            background = ShimmerDrawable()
            orientation = LinearLayout.VERTICAL
            val label = textView {
                text = "Start audio bitrate == ${ExperimentsData.maxBitrate} kbps"
            }
            seekBar {
                // The offset of 6 means the stored bitrate is moved down by 6 here; a stored value
                // below 6 gives negative progress, which SeekBar clamps to 0.
                max = 504
                progress = ExperimentsData.maxBitrate - 6
                // Attached after progress is set, so the initial value is not written back.
                setOnSeekBarChangeListener(SeekBarListener(label))
            }.lparams(matchParent, LinearLayout.LayoutParams.WRAP_CONTENT)

            textView {
                text = "Audio Codec"
            }.lparams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(16)
            }

            radioGroup {
                val opusButton = radioButton {
                    text = "OPUS"
                }
                val isacButton = radioButton {
                    text = "iSAC"
                }
                // A stored codec other than "opus" or "ISAC" leaves both buttons unchecked.
                when(ExperimentsData.codec){
                    "opus" -> opusButton.isChecked = true
                    "ISAC" -> isacButton.isChecked = true
                }
                // Set after the initial check, so restoring the saved codec does not call
                // onCodecChanged.
                setOnCheckedChangeListener { checkedGroup, checkedId ->
                    onCodecChanged(checkedGroup, checkedId)
                }
            }

            checkBox {
                isChecked = ExperimentsData.audioProcessing
                setOnCheckedChangeListener { button, checked ->
                    onAudioProcessingChanged(button, checked)
                }
                text = "Audio processing"
            }.lparams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(16)
            }

            checkBox {
                isChecked = ExperimentsData.useOpenSLES
                setOnCheckedChangeListener { button, checked ->
                    onOpenSLESChanged(button, checked)
                }
                text = "Use OpenSL ES"
            }.lparams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(16)
            }

            checkBox {
                isChecked = ExperimentsData.useBuiltInAEC
                setOnCheckedChangeListener { button, checked ->
                    onBuiltInAecChanged(button, checked)
                }
                text = "Use built-in AEC"
            }.lparams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(16)
            }

            checkBox {
                isChecked = ExperimentsData.useBuiltInAGC
                setOnCheckedChangeListener { button, checked ->
                    onBuiltInAgcChanged(button, checked)
                }
                text = "Use built-in AGC"
            }.lparams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(16)
            }

            checkBox {
                isChecked = ExperimentsData.useBuiltInNS
                setOnCheckedChangeListener { button, checked ->
                    onBuiltInNsChanged(button, checked)
                }
                text = "Use built-in NS"
            }.lparams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(16)
            }

            checkBox {
                isChecked = ExperimentsData.levelControl
                setOnCheckedChangeListener { button, checked ->
                    onLevelControlChanged(button, checked)
                }
                text = "Enable level control"
            }.lparams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(16)
            }

            checkBox {
                isChecked = ExperimentsData.useAGCandAPF
                setOnCheckedChangeListener { button, checked ->
                    onAgcApfChanged(button, checked)
                }
                text = "Use WebRTC AGC and APF"
            }.lparams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT) {
                topMargin = dip(16)
            }
        }

        // Must run after the layout above is built, because it looks up the toolbar by id. The !!
        // below relies on the action bar being set by this call.
        setSupportActionBar(findViewById<Toolbar>(R.id.activity_toolbar))
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(this@ExperimentsActivity.getBackArrowIcon())
            title = "Русское поле экспериментов"
        }
    }

    /**
     * Any selected item, including the home-up arrow, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }
}
