/*
 * Opens the camera full screen either to read a code or to take a picture, chosen by the mode
 * extra, which defaults to QRCODE. The camera is opened in onResume and released in onPause; the
 * preview starts in surfaceCreated, or in onResume when the surface survived the pause. In any
 * mode but PHOTO every preview frame is decoded and a 2-second loop keeps refocusing; in PHOTO
 * mode a touch focuses and then captures.
 */
package cn.fensadex.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Iterator;
import java.util.List;

/**
 * Returns either scanned text as the "result" extra or, in "PHOTO" mode, a picture as the "data"
 * extra, both on the launching intent.
 */
@SuppressWarnings("deprecation")
public class ScancodeActivity extends Activity {

	/**
	 * Opened in onResume and null after onPause.
	 */
	Camera camera;
	String mode;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    final Handler handler = new Handler();
    /**
     * Receives the JPEG data, being the fourth callback given to takePicture, and ends the screen
     * with it.
     */
    final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera c) {
            Intent intent = getIntent();
            intent.putExtra("data", data);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };
    /**
     * Set while an autofocus is pending, so neither the focus loop nor a touch starts another.
     */
    boolean focusing;
    /**
     * Tells onResume whether the preview surface already exists.
     */
    boolean surfaceReady;
    /**
     * Decodes the centre of each frame, at most 1280 by 720: a 1920 by 1080 preview is cropped to
     * 1280 by 720 starting at 320, 180. A frame without a code throws and is skipped, so decoding
     * simply runs again on the next frame. The first non-empty text ends the screen.
     */
    final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera c) {
    		String resultString = null;
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width;
            int height = size.height;
            if (width > 1280 || height > 720) { // 1920x1080 太慢，内存也不够
            	width = Math.min(width, 1280);
            	height = Math.min(height, 720);
            }
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
            		(size.width - width) / 2, (size.height - height) / 2, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Reader reader = new MultiFormatReader();
            try {
                Result result = reader.decode(bitmap);
                resultString = result.getText();
            } catch (Exception e) {
            }
            if (resultString != null && resultString.length() > 0) {
        		Intent intent = getIntent();
        		intent.putExtra("result", resultString);
        		setResult(Activity.RESULT_OK, intent);
        		finish();
            }
        }
    };
    final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Lets the next run of the focus loop start a new focus.
            focusing = false;
        }
    };
    /**
     * Every 2 seconds, if no focus is pending, cancels any old focus and starts a new one; it
     * reposts itself until onPause clears the handler.
     */
    final Runnable autoFocusRunnable = new Runnable() {
		@Override
		public void run() {
        	if (focusing == false) {
                camera.cancelAutoFocus();
                camera.autoFocus(autoFocusCallback);
        		focusing = true;
        	}
            handler.postDelayed(this, 2000);
		}
    };
    
    /**
     * Picks the size whose height is closest to referenceH among those whose aspect ratio is
     * within 0.1 of referenceW / referenceH, or, with none such, the closest height among all.
     * Ties keep the earlier size, and an empty list gives null. E.g. for 1280 by 720, a 640 by 480
     * size is out on ratio and 1280 by 720 beats 1920 by 1080.
     */
    final Camera.Size chooseOptimalSize(List<Camera.Size> choices, int referenceW, int referenceH) {
    	Camera.Size size = null;
        double ratio = (double)referenceW / referenceH;
        double diff = Double.MAX_VALUE;
        for (Iterator<Camera.Size> iter = choices.iterator(); iter.hasNext(); ) {
        	Camera.Size c = iter.next();
        	double r = (double)c.width / c.height;
            if (Math.abs(r - ratio) > 0.1) {
                continue;
            }
            if (Math.abs(c.height - referenceH) < diff) {
            	size = c;
            	diff = Math.abs(c.height - referenceH);
            }
        }
        // Cannot find the one match the aspectRatio, ignore the requirement
        if (size == null) {
        	diff = Double.MAX_VALUE;
            for (Iterator<Camera.Size> iter = choices.iterator(); iter.hasNext(); ) {
            	Camera.Size c = iter.next();
                if (Math.abs(c.height - referenceH) < diff) {
                	size = c;
                	diff = Math.abs(c.height - referenceH);
                }
            }
        }
        return size;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
        	mode = intent.getStringExtra("mode");
        }
        // A missing or empty mode means code scanning.
        if (mode == null || mode.length() < 1) {
        	mode = "QRCODE";
        }
        Window window = getWindow();
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
            WindowManager.LayoutParams.FLAG_FULLSCREEN, 
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_scancode);
        surfaceView = findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        // Push buffers are what a camera preview needs on older Android versions.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                // Relies on onResume having opened the camera before the surface is created.
                Camera.Parameters parameters = camera.getParameters();
                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                WindowManager wm = getWindowManager();
                int width = wm.getDefaultDisplay().getWidth();
                int height = wm.getDefaultDisplay().getHeight();
                Camera.Size size = chooseOptimalSize(sizes, width, height);
                // 不控制底层相机比例，而调整控件比例
                // 对于来自手机的图像文本，需要颠倒宽，高
                try {
                    // The preview is turned 90 degrees, so the view takes the display height and a
                    // width of height times the preview's height / width. With a height of 1280
                    // and a 1920 x 1080 preview, the width is 720. The parameters are written
                    // back unchanged.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        (int)(height * ((float)size.height / (float)size.width)), height);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    surfaceView.setLayoutParams(params);
                    camera.setDisplayOrientation(90);
                    camera.setPreviewDisplay(holder);
                    camera.setParameters(parameters);
                    camera.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
            }
        });
        // android 这么奇怪的，加一个surfaceview，不然黑屏？
        if (!mode.equals("PHOTO")) {
            // The extra view is added only when scanning, and it takes over the surfaceHolder
            // field, which is why onResume asks surfaceView for its holder instead.
            FrameLayout froot = findViewById(R.id.rootLayout);
            SurfaceView sview = new SurfaceView(this);
            froot.addView(sview, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            surfaceHolder = sview.getHolder();
            surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
            surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }
                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
        }
    }

    protected void onPause() {
        super.onPause();
        // The preview callback and focus loop are removed before stopPreview and release, so
        // neither runs on a released camera. onResume opens the camera again. A focus still
        // pending never reports back, so focusing is cleared too.
        focusing = false;
        if (camera != null) {
            if (!mode.equals("PHOTO")) {
                handler.removeCallbacksAndMessages(null);
                camera.cancelAutoFocus();
                camera.setPreviewCallback(null);
            }
        	camera.stopPreview();
        	camera.release();
        	camera = null;
        }
    }

    protected void onResume() {
    	Log.i("camera", "onResume");
        super.onResume();
        try {
        	camera = Camera.open();
        	// A surface kept through the pause gets no surfaceCreated, so the preview starts here.
        	if (surfaceReady) {
        		camera.setDisplayOrientation(90);
        		camera.setPreviewDisplay(surfaceView.getHolder());
        		camera.startPreview();
        	}
        	// Scanning needs the frame callback and the focus loop; the first focus waits 2
        	// seconds.
        	if (!mode.equals("PHOTO")) {
                camera.setPreviewCallback(previewCallback);
                handler.postDelayed(autoFocusRunnable, 2000);
        	}
        } catch (Exception e) {
            // Without a camera the screen can do nothing, so it closes.
            finish();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Only PHOTO mode reacts, on a press, and only when no focus is pending.
        if (mode.equals("PHOTO") && !focusing && event.getAction() == MotionEvent.ACTION_DOWN) {
        	focusing = true;
        	camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success) {
                        // Success captures; focusing stays set, so further touches are ignored
                        // while the picture is taken.
                        camera.takePicture(null, null, null, pictureCallback);
                    } else {
                        // A failed focus restarts the preview and clears focusing, so the next
                        // touch can try again.
                        camera.stopPreview();
                        camera.startPreview();
                        focusing = false;
                    }
                }
        	});
        }
        return super.onTouchEvent(event);
    }
}
