/*
 * A classic player control bar, inflated from a layout, with play/pause, next and previous buttons
 * whose clicks go to a single OnPlayerControlListener. The listener can be set at any time after
 * construction; clicks made while it is null are dropped. setState swaps the play/pause background
 * so it shows pause while playing and play otherwise, and the previous and next buttons can be
 * hidden independently.
 */
package tv.renvalio.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import tv.renvalio.android.R;

public class PlayerControl extends LinearLayout implements IPlayerControl {

  private final Button mPlayPause;
  private final Button mPrevious;
  private final Button mNext;
  private OnPlayerControlListener listener;

  public PlayerControl(Context context) {
    super(context);
    // Attaching the layout to this view makes the buttons its children, so the findViewById
    // lookups below resolve against it; they must come after this call.
    LayoutInflater.from(context).inflate(
        R.layout.player_contol_classic, this, true);

    mPlayPause = (Button) findViewById(R.id.player_overlay_play);
    mPlayPause.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onPlayPause();
        }
      }
    });
    mNext = (Button) findViewById(R.id.player_overlay_next);
    mNext.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onRequestForNextVideo();
        }
      }
    });
    mPrevious = (Button) findViewById(R.id.player_overlay_previous);
    mPrevious.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onRequestForPreviousVideo();
        }
      }
    });
  }

  public void setNextButtonVisibility(int visibility) {
    mNext.setVisibility(visibility);
  }

  @Override
  public void setOnPlayerControlListener(OnPlayerControlListener listener) {
    this.listener = listener;
  }

  public void setPreviousButtonVisibility(int visibility) {
    mPrevious.setVisibility(visibility);
  }

  @Override
  public void setState(boolean isPlaying) {
    if (isPlaying) {
      mPlayPause.setBackgroundResource(R.drawable.ic_pause);
    } else {
      mPlayPause.setBackgroundResource(R.drawable.ic_play);
    }
  }

}
