/*
 * Leaf node holding a fixed piece of template text, copied unchanged into the output on render
 * whatever the data. setText maps null to the empty string, so text is never null, and empty text
 * appends nothing. Children are ignored, configure accepts any map, and getType returns 1.
 */
package cn.fensadex.formula;

import java.util.Map;

import org.json.JSONObject;

/**
 * 文本节点，实际上是标签间的文本。
 */
class TextNode implements Node {
    final Template context;
    private Node parent;
    private String text;

    TextNode(final Template main) {
        context = main;
        text = "";
    }

    @Override
    public void addChild(final Node child) { // 实际上文本节点不支持子节点
    }

    public void setText(final String str) {
        if (str == null) {
            text = "";
            return;
        }
        text = str;
    }

    @Override
    public void render(final JSONObject data, final StringBuilder builder) {
        if (text.length() > 0) {
            builder.append(text);
        }
    }

    @Override
    public boolean isBlock() {
        return false;
    }

    @Override
    public boolean configure(final Map params) { // 文本节点没有参数
        return true;
    }

    @Override
    public Node getParent() {
        return parent;
    }

    @Override
    public void setParent(Node parent) {
        this.parent = parent;
    }

    @Override
    public int getType() {
        return 1;
    }
}
