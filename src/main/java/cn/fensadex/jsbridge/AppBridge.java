/*
 * Exposes app features to scripts in web views through one string-based dispatcher, invoke, which
 * reads the method name from methodInfo[2] and its arguments from index 3 on, and returns every
 * result as text. Calls that need another activity only build an Intent, which the shared tail of
 * invoke starts. Calls that expect an answer park a Callback in callbacks under a fixed request
 * code, and handleResult later takes it out and delivers the value. The same object also plays
 * audio, reads text aloud sentence by sentence, builds widgets on the UI thread, edits photos, and
 * loads templates for the Template base class through loadTemplate, with an MD5-named file cache.
 */
package cn.fensadex.jsbridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.widget.DatePicker;
import android.widget.RemoteViews;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.fensadex.formula.Template;
import cn.fensadex.formula.TemplateLoader;
import cn.fensadex.browser.AndroidApp;
import cn.fensadex.browser.BrowserActivity;
import cn.fensadex.browser.BrowserView;
import cn.fensadex.browser.CameraActivity;
import cn.fensadex.browser.DownloadManager;
import cn.fensadex.browser.R;
import cn.fensadex.browser.ScancodeActivity;
import cn.fensadex.browser.NoticeScheduler;

import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.ui.RecognizerDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge object behind the scripts' app calls: it implements WidgetBridge so a page can invoke it,
 * listens for MediaPlayer completion so it can free the player, and acts as its own
 * TemplateLoader. Most state lives in fields because work started in invoke finishes later, in
 * handleResult, onCompletion or the listeners that get this object.
 */
public class AppBridge extends Template implements WidgetBridge, MediaPlayer.OnCompletionListener, TemplateLoader{

    /**
     * When true, loadTemplate reads plain URLs directly and skips the local template cache.
     */
    public boolean remoteAllowed;
    AndroidApp app=null;
    String lastError=null;
    /**
     * Speech recognition and playText refuse to start while this is below 1, and the networkType
     * call reports it as is.
     */
    public int networkState;
    /**
     * Set while a widget is built on the UI thread; createWidget reads it after the wait to
     * register and return the new object.
     */
    WidgetBridge createdObject=null;
    private MediaPlayer player=null;
    /**
     * Playback position in milliseconds saved by pause; -1 means nothing is waiting to be resumed.
     */
    private int playPosition=-1;
    private RecognizerDialog recognizer=null;
    SynthesizerPlayer synthesizer=null;
    /**
     * Buffer that createShortcut does not use; invoke replaces it with an empty one each time
     * recognition starts, and SpeechRecognizerListener gets this object.
     */
    StringBuilder recognized=null;
    /**
     * Pending chunks of text for speech, filled by splitSentences; playText hands over only the
     * first chunk, and the rest stay here until stopPlayback clears them.
     */
    final ArrayList<String> sentences;
    public Runnable updateChecker=new UpdateChecker(this);
    /**
     * Target file of the current camera capture; handleResult and processPhoto read it and
     * handleResult clears it once the result is delivered.
     */
    public File capturedFile=null;
    /**
     * Pending script callbacks keyed by request code: 11 pickImage, 12 takeImage, 13 takePhoto, 15
     * scanCode, 16 startRecognize, 17 playText. A new call with the same code replaces the older
     * callback.
     */
    final SparseArray<Callback> callbacks;

    public AppBridge(AndroidApp app){
        this.remoteAllowed=false;
        this.networkState=0;
        this.app=app;
        // Registers this object as the Template loader, so template lookups done by the base class
        // end in loadTemplate below.
        super.setLoader(this);
        this.sentences=new ArrayList<String>(100);
        this.callbacks=new SparseArray<Callback>();
    }//construct

    String getString(int id){
        return this.app.getResources().getString(id);
    }

    /**
     * Maps an app name to its folder under AndroidApp.rootDir, lowercased so "News" and "news"
     * name the same app. Returns null when AndroidApp.isInsideRootDir rejects the result, so a
     * name such as "../x" yields no folder and the callers report failure.
     */
    private File appDir(String name){
        File dir=new File(AndroidApp.rootDir,name.toLowerCase());
        return AndroidApp.isInsideRootDir(dir)?dir:null;
    }//appDir

    /**
     * Passes the file through unchanged or throws, so a write that was given a path outside the
     * root folder ends in the caller's catch block before any stream is opened.
     */
    private File insideRoot(File file) throws IOException{
        if(!AndroidApp.isInsideRootDir(file)) throw new IOException(file.getPath()+" is outside "+AndroidApp.rootDir.getPath());
        return file;
    }//insideRoot

