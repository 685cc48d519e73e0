/*
 * Handles an update package download. checkResponse validates the response headers and stores
 * Last-Updated on app. onDownloadComplete unzips the archive into the updates directory, runs any
 * update.sql it contains, saves that stored value to shared preferences, and reports the outcome
 * to the main browser view's script. It relies on the value checkResponse stored, so checkResponse
 * must run first.
 */
package cn.fensadex.browser;

import android.content.Context;
import android.content.SharedPreferences;

import cn.fensadex.jsbridge.DatabaseObject;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;

class UpdateDownloadCallback implements DownloadCallback {

    final AndroidApp app;

    UpdateDownloadCallback(AndroidApp app) {
        this.app = app;
    }

    /**
     * Returns true when there is no update.sql. Otherwise the script runs and the file is deleted
     * whether or not it succeeded, so it never runs twice.
     */
    private boolean applyUpdateSql() {
        File file = new File(AndroidApp.rootDir, AndroidApp.updatesDir + "/update.sql");
        boolean result = true;
        if (file.isFile()) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(file);
                String sql = AndroidApp.readStream(input, "utf-8");
                // Opens the database only if it has not been opened yet.
                if (app.database == null)
                    app.database = new DatabaseObject(app, "shqh.db");
                result = app.database.execScript(sql);

            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;

            } finally {

                try {
                    input.close();
                } catch (Exception ignore) {

                }
            }

            file.delete();
        }

        return result;
    }

    @Override
    public String checkResponse(HttpURLConnection connection, String projectUpdate) {
        // Starts as a generic error, so any exception, such as a null Project-Name header, returns
        // this message.
        String error = "error: project";
        try {
            app.lastUpdated = connection.getHeaderFieldInt("Last-Updated", 0);
            // A missing or unparsable Last-Updated header reads as 0 and fails this check; the
            // value must exceed 86400.
            if (app.lastUpdated <= 86400) {
                error = "error: last-updated";

            } else if (!connection.getHeaderField("Project-Name").equals("shqh")) {
                error = "error: project-name";

            } else if (!connection.getHeaderField("Project-Update").equals(projectUpdate)) {
                error = "error: project-update";

            } else {
                error = null;
            }
        } catch (Exception ignore) {

        }
        return error;
    }

    @Override
    public void onDownloadComplete(String projectName, File file, boolean failed) {

        // A failed download skips unzipping and reporting, but the file is still deleted below.
        if (!failed) {
            if (app.unzip(file, new File(AndroidApp.rootDir, AndroidApp.updatesDir))
                    && applyUpdateSql()) {
                // 下载完成, 记录最后更新时间
                SharedPreferences sp = app.getSharedPreferences(app.getPackageName(),
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Stored per project under lastime_ followed by the project name.
                editor.putInt("lastime_" + projectName, app.lastUpdated);
                editor.commit();

            } else {
                // An unzip or SQL failure is reported to the page as a failure too.
                failed = true;
            }
            BrowserView view = (BrowserView) app.webViews.get("main");
            // Calls the page function app_download with the project name, 'update' and the failed
            // flag.
            view.evalJs("app_download('" + projectName + "', 'update', "
                    + (failed ? "true" : "false") + ")");
        }

        file.delete();
    }
}
