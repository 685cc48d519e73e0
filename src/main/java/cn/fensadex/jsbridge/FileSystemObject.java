/*
 * Exposes file operations to page script: exists, read, write, remove and list. Each takes a path
 * resolved through AndroidApp.resolveFile. invoke returns results as strings, with booleans as
 * "true" or "false" and listings as a JSON array. Any exception becomes "false", with its message
 * kept for lastError, which is cleared when read.
 */
package cn.fensadex.jsbridge;

import cn.fensadex.browser.AndroidApp;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 页面文件访问对象 (fso), 路径经 AndroidApp.resolveFile 解析
 */
public class FileSystemObject implements WidgetBridge {
	
	private String lastError;
	
	public FileSystemObject(AndroidApp app) {
	}
	
	/**
	 * 递归删除目录下的所有文件
	 * @param dir	目录
	 * @param self	是否同时删除目录本身
	 * @return 是否全部删除
	 */
	public boolean deleteFiles(File dir, boolean self) {
		boolean ok = true;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// The recursive call comes before &&, so an earlier failure never stops later
				// files from being deleted; ok only records that something failed.
				if (f.isDirectory()) ok = deleteFiles(f, true) && ok;
				else ok = f.delete() && ok;
			}
		}
		// The directory itself is removed last because deletion only succeeds once it is empty.
		if (self) ok = dir.delete() && ok;
		return ok;
	}
	
	private String read(File file, String charset) throws Exception {
		InputStream is = new FileInputStream(file);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try {
			// Copies in 8 KB chunks until read returns -1. The whole file is buffered before it is
			// decoded with the requested charset.
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
		} finally {
			is.close();
		}
		return new String(bos.toByteArray(), charset);
	}
	
	private void write(File file, String text) throws Exception {
		File parent = file.getParentFile();
		// Missing parent directories are created, so writing a new nested path works. Existing
		// content is replaced, and text is always encoded as UTF-8 whatever charset read used.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		OutputStream os = new FileOutputStream(file);
		try {
			os.write(text.getBytes("utf-8"));
		} finally {
			os.close();
		}
	}
	
	public String invoke(int id, String[] args, AppWebView listener) {
		String method = args[2];
		String result = null;
		if (method.equals("lastError")) {
			result = lastError == null ? "" : lastError;
			lastError = null;
			return result;
		}
		int argc = args.length - 3;
		lastError = null;
		try {
			if (method.equals("exists")) {
				if (argc != 1) args[1] = "exists(path)";
				else result = AndroidApp.resolveFile(args[3]).exists() + "";
			} else if (method.equals("read")) {
				if (argc != 1 && argc != 2) args[1] = "read(path, charset=utf-8)";
				else result = read(AndroidApp.resolveFile(args[3]), argc > 1 ? args[4] : "utf-8");
			} else if (method.equals("write")) {
				if (argc != 2) args[1] = "write(path, text)";
				else {
					write(AndroidApp.resolveFile(args[3]), args[4]);
					result = "true";
				}
			} else if (method.equals("remove")) {
				if (argc != 1) args[1] = "remove(path)";
				else {
					File file = AndroidApp.resolveFile(args[3]);
					if (file.isDirectory()) result = deleteFiles(file, true) + "";
					else result = file.delete() + "";
				}
			} else if (method.equals("list")) {
				if (argc != 1) args[1] = "list(path)";
				else {
					JSONArray names = new JSONArray();
					String[] files = AndroidApp.resolveFile(args[3]).list();
					// list() gives null for a missing path or a plain file, which yields "[]".
					if (files != null) {
						for (String name : files)
							names.put(name);
					}
					result = names.toString();
				}
			} else {
				lastError = "fso." + method + " not found";
				result = "false";
			}
		} catch (Exception ex) {
			lastError = ex.getMessage();
			result = "false";
		}
		if (args[1] != null) {
			if (result == null) result = "false";
			lastError = "Usage: fso." + args[1];
		}
		return result;
	}
	
	public String getError() {
		return lastError;
	}
	
	public int getId() {
		return 0;
	}
	
	public String getMethods() {
		return "exists read write remove list";
	}
	
}
