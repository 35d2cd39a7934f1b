/*
 * Two-way link between the controls and the player: taps go out through the listener, and the
 * player's state comes back through setState for display.
 */
package tv.renvalio.android.widget;

/**
 * The play/pause, next and previous controls of a player.
 */
public interface IPlayerControl {

  /**
   * What the controls ask the player to do.
   */
  interface OnPlayerControlListener {
    void onPlayPause();

    void onRequestForNextVideo();

    void onRequestForPreviousVideo();
  }

  void setOnPlayerControlListener(OnPlayerControlListener listener);

  /**
   * Shows whether the player is playing now.
   */
  void setState(boolean isPlaying);

}
