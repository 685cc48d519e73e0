/*
 * Runs a full-screen camera screen that shows image layers and text stickers over the live
 * preview, then saves the photo with those layers drawn in and returns the saved path. onCreate
 * reads a JSON extra that sets the target size, the layer images, the thumbnail groups and the
 * options. The surface callbacks, onResume and onPause open, start and release the camera. A
 * shutter tap stores a scaled bitmap in capturedBitmap. capture() paints each visible list item
 * onto it, writes a JPEG under AndroidApp.rootDir and returns the result either as an activity
 * result or as a JS call for a browser view. Touches on the overlay move, scale or edit the item
 * selected in the side list, and the busy flag keeps shutter, focus, save and camera switching
 * from overlapping.
 */
package cn.fensadex.browser;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is also the touch listener of touchView, so every gesture on the overlay arrives in
 * onTouch below.
 */
public class CameraActivity extends Activity implements OnTouchListener
{
	/*
	 * view:
	 */
	View	saveButton;
	/**
	 * Side list of layer items. A lift on the overlay with nothing selected toggles its
	 * visibility, and a long press removes a highlighted item.
	 */
	ListView itemList;
	
	/*
	 * camera:
	 */
	Camera			camera;
    SurfaceView		surfaceView;
    private SurfaceHolder surfaceHolder;
    boolean surfaceReady = false;	//the surface exists, between surfaceCreated and surfaceDestroyed.
    int cameraId = 0;	//id of camera in use.
    /**
     * Index of the first front-facing camera found in onCreate, or -1 when there is none.
     * switchCamera toggles cameraId between 0 and this value.
     */
    int frontCameraId = -1;
	
    /**
     * Set while a picture is taken or an autofocus runs. It is cleared in the posted display step,
     * in the focus callback, or when autoFocus throws. Save, shutter and switch taps are ignored
     * while it is set.
     */
    boolean busy = false;
    /**
     * Last photo waiting to be saved. It is null until the picture callback posts one, and
     * capture() resets it to null after every save attempt.
     */
    Bitmap capturedBitmap = null;
    
    /**
     * Thumbnail groups of PageInfo entries parsed from the JSON. Each group stays null when its
     * key is absent, and showThumbnails treats null as empty and hides the strip.
     */
    ArrayList persons;	//persons
    ArrayList tools;	//tools
    ArrayList others;	//others
    
    /**
     * Option labels from the JSON. optionChecked has the same length and is toggled by
     * multiChoiceListener, and capture puts the checked labels into the result in index order.
     */
    String[] options;
    boolean[] optionChecked;
    
    /**
     * Created while the activity is built on the main thread, so runnables posted from the picture
     * callback run on the UI thread.
     */
    final Handler handler = new Handler();
	
	ImageView takePhotoButton;
	ImageView photoView;
	
	/**
	 * Prefix joined to every relative image path. onCreate adds a trailing slash when it is
	 * non-empty, so "img" becomes "img/".
	 */
	String basePath = "";
	
	/**
	 * Display rotation in degrees set by startPreview. pictureCallback uses it to decide whether
	 * to swap width and height, and capture also stores it under "orientation".
	 */
	int orientation = 0;
	
	//保存用的宽度和高度, 在摄像头支持该尺寸时, 也作为画面尺寸
	//横向取景时, width>=height, 继续时反之.
	float targetWidth = 800;
	float targetHeight = 600;
	
	private Object param = null; 	//自定义的参数.
	
	/**
	 * Holds the layer views over the preview. Its aspect is targetHeight/targetWidth, and its
	 * on-screen size is the reference for mapping layer coordinates into photo pixels in
	 * capture().
	 */
	FixedAspectLayout framesLayout = null;
	HorizontalScrollView thumbnailScroll = null;
	/**
	 * The adapter order is the side list order, and capture draws layers in that order. A newly
	 * selected item moves to position 0.
	 */
	ListItemAdapter itemAdapter = null;
	
	/**
	 * nextStep, funcName and browserId must all be non-empty for capture() to reply through a
	 * browser view. Otherwise the result goes back as an activity result.
	 */
	private String nextStep = null;
	private String funcName = null;
	private String browserId = null;
	
	//自动聚焦相关:
	private final int stateIdle = 0;
	private final int stateActive = 1;
	private final int stateDone = 2;
	
	/**
     * 将dip转换为像素
     * @param value
     * @return float
     */
    float dpToPx(int value) {
        // Density is pixels per dp, so 100 dp on a screen of density 2.0 gives 200 px.
        final float scale = getResources().getDisplayMetrics().density;
        return value * scale;
    }
    
