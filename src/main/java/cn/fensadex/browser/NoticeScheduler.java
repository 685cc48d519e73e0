/*
 * Keeps a list of timed notifications in one shared instance, persists it as JSON under the
 * "timed" preference and posts each notification once its minute arrives. start must be called
 * first: it registers for the system's once-a-minute time tick, supplies the context and
 * preferences that saving and posting use, then reloads the saved list. addNotice and
 * cancelNotices change the list and save it; onReceive, on each tick, removes every due notice,
 * shows it and saves what remains. All times are compared as whole minutes since the epoch.
 */
package cn.fensadex.browser;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeScheduler extends BroadcastReceiver{

	private static NoticeScheduler instance = new NoticeScheduler();
	private ArrayList notices = new ArrayList();
	private Context context = null;
	private String defaultTitle = "Notice";
	private SharedPreferences prefs = null;
	// notification ids, one for each notice shown since the start
	private int shownCount = 0;
	
	public static NoticeScheduler getInstance(){
		return instance;
	}
	
	/**
	 * id is both the notification id and the PendingIntent request code, so every notice gets its
	 * own notification and its own click intent rather than replacing an earlier one.
	 */
	private void showNotification(NoticeItem n, int id){
		//设置通知点击之后的界面
		Notification.Builder builder = new Notification.Builder(context);
		
		Intent notificationIntent;
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
		if(n.url == null || n.url.length() <= 0){
			// 点击重新打开主程序
        	notificationIntent = new Intent(Intent.ACTION_MAIN);
        	notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        	notificationIntent.setClass(context, BrowserActivity.class);

        	flags |= Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
		}
		else{
			// A notice with a URL opens that URL in a BrowserActivity named "notice".
			notificationIntent = new Intent(context, BrowserActivity.class);
			notificationIntent.putExtra("name", "notice");
			notificationIntent.putExtra("url", n.url);
		}
		
		notificationIntent.setFlags(flags);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        builder.setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher).setContentTitle(n.title)
        	.setContentText(n.text)
        	.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
        	.setContentIntent(contentIntent); 
        
        Log.i("sendNotify", n.text);

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);  
        nm.notify(id, builder.build());
	}
	
	@SuppressLint("SimpleDateFormat")
	private int parseTime(String time){
		int min = -1;
		
		try {
			if(time.indexOf('T') > 0){
				Time itime = new Time(); 
				itime.parse3339(time);
				min = (int)(itime.toMillis(true) / 60000);
			}
			else{
				SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				Date d = ft.parse(time);
				min = (int)(d.getTime() / 60000);
			}
		} catch (Exception e1) {
			// 不是标准的日期字符串
		}
		
		return min;
	}
	
	/**
	 * True when a service with the PushService class name is among the running services.
	 */
	private boolean isPushServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("cn.fensadex.service.PushService".equals(service.service.getClassName())) {
			    return true;
			}
	    }
	    return false;
	}

	public void start(Context ctx){
		ctx.registerReceiver(this, new IntentFilter(Intent.ACTION_TIME_TICK));
		context = ctx;
		prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		defaultTitle = "" + ctx.getResources().getText(R.string.str_crontab);
		
		// Saved items are read in order; an item missing time or text throws and stops the load,
		// keeping only the items before it.
		String val = prefs.getString("timed", null);
		if(val != null && val.length() >= 1){
			try {
				JSONArray list = new JSONArray(val);
				for(int i = 0; i < list.length(); i++){
					JSONObject obj = list.getJSONObject(i);
					NoticeItem item = new NoticeItem(this);
					
					item.time = obj.getInt("time");
					item.text = obj.getString("text");
					item.title = obj.optString("title", null);
					item.url = obj.optString("url", null);
					
					notices.add(item);
				}
			} catch (Exception e) {
				// JSON 格式错误
			}
		}
	}
	
	/**
	 * An empty or null time clears the list; otherwise every notice at exactly that minute is
	 * removed. Returns false for an empty list, an unparseable time or an error, and true
	 * otherwise, even when nothing matched.
	 */
	public boolean cancelNotices(String time){
		try {
			if(notices.size() < 1){
				return false;
			}
			
			boolean edited = false;
			int max, i;
			
			if(time == null || time.equals("")){
				notices = new ArrayList();
				edited = true;
			}
			else{
				max = parseTime(time);
				if(max < 0){
					return false;
				}
				else{
					i = notices.size();
					// Walking from the end lets remove(i) shift only items already checked.
					while(--i >= 0){
						NoticeItem item = (NoticeItem)notices.get(i);
						if(item.time == max){
							notices.remove(i);
							edited = true;
						}
					}
				}
			}
			
			if(edited){
				save();
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public boolean addNotice(String time, String text, String title, String url){
		int min = parseTime(time);
		if(min < 0){
			return false;
		}
		
		NoticeItem item = new NoticeItem(this);
		item.time = min;
		item.text = text;
		// An empty title takes the localized default loaded in start.
		if(title == null || title.length() < 1){
			item.title = defaultTitle;
		}
		else{
			item.title = title;
		}
		item.url = url;
		
		notices.add(item);
		save();
		
		return true;
	}
	
	@SuppressWarnings("deprecation")
	public void save(){
		if(prefs != null){
			if(notices.size() < 1){
				prefs.edit().remove("timed").commit();
			}
			else{
				JSONArray list = new JSONArray();
				
				for(Object o : notices){
					NoticeItem item = (NoticeItem)o;
					JSONObject json = new JSONObject();
					
					try {
						json.put("time", item.time);
						json.put("text", item.text);
						json.put("title", item.title);
						json.put("url", item.url);
						list.put(json);
					} catch (Exception e) {
						// 出错时跳过该条
					}
				}
				
				prefs.edit().putString("timed", list.toString()).commit();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			// 单位：分钟
			int now = (int)(System.currentTimeMillis() / 60000);
			boolean edited = false;
			
			int i = notices.size();
			while(--i >= 0){
				NoticeItem item = (NoticeItem)notices.get(i);
				// Uses <= so that a notice whose minute passed while no tick arrived still fires
				// at the next tick.
				if(item.time <= now){
					notices.remove(i);
					showNotification(item, shownCount++);
					edited = true;
				}
			}
			
			if(edited){
				save();
			}
			
			if(this.isPushServiceRunning(context)){
				
			}
		}
	}
}
