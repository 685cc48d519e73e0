/*
 * Download callback for app updates: checkResponse vets a download's response headers before the
 * download is used, and onDownloadComplete unpacks the finished archive into a folder under the
 * app root, moves its database file up to the root, shows a result message and tells the main
 * page.
 */
package cn.fensadex.browser;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

class AppUpdateCallback implements DownloadCallback
{
    final AndroidApp app;

    AppUpdateCallback(AndroidApp _app) {
        this.app = _app;
    }

    @Override
    public String checkResponse(HttpURLConnection conn, String currVersion){
        String project, build, msg;

        try
        {
            project = conn.getHeaderField("Project-Name");
            if (! project.equals("shqh")){
                msg = "error: project-name";
            }
            else {
                build = conn.getHeaderField("Project-Update");

                if(build.equals(currVersion)){
                    msg = null;
                }
                else {
                    msg = "error: project-update";
                }
            }
        }
        catch (Exception e){
            msg = "error: project";
        }

        return msg;
    }

    @Override
    public void onDownloadComplete(String filePath, File fileObj, boolean hasError) {
        // A failed download does nothing at all, so the page is told only of successes and the
        // hasError passed to it below is always false.
        if (!hasError)
        {
            // 解压缩
            File dir = new File(AndroidApp.rootDir, filePath);
            if ((!dir.exists()) && (!dir.mkdir()))
            {
                return;
            }
            if (app.unzip(fileObj, dir))
            {
                // 更新数据库文件
                String dbFile = filePath + ".db";
                File file = new File(dir, dbFile);
                if(file.isFile()){
                    file.renameTo(new File(AndroidApp.rootDir, dbFile));
                }
                // 完成升级，显示提示
                app.showMessage(R.string.str_updated);
            }
            else
            {
                // 解压缩失败，显示错误
                app.showMessage(R.string.str_failure);
            }

            // 通知首页
            BrowserView view = (BrowserView)app.webViews.get("main");
            view.evalJs("app_download(" + JSONObject.quote(filePath) + ", 'install', " + String.valueOf(hasError) + ")");
        }
    }
}
