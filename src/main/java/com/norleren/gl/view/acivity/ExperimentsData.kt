/*
 * Stores the experiment settings in shared preferences through Kotpref, each property under its
 * own key with a default until first written.
 */
package com.norleren.gl.view.acivity

import com.chibatching.kotpref.KotprefModel

object ExperimentsData : KotprefModel() {
    /**
     * Kept in kbps; the settings seek bar shows it as progress plus 6.
     */
    var maxBitrate by intPref(default = 128, key = "sukabitrate")
    /**
     * Only "opus" or "ISAC" select a button on the codec radio group.
     */
    var codec by stringPref(default = "ISAC", key = "sukacodec")
    var audioProcessing by booleanPref(default = true, key = "aprrrrr")
    var useOpenSLES by booleanPref(default = false, key = "opensles")
    var useBuiltInAEC by booleanPref(default = true, key = "aec")
    var useBuiltInAGC by booleanPref(default = true, key = "agc")
    var useBuiltInNS by booleanPref(default = true, key = "ns")
    var levelControl by booleanPref(default = false, key = "level_control")
    var useAGCandAPF by booleanPref(default = true, key = "agcapf")
}
