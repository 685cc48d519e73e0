/*
 * Seek bar listener that maps bar progress onto the media player's duration and shows the chosen
 * time.
 */
package cn.fensadex.browser;

import android.widget.SeekBar;

class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener
{
    final PlayerActivity activity;

    PlayerSeekListener(PlayerActivity _activity) {
        this.activity = _activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser){
            // 根据拖动的进度改变播放进度
            int msec = (int)(1.0 *progress / seekBar.getMax() * this.activity.mediaPlayer.getDuration());
            this.activity.mediaPlayer.seekTo(msec);
            this.activity.timeView.setText(this.activity.formatTime(msec));
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        this.activity.seeking = true;
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // 此方法在手从SeekBar移开后自动调用
        int msec = (int)(1.0 *seekBar.getProgress() / seekBar.getMax() * this.activity.mediaPlayer.getDuration());
        this.activity.mediaPlayer.seekTo(msec);

        this.activity.timeView.setText(this.activity.formatTime(msec));
    }
}