    private String resolveFilePath(Uri uri,String media){
        String path=uri.toString();
        Cursor c=null;

        try{
            c=app.getContentResolver().query(uri,new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if(c!=null){                
                c.moveToFirst();
                int index=c.getColumnIndex(MediaStore.Images.Media.DATA);

                path=c.getString(index);
                if(media!=null && media.equals("2")){
                    path="file://"+path;
                }
            }
        }catch(Exception ex){}
        finally{
            // The cursor is closed in finally so that an exception from the column lookup cannot
            // leak it.
            if(c!=null) c.close();
        }
        return path;
    }//resolveFilePath

    /**
     * A name containing ":/" is treated as a URL and passed as the "url" extra; anything else is
     * an installed app name passed as "appname". Both paths start a new BrowserActivity with the
     * closing flag set.
     */
    private void startApp(Activity activity,String name){
        Intent intent=new Intent(activity,BrowserActivity.class);

        if(name.indexOf(":/")<0) intent.putExtra("appname",name);
        else intent.putExtra("url",name);
        intent.putExtra("closing",true);

        activity.startActivity(intent);
    }//startApp

    /**
     * Deletes the contents of a folder depth first and then the folder itself; used on the cache
     * folder, which is kept only for its contents.
     */
    private void deleteRecursive(File file){
        for(File f:file.listFiles()){
            if(f.isDirectory()) deleteRecursive(f);
            else f.delete();
        }
        file.delete();
    }//deleteRecursive

    @SuppressWarnings( {"deprecation"})
    void showNotification(String tip,String text,String url){
        try{
            long when = System.currentTimeMillis();
            Notification notice=new Notification(R.drawable.ic_launcher,tip,when);
            notice.defaults=Notification.DEFAULT_SOUND;
            notice.flags=Notification.FLAG_AUTO_CANCEL;
            RemoteViews view=new RemoteViews(app.getPackageName(),R.layout.notification);
            view.setTextViewText(R.id.text,text);
            notice.contentView=view;
            

            Intent intent=new Intent(app,BrowserActivity.class);
            if(url!=null && url.length()>0) intent.setData(Uri.parse(url));

            // CLEAR_TOP with SINGLE_TOP reuses a running BrowserActivity instead of stacking a
            // second copy on top of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notice.contentIntent=PendingIntent.getActivity(app,R.string.app_name,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            ((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.app_name, notice);
        }catch(Exception ex){}
    }//showNotification

    /**
     * Resizes the captured photo in place and optionally writes a PNG thumbnail beside it,
     * following "width", "height" and "thumbnail" in param. Does nothing for a null or empty
     * object. Expects capturedFile to be set, which handleResult checks before calling.
     */
    private void processPhoto(JSONObject param) throws IOException,JSONException{
        if(param==null || param.length()<1) return ;

        Bitmap bitmap=null;
        BitmapFactory.Options opts=new BitmapFactory.Options();

        // First pass decodes bounds only, filling opts.outWidth and opts.outHeight, which then
        // serve as both the crop size and the base of the scale ratios.
        opts.inJustDecodeBounds=true;
        opts.inSampleSize=2;
        String file=this.capturedFile.getAbsolutePath();
        BitmapFactory.decodeFile(file,opts);
        opts.inJustDecodeBounds=false;

        if(param.has("width") || param.has("height")){
            double width=0;
            double height=0;

            if(param.has("width")) width=param.getInt("width");
            if(param.has("height")) height=param.getInt("height");
            bitmap=BitmapFactory.decodeFile(file,opts);
            double scale=1;

            // Only one bound given: scale to that side. Both given: take the smaller ratio so the
            // picture fits in the box. Example: a 1000x800 picture with width 500 and height 500
            // gives 0.5 against 0.625, so it becomes 500x400.
            if(width>0 && height<=0) scale=width/opts.outWidth;
            else if(height>0 && width<=0) scale=height/opts.outHeight;
            else if(width>0 && height>0){
                double scale2=width/opts.outWidth;
                scale=height/opts.outHeight;
                if(scale2<scale) scale=scale2;
            }

            Matrix matrix = new Matrix();
            matrix.postScale((float)scale,(float)scale);
            Bitmap scaled=Bitmap.createBitmap(bitmap,0,0,opts.outWidth,opts.outHeight,matrix,true);

            // The resized JPEG at quality 85 overwrites the captured file, so the path already
            // known to the caller now holds the smaller image.
            FileOutputStream out=new FileOutputStream(this.capturedFile);

            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
            scaled.recycle();
        }

        if(param.has("thumbnail")){
            // From here param is the thumbnail's own object, so its width and height are read
            // independently of the main resize.
            param=param.getJSONObject("thumbnail");
            double width=0;
            double height=0;

            if(param.has("width")) width=param.getInt("width");
            if(param.has("height")) height=param.getInt("height");
            // Reuses the bitmap decoded for the resize; only when no resize ran is the file
            // decoded again, at a quarter sample size.
            if(bitmap==null){
                opts.inSampleSize=4;
                bitmap=BitmapFactory.decodeFile(file,opts);
            }

            double scale=1;

            if(width>0 && height<=0) scale=width/opts.outWidth;
            else if(height>0 && width<=0) scale=height/opts.outHeight;
            else if(width>0 && height>0){
                double scale2=width/opts.outWidth;
                scale=height/opts.outHeight;
                if(scale2<scale) scale=scale2;
            }

            Matrix matrix = new Matrix();
            matrix.postScale((float)scale,(float)scale);
            Bitmap scaled=Bitmap.createBitmap(bitmap,0,0,opts.outWidth,opts.outHeight,matrix,true);

            // The thumbnail path is the photo path with its last four characters, such as ".jpg",
            // swapped for ".png".
            file=file.substring(0,file.length()-4)+".png";
            FileOutputStream out=new FileOutputStream(file);

            scaled.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.flush();
            out.close();
            scaled.recycle();
        }//thumbnail

        if(bitmap!=null) bitmap.recycle();
    }//processPhoto

    /**
     * Builds one of the named widget classes and registers it with the page. Returns false with
     * nothing registered for an unknown name; for a failed construction it also stores the
     * exception message in lastError.
     */
    private boolean createWidget(String name,String info,AppWebView context){
        boolean result=false;
        Class widget=null;

        // Cleared first so the value read after the wait can only come from this construction and
        // never from an earlier widget.
        this.createdObject=null;

        if(name.equals("button")) widget=ButtonWidget.class;
        else if(name.equals("checkbox")) widget=CheckBoxWidget.class;
        else if(name.equals("combobox")) widget=ComboBoxWidget.class;
        else if(name.equals("dialog")) widget=DialogWidget.class;
        else if(name.equals("image")) widget=ImageWidget.class;

        else if(name.equals("listview")) widget=ListViewWidget.class;
        else if(name.equals("progressbar")) widget=ProgressBarWidget.class;
        else if(name.equals("ratingbar")) widget=RatingBarWidget.class;
        else if(name.equals("scrollview")) widget=ScrollViewWidget.class;
        else if(name.equals("seekbar")) widget=SeekBarWidget.class;

        else if(name.equals("switch")) widget=SwitchWidget.class;
        else if(name.equals("textfield")) widget=TextFieldWidget.class;
        else if(name.equals("textview")) widget=TextViewWidget.class;
        else if(name.equals("webview")) widget=WebViewWidget.class;

        if(widget==null) return result;

        try{
            // Every widget class must offer a public constructor taking (Context, String info,
            // AppWebView); getConstructor throws otherwise, and that ends in the catch below.
            Constructor con=widget.getConstructor(new Class[]{android.content.Context.class,String.class,AppWebView.class});
            ConstructorTask task=new ConstructorTask(this,con,context,info);

            // the widget is built on the UI thread; wait until it is done
            synchronized(task){
                context.getActivity().runOnUiThread(task);
                task.wait();
            }

            // Runs after the UI thread has woken this thread, so createdObject holds whatever
            // ConstructorTask left in it.
            context.addJsObject(this.createdObject);
            result=true;
        }catch(Exception ex){
            this.lastError=ex.getMessage();
        }

        return result;
    }//createWidget

    @SuppressLint("SimpleDateFormat")
    private File createMediaFile(boolean video){
        File dir=new File(AndroidApp.rootDir,"Pictures");
        if(!dir.exists() && !dir.mkdirs()) return null;
        String timeStamp=new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String filename=(video?"VID_":"IMG_")+timeStamp+(video?".mp4":".jpg");

        return new File(dir,filename);
    }//createMediaFile

    /**
     * Queues the app's package for download through DownloadManager, keyed by the lowercased name,
     * and reports progress to the app's download callback.
     */
    private void installApp(String index,String title){
        DownloadManager.getInstance().addUpdateTask(index.toLowerCase(),title,false,this.app.downloadCallback);
    }//installApp

    /**
     * Deletes a tree bottom up; the return value reflects only the deletion of dir itself, which
     * fails if any child survived.
     */
    private boolean deleteTree(File dir){
        if (dir.isDirectory()){
            File[] children = dir.listFiles();
            for (int i=0; i<children.length; i++) deleteTree(children[i]);
        }//if dir
        return dir.delete();
    }//deleteTree

    /**
     * Plays url on the single shared MediaPlayer and returns false with lastError set on any
     * failure. An existing player is stopped and reset to the idle state so it can take a new
     * source; stop may throw when nothing was playing, which is ignored.
     */
    private boolean playMedia(String url,boolean repeat){
        boolean result=false;

        if(this.player!=null){
            try{
                this.player.stop();
            }catch(Exception ex){}
            this.player.reset();
        }else this.player=new MediaPlayer();

        try{
            if(url.startsWith("file:///android_asset/")){
                AssetFileDescriptor afd=this.app.getAssets().openFd(url.substring(22));
                this.player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                afd.close();
            }else if(url.startsWith("file://")) this.player.setDataSource(url.substring(7));
            else this.player.setDataSource(url);

            this.player.setLooping(repeat);
            // The completion listener releases the player when a non-looping sound ends; a looping
            // sound never completes and keeps its player until stopPlayback.
            this.player.setOnCompletionListener(this);
            // prepare is synchronous, so a remote stream is buffered on the calling thread before
            // start.
            this.player.prepare();
            this.player.start();
            result=true;
        }catch(Exception ex){
            this.lastError=ex.getMessage();
        }

        return result;
    }//playMedia

    /**
     * Combines the images listed in the JSON "items" array into one JPEG and returns the path it
     * was saved under, or null on any failure. Optional keys: "style" (0 single, 1 row, 2 column,
     * higher two-column grid), "base" prefix for item paths, "saveto", "space" gap in pixels, and
     * a cell size in "width" and "height".
     */
    private String mergePhotos(String param){
        int count,w,h,style=0;
        String base="";
        JSONObject json=null;

        try{
            json=new JSONObject(param);
            JSONArray items=json.getJSONArray("items");
            count=items.length();
            // At least two images are needed; a grid style needs at least three.
            if(count<2) return null;

            try{
                style=json.getInt("style");
                if(style>2 && count<3) return null;
            }catch(Exception ex){}

            try{
                base=json.getString("base");
                // A trailing slash is added so the base works as a folder prefix: "img" plus
                // "a.jpg" becomes "img/a.jpg".
                if(base.length()>0 && !base.endsWith("/")) base+="/";
            }catch(Exception ex){

            }

            String saved=null;
            try{
                saved=json.getString("saveto");
            }catch(Exception ex){}

            int space=0;
            w=h=0;
            try{
                space=json.getInt("space");
            }catch(Exception ex){}
            try{
                w=json.getInt("width");
            }catch(Exception ex){}
            try{
                h=json.getInt("height");
            }catch(Exception ex){}

            if(saved==null || saved.length()<1){
                // Default target is a timestamped JPEG under Pictures, relative to the root folder
                // like any other saveto value.
                saved="Pictures/"+DateFormat.format("yyyy-MM-dd kk.mm.ss", System.currentTimeMillis()).toString()+".jpg";
            }
            Bitmap bitmap = AndroidApp.loadBitmap(base+items.getString(0),this.app);
            Canvas canvas;
            Paint brush=new Paint(Paint.ANTI_ALIAS_FLAG);
            Path path=new Path();
            // When either cell side is missing, the first image's own size is used for both.
            if(w==0 || h==0){
                w=bitmap.getWidth();
                h=bitmap.getHeight();
            }

            // size of the whole picture; w and h stay the size of one cell
            int width,height;
            if(style==0){
                width=w;
                height=h;
            }else if(style==1){
                width=w*count+(count-1)*space;
                height=h;
            }else if(style==2){
                width=w;
                height=h*count+(count-1)*space;
            }else{
                // Grid example: 5 items, 100x80 cells, space 10 gives rows=3, a 210 pixel wide
                // picture and 3*80+2*10=260 pixels of height.
                int rows=(count+1)/2;
                width=2*w+space;
                height=rows*h+(rows-1)*space;
            }

            // Outline of one cell, drawn in red with a 1 pixel stroke; the loop shifts this same
            // path by the step each cell moved.
            path.moveTo(0,0);
            path.lineTo(w-1,0);
            path.lineTo(w-1,h-1);
            path.lineTo(0,h-1);
            path.close();

            brush.setColor(Color.RED);
            brush.setStrokeJoin(Paint.Join.ROUND);
            brush.setStyle(Paint.Style.STROKE);
            brush.setStrokeWidth(1);

            Bitmap merged=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
            canvas=new Canvas(merged);
            canvas.drawColor(Color.WHITE);

            // Each image is drawn at its natural size at its cell's top-left corner; w and h only
            // fix the layout, so a larger image spills past its cell.
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawPath(path,brush);
            bitmap.recycle();

            int x=0;
            int y=0;
            // For the grid, odd n moves right by one cell and even n returns to column 0 on the
            // next row. With 100x80 cells and space 10: n=1 at (110,0), n=2 at (0,90), n=3 at
            // (110,90), n=4 at (0,180).
            for(int n=1;n<count;n++){
                if(style==1){
                    x+=w+space;
                    path.offset(w+space,0);
                }else if(style==2){
                    y+=h+space;
                    path.offset(0,h+space);
                }else if(n%2==1){
                    x+=w+space;
                    path.offset(w+space,0);
                }else{
                    x=0;
                    y+=h+space;
                    path.offset(-(w+space),h+space);
                }

                bitmap=AndroidApp.loadBitmap(base+items.getString(n),this.app);
                canvas.drawBitmap(bitmap,x,y,null);
                canvas.drawPath(path,brush);
                bitmap.recycle();
            }//loop
            // The output path goes through AndroidApp.resolveFile and must pass insideRoot, or the
            // merge ends in the catch with null.
            FileOutputStream out=new FileOutputStream(this.insideRoot(AndroidApp.resolveFile(saved)));

            merged.compress(Bitmap.CompressFormat.JPEG,85,out);
            out.flush();
            out.close();
            merged.recycle();

            return saved;
        }catch(Exception ex){}

        return null;
    }//mergePhotos

    /**
     * Puts a launcher shortcut for a web page or an installed app on the home screen and returns
     * whether the broadcast was sent. A URL uses the page's apple-touch-icon link; an app uses an
     * icon file from its folder chosen by screen density.
     */
    private boolean createShortcut(String name,String title){
        boolean result=false;
        try{
            int imgWidth=512;
            DisplayMetrics metrics = app.getResources().getDisplayMetrics();
            int dpi=metrics.densityDpi;
            Bitmap bitmap=null;
            InputStream input;

            if(name.indexOf(":/")>0){
                URL url=new URL(name);
                HttpURLConnection con=(HttpURLConnection)url.openConnection();

                con.setRequestProperty("User-agent","Mozilla/4.0");
                con.connect();

                input=con.getInputStream();
                String text=AndroidApp.readStream(input,"utf-8");
                // Only the head of the page is searched, since icon links are declared there.
                int pos=0,headEnd=text.indexOf("</head>");

                input.close();
                if(headEnd>0) text=text.substring(0, headEnd);

                String size="48x48";
                // Density buckets: up to 160 dpi 48 px, up to 240 dpi 72 px, up to 320 dpi 96 px,
                // above that 144 px; the same bound later caps the downloaded icon width.
                if(dpi<=160){
                    size="48x48";
                    imgWidth=48;
                }else if(dpi<=240){
                    size="72x72";
                    imgWidth=72;
                }else if(dpi<=320){
                    size="96x96";
                    imgWidth=96;
                }else{
                    size="144x144";
                    imgWidth=144;
                }

                String icon=null; 
                // Scans each "<link " tag up to its closing ">" and skips tags without
                // apple-touch-icon or an href. The href value runs between the character that
                // follows "href=" and the next occurrence of that same quote character.
                while(true){
                    pos=text.indexOf("<link ",pos);
                    if(pos<1) break;

                    int last=text.indexOf('>',pos+6);

                    if(last<1) break;
                    String el=text.substring(pos+6,last);
                    pos=last;

                    if(el.indexOf("apple-touch-icon")<1) continue;

                    int p1=el.indexOf("href=");
                    if(p1<1) continue;
                    p1+=5;
                    char ch=el.charAt(p1);
                    int p2=el.indexOf(ch,p1+1);
                    if(p2<1) continue;

                    icon=el.substring(p1+1,p2);
                    // stop at the icon sized for this density, or at a larger one on low densities
                    if(el.indexOf(size)<1){
                        if(dpi<=160){
                            if(el.indexOf("96x96")<1) continue;
                        }else if(dpi<=240){
                            if(el.indexOf("144x144")<1) continue;
                        }else continue;
                    }

                    break;
                }//loop

                if(icon==null) return result;
                // A relative href is resolved against the page URL, so "/icon.png" on a page of a
                // site becomes that site's root icon.
                url=new URL(url,icon);
                con=(HttpURLConnection)url.openConnection();

                con.setRequestProperty("User-Agent",AndroidApp.userAgent);
                con.connect();
                input=con.getInputStream();

                bitmap = BitmapFactory.decodeStream(input, null, null);
                // An icon wider than the bucket is scaled down with the same factor on both axes;
                // a 288 px icon on a 144 px device gets factor 0.5.
                if(bitmap.getWidth() > imgWidth){
                    Matrix matrix = new Matrix();
                    float factor=(float)imgWidth/bitmap.getWidth();

                    matrix.postScale(factor, factor);
                    bitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
                }//resize

                input.close();
            }else{
                File path=this.appDir(name);
                if(path==null || !path.isDirectory()) return result;

                // Local apps ship icon48.png, icon72.png, icon96.png or icon144.png; a missing
                // file for the current density means no shortcut.
                String iconName="icon144.png";
                if(dpi<=160) iconName="icon48.png";
                else if(dpi<=240) iconName="icon72.png";
                else if(dpi<=320) iconName="icon96.png";

                File file=new File(path,iconName);
                if(!file.isFile()) return result;

                bitmap=BitmapFactory.decodeFile(file.getAbsolutePath());
            }

            // The launcher receives the title, the bitmap and an intent that reopens
            // BrowserActivity with "url" or "appname", chosen by the same ":/" test as above;
            // duplicate=false asks for no second copy of the shortcut.
            Intent it=new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            it.putExtra("duplicate",false);
            it.putExtra(Intent.EXTRA_SHORTCUT_NAME,title);
            it.putExtra(Intent.EXTRA_SHORTCUT_ICON,bitmap);

            Intent start=new Intent(app,BrowserActivity.class);
            if(name.indexOf(":/")>0) start.putExtra("url",name);
            else start.putExtra("appname",name);
            it.putExtra(Intent.EXTRA_SHORTCUT_INTENT,start);
            app.sendBroadcast(it);
            bitmap.recycle();

            result=true;
        }catch(Exception ex){}

        return result;
    }//createShortcut

    /**
     * Lists the installed apps as a JSON array of folder names, for example ["mail","news"]. Only
     * folders whose name starts with a lowercase letter a to z count, which leaves out folders
     * such as Pictures and Caches.
     */
    private String listInstalledApps(){
        StringBuilder sb=new StringBuilder(128);

        sb.append('[');
        String[] dirs=AndroidApp.rootDir.list();
        boolean first=true;

        for(int n=0;n<dirs.length;n++){
            char ch=dirs[n].charAt(0);
            if(ch<'a' || ch>'z') continue;

            if(!new File(AndroidApp.rootDir,dirs[n]).isDirectory()) continue;
            if(first) first=false;
            else sb.append(',');
            sb.append('"').append(dirs[n]).append('"');
        }
        sb.append(']');

        return sb.toString();
    }//listInstalledApps

    /**
     * Returns false for a name that maps outside the root folder or to nothing, and otherwise the
     * result of deleting the whole app folder.
     */
    private boolean uninstallApp(String name){
        File dir=this.appDir(name);

        if(dir==null || !dir.exists()) return false;
        return this.deleteTree(dir);
    }//uninstallApp

    private boolean isInstalled(String name){
        File dir=this.appDir(name);
        
        return dir!=null && dir.isDirectory();
    }//isInstalled

    /**
     * Cuts text into chunks for speech at the full-width stop, question, exclamation and comma
     * marks, keeping chunks near 60 to 100 characters. The mark that ends a chunk is dropped, and
     * runs of whitespace first become single spaces. Returns false when nothing but blanks
     * remains.
     */
    private boolean splitSentences(String text){
        boolean result=false;

        this.sentences.clear();
        text=text.replaceAll("\\s+"," ");   //去掉重复空格
        char[] chars=text.toCharArray();
        int left=0,mark=0,index=0;
        String sub;

        while(index<chars.length){
            // When the current chunk passes 60 characters at a mark, it is emitted. If it has
            // reached 100 characters and an earlier mark past 40 characters was seen, it is split
            // there instead. Example: marks at 50 and 130 store mark=51 at the first, then emit
            // [0,51) and [51,130).
            if("。？！，".indexOf(chars[index])>=0){
                if(index-left>60){
                    if(index-left<100 ||mark<=left) sub=text.substring(left,index).trim();
                    else{
                        sub=text.substring(left,mark).trim();
                        if(sub.length()>0) this.sentences.add(sub);
                        sub=text.substring(mark,index).trim();
                    }
                    if(sub.length()>0) this.sentences.add(sub);
                    left=mark=index+1;
                }else if(index>left+40) mark=index+1;
            }
            index++;
        }//loop

        // The text after the last emit goes through the same rule, so a long ending is also split
        // at the remembered mark.
        if(index-left<100 || mark<=left) sub=text.substring(left).trim();
        else{
            sub=text.substring(left,mark).trim();
            if(sub.length()>0) this.sentences.add(sub);
            sub=text.substring(mark).trim();
        }
        if(sub.length()>0) this.sentences.add(sub);

        if(this.sentences.size()>0) result=true;

        return result;
    }//splitSentences

    @Override
    @SuppressLint("DefaultLocale")
    public String invoke(int objectId,String[] methodInfo,AppWebView context){
        String methodName=methodInfo[2],result=null;

        // Reading lastError clears it, and every other call clears it on entry, so a script sees
        // only the error of the call just before.
        if(methodName.equals("lastError")){
            result=this.lastError==null?"":this.lastError;
            this.lastError=null;
            return result;
        }

        int argc=methodInfo.length-3;
        Intent intent=null;
        int requestCode=0;
        // A branch that expects an answer later sets callback; the shared tail then reports "true"
        // only for calls without one, leaving the answer to the callback.
        JsCallback callback=null;
        Activity activity=context.getActivity();

        this.lastError=null;

        if(methodName.equals("setFeatures")){
            if(argc!=1) methodInfo[1]="setFeatures(int)";
            else{
                // The integer is passed to AndroidApp.setListenerMode as is; its meaning is
                // defined there.
                this.app.setListenerMode(Integer.parseInt(methodInfo[3]));
                result="true";
            }
        }else if(methodName.equals("lastLocation")){
            Location loc=this.app.getBestLocation((LocationManager)this.app.getSystemService(Context.LOCATION_SERVICE));
            if(loc==null) result="null";
            else{
                // Location as object text with coordinates at five decimals and the fix time in
                // whole seconds, for example {lat: 31.23000, lng: 121.47000, provider:'gps',
                // stamp: 1700000000}; Locale.US keeps the decimal point a dot. "null" when no fix
                // is known.
                result=String.format(Locale.US,"{lat: %.5f, lng: %.5f, provider:'%s', stamp: %d}",loc.getLatitude(),loc.getLongitude(),loc.getProvider(),loc.getTime()/1000);
            }
        }else if(methodName.equals("showStatus")){
            if(argc!=1) methodInfo[1]="showStatus(boolean)";
            else{
                boolean show=!AndroidApp.isFalsy(methodInfo[3]);
                // Showing or hiding the status bar touches the window, so it is posted to the UI
                // thread and this call returns before it takes effect.
                activity.runOnUiThread(new StatusBarTask(this,show,activity));
                result=show+"";
            }
        }else if(methodName.equals("showError")){
            if(argc!=1) methodInfo[1]="showError(boolean)";
            else{
                boolean debug=!AndroidApp.isFalsy(methodInfo[3]);

                this.app.setDebugMode(debug);
                // Debug mode turns the template cache off, so edited templates show up at once.
                this.setCacheEnabled(!debug);
                result=debug+"";
            }
        }else if(methodName.equals("osInfo")){
            DisplayMetrics metrics = new DisplayMetrics();

            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            result=String.format("{\"name\":\"%s\", \"version\":\"%s\", \"width\":%d, \"height\":%d}","Android",Build.VERSION.RELEASE,metrics.widthPixels,metrics.heightPixels);
        }else if(methodName.equals("networkType")){

            return networkState+"";
        }else if(methodName.equals("update")){
            if(argc<2) methodInfo[1]="update(name, title, repeat=false)";
            else{
                Boolean mobile=false;
                // The optional third argument is parsed only when present, so argc of 2 keeps the
                // default false.
                if(argc>2) mobile=!AndroidApp.isFalsy(methodInfo[5]);

                DownloadManager.getInstance().addUpdateTask(methodInfo[3],methodInfo[4],mobile,this.app.updateCallback);
                result="void";
            }
        }else if(methodName.equals("install")){
            if(argc<1) methodInfo[1]="install(appname, title=null)";
            else{
                String title=null;
                if(argc>1) title=methodInfo[4];

                this.installApp(methodInfo[3],title);
                result="void";
            }
        }else if(methodName.equals("uninstall")){
            if(argc!=1) methodInfo[1]="uninstall(appname)";
            else result=this.uninstallApp(methodInfo[3])+"";
        }else if(methodName.equals("start")){
            if(argc!=1) methodInfo[1]="start(appname)";
            else{
                this.startApp(activity,methodInfo[3]);
                result="void";
            }
        }else if(methodName.equals("hasInstalled")){
            if(argc!=1) methodInfo[1]="hasInstalled(appname)";
            else result=this.isInstalled(methodInfo[3])+"";
        }else if(methodName.equals("listInstalled")){
            result=this.listInstalledApps();
        }else if(methodName.equals("createIcon")){
            if(argc<2) methodInfo[1]="createIcon(appname, title=null)";
            else result=this.createShortcut(methodInfo[3],methodInfo[4])+"";
        }else if(methodName.equals("isQing")){
            activity=context.getActivity();

            // Returns the BrowserActivity closing flag through takeClosingFlag, and false for any
            // other activity.
            return ((activity instanceof BrowserActivity)?((BrowserActivity)activity).takeClosingFlag():false)+"";
        }else if(methodName.equals("md5")){
            if(argc!=1) methodInfo[1]="md5(string)";
            else result=AndroidApp.md5(methodInfo[3]);
        }else if(methodName.equals("base64")){
            if(argc!=1) methodInfo[1]="base64(string)";
            else{
                try{
                    // Encodes the UTF-8 bytes of the string; Base64.DEFAULT inserts line breaks in
                    // long output.
                    result=Base64.encodeToString(methodInfo[3].getBytes("utf-8"),Base64.DEFAULT);
                }catch(Exception ex){
                    this.lastError=ex.getMessage();
                    result=false+"";
                }
            }
        }else if(methodName.equals("localOf")){
            if(argc==1 || argc==2){
                int type=1;

                if(argc>1) type=Integer.parseInt(methodInfo[4]);
                // A leading slash is dropped first, so "/a" and "a" give the same file; an empty
                // path throws on charAt.
                if(methodInfo[3].charAt(0)=='/') methodInfo[3]=methodInfo[3].substring(1);
                if(type!=0){
                    File file=new File(AndroidApp.rootDir,AndroidApp.updatesDir+"/"+methodInfo[3]);

                    if(type==-1 && file.exists()) type=1;
                    if(type==1) methodInfo[3]="file://"+file.getAbsolutePath();
                }
                result=methodInfo[3];
            }else methodInfo[1]="localOf(path, type=1)";
        }else if(methodName.equals("create")){
            if(argc!=1 && argc!=2) methodInfo[1]="create(objtype, info=null)";
            else result=this.createWidget(methodInfo[3].toLowerCase(),argc>1?methodInfo[4]:null,context)?AndroidApp.toJsObject(this.createdObject):false+"";
        }else if(methodName.equals("navigate")){
            if(argc!=1) methodInfo[1]="navigate(url)";
            else{
                context.openUrl(methodInfo[3], false);
                result="void";
            }
        }else if(methodName.equals("playAudio")){
            if(argc!=1 && argc!=2) methodInfo[1]="playAudio(url, loop=false)";
            else{
                boolean repeat=(argc>1 && !AndroidApp.isFalsy(methodInfo[4]));

                // Relative URLs are resolved against the page first, so "sound/a.mp3" plays from
                // the page's own location.
                methodInfo[3]=context.resolveUrl(methodInfo[3]);
                result=this.playMedia(methodInfo[3],repeat)+"";
            }
        }else if(methodName.equals("playVideo")){
            if(argc!=1) methodInfo[1]="playVideo(url)";
            else{
                Uri uri=Uri.parse(context.resolveUrl(methodInfo[3]));
                intent=new Intent(Intent.ACTION_VIEW);

                // Only builds the intent; the shared tail after the dispatch starts the video
                // viewer.
                intent.setDataAndType(uri,"video/*");
            }
        }else if(methodName.equals("setValue")){
            if(argc!=2) methodInfo[1]="setValue(name, value)";
            else{
                SharedPreferences.Editor shared=activity.getSharedPreferences(activity.getPackageName(),Context.MODE_PRIVATE).edit();

                // Script values are stored in the app's private preferences under a "js_" prefix,
                // keeping them apart from the app's own keys.
                shared.putString("js_"+methodInfo[3],methodInfo[4]);
                shared.commit();
                result="true";
            }
        }else if(methodName.equals("getValue")){
            if(argc!=1 && argc!=2) methodInfo[1]="getValue(name, defval=null)";
            else{
                String def=argc>1?methodInfo[4]:null;
                SharedPreferences shared=activity.getSharedPreferences(activity.getPackageName(),Context.MODE_PRIVATE);

                result=shared.getString("js_"+methodInfo[3], def);
                // A missing key with no default yields an empty string rather than null, since a
                // null result would count as a failure.
                if(result==null) result="";
            }
        }else if(methodName.equals("cleanCache")){
            // Clears the app's cache folder and then the web view's history and cache.
            this.deleteRecursive(this.app.getCacheDir());
            BrowserView browser=context.getView();
            browser.clearHistory();
            browser.clearCache(true);
            result="true";
        }else if(methodName.equals("addTimer")){
            if(argc<2) methodInfo[1]="addTimer(time, text, title=null, url=null)";
            else{
                NoticeScheduler scheduler=NoticeScheduler.getInstance();
                // The title and URL are optional; the URL is resolved against the page before it
                // is stored with the notice.
                String title=(argc>2)?methodInfo[5]:null,url=(argc>3)?context.resolveUrl(methodInfo[6]):null;

                result=scheduler.addNotice(methodInfo[3],methodInfo[4],title,url)+"";
            }
        }else if(methodName.equals("removeTimer")){
            NoticeScheduler scheduler=NoticeScheduler.getInstance();
            // With no argument, null is passed to cancelNotices; the returned value is passed back
            // as text.
            if(argc>0) result=scheduler.cancelNotices(methodInfo[3])+"";
            else result=scheduler.cancelNotices(null)+"";
        }else if(methodName.equals("saveImage")){
            BrowserView browser=context.getView();
            // Captures the whole page, not just the visible part, into an ARGB bitmap of the
            // picture's size.
            Picture picture=browser.capturePicture();

            Bitmap image=Bitmap.createBitmap(picture.getWidth(),picture.getHeight(),Bitmap.Config.ARGB_8888);
            picture.draw(new Canvas(image));
            if(argc==1){
                // Paths starting with updatesDir or "Pictures" are taken relative to the root
                // folder; anything else goes under updatesDir. insideRoot then rejects a path that
                // climbs out, leaving "false".
                File file=(methodInfo[3].startsWith(AndroidApp.updatesDir) || methodInfo[3].startsWith("Pictures"))?(new File(AndroidApp.rootDir,methodInfo[3])):(new File(AndroidApp.rootDir,AndroidApp.updatesDir+"/"+methodInfo[3]));
                result="false";

                try{
                    FileOutputStream fos=new FileOutputStream(this.insideRoot(file));

                    // A .png name is saved as PNG, where the quality argument has no effect; every
                    // other name is saved as JPEG at quality 90.
                    if(methodInfo[3].endsWith(".png")) image.compress(Bitmap.CompressFormat.PNG,0,fos);
                    else image.compress(Bitmap.CompressFormat.JPEG,90,fos);
                    fos.close();
                    result="true";
                }catch (Exception ex){}
            }else{
                // Without a path the capture goes into the gallery through MediaStore with empty
                // title and description.
                MediaStore.Images.Media.insertImage(this.app.getContentResolver(),image,"","");
                result="true";
            }
            image.recycle();
        }else if(methodName.equals("setOrientation")){
            if(argc!=1) methodInfo[1]="setOrientation(orient)";
            else{
                int orient=-1;

                methodInfo[3]=methodInfo[3].toLowerCase(Locale.US);
                // "auto" and "smart" both select the sensor orientation; any word other than
                // these, portrait, landscape and behind leaves orient at -1 and reports "not
                // supported".
                if(methodInfo[3].equals("portrait")) orient=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else if(methodInfo[3].equals("landscape")) orient=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else if(!methodInfo[3].equals("auto") && !methodInfo[3].equals("smart")){
                    if(methodInfo[3].equals("behind")) orient=ActivityInfo.SCREEN_ORIENTATION_BEHIND;
                }else orient=ActivityInfo.SCREEN_ORIENTATION_SENSOR;

                if(orient<0){
                    this.lastError="app.setOrientation "+methodInfo[3]+" not supported";
                    result="false";
                }else{
                    activity.setRequestedOrientation(orient);
                    result="true";
                }
            }
        }else if(methodName.equals("openBrowser")){
            if(argc!=1) methodInfo[1]="openBrowser(url)";
            else{
                Uri uri=Uri.parse(context.resolveUrl(methodInfo[3]));

                intent=new Intent(Intent.ACTION_VIEW,uri);
            }
        }else if(methodName.equals("makeCall")){
            if(argc!=1) methodInfo[1]="makeCall(tel)";
            else{
                Uri uri=Uri.parse("tel:"+methodInfo[3]);
           
                intent=new Intent(Intent.ACTION_DIAL,uri);
            }
        }else if(methodName.equals("shareAuto")){
            if(argc!=1) methodInfo[1]="shareAuto(text)";
            else{
                intent=new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT,methodInfo[3]);
                intent.setType("text/plain");

                // The share sheet is started right here, so no intent is left for the shared tail.
                activity.startActivity(Intent.createChooser(intent,this.getString(R.string.str_sendto)));
                result="true";
            }
        }else if(methodName.equals("sendSms")){
            if(argc!=1 && argc!=2) methodInfo[1]="sendSms(to, body=null)";
            else{
                String body=(argc>1)?methodInfo[4]:null;
                Uri uri=Uri.parse("smsto:"+methodInfo[3]);

                intent=new Intent(Intent.ACTION_SENDTO,uri);
                if(body!=null && body.length()>0) intent.putExtra("sms_body",body);
            }
        }else if(methodName.equals("sendMail")){
            if(argc!=1 && argc!=2 && argc!=3) methodInfo[1]="sendMail(to, subject=null, body=null)";
            else{
                String subject=(argc>1)?methodInfo[4]:null;
                String body=(argc>2)?methodInfo[5]:null;
                Uri uri=Uri.parse("mailto:"+methodInfo[3]);

                intent=new Intent(Intent.ACTION_SENDTO,uri);
                // The subject is always added, even when null; the body only when it is not empty.
                intent.putExtra(Intent.EXTRA_SUBJECT,subject);
                if(body!=null && body.length()>0) intent.putExtra(Intent.EXTRA_TEXT,body);
            }
        }else if(methodName.equals("openWireless")){
            intent=new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        }else if(methodName.equals("openLocation")){
            intent=new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        }else if(methodName.equals("showToast")){
            if(argc!=1 && argc!=2) methodInfo[1]="showToast(text, longtime=false)";
            else{
                boolean longTime=argc==2 && !AndroidApp.isFalsy(methodInfo[4]);

                // Only an explicit second argument that is not falsy selects the long toast.
                Toast.makeText(activity,methodInfo[3],longTime?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
                result="true";
            }
        }else if(methodName.equals("showDownload")){
            if(argc>0){
                methodInfo[3]=context.resolveUrl(methodInfo[3]);
                // With a URL the download manager opens from the page's browser view; without one
                // it opens for the activity.
                DownloadManager.getInstance().openManagerFromBrowser(methodInfo[3],context.getView());
            }else DownloadManager.getInstance().openManager(activity);
            result="true";
        }else if(methodName.equals("removeDownload")){
            if(argc!=1) methodInfo[1]="removeDownload(name)";
            else result=DownloadManager.getInstance().removeTask(methodInfo[3])+"";
        }else if(methodName.equals("fetchUrl")){
            if(argc<1) methodInfo[1]="fetchUrl(url, post=null)";
            else{
                if(objectId!=0) callback=new JsCallback(this,objectId,context);
                methodInfo[3]=context.resolveUrl(methodInfo[3]);

                // Local file URLs under /data and /sys are refused after resolving, so the check
                // also covers relative paths that resolve there.
                if(methodInfo[3].startsWith("file:///data") || methodInfo[3].startsWith("file:///sys")){
                    this.lastError="uri access forbidden";
                    result="false";
                }else{

                    String post=argc>1?methodInfo[4]:null;
                    String form=argc>2?methodInfo[5]:null;

                    HttpFetcher fetcher=new HttpFetcher(this,methodInfo[3],post,callback);

                    fetcher.setFormData(form);

                    // With a callback object the fetch runs on a new thread and this call returns
                    // null; without one the fetch blocks the calling thread and its text is the
                    // result.
                    if(callback!=null) new Thread(fetcher).start();
                    else{
                        fetcher.run();
                        result=fetcher.result;
                    }
                }
            }
        }else if(methodName.equals("mergePhoto")){
            if(argc>0){
                result=this.mergePhotos(methodInfo[3]);

                if(result==null) result="null";
            }else methodInfo[1]="mergePhoto(json)";
        }else if(methodName.equals("takePhoto")){
            // takePhoto and scanCode need a callback id above 0; their activities answer through
            // handleResult under codes 13 and 15.
            if(objectId<=0) methodInfo[1]="takePhoto(callback, json=null)";
            else{
                intent=new Intent();

                intent.setClass(this.app,CameraActivity.class);
                if(argc>0) intent.putExtra("json",methodInfo[3]);
                callback=new JsCallback(this,objectId,context);
                this.callbacks.put(13,callback);
                requestCode=13;
            }
        }else if(methodName.equals("scanCode")){
            if(objectId<=0) methodInfo[1]="scanCode(callback)";
            else{
                intent=new Intent();

                intent.setClass(this.app,ScancodeActivity.class);
                callback=new JsCallback(this,objectId,context);
                this.callbacks.put(15,callback);
                requestCode=15;
            }
        }else if(methodName.equals("takeImage")){
            if(objectId==0){
                result="false";
                this.lastError="app.takeImage callback not found";
            }else{
                // The camera writes to external storage, so an unmounted card ends the call with a
                // toast and "false".
                if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
                    Toast.makeText(activity,R.string.err_mount,Toast.LENGTH_LONG).show();
                    result="false";
                }else{
                    requestCode=12;
                    callback=new JsCallback(this,objectId,context);
                    // The optional JSON argument rides on the callback; handleResult reads it back
                    // to resize the photo and to choose how the path is reported.
                    callback.setValue(argc>0?methodInfo[3]:null);
                    this.callbacks.put(12,callback);

                    intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    this.capturedFile=this.createMediaFile(false);
                    // EXTRA_OUTPUT makes the camera write to capturedFile; camera apps then
                    // usually return no data intent, which is the case handleResult treats as a
                    // capture.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.capturedFile));
                }
            }
        }else if(methodName.equals("pickImage")){
            if(objectId==0){
                result="false";
                this.lastError="app.pickImage callback not found";
            }else{
                requestCode=11;
                callback=new JsCallback(this,objectId,context);
                callback.setValue(argc>0?methodInfo[3]:null);
                this.callbacks.put(11,callback);

                intent=new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
            }
        }else if(methodName.equals("pickDate")){
            if(objectId==0){
                result="false";
                this.lastError="app.pickDate callback not found";
            }else{
                int year,month,day;

                try{
                    // Accepts dates such as 2020-5-1, 2020/5/1 or 2020.5.1. A missing or malformed
                    // argument, including an absent one, falls back to today.
                    String[] parts=methodInfo[3].split("-|/|\\.");

                    year=Integer.parseInt(parts[0]);
                    // DatePicker months run from 0, so the month typed by the script is lowered by
                    // one.
                    month=Integer.parseInt(parts[1])-1;
                    day=Integer.parseInt(parts[2]);
                }catch(Exception ex){
                    Calendar calendar=Calendar.getInstance();

                    year=calendar.get(Calendar.YEAR);
                    month=calendar.get(Calendar.MONTH);
                    day=calendar.get(Calendar.DAY_OF_MONTH);
                }
                String title=(methodInfo.length>4 && !AndroidApp.isFalsy(methodInfo[4]))?methodInfo[4]:this.getString(R.string.str_seldate);
                DatePicker pick=new DatePicker(context.getActivity());
                pick.init(year,month,day,null);

                new AlertDialog.Builder(context.getActivity()).setTitle(title)
                    .setPositiveButton(android.R.string.ok,new DatePickerListener(this,pick,context,objectId))
                        .setNegativeButton(android.R.string.cancel,new DatePickCancelListener(this))
                        .setView(pick)
                        .show();
            }
        }else if(methodName.equals("pickTime")){
            if(objectId==0){
                result="false";
                this.lastError="app.pickTime callback not found";
            }else{
                int hour,minute;

                try{
                    String[] parts=methodInfo[3].split(":");

                    hour=Integer.parseInt(parts[0]);
                    minute=Integer.parseInt(parts[1]);
                }catch(Exception ex){
                    Calendar calendar=Calendar.getInstance();

                    hour=calendar.get(Calendar.HOUR_OF_DAY);
                    minute=calendar.get(Calendar.MINUTE);
                }
                // The default title reuses the date prompt string.
                String title=(methodInfo.length>4 && !AndroidApp.isFalsy(methodInfo[4]))?methodInfo[4]:this.getString(R.string.str_seldate);
                TimePicker pick=new TimePicker(context.getActivity());
                // The picker always uses the 24 hour view, matching the "hour:minute" format
                // parsed above.
                pick.setIs24HourView(true);
                pick.setCurrentHour(hour);
                pick.setCurrentMinute(minute);

                new AlertDialog.Builder(context.getActivity()).setTitle(title)
                    .setPositiveButton(android.R.string.ok,new TimePickerListener(this,context,objectId,pick))
                    .setNegativeButton(android.R.string.cancel,new TimePickCancelListener(this))
                    .setView(pick)
                    .show();
            }
        }else if(methodName.equals("startRecognize")){
            if(objectId==0){
                this.lastError="app.startRecognize callback not found";
                result="false";
            }else if(this.networkState<1){
                this.lastError=this.getString(R.string.err_network);
                Toast.makeText(activity,this.lastError,Toast.LENGTH_LONG).show();
                result="false";
            }else{
                callback=new JsCallback(this,objectId,context);
                // The recognizer dialog is created once and reused for later calls; each start
                // clears the recognized buffer and replaces the callback under code 16.
                this.callbacks.put(16,callback);

                if(this.recognizer==null){
                    this.recognizer=new RecognizerDialog(activity,"appid=YOUR_APP_ID");
                    this.recognizer.setEngine("sms",null,null);
                    this.recognizer.setSampleRate(SpeechConfig.RATE.rate16k);
                    this.recognizer.setListener(new SpeechRecognizerListener(this));
                }//create recognizer
                this.recognized=new StringBuilder();
                this.recognizer.show();
            }//if enough
        }else if(methodName.equals("playText")){
            if(argc!=1) methodInfo[1]="playText(text)";
            else if(this.networkState<1){
                this.lastError=this.getString(R.string.err_network);
                Toast.makeText(activity,this.lastError,Toast.LENGTH_LONG).show();
                result="false";
            }else if(!this.splitSentences(methodInfo[3])){
                result="false";
            }else{
                if(objectId!=0){
                    callback=new JsCallback(this,objectId,context);
                    this.callbacks.put(17,callback);
                }
                if(this.synthesizer==null){
                    this.synthesizer=SynthesizerPlayer.createSynthesizerPlayer(activity,"appid=YOUR_APP_ID");
                    this.synthesizer.setVoiceName("xiaoyan");
                }//need a synthesizer;

                // Only the first chunk is spoken here; the rest stay in sentences. With a
                // callback, null is returned and the answer comes later.
                this.synthesizer.playText(this.sentences.remove(0),null,new SpeechPlayerListener(this));
                if(objectId<1) result="true";
            }
        }else if(methodName.equals("stopVoice")){
            result=this.stopPlayback()+"";
        }else if(methodName.equals("startRecord")){
            if(objectId==0){
                this.lastError="app.startRecord callback not found";
                result="false";
            }else{
                // Recording always answers "false" once a callback id is given.
                result="false";
            }
        }else if(methodName.equals("render")){
            if(argc!=2) methodInfo[1]="render(view, json)";
            else{
                methodInfo[3]=context.resolveUrl(methodInfo[3]);
                // The view URL is resolved before the Template base class renders it with the JSON
                // data.
                result=this.render(methodInfo[3],methodInfo[4]);
            }
        }else if(methodName.equals("soapRegist")){
            if(argc!=2) methodInfo[1]="soapRegist(name, url)";
            else this.app.openPage(methodInfo[3],methodInfo[4]);
        }else methodInfo[1]=methodName+" not found";

        // Shared tail for branches that only built an intent. The page name is added as the
        // "browser" extra, a positive request code routes the answer to handleResult, and a failed
        // start sets "false" with the exception message.
        if(result==null && intent!=null){
            try{
                intent.putExtra("browser",context.getName());
                if(requestCode>0) activity.startActivityForResult(intent,requestCode);
                else activity.startActivity(intent);
                if(callback==null) result="true";
            }catch(Exception ex){
                this.lastError=ex.getMessage();
                result="false";
            }
        }

        // Usage errors win over any result set earlier, so the script sees "false" or the branch's
        // result, with the usage text in lastError.
        if(methodInfo[1]!=null){
            if(result==null) result="false";
            this.lastError="Usage: app."+methodInfo[1];
        }

        return result;
    }//invoke

