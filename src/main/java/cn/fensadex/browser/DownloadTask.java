package cn.fensadex.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DownloadTask implements Runnable {
    final BrowserView view;
    public final String url;

    DownloadTask(BrowserView view, String url, String userAgent) {
        this.view = view;
        this.url = view.resolveUrl(url);
    }

    @Override
    public void run() {
        if (url == null || url.length() < 1) {
            return;
        }
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                int start = url.lastIndexOf('/');
                String fname = url.substring(start + 1);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(dir, fname);
                FileOutputStream fos = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                is.close();
                if (file.getName().endsWith(".apk")) {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    view.activity.startActivity(it);
                } else {
                    Toast.makeText(view.activity, "Download to:\n" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ignored) {
        }
    }
}