	/**
	 * Reads the configured picture size, swaps it for rotated captures, decodes the picture bytes
	 * into a bitmap of that size, and posts the display step to the UI thread.
	 */
	final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte data[], Camera camera) {
			int width, height;
			width = camera.getParameters().getPictureSize().width;
			height = camera.getParameters().getPictureSize().height;
			
			// Portrait rotations (90, 270) and camera 1 at 180 use the swapped size, so an 800x600
			// picture size gives a 600x800 bitmap.
			if(orientation==90||orientation==270||(cameraId==1&&orientation==180)){
				int t = width;
				width = height;
				height = t;
			}
			
			final Bitmap bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(data, 0, data.length),
					width, height, false);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Shows the still above the preview and restarts the preview, which the camera
					// stops after taking a picture. Clearing busy last re-enables the buttons.
					photoView.setVisibility(View.VISIBLE);
					photoView.bringToFront();
					photoView.setImageBitmap(bmp);
					capturedBitmap = bmp;
					camera.startPreview();
					busy = false;
				}
			});
		}
	};
	
	/**
	 * Ends the autofocus round started by autoFocusTask. It frees busy whether or not focus
	 * succeeded, and shows a short toast when it fails.
	 */
	final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback(){
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			busy = false;
			if(!success)
				Toast.makeText(CameraActivity.this, "对焦失败!", Toast.LENGTH_SHORT).show();
		}
	};
	
	/**
	 * Keeps the first size whose aspect matches targetHeight/targetWidth to within one pixel of
	 * height. It then replaces that size with each later match at least targetWidth wide, and
	 * stops at the first later match that is narrower. For 800x600 (r = 0.75) and sizes 1600x1200,
	 * 1024x768, 640x480 in that order, it returns 1024x768. It returns null when no size has the
	 * aspect.
	 */
	private Camera.Size chooseSize(List l){
		float r = targetHeight / targetWidth;
		Camera.Size m = null;
		for(Camera.Size s : (List<Camera.Size>) l){
			// For example, 1280x720 against r = 0.75 gives 960 against 720, a mismatch, so that
			// size is skipped.
			if(Math.abs((float)s.width*r-(float)s.height)>1.0)
				continue;
			if(m==null||s.width>=targetWidth)
				m = s;
			else
				break;
		}
		return m;
	}
    
	/**
	 * Starts one autofocus round unless the camera is closed or busy is already held. If autoFocus
	 * throws, busy is released at once so the flag is not left set.
	 */
	final Runnable autoFocusTask = new Runnable(){
		@Override
		public void run() {
			if(camera == null || busy)
				return;
			busy = true;
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (Exception e) {
				busy = false;
			}
		}
	};
	
	/**
	 * The highlighted item that touch gestures act on, or null. While it is null, lifts on the
	 * overlay only toggle the side list.
	 */
	ListItem selectedItem = null;
	
	/**
	 * Set together with selectedItem in the item click listener.
	 */
	View selectedView = null;
	
	/**
	 * Does nothing until a photo is taken, since capturedBitmap is used directly. When nextStep,
	 * funcName and browserId are all set, the result goes to the browser view as a JS call. If
	 * that view is not found, nothing is saved.
	 */
	final void capture(){
		if(null==capturedBitmap)
			return;
		BrowserFinishListener browserWindowClosed = null;
		// In browser mode the page opens at nextStep right away. The JS call reaches
		// browserWindowClosed through setUrl only after the result string is built below.
		if(null!=nextStep&&null!=funcName&&null!=browserId){
			BrowserView bv = ((AndroidApp)getApplication())
					.findView(browserId);
			if(null==bv)
				return;
			browserWindowClosed = new BrowserFinishListener(this, bv);
			bv.openUrl(nextStep, true);
		}
		
		
		Bitmap bmp;
		// A Canvas needs a mutable bitmap, so an immutable photo is first copied as ARGB_8888.
		if(capturedBitmap.isMutable()){
			bmp = capturedBitmap;
		}else{
			bmp = capturedBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		Canvas c = new Canvas(bmp);
		// Maps on-screen layer coordinates to output pixels. For example, a photo 800 px wide on
		// a 400 px wide layout gives dx = 2.
		float dx = bmp.getWidth()/(float)framesLayout.getWidth();
		float dy = bmp.getHeight()/(float)framesLayout.getHeight();
		Matrix matrix;
		ListItemAdapter adapter = itemAdapter;
		// Items are drawn in adapter order, so the item at position 0 ends up underneath the later
		// ones.
		for(int i=0;i<adapter.getCount();i++){
			ListItem item = (ListItem)adapter.getItem(i);
			// Items whose view is GONE are left out of the saved picture.
			if(item.view.getVisibility()==View.GONE)
				continue;
			
			// An image layer is drawn through its own image matrix with the screen-to-photo scale
			// appended, so on-screen pans and pinches land at the same place in the photo.
			if(item.view instanceof ImageView){
				Bitmap b = ((BitmapDrawable)((ImageView)item.view).getDrawable()).getBitmap();
				matrix = ((ImageView)item.view).getImageMatrix();
				matrix.postScale(dx, dy);
				c.drawBitmap(b, matrix, null);
			}else{
				// Other items are shifted by their margins scaled to photo pixels, so a 50 px
				// margin with dx = 2 lands at 100, then drawn at the same scale. save and restore
				// stop one item's transform from carrying over to the next.
				c.save();
				FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams)item.view.getLayoutParams();
				c.translate(ll.leftMargin*dx, ll.topMargin*dy);
				c.scale(dx, dy);
				item.view.draw(c);
				c.restore();
			}
		}
		
		long current = System.currentTimeMillis();
		// The path is relative to AndroidApp.rootDir, in the form Pictures/yyyy-MM-dd
		// kk.mm.ss.jpg, and this relative string is what the result returns.
		String filePath = "Pictures" + DateFormat.format("/yyyy-MM-dd kk.mm.ss", current).toString() + ".jpg";
		OutputStream os = null;
		boolean saved = false;
		try {
            File file = new File(AndroidApp.rootDir, filePath);
            // createNewFile returns false if the file already exists. Then nothing is written and
            // saved stays false, so a second save in the same second ends the screen without a
            // result.
            if (file.createNewFile()) {
                os = new FileOutputStream(file);
                // JPEG at quality 85. saved is whatever compress reports.
                saved = bmp.compress(Bitmap.CompressFormat.JPEG, 85, os);
            }
            
            String p = AndroidApp.rootDir + filePath;
            ContentValues values = new ContentValues(4);
	        values.put(Images.Media.DATE_TAKEN, current);
	        values.put(Images.Media.MIME_TYPE, "image/jpeg");
	        values.put(Images.ImageColumns.DATA, p);
	        values.put("orientation", orientation);
	        
        } catch (IOException ex) {
            
        } finally {
            // bmp may be capturedBitmap itself, in which case the photo bitmap is recycled here
            // too. So the photo is dropped, and a second tap on save saves nothing.
            if (!bmp.isRecycled()) bmp.recycle();
            capturedBitmap = null;
            
            if (null != os) {
                try { os.close(); } catch (IOException e) {}
            }
        }
		// A photo that could not be written is not reported: the screen closes without a result.
		if(!saved){
			finish();
			return;
		}
		
		StringBuilder sb = new StringBuilder(256);
		// With neither param nor options, the result is the bare path. Otherwise it is a JSON
		// object with path, param as a literal and the checked option strings in order.
		if(null==param&&null==options){
			sb.append(filePath);
		}else{
			sb.append("{");
			sb.append("\"path\":\"").append(filePath).append("\", \"param\":");
			// param goes through toJsLiteral, but option labels are wrapped in double quotes as
			// they stand.
			sb.append(null==param ? "null" : AndroidApp.toJsLiteral(param.toString())).append(", \"options\":[");
			boolean first = true;
			if(null!=options){
				// Options A, B, C with only A and C checked give "options":["A","C"]. With none
				// checked the array is empty.
				for(int i=0;i<options.length;i++){
					if(optionChecked[i]){
						if(first){
							first = false;
						}else{
							sb.append(',');
						}
						sb.append('\"').append(options[i]).append('\"');
					}
				}
			}
			sb.append(']').append('}');
		}
		// In browser mode the whole result string becomes the single toJsLiteral argument of
		// funcName, and finish is not called on this path.
		if(null!=browserWindowClosed){
			browserWindowClosed.setUrl(funcName+"("+AndroidApp.toJsLiteral(sb.toString())+")");
		}else{
			// Otherwise the launching intent is reused to carry the result under the key "result".
			Intent intent = getIntent();
			intent.putExtra("result", sb.toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Sizes the sticker text so that all of its lines fill the height left inside the PageInfo
	 * bounds, which are fractions of the view. With a 200x200 view and bounds top 0.1 and bottom
	 * 0.1, the top and bottom padding become 20 px and the usable height becomes 160. A width of 0
	 * skips the padding step.
	 */
	void fitTextSize(EditText et, float width, float height) {
		String s = et.getText().toString();
		PageInfo item = (PageInfo) et.getTag();
		if (null != item && null != item.bounds) {
			if (width > 0) {
				et.setPadding((int) (item.bounds.left * width),
					(int) (item.bounds.top * height),
					(int) (item.bounds.right * width),
					(int) (item.bounds.bottom * height));
			}
			height = height* (1 - item.bounds.top - item.bounds.bottom);
		}
		// Empty text, or a usable height under 5 px, leaves the text size unchanged.
		if (s.length() < 1 || height < 5)
			return;
		// n ends up as the number of text lines
		int i = 0, n = 0;
		// indexOf returns -1 once no newline is left, so ++i becomes 0 and the loop stops. For
		// "a\nb", n reaches 2.
		do {
			n++;
			i = s.indexOf('\n', i);
		} while (++i > 0);
		// The size is 0.96 × height divided by 2n dp in pixels. With height 160, one line and
		// density 2, that is 0.96 × 160 / 4 = 38.4.
		et.setTextSize(0.96f * height / dpToPx(n * 2));
	}
	
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Adds the tapped thumbnail as a new layer. A PageInfo without bounds becomes a full-size
	 * image layer. One with bounds becomes a 100 dp square editable text sticker with the picture
	 * as its background. The item is appended to both framesLayout and the adapter, and an image
	 * that fails to load adds nothing.
	 */
	private View.OnClickListener thumbClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			PageInfo info = (PageInfo)v.getTag();
			Bitmap bitmap;
			try{
				bitmap = AndroidApp.loadBitmap(basePath + info.largeUrl, CameraActivity.this);
			}catch(Exception e){
				return;
			}
			View view;
			if(null==info.bounds){
				ImageView image = new ImageView(CameraActivity.this);
				image.setScaleType(ScaleType.FIT_CENTER);
				image.setImageBitmap(bitmap);
				image.setLayoutParams(new FrameLayout.LayoutParams
						(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				view = image;
			}else{
				EditText text = new EditText(CameraActivity.this);
				text.setTag(info);
				text.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				text.setSingleLine(false);
				text.setCursorVisible(false);
				int size = (int)dpToPx(100);
				text.setLayoutParams(new FrameLayout.LayoutParams(size, size));
				fitTextSize(text, size, size);
				view = text;
			}
			framesLayout.addView(view);
			// The explicit notify is needed because onCreate turned notify-on-change off.
			itemAdapter.add(new ListItem(CameraActivity.this, info.largeUrl, view));
			itemAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Rebuilds the strip's single LinearLayout child with one 100 dp button per entry, each tagged
	 * with its PageInfo for thumbClickListener. Entries whose image fails to load are skipped. A
	 * null or empty list hides the strip.
	 */
	void showThumbnails(ArrayList list){
		if(null==list||list.size()<1){
			thumbnailScroll.setVisibility(View.GONE);
			return;
		}
		LinearLayout linearLayout = (LinearLayout)thumbnailScroll.getChildAt(0);
		linearLayout.removeAllViews();
		int size = (int)dpToPx(100);
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(size, size);
		ImageView button;
		for(int i=0;i<list.size();i++){
			button = new ImageView(this);
			button.setTag(list.get(i));
			button.setPadding(2, 2, 2, 2);
			button.setBackgroundResource(R.drawable.border);
			button.setOnClickListener(thumbClickListener);
			button.setScaleType(ScaleType.FIT_CENTER);
			String path = basePath + ((PageInfo)list.get(i)).largeUrl;
			try{
				button.setImageBitmap(AndroidApp.loadBitmap(path, this));
				button.setLayoutParams(params);
				// This padding replaces the 2 px padding set earlier in the loop.
				button.setPadding(5, 5, 5, 5);
				linearLayout.addView(button);
			}catch(Exception e){}
		}
		thumbnailScroll.setVisibility(View.VISIBLE);
		thumbnailScroll.bringToFront();
	}
	
	/**
	 * Removes item i from framesLayout and the adapter and recycles its bitmap, but only when
	 * forced or when the item is highlighted. It returns false in other cases and for an index
	 * past the end. Image layers give the bitmap from their drawable, text stickers from their
	 * background.
	 */
	final boolean removeItem(int i, boolean forceRemove){
		if(i>=itemAdapter.getCount())
			return false;
		ListItem item = (ListItem)(itemAdapter.getItem(i));
		if(forceRemove||item.highlighted){
			Bitmap bmp;
			if(item.view instanceof ImageView){
				bmp = ((BitmapDrawable)((ImageView)(item.view)).getDrawable()).getBitmap();
			}else{
				bmp = ((BitmapDrawable)item.view.getBackground()).getBitmap();
			}
			framesLayout.removeView(item.view);
			itemAdapter.remove(item);
			if(!bmp.isRecycled()) bmp.recycle();
			return true;
		}
		return false;
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and hides the status bar while the camera screen is shown.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        
        Intent intent = getIntent();
        
        try{browserId = intent.getStringExtra("browser");}catch(Exception e){}
        
        // All setup comes from the "json" string extra. Any exception not caught inside aborts the
        // rest of this block, leaving later fields at their defaults, while the buttons below are
        // still wired.
        try {
			JSONObject json = new JSONObject(intent.hasExtra("json") ? intent.getStringExtra("json") : "{}");
			try{
				if(json.has("param")){
					param = json.get("param");
				}
				if(json.has("nextStep")){
					nextStep = json.getString("nextStep");
					// An empty string counts as absent, so browser mode needs real values in all
					// three fields.
					if(nextStep.length()<1)nextStep=null;
				}
				if(json.has("funcName")){
					funcName = json.getString("funcName");
					if(funcName.length()<1)funcName=null;
				}
			}catch(Exception e){}
			try{
				// getString throws when "base" is missing, which leaves basePath empty.
				basePath = json.getString("base");
				if(basePath==null)basePath = "";
				if(basePath.length()>0 && !basePath.endsWith("/"))
					basePath = basePath+"/";//确保以/结尾
			}catch(Exception e){}
			try{targetWidth = json.getInt("width");}catch(Exception e){}
			// Keeps the default 600 when "height" is absent.
			try{targetHeight = json.getInt("height");}catch(Exception e){}
			
    		// The target shape picks the lock: 800x600 locks landscape, 600x800 locks portrait,
    		// and a square target counts as landscape.
    		if(targetWidth>=targetHeight){
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		}else{
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		}
			
			framesLayout = findViewById(R.id.frames);
			// Aspect is height over width, for example 0.75 for the default 800x600.
			framesLayout.setAspect(targetHeight/targetWidth);
			
			//标题:
			try{
				TextView title = findViewById(R.id.title);
				title.setText(json.getString("title"));
				// A finger touching down on the title closes the screen.
				title.setOnTouchListener(new OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Masking with ACTION_MASK drops the pointer-index bits from the action.
						if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN){
							finish();
						}
						return true;
					}
				});
			}catch(Exception e){}
			
			//frames:
			surfaceView = findViewById(R.id.surface);
	        surfaceHolder = surfaceView.getHolder();
	        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	        // These callbacks pair with onResume and onPause. surfaceChanged starts the preview on
	        // the camera opened in onResume, and surfaceDestroyed releases the camera just as
	        // onPause does.
	        surfaceHolder.addCallback(new SurfaceHolder.Callback(){
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
					startPreview();
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					surfaceReady = true;
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					surfaceReady = false;
					if (null != camera){
						camera.stopPreview();
						camera.release();
						camera = null;
					}
				}
	        });
			// Each "items" entry needs "name" and "path". A missing key throws and ends the whole
			// setup block.
			JSONArray jsonArr = json.has("items") ? json.getJSONArray("items") : new JSONArray();
			ImageView imageView;
			// A single full-size layout params object is shared by every image layer.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams
					(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			// Layer views enter framesLayout in JSON order and the adapter holds the same items in
			// that order.
			ArrayList<ListItem> listItems = new ArrayList<ListItem>(jsonArr.length());
			for(int i=0;i<jsonArr.length();i++){
				imageView = new ImageView(this);
				imageView.setScaleType(ScaleType.FIT_CENTER);
				JSONObject item = jsonArr.getJSONObject(i);
				ListItem layerItem = new ListItem(this, item.getString("name"), imageView);
				listItems.add(layerItem);
				Bitmap bitmap = AndroidApp.loadBitmap(basePath+item.getString("path"), this);
				imageView.setImageBitmap(bitmap);
				imageView.setLayoutParams(layoutParams);
				framesLayout.addView(imageView);
			}
			RelativeLayout topmostLayout = findViewById(R.id.topmost);
			itemList = new ListView(this);
			itemList.setBackgroundColor(Color.TRANSPARENT);
			itemList.setCacheColorHint(Color.TRANSPARENT);
			itemList.setOnItemClickListener(itemClickListener);
			// Returns removeItem's result, so the long press counts as handled only when something
			// was removed.
			itemList.setOnItemLongClickListener(new OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					return removeItem(position, false);
				}
			});
			itemAdapter = new ListItemAdapter(this, this, listItems);
			// With notify-on-change off, callers must call notifyDataSetChanged after changing the
			// list.
			itemAdapter.setNotifyOnChange(false);
			itemList.setAdapter(itemAdapter);
			// A 100 dp wide list pinned to the top right of the topmost layout.
			int width = (int)(getResources().getDisplayMetrics().density*100);
			RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
			ll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			ll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			itemList.setLayoutParams(ll);
			topmostLayout.addView(itemList);
			topmostLayout.bringToFront();
			
			//persons:
			if(json.has("persons")){
				jsonArr = json.getJSONArray("persons");
				persons = new ArrayList(jsonArr.length());
				for(int i=0;i<jsonArr.length();i++){
					persons.add(new PageInfo(this, jsonArr.getJSONObject(i)));
				}
			}
			
			//tools:
			if(json.has("tools")){
				jsonArr = json.getJSONArray("tools");
				tools = new ArrayList(jsonArr.length());
				for(int i=0;i<jsonArr.length();i++){
					PageInfo info = new PageInfo(this, jsonArr.getJSONObject(i));
					// Tools always get bounds, empty ones if none were given, so
					// thumbClickListener always turns a tool into a text sticker.
					if(null==info.bounds)
						info.bounds = new RectF();
					tools.add(info);
				}
			}
			
			//others:
			if(json.has("others")){
				jsonArr = json.getJSONArray("others");
				others = new ArrayList(jsonArr.length());
				for(int i=0;i<jsonArr.length();i++){
					others.add(new PageInfo(this, jsonArr.getJSONObject(i)));
				}
			}
			
			//options:
			if(json.has("options")){
				jsonArr = json.getJSONArray("options");
				options = new String[jsonArr.length()];
				for(int i=0;i<jsonArr.length();i++){
					options[i] = jsonArr.getString(i);
				}
				// All options start unchecked.
				optionChecked = new boolean[jsonArr.length()];
			}
			
		} catch (Exception e) {}
        
        // touchView takes the overlay gestures and passes them to onTouch.
        View touchView = findViewById(R.id.touchView);
        touchView.setBackgroundColor(Color.TRANSPARENT);
		touchView.setOnTouchListener(this);

		saveButton = findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(busy)
					return;
				capture();
			}
		});
		
		findViewById(R.id.header).setBackgroundColor(Color.argb(160, 192, 192, 192));
		
		thumbnailScroll = findViewById(R.id.scroll);
		thumbnailScroll.setBackgroundColor(Color.argb(224, 255, 255, 255));
		
		photoView = findViewById(R.id.photo);
		
		takePhotoButton = findViewById(R.id.takePhoto);
		takePhotoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only the last callback of takePicture, the JPEG one, is supplied. busy is set
				// first so a second tap is ignored until the photo is shown.
				if(busy||null==camera)return;
				busy = true;
				camera.takePicture(null,null,pictureCallback);
			}
		});
		
		//tools:
		final ImageView personBtn = findViewById(R.id.persons);
		final ImageView toolsBtn = findViewById(R.id.tools);
		final ImageView othersBtn = findViewById(R.id.others);
		// Tints all three tab buttons white and the tapped one red, moves focus to the tapped one,
		// then shows that group's thumbnails.
		final OnClickListener toolTabListener = new OnClickListener(){
			void setActive(ImageView btn){
				btn.setColorFilter(Color.RED);
				btn.setFocusable(true);
				btn.setFocusableInTouchMode(true);
				btn.requestFocus();
			}
			@Override
			public void onClick(View v) {
				personBtn.setColorFilter(Color.WHITE);
				toolsBtn.setColorFilter(Color.WHITE);
				othersBtn.setColorFilter(Color.WHITE);
				personBtn.setFocusable(false);
				toolsBtn.setFocusable(false);
				othersBtn.setFocusable(false);
				setActive((ImageView)v);
				switch(v.getId()){
				case R.id.persons:
					showThumbnails(persons);
					break;
				case R.id.tools:
					showThumbnails(tools);
					break;
				case R.id.others:
					showThumbnails(others);
					break;
				}
			}
		};
		personBtn.setOnClickListener(toolTabListener);
		toolsBtn.setOnClickListener(toolTabListener);
		othersBtn.setOnClickListener(toolTabListener);

		//检测摄像头个数:
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Stops at the first front-facing camera index.
		int num = Camera.getNumberOfCameras();
		for(int i=0;i<num;i++){
			Camera.getCameraInfo(i, cameraInfo);
			if(cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){
				frontCameraId = i;
				break;
			}
		}
		ImageView changeButton = findViewById(R.id.change);
		// Switching is offered only when the front camera index is above 0.
		if(frontCameraId>0){
			changeButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(busy) return;
					switchCamera();
				}
			});
		}else{
			changeButton.setVisibility(View.GONE);
		}
		
		ImageView returnButton = findViewById(R.id.goback);
		returnButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Configures the open camera and starts its preview. Any failure, including having no open
	 * camera, only prints a stack trace.
	 */
	final void startPreview(){
		try{
			//旋转90度（竖屏显示
			orientation = targetWidth>=targetHeight?0:90;
	        // orientation is 0 for a landscape target and 90 for portrait. On camera 1, 90 becomes
	        // 360 - 90 = 270.
	        if(cameraId==1&&0!=orientation)
	        	orientation = 360-orientation;
	        
	        Log.i("startPreview","orientation: "+orientation);
	        
	        camera.setDisplayOrientation(orientation);
	        
            Camera.Parameters parameters = camera.getParameters();
            
            // set the focus mode
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous picture focus is preferred, then plain auto. With neither available, the
            // current mode stays.
            if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            
            Camera.Size ps = chooseSize(parameters.getSupportedPictureSizes());
            // Preview and picture sizes are set only when a picture size of the target aspect
            // exists, and the preview size only when a preview size of that aspect exists too.
            if(null!=ps){
            	Log.i("pictureSize","width=>" + ps.width + " height=>" + ps.height);
            	Camera.Size previewSize = chooseSize(parameters.getSupportedPreviewSizes());
            	if(null!=previewSize){
            		Log.i("previewSize","width=>" + previewSize.width + " height=>" + previewSize.height);
            		
            		parameters.setPreviewSize(previewSize.width, previewSize.height);
            	}
            	parameters.setPictureSize(ps.width, ps.height);
            }
            
            // RGB_565 is used when the camera lists it, otherwise JPEG.
            if(parameters.getSupportedPictureFormats().contains(ImageFormat.RGB_565)){
            	parameters.setPictureFormat(ImageFormat.RGB_565);
            }else{
            	parameters.setPictureFormat(PixelFormat.JPEG);
            }
            
            // The display is attached and the parameters applied before startPreview.
            camera.setPreviewDisplay(surfaceHolder);
            camera.setParameters(parameters);
	        camera.startPreview();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // To release the camera for other applications
        if (null != camera){
            camera.stopPreview();
            camera.release();
            camera = null;
        }
	}

	/**
	 * Tapping the highlighted item removes it from the list and hides its view, which stays in
	 * framesLayout as GONE. Tapping any other item clears the old selection's red border, moves
	 * the item to the top of the list, highlights it with a red 3 px border and shows its view.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ListItem item = (ListItem)(itemAdapter.getItem(position));
			if(item.highlighted){
				selectedItem = null;
				selectedView = null;
				itemAdapter.remove(item);
				itemAdapter.notifyDataSetChanged();
				item.highlighted = false;
				item.view.setVisibility(View.GONE);
			}else{
				if(null!=selectedItem){
					selectedItem.view.setBackgroundColor(Color.TRANSPARENT);
					selectedItem.view.setPadding(0,0,0,0);
					selectedItem = null;
					selectedView = null;
				}
				itemAdapter.remove(item);
				itemAdapter.insert(item, 0);
				itemAdapter.notifyDataSetChanged();
				selectedItem = item;
				selectedView = item.view;
				selectedItem.highlighted = true;
				selectedView.setPadding(3,3,3,0);
				selectedView.setBackgroundColor(Color.RED);
				item.view.setVisibility(View.VISIBLE);
			}
		}
	};

    /**
     * Reopens the camera every time the activity resumes. A failure shows the str_camera toast.
     */
    protected void onResume() {
        super.onResume();
        try {
        	camera = Camera.open(cameraId);
			// and Open the camera
			// A surface kept through the pause gets no surfaceChanged, so the preview starts here.
			if(surfaceReady)
				startPreview();
		} catch (Exception e) {
			Toast.makeText(this, R.string.str_camera, Toast.LENGTH_SHORT).show();
		}
    }
	
	/**
	 * Releases the current camera, toggles cameraId between 0 and frontCameraId, opens that camera
	 * and starts its preview. An open failure is swallowed.
	 */
	final void switchCamera(){
		if(camera!=null){
			camera.stopPreview();
			camera.release();
		}
	        if(cameraId==0){
	        	cameraId=frontCameraId;
	        }else{
	        	cameraId=0;
	        }
			try {
				camera = Camera.open(cameraId);
				startPreview();
			} catch (Exception e) {}
	}
	
	/**
	 * Deletes the selected item with forced removal, and clears the selection and relayouts only
	 * if the removal went through.
	 */
	DialogInterface.OnClickListener dialogPositiveListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(null==selectedItem)
				return;
			boolean ok = removeItem(itemAdapter.getPosition(selectedItem), true);
			if(ok){
				selectedItem = null;
				selectedView = null;
				framesLayout.requestLayout();
			}
		}
	};
	/**
	 * Only an image layer is removed here, and only selectedItem is cleared. A selected text
	 * sticker stays.
	 */
	DialogInterface.OnClickListener dialogNegativeListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(null!=selectedItem && selectedItem.view instanceof ImageView){
				removeItem(itemAdapter.getPosition(selectedItem), true);
				selectedItem = null;
			}
		}
	};
	/**
	 * Copies each dialog checkbox into optionChecked by its index.
	 */
	DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			optionChecked[which] = isChecked;
		}
	};
	
	/**
	 * Distance between the first two pointers, so points (0,0) and (3,4) give 5.
	 */
	private float spacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return (float)Math.sqrt(x * x + y * y);
	}

	/**
	 * 0 means idle, 1 a one-finger drag, 2 a two-finger gesture.
	 */
	int touchMode = 0;
	/**
	 * currentMatrix is the last matrix applied to an image layer. Each move rebuilds it from
	 * startMatrix, so moves replace one another rather than add up.
	 */
	Matrix currentMatrix = new Matrix();
	Matrix startMatrix = new Matrix();
	/**
	 * startPoint is the first finger. endPoint is the pinch midpoint for image layers and the
	 * second finger for text stickers.
	 */
	PointF startPoint = new PointF();
	PointF endPoint = new PointF();
	float startSpan = 1;
	/**
	 * Buffers reused by hitTest on every touch.
	 */
	Rect tempRect = new Rect();
	int[] locationBuf = new int[2];
	
	/**
	 * Compares raw screen coordinates with the view's drawing rect shifted to the view's on-screen
	 * position.
	 */
	private boolean hitTest(View v, float x, float y) {
		//获取对象的矩形
		v.getDrawingRect(tempRect);
		/* 获取view左上角的坐标 */
		v.getLocationOnScreen(locationBuf);
		tempRect.offset(locationBuf[0],locationBuf[1]);
		if (tempRect.contains((int)x, (int)y)){
			return true;
		}
		return false;
	}
	
	/**
	 * Copy of the sticker's layout params at gesture start. Drags and resizes are computed from
	 * it.
	 */
	FrameLayout.LayoutParams startLayoutParams = null;
	/**
	 * True while a touch that began inside a text sticker is forwarded to the EditText. A second
	 * finger ends it.
	 */
	boolean editing = false;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction()&MotionEvent.ACTION_MASK;
		//开始: action==0
		//拖动: action==2
		//多点: action==5
		//结束: action==1||action==6
		
		if(null==selectedItem){
			// With nothing selected, each lift toggles the side list.
			if(action==MotionEvent.ACTION_UP){
				if(itemList.getVisibility()==View.GONE){
					itemList.setVisibility(View.VISIBLE);
				}else{
					itemList.setVisibility(View.GONE);
				}
			}
			return true;
		}else if(action==MotionEvent.ACTION_DOWN){
			if(selectedItem.view instanceof ImageView){
				startMatrix.set(((ImageView)(selectedItem.view)).getImageMatrix());
			}else{
				FrameLayout.LayoutParams ll =
						(FrameLayout.LayoutParams) selectedItem.view.getLayoutParams();
				startLayoutParams = new FrameLayout.LayoutParams
						(ll.width, ll.height, ll.gravity);
				startLayoutParams.setMargins(ll.leftMargin, ll.topMargin, 0, 0);
				
				//as in EditText#onTouchEvent
				if(hitTest(selectedItem.view,event.getRawX(),event.getRawY()))
				{
					editing = true;
					((EditText)(selectedItem.view)).setCursorVisible(true);
					((EditText)(selectedItem.view)).requestFocus();
					selectedItem.view.dispatchTouchEvent(event);
				}
			}
			startPoint.set(event.getX(),event.getY());
			touchMode = 1;
		}else if(action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_POINTER_UP){
			if(editing){
				selectedItem.view.dispatchTouchEvent(event);
				((EditText)selectedItem.view).setCursorVisible(false);
				editing = false;
			}
			touchMode = 0;
		}else if(action==MotionEvent.ACTION_POINTER_DOWN){
			editing = false;
			if(selectedItem.view instanceof ImageView){
				// A span under 5 px returns before touchMode becomes 2, so the gesture stays a
				// drag.
				startSpan = spacing(event);
				if(startSpan<5)		// Too small distance!
					return true;
				endPoint.x = (event.getX(0)+event.getX(1))/2;
				endPoint.y = (event.getY(0)+event.getY(1))/2;
				// startMatrix takes currentMatrix, which already includes any earlier drag.
				startMatrix.set(currentMatrix);
			}else{
				startPoint.set(event.getX(0), event.getY(0));
				endPoint.set(event.getX(1), event.getY(1));
				FrameLayout.LayoutParams ll =
						(FrameLayout.LayoutParams) selectedItem.view.getLayoutParams();
				startLayoutParams = new FrameLayout.LayoutParams
						(ll.width, ll.height, ll.gravity);
				startLayoutParams.setMargins(ll.leftMargin, ll.topMargin, 0, 0);
			}
			touchMode = 2;
		}else if(editing){
			selectedItem.view.dispatchTouchEvent(event);
		}else if(action==MotionEvent.ACTION_MOVE){
			if(touchMode==1){		//drag
			    float dx = event.getX() - startPoint.x;
			    float dy = event.getY() - startPoint.y;
			    if(selectedItem.view instanceof ImageView){
			    	currentMatrix.set(startMatrix);
			    	currentMatrix.postTranslate(dx, dy);
			    	((ImageView)(selectedItem.view)).setImageMatrix(currentMatrix);
			    	selectedItem.view.invalidate();
			    }else{
				    // Adding 0.5 rounds the new margin, so margin 20 with dx = 10.4 gives 30.9 and
				    // the margin becomes 30.
				    float left = startLayoutParams.leftMargin + 0.5f + dx;
			    	float top = startLayoutParams.topMargin + 0.5f + dy;
					FrameLayout.LayoutParams ll =
							(FrameLayout.LayoutParams) selectedItem.view.getLayoutParams();
					ll.setMargins((int)left, (int)top, 0, 0);
					selectedItem.view.setLayoutParams(ll);
			    }
			}else if(touchMode==2){
			    if(selectedItem.view instanceof ImageView){
				    float newSpan = spacing(event);
				    if (newSpan < 5) {
				        return true;
				    }
				    
				    // Scale is relative to the span at pinch start. 100 px growing to 150 px
				    // scales by 1.5 about the midpoint.
				    float scale = newSpan/startSpan;
				    
				    currentMatrix.set(startMatrix);
				    currentMatrix.postScale(scale, scale, endPoint.x, endPoint.y);
				    ((ImageView)(selectedItem.view)).setImageMatrix(currentMatrix);
				    selectedItem.view.invalidate();
			    }else{
			    	float width = startLayoutParams.width;
			    	float height = startLayoutParams.height;
			    	float left = startLayoutParams.leftMargin;
			    	float top = startLayoutParams.topMargin;
			    	
			    	// The finger that started higher drives the top edge and the lower one the
			    	// bottom edge. If the top finger moves up 10 px, top drops by 10 and height
			    	// grows by 10. Equal start heights leave top and height unchanged.
			    	if(startPoint.y<endPoint.y){
			    		top += event.getY(0)-startPoint.y;
			    		height -= event.getY(0)-startPoint.y;
			    		height += event.getY(1)-endPoint.y;
			    	}else if(startPoint.y>endPoint.y){
			    		top += event.getY(1)-endPoint.y;
			    		height -= event.getY(1)-endPoint.y;
			    		height += event.getY(0)-startPoint.y;
			    	}
			    	
			    	// Same on the x axis: the finger that started further left drives the left
			    	// edge and the other drives the right edge.
			    	if(startPoint.x<endPoint.x){
			    		left += event.getX(0)-startPoint.x;
			    		width -= event.getX(0)-startPoint.x;
			    		width += event.getX(1)-endPoint.x;
			    	}else if(startPoint.x>endPoint.x){
			    		left += event.getX(1)-endPoint.x;
			    		width -= event.getX(1)-endPoint.x;
			    		width += event.getX(0)-startPoint.x;
			    	}
			    	
			    	EditText et = (EditText) selectedItem.view;
			    	
			    	FrameLayout.LayoutParams ll =
			    			(FrameLayout.LayoutParams) selectedItem.view.getLayoutParams();
			    	ll.setMargins((int)(left+0.5f), (int)(top+0.5f), 0, 0);
			    	// abs keeps the size non-negative when the fingers cross.
			    	ll.width = (int) (Math.abs(width)+0.5f);
			    	ll.height = (int) (Math.abs(height)+0.5f);
				    selectedItem.view.setLayoutParams(ll);
				    
				    // Refits the text to the new size, which also resets the padding from the
				    // bounds.
				    fitTextSize(et, ll.width, ll.height);
			    }
			}
		}
		return true;
	}
}
