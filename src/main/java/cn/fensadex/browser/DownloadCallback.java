package cn.fensadex.browser;

import java.io.File;
import java.net.HttpURLConnection;

// 下载完成的服务端错误检查与解压处理
public interface DownloadCallback {

    // 检查服务端错误状态, 返回空表示无错误
    public String checkResponse(HttpURLConnection connection, String info);

    // 下载结束后的处理, failed 表示下载出错
    public void onDownloadComplete(String name, File file, boolean failed);
}
