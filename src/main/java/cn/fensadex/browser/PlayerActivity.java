/*
 * Plays one video, taken from the intent's data string, full screen with a toolbar of play, seek
 * and time controls. A waiting dialog stays up until the player is prepared. A 100 ms tick looks
 * up the video surface on its first run, and that surface's creation calls startPlayback;
 * onPrepared then sizes the view, starts playback, fills in the times and starts a one-second
 * progress tick. The same 100 ms tick hides the toolbar after a spell without touch, and the
 * screen closes when playback completes.
 */
package cn.fensadex.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class PlayerActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

	MediaPlayer mediaPlayer;
	String url = null;
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	/**
	 * True from a user seek until onSeekComplete; the progress tick leaves the bar and time alone
	 * meanwhile.
	 */
	boolean seeking = false;
	LinearLayout toolbar;
	ImageButton playButton;
	SeekBar seekBar;
	TextView timeView;
	private Dialog waitingDialog;
	/**
	 * Set in onPrepared for videos of an hour or more, so every time shown then has an hours
	 * field.
	 */
	private boolean hasHours = false;
	final Handler handler = new Handler();
	/**
	 * Counts 100 ms ticks since the last touch or seek; past 50, about five seconds, the toolbar
	 * hides.
	 */
	int idleCounter = 0;

    /**
     * Milliseconds to MM:SS, or HH:MM:SS with hasHours; e.g. 3725000 gives 3725 seconds, then
     * 01:02:05 with hours, or 02:05 without since the hours are dropped by the modulo.
     */
    String formatTime(int duration) {
    	StringBuilder sb = new StringBuilder();
    	int seconds = duration / 1000;
    	if (hasHours) {
    		sb.append(String.format("%02d", seconds / 3600)).append(":");
    	}
    	seconds = seconds % 3600;
    	sb.append(String.format("%02d", seconds / 60)).append(":");
    	seconds = seconds % 60;
    	sb.append(String.format("%02d", seconds));
    	return sb.toString();
    }

    void startPlayback(String dataSource) {
    	mediaPlayer = new MediaPlayer();
    	try {
            if (dataSource.startsWith("file:///android_asset/")) {
                AssetFileDescriptor d = getAssets().openFd(dataSource.substring(22));
                mediaPlayer.setDataSource(d.getFileDescriptor(), d.getStartOffset(), d.getLength());
                d.close();
            } else if (dataSource.startsWith("file://")) {
                mediaPlayer.setDataSource(dataSource.substring(7));
            } else {
                mediaPlayer.setDataSource(dataSource);
            }
    		// The display is set before the asynchronous prepare; onPrepared continues once
    		// preparing is done.
    		mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepareAsync();
    	} catch (Exception e) {
    		e.printStackTrace();
    		// A source that cannot be opened never prepares, so the player closes.
    		finish();
    	}
    	mediaPlayer.setScreenOnWhilePlaying(true);
    	mediaPlayer.setOnCompletionListener(this);
    	mediaPlayer.setOnPreparedListener(this);
    	mediaPlayer.setOnSeekCompleteListener(this);
    	mediaPlayer.setOnVideoSizeChangedListener(this);
    	mediaPlayer.setOnBufferingUpdateListener(this);
    }

	/**
	 * ACTION_DOWN falls through to ACTION_UP on purpose: a press shows the toolbar, and both press
	 * and release reset the idle count.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	toolbar.setVisibility(View.VISIBLE);
        case MotionEvent.ACTION_UP:
        	idleCounter = 0;
        }
		return super.dispatchTouchEvent(ev);
	}

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    public void onCompletion(MediaPlayer mp) {
        // Removes both ticks before closing.
        handler.removeCallbacksAndMessages(null);
    	finish();
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            url = getIntent().getDataString();
        } catch (Exception e) {
        }
        if (url == null || url.length() < 1) {
        	finish();
        }
        waitingDialog = new Dialog(this, R.style.Waiting);
		waitingDialog.setContentView(R.layout.dialog_waiting);
		waitingDialog.setCancelable(false);
		waitingDialog.show();
		setContentView(R.layout.activity_player);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setVisibility(View.INVISIBLE);
        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Toggles playback and swaps the icon to show the other action.
            	if (mediaPlayer.isPlaying()) {
            		mediaPlayer.pause();
            		playButton.setImageResource(R.drawable.ic_play);
            	} else {
            		mediaPlayer.start();
            		playButton.setImageResource(R.drawable.ic_pause);
            	}
            }
        });
        // Shows the URL until onPrepared points timeView at the current time view.
        timeView = findViewById(R.id.title);
        timeView.setText(url);
        seekBar = findViewById(R.id.seeker);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	if (fromUser && mediaPlayer != null) {
            		seeking = true;
            		idleCounter = 0;
                    // Progress counts seconds, so it is turned into milliseconds for the player.
                    mediaPlayer.seekTo(progress * 1000);
            	}
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
        // A throwaway handler makes the first run; every later run is posted through handler,
        // which onCompletion and onDestroy clear.
        new Handler().post(new Runnable() {
        	public void run() {
        		// 首次运行时绑定视频显示层
        		if (surfaceView == null) {
        			surfaceView = findViewById(R.id.surface);
        			surfaceHolder = surfaceView.getHolder();
        			surfaceHolder.addCallback(surfaceCallback);
        		}
                // 控制条自动隐藏
        		if (toolbar.getVisibility() == View.VISIBLE) {
        			if (++idleCounter > 50) {
        				toolbar.setVisibility(View.INVISIBLE);
        			}
        		}
        		handler.postDelayed(this, 100);
        	}
        });
    }

    protected void onDestroy() {
        super.onDestroy();
        // Stops the progress and toolbar ticks, which keep reposting themselves.
        handler.removeCallbacksAndMessages(null);
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // The menu key shows the toolbar and is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	toolbar.setVisibility(View.VISIBLE);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    protected void onPause() {
        super.onPause();
        ((AndroidApp)getApplication()).onActivityPause(this);
    }

    public void onPrepared(MediaPlayer mp) {
        final int width = mp.getVideoWidth();
        final int height = mp.getVideoHeight();
        // A source with no video size closes the screen.
        if (width <= 0 || height <= 0) {
        	finish();
        } else {
        	int dispWidth = width;
        	int dispHeight = height;
        	LinearLayout.LayoutParams layout;
        	Display display = getWindowManager().getDefaultDisplay();
        	// A video larger than the display on either side is scaled down by the larger ratio,
        	// keeping its shape: 1920 by 800 on a 1280 by 720 display gives a scale of 1.5 and
        	// 1280 by 534. Smaller videos keep their layout.
        	if (dispWidth > display.getWidth() || dispHeight > display.getHeight()) {
        		float scale = Math.max((float)dispWidth/display.getWidth(), (float)dispHeight/display.getHeight());
        		dispWidth = (int) Math.ceil(dispWidth / scale);
        		dispHeight = (int) Math.ceil(dispHeight / scale);
        		layout = new LinearLayout.LayoutParams(dispWidth, dispHeight);
        		surfaceView.setLayoutParams(layout);
        	}
        	toolbar.setVisibility(View.VISIBLE);
        	mp.start();
        	// timeView is repointed twice and ends on the current time view, which the progress
        	// tick updates.
        	timeView = findViewById(R.id.total);
        	int duration = mp.getDuration();
        	hasHours = duration >= 3600 * 1000;
        	timeView.setText("/" + formatTime(duration));
        	timeView = findViewById(R.id.current);
        	timeView.setText(formatTime(0));
        	// The seek bar counts whole seconds.
        	seekBar.setMax(duration / 1000);
        	seekBar.setProgress(0);
        	// Nulled so onDestroy does not dismiss it again.
        	waitingDialog.dismiss();
        	waitingDialog = null;
        	handler.postDelayed(progressRunnable, 1000);
        }
    }

    /**
     * Every second, while not seeking, copies the position into the time view and the bar; it
     * reposts itself until handler is cleared.
     */
    private final Runnable progressRunnable = new Runnable() {
        public void run() {
            int position;
            if (mediaPlayer != null && !seeking) {
                position = mediaPlayer.getCurrentPosition();
                timeView.setText(formatTime(position));
                seekBar.setProgress(position / 1000);
            }
            handler.postDelayed(this, 1000);
        }
    };

    protected void onResume() {
        super.onResume();
        ((AndroidApp)getApplication()).onActivityResume(this);
    }

    public void onSeekComplete(MediaPlayer mp) {
        seeking = false;
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

    final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            // A surface made again, e.g. after the app was in the background, goes to the
            // player that already exists.
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(holder);
            } else {
                startPlayback(url);
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };
}
