/*
 * Holds the experiment settings as preference-backed properties, each with a default and its own
 * key; ExperimentsActivity reads them to set its controls and writes them from its listeners.
 */
package com.norleren.gl.view.activity

import com.chibatching.kotpref.KotprefModel

object ExperimentsData : KotprefModel() {
    /**
     * The default of 128 lies within the 6..510 kbps range of the activity's seek bar.
     */
    var maxBitrate by intPref(128, "sukabitrate")

    var codec by stringPref("ISAC", "sukacodec")

    var audioProcessing by booleanPref(true, "aprrrrr")

    var useOpenSLES by booleanPref(false, "opensles")

    var useBuiltInAEC by booleanPref(true, "aec")

    var useBuiltInAGC by booleanPref(true, "agc")

    var useBuiltInNS by booleanPref(true, "ns")

    var levelControl by booleanPref(false, "level_control")

    var useAGCandAPF by booleanPref(true, "agcapf")
}
