/*
 * Single-method callback through which a caller receives one JSON object result.
 */
package cn.fensadex.browser;

import org.json.JSONObject;

public interface JsonResultCallback
{
    void onResult(JSONObject res);
}
