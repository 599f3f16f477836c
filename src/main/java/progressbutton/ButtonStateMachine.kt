/*
 * Tracks a ProgressButton's state and turns the button's calls into view actions. Each method
 * changes the state, calls back into the view, or both, depending on the current state. draw must
 * run from the view's drawing pass, because the first draw moves BEFORE_DRAW to IDLE. A
 * startProgress made before that first draw is held as WAITING_PROGRESS and carried out on the
 * next draw. advance moves each waiting state forward and sends every other state to PROGRESS.
 */
package progressbutton

import android.graphics.Canvas
import android.os.Handler
import progressbutton.ButtonState.*
import ui.progress.ProgressButton

class ButtonStateMachine(private val view: ProgressButton) {

  var state = ButtonState.BEFORE_DRAW
    private set

  /**
   * MORPHING and WAITING_PROGRESS count as in progress as well, so a morph that has not yet shown
   * progress still reports true.
   */
  val isInProgress: Boolean
    get() = state == PROGRESS || state == MORPHING || state == WAITING_PROGRESS

  fun startMorph() {
    view.setClickable(false)
    state = MORPHING
  }

  fun startMorphNoIcon() {
    view.showSpinner()
    view.setClickable(false)
    view.setCompoundDrawables(null, null, null, null)
    state = MORPHING
  }

  fun startProgress() {
    when (state) {
      BEFORE_DRAW -> state = WAITING_PROGRESS
      IDLE -> view.resetState()
      else -> {
        // do nothing
      }
    }
  }

  fun reset() {
    view.setClickable(true)
    view.startSpinning()
    state = IDLE
  }

  /**
   * Only MORPHING, PROGRESS, WAITING_DONE, STOPPED and DONE reach stopSpinning; any other state
   * returns without acting.
   */
  fun resetView() {
    when (state) {
      MORPHING -> view.stopLoading()
      PROGRESS -> view.revertToInitial()
      WAITING_DONE, STOPPED, DONE -> {
        // only stop spinning
      }
      else -> return
    }
    view.stopSpinning()
  }

  fun draw(canvas: Canvas) {
    when (state) {
      BEFORE_DRAW -> {
        state = IDLE
        view.startLoading()
      }
      IDLE -> {
        // do nothing
      }
      MORPHING -> {
        // do nothing
      }
      MORPHING_REVERT -> {
        // do nothing
      }
      WAITING_PROGRESS -> {
        view.startLoading()
        view.resetState()
      }
      PROGRESS -> view.drawSpinningBar(canvas)
      WAITING_DONE -> {
        // do nothing
      }
      DONE -> view.drawBackground(canvas)
      WAITING_TO_STOP -> {
        // do nothing
      }
      STOPPED -> {
        // do nothing
      }
    }
  }

  fun advance() {
    when (state) {
      WAITING_DONE -> {
        // hide the spinner after a short delay
        val handler = Handler()
        // Handler() uses the calling thread's Looper, so advance must run on a thread that has
        // one. The state is already DONE when the spinner hides 50 ms later.
        handler.postDelayed({ view.hideSpinner() }, 50)
        state = DONE
      }
      WAITING_TO_STOP -> state = ButtonState.STOPPED
      else -> state = PROGRESS
    }
  }
}
