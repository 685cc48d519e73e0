/*
 * Keeps one shared list of download tasks, caps how many run at once, stores the list in shared
 * preferences as a JSON array and shows it in a screen. loadState must run first: it sets the
 * preferences, the app, the update URL and the post parameters that saveTasks and addUpdateTask
 * read, and rebuilds the tasks saved before. Tasks report back through onTaskStarted,
 * onTaskStopped and onTaskFinished, which keep activeCount and start the next waiting task.
 * Changes reach the open DownloadActivity through the TaskListListener it registers while resumed,
 * and a browser hands itself to that screen through pendingBrowser.
 */
package cn.fensadex.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManager {

    /**
     * The single shared manager; the constructor is private, and DownloadActivity reads this field
     * directly.
     */
    static DownloadManager instance = new DownloadManager();

	/**
	 * Browser handed from openManagerFromBrowser to the next DownloadActivity, which takes it and
	 * sets this back to null.
	 */
	BrowserView pendingBrowser = null;
	/**
	 * Raw list of DownloadTask in display order, so list positions from the screen index straight
	 * into it. Names are unique, since both add methods refuse a name findTask already knows.
	 */
	ArrayList tasks = new ArrayList();
	private TaskListListener listener;
	private SharedPreferences prefs = null;
	private AndroidApp app = null;
	private URL upgradeUrl = null;
	private String postParams = null;
	private int maxConcurrent = 2;
	/**
	 * Tasks counted as running: raised in onTaskStarted, lowered in onTaskStopped and
	 * onTaskFinished, and compared with maxConcurrent before any start.
	 */
	private int activeCount = 0;

    /**
     * Field initializers run in order, so maxConcurrent is already 2 when this pool is sized.
     */
    ExecutorService executor = Executors.newFixedThreadPool(maxConcurrent); // 总是维持两个线程?

	private DownloadManager() {
	}

	public static DownloadManager getInstance() {
		return instance;
	}

	/**
	 * Linear search by exact name; the first match wins, and a null or unknown name gives null.
	 */
	private DownloadTask findTask(String name) {
		if (name != null) {
			for (Object obj : tasks) {
				DownloadTask task = (DownloadTask) obj;
				if (task.name.equals(name)) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * Tap on a list row: a running task is stopped, a task in a state below running starts only if
	 * a slot is free, and a task in a state above running is left alone. A position past the end
	 * of the list does nothing.
	 */
	public void resumeTaskAt(int pos) {
		if (pos < tasks.size()) {
			DownloadTask task = (DownloadTask) tasks.get(pos);
			if (task.state <= DownloadTask.STATE_RUNNING) {
				if (task.state == DownloadTask.STATE_RUNNING) {
					task.stop(true);
				} else if (activeCount < maxConcurrent) {
					task.start(true);
				}
			}
		}
	}

	/**
	 * now is in seconds, like lastUpdate. A task with the stopped flag set, in a state above
	 * running, whose lastUpdate is at least 7200 seconds (two hours) old is queued again; e.g.
	 * lastUpdate 1000 qualifies at now 8200 but not at 8199. Pending tasks are started only if at
	 * least one task was reset.
	 */
	public void resetStaleTasks(long now) {
		boolean reset = false;
		for (Object obj : tasks) {
			DownloadTask task = (DownloadTask) obj;
			if (task.stopped && task.state > DownloadTask.STATE_RUNNING && task.lastUpdate + 60 * 60 * 2 <= now) {
				task.state = DownloadTask.STATE_QUEUED;
				reset = true;
			}
		}
		if (reset) {
			startPendingTasks();
		}
	}

	/**
	 * Opens the screen without a browser, so it shows no settings button.
	 */
	public void openManager(Activity activity) {
		pendingBrowser = null;
		Intent intent = new Intent(activity, DownloadActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Must run before anything that reads prefs, app, upgradeUrl or postParams. Any exception ends
	 * loading silently: tasks already added stay in the list, the rest are lost.
	 */
	public void loadState(Context context) {
		prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		app = (AndroidApp) context.getApplicationContext();
		String appurl = context.getResources().getString(R.string.app_url);
		try {
			if (appurl.indexOf('/', 8) < 0) {
				upgradeUrl = new URL(appurl + "/upgrade.php");
			} else {
				upgradeUrl = new URL(appurl + "upgrade.php");
			}
			String text = "{ver: 1.0, build: 350}";
			// The version is the text from index 5 up to the first comma after it.
			String ver = text.substring(5, text.indexOf(',', 5));
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			postParams = "device=Android&project=shqh&version=" + ver;
			postParams += "&width=" + metrics.widthPixels + "&height=" + metrics.heightPixels;
			postParams += "&userid=" + prefs.getString("deviceId", "");
			String javascript = prefs.getString("js_update_post", "");
			// js_update_post holds extra query text that is appended as is after an ampersand; an
			// empty value adds nothing.
			if (javascript.length() > 0) {
				postParams += "&" + javascript;
			}
			String downloads = prefs.getString("downloads", null);
			if (downloads == null || downloads.length() < 1) {
				return;
			}
			// Each entry holds the keys saveTasks writes; url, name, status, repeat, total,
			// downtime and filename are read without a check, so a missing one throws and ends
			// loading.
			JSONArray parts = new JSONArray(downloads);
			for (int idx = 0; idx < parts.length(); ++idx) {
				JSONObject item = parts.getJSONObject(idx);
				String url = item.getString("url");
				String name = item.getString("name");
				DownloadTask task = new DownloadTask(this, new URL(url), name);
				task.state = item.getInt("status");
				task.stopped = (item.getInt("repeat") != 0);
				// 重新下载未完成任务? (其实也就是重启程序?)
				if (task.state == DownloadTask.STATE_RUNNING) {
					// Nothing is running right after a load, so a task saved as running comes back
					// paused and waits for a tap or a start.
					task.state = DownloadTask.STATE_PAUSED;
				}
				if (item.has("title")) {
					task.displayName = item.getString("title");
				}
				if (item.has("redirect")) {
					task.redirectUrl = new URL(item.getString("redirect"));
				}
				if (item.has("etag")) {
                    // saveTasks stores the quotes of an etag as $, and this turns them back.
                    task.etag = item.getString("etag").replace('$', '"');
				}
				if (item.has("post")) {
					task.postBody = item.getString("post");
				}
				if (item.has("callback")) {
					// A callback survives a restart only as one of the two app callbacks: update
					// maps to app.updateCallback, any other value to app.downloadCallback.
					task.callback = item.getString("callback").equals("update") ? app.updateCallback : app.downloadCallback;
				}
				task.total = item.getLong("total");
				// downtime is the lastUpdate stamp, in seconds.
				task.lastUpdate = item.getInt("downtime");
				task.file = new File(item.getString("filename"));
				// Progress is taken from the length of the partial file, and only when a total
				// size was known; otherwise downloaded stays as the constructor left it.
				if (task.total > 0) {
					if (task.file.isFile()) {
						task.downloaded = task.file.length();
					}
				}
				tasks.add(task);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A finished task has its etag, redirect and sizes cleared so it downloads from the start; a
	 * task in any other state keeps them and can continue. The task is then queued and started
	 * only if a slot is free.
	 */
	public void restartTask(DownloadTask task) {
		if (task.state == DownloadTask.STATE_FINISHED) {
			task.etag = null;
			task.redirectUrl = null;
			task.total = 0;
			task.downloaded = 0;
		}
		task.state = DownloadTask.STATE_QUEUED;
		if (activeCount < maxConcurrent) {
			task.start(true);
		}
	}

	/**
	 * Called by a task when it ends, with a null message on success; frees the task's slot.
	 */
	public void onTaskFinished(DownloadTask task, String message) {
		--activeCount;
		Log.i("download", "didFinished: " + (message == null ? "succ" : message));
		// A task with the stopped flag stays listed and gets its end time in seconds, which
		// resetStaleTasks later compares; any other task is dropped from the list.
		if (task.stopped) {
			task.lastUpdate = System.currentTimeMillis() / 1000;
			int idx = tasks.indexOf(task);
			if (idx >= 0 && listener != null) {
				listener.onTaskChanged(idx);
			}
		} else {
			tasks.remove(task);
			if (listener != null) {
				listener.onListChanged();
			}
		}
		// Uses the freed slot for one waiting task (state below running), the first in list order.
		// The task variable is reused for this loop.
		for (Object obj : tasks) {
			task = (DownloadTask) obj;
			if (task.state < DownloadTask.STATE_RUNNING) {
				task.start(false);
				break;
			}
		}
		// Saved at once, so the stored list matches after every finished task.
		saveTasks(true);
	}

	public void setListener(TaskListListener listener) {
		this.listener = listener;
	}

	/**
	 * The browser goes through the shared field, not the intent, while config travels as the
	 * config extra; the screen shows its settings button only when both are present.
	 */
	public void openManagerFromBrowser(String config, BrowserView browser) {
		Activity activity = (Activity) browser.getContext();
		Intent intent = new Intent(activity, DownloadActivity.class);
		intent.putExtra("config", config);
		pendingBrowser = browser;
		activity.startActivity(intent);
	}

	/**
	 * Writes the list as a JSON array under the downloads key, built by hand with string escaping.
	 * Finished or failed tasks are left out unless their stopped flag is set, so a list holding
	 * only such tasks is stored as []. An empty list removes the key instead. The edits are
	 * committed only when persist is true.
	 */
	public void saveTasks(boolean persist) {
		SharedPreferences.Editor editor = prefs.edit();
		if (tasks.size() > 0) {
			boolean first = true;
			StringBuilder buffer = new StringBuilder();
		 	buffer.append("[");
			for (Object obj : tasks) {
				DownloadTask task = (DownloadTask) obj;
                if (task.stopped || (task.state != DownloadTask.STATE_FINISHED && task.state != DownloadTask.STATE_ERROR)) {
					// 不保存已结束的非重复任务
                    if (first) {
                        first = false;
                    } else {
                        buffer.append(", ");
                    }
                    // Each optional field first closes the previous string value with a quote, so
                    // whichever string is open last is closed just before total is appended.
                    buffer.append("{\"url\": \"" + HttpRequestTask.escapeJsString("" + task.url) + "\", \"name\": \"" + HttpRequestTask.escapeJsString(task.name));
                    if (task.displayName != null) {
                        buffer.append("\", \"title\": \"" + HttpRequestTask.escapeJsString(task.displayName));
                    }
                    if (task.file != null) {
                        buffer.append("\", \"filename\": \"" + HttpRequestTask.escapeJsString(task.file.getAbsolutePath()));
                    }
                    if (task.redirectUrl != null) {
                        buffer.append("\", \"redirect\": \"" + HttpRequestTask.escapeJsString("" + task.redirectUrl));
                    }
                    if (task.postBody != null) {
                        buffer.append("\", \"post\": \"" + HttpRequestTask.escapeJsString(task.postBody));
                    }
                    if (task.etag != null) {
                        // Quotes in the etag become $ rather than being escaped; loadState
                        // reverses this.
                        buffer.append("\", \"etag\": \"" + task.etag.replace('"', '$'));
                    }
                    if (task.callback != null) {
                        // The callback is stored by identity: update when it is
                        // app.updateCallback, download for any other.
                        buffer.append("\", \"callback\": \"" + (task.callback == app.updateCallback ? "update" : "download"));
                    }
                    buffer.append("\", " + "\"total\": " + task.total + ", " + "\"downtime\": " + task.lastUpdate);
                    // The stopped flag is stored under the key repeat, as 1 or 0.
                    buffer.append(", " + "\"status\": " + task.state + ", " + "\"repeat\": " + (task.stopped ? 1 : 0) + "}");
                }
            }
		 	buffer.append("]");
		 	editor.putString("downloads", buffer.toString());
		} else {
			editor.remove("downloads");
		}
		if (persist) {
			editor.commit();
		}
	}

	/**
	 * Stops the task, then drops it from the list; returns false for a null or unknown name. The
	 * list is not saved here.
	 */
	public boolean removeTask(String name) {
		DownloadTask task = findTask(name);
		if (task == null) {
			return false;
		}
		task.stop(true);
		tasks.remove(task);
		if (listener != null) {
			listener.onListChanged();
		}
		return true;
	}

	/**
	 * Adds a task that posts to the update URL and writes name.zip in the app's root directory;
	 * returns false for a null name or one already listed. The post body is postParams plus the
	 * lastime value stored for this name, e.g. name news with nothing stored ends in
	 * &lastime=0&update=news. With repeat set the task is only listed, not started here.
	 */
	public boolean addUpdateTask(String name, String title, boolean repeat, DownloadCallback callback) {
		if (name == null || findTask(name) != null) {
			return false;
		}
		DownloadTask task = new DownloadTask(this, upgradeUrl, name);
		task.postBody = postParams + "&lastime=" + prefs.getInt("lastime_" + name, 0) + "&update=" + name;
		if (title != null && title.length() > 0) {
			task.displayName = title;
		}
		task.stopped = repeat;
		task.file = new File(AndroidApp.rootDir, name + ".zip");
		task.callback = callback;
		tasks.add(task);
		if (listener != null) {
			listener.onListChanged();
		}
		if (repeat == false && activeCount < maxConcurrent) {
			task.start(false);
		}
		return true;
	}

	public boolean addDownloadTask(URL url, String name, File file, String postBody, DownloadCallback callback) {
		// An empty or null name falls back to the file's name, e.g. a file /x/app.apk gives
		// app.apk.
		if ((name == null || name.length() < 1) && file != null) {
			name = file.getName();
		}
		if (name == null || findTask(name) != null) {
			return false;
		}
		DownloadTask task = new DownloadTask(this, url, name);
		task.postBody = postBody;
		task.file = file;
		task.callback = callback;
		tasks.add(task);
		if (listener != null) {
			listener.onListChanged();
		}
		// Without a free slot the task waits until a finishing task starts it.
		if (activeCount < maxConcurrent) {
			task.start(false);
		}
		return true;
	}

	public int getTaskCount() {
		return tasks.size();
	}

	public void onTaskStarted(DownloadTask task) {
		++activeCount;
		notifyTaskChanged(task);
	}

	/**
	 * Offers each task a start in list order and breaks once activeCount reaches maxConcurrent,
	 * which can only happen if start raises the count through onTaskStarted before it returns.
	 */
	public void startPendingTasks() {
		if (activeCount < maxConcurrent) {
			for (Object obj : tasks) {
				((DownloadTask) obj).start(false);
				if (activeCount == maxConcurrent) {
					break;
				}
			}
		}
	}

	/**
	 * Frees the slot of a task stopped before it finished.
	 */
	public void onTaskStopped(DownloadTask task) {
		--activeCount;
		notifyTaskChanged(task);
	}

	/**
	 * A task no longer in the list, or no screen listening, produces no callback.
	 */
	public void notifyTaskChanged(DownloadTask task) {
		int idx = tasks.indexOf(task);
		if (idx >= 0 && listener != null) {
			listener.onTaskChanged(idx);
		}
    }

	/**
	 * Screen listing the tasks. It listens to the manager only between onResume and onPause, and
	 * each callback is posted through handler, made with the activity and so bound to its thread.
	 */
	public static class DownloadActivity extends Activity implements TaskListListener {
	    ListView listView = null;
	    BrowserView browserView = null;
	    String config = null;
	    BaseAdapter adapter = null;
	    final Handler handler = new Handler();

	    public void onListChanged() {
	        handler.post(new Runnable() {
	            public void run() {
	                adapter.notifyDataSetChanged();
	            }
	        });
	    }

	    /**
	     * Waits 100 ms, then redraws every visible row rather than only the one at pos; a pos at
	     * or past the adapter's count is ignored.
	     */
	    public void onTaskChanged(final int pos) {
	        handler.postDelayed(new Runnable() {
	            public void run() {
	                if (pos < adapter.getCount()) {
	                    listView.invalidateViews();
	                }
	            }
	        }, 100);
	    }

	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	    }

	    /**
	     * Takes the browser from the manager and clears the field, so a later opening without a
	     * browser cannot reuse it.
	     */
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        try {
	            config = getIntent().getStringExtra("config");
	            browserView = DownloadManager.instance.pendingBrowser;
	        } catch (Exception e) {
	        }
	        DownloadManager.instance.pendingBrowser = null;
	        DisplayMetrics metrics = getResources().getDisplayMetrics();
	        final TextView titleView;
	        Button button;
	        RelativeLayout layout = new RelativeLayout(this);
	        RelativeLayout bar = new RelativeLayout(this);
	        bar.setBackgroundResource(R.drawable.title_bar);
	        // Back button width: 80 dp turned into pixels for this screen.
	        final int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics);
	        button = new Button(this);
	        button.setBackgroundResource(R.drawable.title_btn_back);
	        button.setText(R.string.str_goback);
	        button.setTextColor(Color.WHITE);
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
	        params.addRule(RelativeLayout.CENTER_VERTICAL);
	        bar.addView(button, params);
	        button.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                finish();
	            }
	        });
	        // The settings button appears only when both a browser and a config came with this
	        // opening.
	        if (browserView != null && config != null) {
	            button = new Button(this);
	            params = new RelativeLayout.LayoutParams(
	                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metrics), 
	                LayoutParams.WRAP_CONTENT);
	            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            params.addRule(RelativeLayout.CENTER_IN_PARENT);
	            button.setText(R.string.str_setting);
	            button.setTextColor(Color.WHITE);
	            button.setBackgroundResource(R.drawable.title_btn_right);
	            button.setOnClickListener(new ApplyClickListener(this));
	            bar.addView(button, params);
	        }
	        // Id 1 lets the list be placed below the bar.
	        bar.setId(1);
	        titleView = new TextView(this);
	        titleView.setText(R.string.str_download);
	        titleView.setTextColor(Color.WHITE);
	        // getTextSize returns pixels, so the unit is set to pixels to make the title 1.5 times
	        // the default size.
	        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() * 1.5f);
	        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        params.addRule(RelativeLayout.CENTER_IN_PARENT);
	        bar.addView(titleView, params);
	        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
	            (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, metrics));
	        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
	        layout.addView(bar, params);
	        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        params.addRule(RelativeLayout.BELOW, 1);
	        listView = new ListView(this);
	        listView.setCacheColorHint(Color.WHITE);
	        listView.setBackgroundColor(Color.WHITE);
	        listView.setLongClickable(true);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	                // Starts or stops the tapped task, then redraws the rows.
	                DownloadManager.instance.resumeTaskAt(pos);
	                listView.invalidateViews();
	            }
	        });
	        listView.setOnItemLongClickListener(new RedownloadLongClickListener(this));
	        layout.addView(listView, params);
	        setContentView(layout);
	        adapter = new DownloadListAdapter(DownloadManager.instance);
	        listView.setAdapter(adapter);
	        // Time in seconds, matching lastUpdate.
	        DownloadManager.instance.resetStaleTasks(System.currentTimeMillis() / 1000);
	    }

	    protected void onDestroy() {
	        super.onDestroy();
	    }
    
	    protected void onPause() {
	        super.onPause();
	        // Stops the manager calling a hidden screen; onResume registers it again.
	        DownloadManager.instance.setListener(null);
	        ((AndroidApp)getApplication()).onActivityPause(this);
	    }

	    protected void onResume() {
	        super.onResume();
	        DownloadManager.instance.setListener(this);
	        ((AndroidApp)getApplication()).onActivityResume(this);
	    }
	}
}