    @Override
    public String loadTemplate(String name){
        String result=null;
        String path=name+".stm";

        try{
            InputStream in;
            File cache=null;

            if(path.startsWith("file:///android_asset/")){
                AssetManager assets=this.app.getAssets();
                in=assets.open(path.substring(22));
            }else if(path.startsWith("file://")) in=new FileInputStream(path.substring(7));
            else if(this.remoteAllowed) in=new URL(path).openStream();
            else{
                try{
                    MessageDigest digest=MessageDigest.getInstance("MD5");

                    digest.update(name.getBytes("utf-8"));
                    byte[]md5=digest.digest();
                    StringBuilder sb=new StringBuilder();

                    sb.append("Caches").append("/");
                    // The cache file name is the MD5 of the name without ".stm", written byte by
                    // byte in hex without zero padding, so a byte below 0x10 adds a single digit.
                    for(byte b:md5) sb.append(Integer.toHexString(0xff & b));

                    cache=new File(AndroidApp.rootDir,sb.toString());
                    if(cache.isFile()){
                        in=new FileInputStream(cache);
                        // On a cache hit, cache is set to null so the same text is not written
                        // back after reading.
                        cache=null;
                    }else in=null;
                }catch(Exception ex){
                    this.lastError=ex.getMessage();
                    in=null;
                }

                // A miss or a failed lookup falls back to the network, and the cache file is
                // written after the read succeeds.
                if(in==null) in=new URL(path).openStream();
            }//if use cache

            result=AndroidApp.readStream(in,"utf-8");
            in.close();
            if(cache!=null){
                try{
                    FileOutputStream out=new FileOutputStream(cache);

                    out.write(result.getBytes("utf-8"));
                    out.close();
                }catch(Exception ex){
                    this.lastError=ex.getMessage();
                }
            }//caching
        }catch(Exception ex){
            this.lastError=ex.getMessage();
        }

        return result;
    }//loadTemplate

