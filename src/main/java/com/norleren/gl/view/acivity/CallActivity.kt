package com.norleren.gl.view.acivity

/**
 * The call screen used where the baby monitor is allowed; the same screen as NewCallActivity with
 * its own no-event code.
 */
class CallActivity : NewCallActivity() {

    companion object {
        /**
         * The event code the call ends with; -1 when none, set by the caller before starting.
         */
        var noEventCode = -1
    }
}
