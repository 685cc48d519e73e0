/*
 * Single-method callback through which a caller receives one integer code.
 */
package cn.fensadex.browser;

public interface IntResultCallback
{
    void onCode(int code);
}
