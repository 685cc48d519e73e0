package cn.fensadex.browser;

public interface PlaybackListener {

    public void onPlaybackEnd();

    public void onSeek(int position);
}