    @Override
    public String getError(){
        return this.lastError;
    }//getError

    @Override
    public int getId(){
        return 0;
    }//getId

    @Override
    public String getMethods(){
        return null;
    }//getMethods

    @Override
    public void onCompletion(MediaPlayer mediaPlayer){
        try{
            this.player.release();
        }catch(Exception ex){}
        this.player=null;
    }//onCompletion

    /**
     * Saves the position only when something is playing, so resume restarts exactly what pause
     * interrupted.
     */
    public void pause(){
        if(this.player!=null && this.player.isPlaying()){
            this.player.pause();
            this.playPosition=this.player.getCurrentPosition();
        }
    }//pause

    /**
     * Delivers an activity result to the callback parked under requestCode; a code with no pending
     * callback is ignored. The callback is removed before anything else, so each one fires at most
     * once.
     */
    public void handleResult(int requestCode,Intent intent){
        Callback callback=this.callbacks.get(requestCode);
        
        if(callback!=null){
            String param=callback.getValue();
            String value;

            this.callbacks.remove(requestCode);

            // A null intent is taken as a camera capture into capturedFile; without a capture in
            // progress nothing is sent.
            if(intent==null){
                if(this.capturedFile==null) return ;

                int style=0;
                JSONObject json=null;
                try{
                    if(param!=null && param.length()>0) json=new JSONObject(param);
                    this.processPhoto(json);

                    if(json!=null && json.has("style")) style=json.getInt("style");
                    if(style==0){
                        int baseLen=AndroidApp.rootDir.getAbsolutePath().length();
                        String filePath=this.capturedFile.getAbsolutePath();
                        value=filePath.substring(baseLen+1);
                    }else if(style==1) value=this.capturedFile.getAbsolutePath();
                    else value="file://"+this.capturedFile.getAbsolutePath();
                }catch(Exception ex){
                    this.lastError=ex.getMessage();
                    value="false";
                }
            }else{
                // Activities that answer with text put it in the "result" extra; otherwise the
                // data URI is turned into a path.
                value=intent.getStringExtra("result");
                if(value==null){
                    Uri uri=intent.getData();
                    value=this.resolveFilePath(uri,param);
                }
            }

            // Cleared before the callback runs, so a capture is never reported twice.
            this.capturedFile=null;
            if(value!=null) callback.sendValue(value);
        }//null mean not awaiting return data
    }//handleResult

    public void resume(){
        // Resumes only after a pause saved a position, then forgets it so a second resume does
        // nothing.
        if(this.player!=null && this.playPosition!=-1){
            try{
                this.player.seekTo(this.playPosition);
                this.playPosition=-1;
                this.player.start();
            }catch(Exception ex){}
        }
    }//resume

    /**
     * Stops audio playback and speech. Returns true only when a speech synthesizer existed; a
     * pending playText callback then receives "speech cancel" and is removed, and the remaining
     * sentences are dropped.
     */
    public boolean stopPlayback(){
        boolean result=false;

        if(this.player!=null){
            try{
                this.player.stop();
                this.player.release();
                this.player=null;
            }catch(Exception ex){}
        }

        if(this.synthesizer!=null){
            try{
                this.synthesizer.cancel();
                this.synthesizer=null;
                this.sentences.clear();

                Callback callback=this.callbacks.get(17);
                if(callback!=null){
                    callback.sendValue("speech cancel");
                    this.callbacks.remove(17);
                }//call speech cancel
            }catch(Exception ex){
                this.lastError=ex.getMessage();
            }
            result=true;
        }//if synthesizer

        return result;
    }//stopPlayback
}
