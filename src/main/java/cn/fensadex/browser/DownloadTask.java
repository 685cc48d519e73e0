/*
 * Runnable download job with two modes. Built from a page link, run fetches the link once over
 * HTTP GET into the public Downloads folder. It then opens an .apk with the package installer or
 * toasts the saved path. Built for a DownloadManager, it is a resumable task. start submits it to
 * the manager's executor. run streams the URL into file while state stays RUNNING. stop changes
 * state so the loop exits. Each transition is reported to DownloadManager.instance. Partial files
 * continue through Range and If-Range, and one 302 or 307 redirect is followed.
 */
package cn.fensadex.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DownloadTask implements Runnable {

    final DownloadManager manager;
    // 页面链接下载: 所在页面和链接地址
    final BrowserView view;
    public final String link;

    /**
     * The numbers are ordered so that start's check state < STATE_RUNNING covers queued, paused
     * and canceled tasks, while finished and error tasks never restart.
     */
    public final static int STATE_QUEUED = 0;
    public final static int STATE_RUNNING = 2;
    public final static int STATE_PAUSED = 1;
    public final static int STATE_CANCELED = -1;
    public final static int STATE_FINISHED = 3;
    public final static int STATE_ERROR = 4;

    public URL url;
    /**
     * Once set, openConnection uses it instead of url and sends GET instead of POST.
     */
    public URL redirectUrl;
    public File file;
    public String name;
    public String displayName;
    public String postBody;
    public DownloadCallback callback;
    public int state;
    public boolean stopped;
    public long lastUpdate;
    public long downloaded;
    /**
     * Content length of the last 200 response, or 0 when unknown. Resuming and marking a stopped
     * task finished both need it above 0.
     */
    public long total;
    public RandomAccessFile output;
    /**
     * Taken from a 200 response and sent back as If-Range on resume.
     */
    public String etag;
    /**
     * Executor handle; stop cancels it, and both stop and the end of run clear it.
     */
    private Future future;


    public DownloadTask(DownloadManager manager, URL url, String name) {
        this.manager = manager;
        this.view = null;
        this.link = null;
        this.url = url;
        this.name = name;
        state = STATE_QUEUED;
        stopped = false;
        lastUpdate = 0;
        downloaded = 0;
        total = 0;
    }

    /**
     * Link mode: manager and the task fields stay at their defaults, with state 0 (queued), and
     * run only calls downloadLink.
     */
    DownloadTask(BrowserView view, String url, String userAgent) {
        this.manager = null;
        this.view = view;
        this.link = view.resolveUrl(url);
    }

    /**
     * Builds a request for redirectUrl or url with 30-second timeouts and no cache. It returns
     * null on any failure, including while writing the POST body; run's getResponseCode then
     * throws into its error path.
     */
    private HttpURLConnection openConnection() {
        HttpURLConnection connection;
        try {
            URL downloadUrl = redirectUrl != null ? redirectUrl : url;
            Log.i("download", downloadUrl.toString());
            connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "close");
            if (downloaded > 0) {
                // 支持断点续传,需要做断点检查
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-" + total);
                // If the etag no longer matches, the server may answer 200 with the whole body,
                // and run then truncates the file and starts over.
                connection.setRequestProperty("If-Range", etag);
            }
            if (redirectUrl == null && postBody != null && postBody.length() > 0) {
                // 以POST请求首次访问
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(postBody);
                wr.flush();
                wr.close();
            } else {
                connection.setRequestMethod("GET");
            }
        } catch (Exception e) {
            connection = null;
        }

        return connection;
    }

    /**
     * Only a running task is changed; a queued or paused task is left as is. Non-forced stops
     * pause the task, and forced stops cancel it, so it can only be restarted by start(true).
     */
    public void stop(boolean forced) {
        if (state == STATE_RUNNING) {
            // 标记任务为暂停或者完成
            if (total > 0 && total == downloaded) {
                state = STATE_FINISHED;
            } else {
                state = forced ? STATE_CANCELED : STATE_PAUSED;
            }
            // 终断任务线程
            if (future != null) {
                try {
                    // Interrupts the worker. Even if the read does not react, the loop in run ends
                    // because state is no longer RUNNING or output is null.
                    future.cancel(true);
                } catch (Exception ignore) {

                }
                future = null;
            }
            // 关闭下载文件
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignore) {

                }
                output = null;
            }
            DownloadManager.instance.onTaskStopped(this);
        }
    }

    public void start(boolean forced) {
        // For example, a paused task restarts with start(false), while a canceled one needs
        // start(true).
        if (state < STATE_RUNNING && (forced || state != STATE_CANCELED)) {
            // 将该任务提交到线程池运行
            DownloadManager.instance.onTaskStarted(this);
            future = DownloadManager.instance.executor.submit(this);
        }
    }

    private void downloadLink() {
        if (link == null || link.length() < 1) {
            return;
        }
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(link);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // A status other than 200 is ignored without notice, and any exception is swallowed.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // The name comes only from the link, and an existing file of that name is
                // overwritten.
                String fname = URLUtil.guessFileName(link, null, null);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                final File file = new File(dir, fname);
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                is.close();
                // An .apk is opened from this worker thread with the package-archive type. Other
                // files get a toast posted to the UI thread, since Toast needs the UI thread.
                if (file.getName().endsWith(".apk")) {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    view.activity.startActivity(it);
                } else {
                    view.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(view.activity, "Download to:\n" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void run() {
        if (view != null) {
            downloadLink();
            return;
        }
        // a paused task goes on after what its file holds, as loadState sets it
        downloaded = (file != null && total > 0) ? file.length() : 0;
        state = STATE_RUNNING;
        // On the first run the target is the URL path under AndroidApp.rootDir. A path that
        // resolves outside that directory fails before any request.
        if (file == null) {
            File target = new File(AndroidApp.rootDir, url.getFile());
            if (!AndroidApp.isInsideRootDir(target)) {
                state = STATE_ERROR;
                DownloadManager.instance.onTaskFinished(this, "invalid file path");
                future = null;
                return;
            }
            file = target;
        }

        HttpURLConnection connection = openConnection();
        try {
            int responseCode = connection.getResponseCode();
            // On 304 the partial file is deleted. The task stays RUNNING, so it is then marked
            // finished below.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                try {
                    file.delete();
                } catch (Exception ignore) {

                }
            } else {
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == 307) {
                    if (callback != null) {
                        String error = callback.checkResponse(connection, name);
                        if (error != null)
                            throw new Exception(error);
                    }
                    String location = connection.getHeaderField("Location");
                    if (!location.startsWith("http"))
                        redirectUrl = new URL(connection.getURL(), location);
                    else
                        redirectUrl = new URL(location);
                    // 转向下载，复位相关参数
                    total = 0;
                    etag = null;
                    connection.disconnect();
                    connection = openConnection();
                    responseCode = connection.getResponseCode();
                }

                if (responseCode == HttpURLConnection.HTTP_OK
                        || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    // Mode "rw" creates a missing file and keeps existing bytes for a 206 resume.
                    output = new RandomAccessFile(file, "rw");
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // Redirected responses were already checked before the redirect, so the
                        // callback sees each download only once.
                        if (redirectUrl == null && callback != null) {
                            String error = callback.checkResponse(connection, name);
                            if (error != null)
                                throw new Exception(error);
                        }
                        etag = connection.getHeaderField("Etag");
                        // A 200 is the whole body, so the file is truncated and counting restarts
                        // from zero.
                        output.setLength(0);
                        downloaded = 0;
                        // An unknown length (-1) becomes 0. A later resume then starts over,
                        // because run sets downloaded to the file length only when total is above
                        // 0.
                        total = connection.getContentLength();
                        if (total < 0)
                            total = 0;
                    } else {
                        // 断点续传处理
                        downloaded = output.length();
                        output.seek(downloaded);
                    }
                    byte[] buffer = new byte[8192];
                    int len;
                    // Time is kept in microseconds, so progress is reported at most once per 1000
                    // µs (1 ms).
                    long lastNano = System.nanoTime() / 1000;
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    // The loop ends at end of stream, when stop changes state, or when stop has
                    // nulled output.
                    while (state == STATE_RUNNING) {
                        if ((len = input.read(buffer)) < 0 || output == null)
                            break;
                        output.write(buffer, 0, len);
                        downloaded += len;
                        long nano = System.nanoTime() / 1000;
                        if (lastNano + 1000 <= nano) {
                            DownloadManager.instance.notifyTaskChanged(this);
                            lastNano = nano;
                        }
                    }

                    try {
                        output.close();
                        input.close();
                    } catch (Exception ignore) {

                    }

                    // 完成
                    if (state == STATE_RUNNING && callback != null) {
                        callback.onDownloadComplete(name, file, false);
                    }

                } else {
                    // Any other status becomes an error.
                    connection.disconnect();
                    throw new Exception("error response code");
                }
            }
            // 已停止的任务已由stop()处理
            if (state == STATE_RUNNING) {
                state = STATE_FINISHED;
                DownloadManager.instance.onTaskFinished(this, null);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // Failures after a stop, such as an interrupted read or a closed file, are not
            // reported, because state is no longer RUNNING.
            if (state == STATE_RUNNING) {
                state = STATE_ERROR;
                if (callback != null) {
                    callback.onDownloadComplete(name, file, true);
                }
                DownloadManager.instance.onTaskFinished(this, ex.getMessage());
            }
            try {
                output.close();
            } catch (Exception ignore) {

            }
        }
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignore) {

            }
        }
        // Drops the file and executor references so a finished task holds neither.
        output = null;
        future = null;
    }
}
