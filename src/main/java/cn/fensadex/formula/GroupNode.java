/*
 * Root node of a template tree. It holds children in insertion order and renders each of them with
 * the same data into the same builder. It takes no parameters, reports no parent and ignores
 * setParent, so a walk up through getParent stops here. getType returns 0, and isBlock is false
 * even though the node holds children.
 */
package cn.fensadex.formula;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 组节点，用作模板的根节点。
 */
class GroupNode implements Node {
    final Template context;
    private final ArrayList children;

    GroupNode(final Template main) {
        context = main;
        children = new ArrayList();
    }

    @Override
    public void addChild(final Node child) {
        if (child != null) {
            child.setParent(this);
            children.add(child);
        }
    }

    @Override
    public void render(final JSONObject data, final StringBuilder builder) {
        for (Object node : children) {
            ((Node) node).render(data, builder);
        }
    }

    @Override
    public boolean isBlock() {
        return false;
    }

    @Override
    public boolean configure(final Map params) {
        return true;
    }

    @Override
    public Node getParent() {
        return null;
    }

    @Override
    public void setParent(Node node) {
    }

    @Override
    public int getType() {
        return 0;
    }
}
