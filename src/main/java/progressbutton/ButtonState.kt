/*
 * States that ButtonStateMachine moves a ProgressButton through while drawing and morphing.
 */
package progressbutton

enum class ButtonState {
  BEFORE_DRAW,
  IDLE,
  MORPHING,
  MORPHING_REVERT,
  WAITING_PROGRESS,
  PROGRESS,
  WAITING_DONE,
  DONE,
  WAITING_TO_STOP,
  STOPPED
}
