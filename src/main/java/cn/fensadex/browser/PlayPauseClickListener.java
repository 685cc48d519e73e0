/*
 * Toggles playback on the activity's media player and swaps the button icon to match. Playing
 * pauses and shows the play icon; otherwise it starts and shows the pause icon.
 */
package cn.fensadex.browser;

import android.view.View;

class PlayPauseClickListener implements View.OnClickListener {

    final PlayerActivity activity;

    PlayPauseClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.mediaPlayer.isPlaying()) {
            // 播放中, 暂停
            activity.mediaPlayer.pause();
            activity.playButton.setImageResource(R.drawable.play);
        } else {
            // 暂停中, 起播
            activity.mediaPlayer.start();
            activity.playButton.setImageResource(R.drawable.pause);
        }
    }
}
