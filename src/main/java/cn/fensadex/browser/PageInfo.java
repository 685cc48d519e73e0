/*
 * Builds a page description from a JSON node: a title, small and large URLs, and optional bounds.
 * Each string is read in its own try block, so a missing key leaves only that field null.
 */
package cn.fensadex.browser;

import android.graphics.RectF;

import org.json.JSONObject;

class PageInfo {

    final CameraActivity activity;

    public String title;
    public String smallUrl;
    public String largeUrl;
    public RectF bounds;

    public PageInfo(CameraActivity activity, JSONObject node) {
        this.activity = activity;
        try {
            title = node.getString("title");
        } catch (Exception ignore) {

        }

        try {
            smallUrl = node.getString("small");
        } catch (Exception ignore) {

        }
        try {
            largeUrl = node.getString("large");
        } catch (Exception ignore) {

        }

        // Coordinates default to 0. If one value fails to parse, the keys after it are not read
        // and keep 0.
        float left = 0, right = 0, top = 0, bottom = 0;
        try {
            if (node.has("left"))
                left = (float) node.getDouble("left");
            if (node.has("right"))
                right = (float) node.getDouble("right");
            if (node.has("top"))
                top = (float) node.getDouble("top");
            if (node.has("bottom"))
                bottom = (float) node.getDouble("bottom");
        } catch (Exception ignore) {

        }

        // 如果包含有效的坐标信息, 则建立 RectF 对象
        if (left != 0 || right != 0 || top != 0 || bottom != 0) {
            // Bounds stay null only when all four are 0. For example, left 0.1 with the other keys
            // missing still creates a rect of (0.1, 0, 0, 0).
            bounds = new RectF();
            bounds.left = left;
            bounds.right = right;
            bounds.top = top;
            bounds.bottom = bottom;
        }
    }
}
