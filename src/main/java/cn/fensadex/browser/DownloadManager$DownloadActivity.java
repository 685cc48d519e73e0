package cn.fensadex.browser;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Download list screen. It gets list changes from DownloadManager only while resumed.
 */
public class DownloadManager$DownloadActivity extends Activity implements PlaybackListener {
    ListView listView = null;
    BrowserView browserView = null;
    String config = null;
    BaseAdapter adapter = null;
    final Handler handler = new Handler();

    /**
     * Posted so the adapter is changed on the thread that created the activity.
     */
    public void onPlaybackEnd() {
        handler.post(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void onSeek(final int pos) {
        handler.postDelayed(new Runnable() {
            public void run() {
                // Checked when the delayed run fires, since the list can shrink within the 100 ms.
                // All visible rows are redrawn, not only pos.
                if (pos < adapter.getCount()) {
                    listView.invalidateViews();
                }
            }
        }, 100);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            config = getIntent().getStringExtra("config");
            browserView = DownloadManager.instance.pendingBrowser;
        } catch (Exception e) {
        }
        // Cleared so a later launch cannot pick up the same browser.
        DownloadManager.instance.pendingBrowser = null;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final TextView titleView;
        Button button;
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout bar = new RelativeLayout(this);
        bar.setBackgroundResource(R.drawable.title_bar);
        final int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics);
        button = new Button(this);
        button.setBackgroundResource(R.drawable.title_btn_back);
        button.setText(R.string.str_goback);
        button.setTextColor(0xffffffff);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        bar.addView(button, params);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The settings button appears only when openManagerFromBrowser supplied both a browser and
        // a config.
        if (browserView != null && config != null) {
            button = new Button(this);
            params = new RelativeLayout.LayoutParams(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, metrics), 
                LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            button.setText(R.string.str_setting);
            button.setTextColor(0xffffffff);
            button.setBackgroundResource(R.drawable.title_btn_right);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    browserView.reportEvent(config, "{}");
                    finish();
                }
            });
            bar.addView(button, params);
        }
        // The list's BELOW rule refers to this id, so both must change together.
        bar.setId(1);
        titleView = new TextView(this);
        titleView.setText(R.string.str_download);
        titleView.setTextColor(0xffffffff);
        // getTextSize is in pixels, so the unit must be PX to get exactly 1.5 times the default
        // size.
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
        listView.setCacheColorHint(0xffffffff);
        listView.setBackgroundColor(0xffffffff);
        listView.setLongClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // A tap stops a task in state 2 or starts a waiting one, then redraws the rows.
                DownloadManager.instance.resumeTaskAt(pos);
                listView.invalidateViews();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                DownloadTask2 task;
                // Checked again because the list can change between drawing and the long press.
                if (pos < DownloadManager.instance.getTaskCount()) {
                    task = (DownloadTask2)DownloadManager.instance.tasks.get(pos);
                    AndroidApp.getInstance().alertMessage(null, task.url.getHost() + "?", AndroidApp.TYPE_CONFIRM, new RemoveTaskListener(task, view));
                }
                return true;
            }
        });
        layout.addView(listView, params);
        setContentView(layout);
        adapter = new DownloadListAdapter(DownloadManager.instance);
        listView.setAdapter(adapter);
        // Passes seconds, matching lastUpdate.
        DownloadManager.instance.resetStaleTasks(System.currentTimeMillis() / 1000);
    }

    protected void onDestroy() {
        super.onDestroy();
    }
    
    protected void onPause() {
        super.onPause();
        // Together with onResume, this limits callbacks to the time between onResume and onPause.
        DownloadManager.instance.setListener((PlaybackListener)null);
        ((AndroidApp)getApplication()).onActivityPause(this);
    }

    protected void onResume() {
        super.onResume();
        DownloadManager.instance.setListener((PlaybackListener)this);
        ((AndroidApp)getApplication()).onActivityResume(this);
    }
}
