/*
 * One-method callback for an asynchronous string result.
 */
package cn.fensadex.browser;

public interface StringCallback {
    void onResult(String result);
}
