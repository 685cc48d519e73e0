/*
 * A template node that either writes the string value of an expression, or, once enableCapture has
 * been called, renders its children into a private buffer and stores that text in the data object
 * under the name attribute. enableCapture sets the mode that configure uses to build the
 * expression, and it creates the list that addChild fills, so it has to run first. getType returns
 * 2.
 */
package cn.fensadex.formula;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * 变量捕获节点。
 */
class CaptureNode implements Node {
    final Template context;
    private Node parent;
    /**
     * Stays null until enableCapture, so only capture-mode nodes hold children.
     */
    private ArrayList children;
    private boolean capture;
    private Operand expression;

    CaptureNode(final Template main) {
        context = main;
        capture = false;
    }

    @Override
    public void addChild(final Node child) { // 仅在捕获模式下支持子节点
        if (child != null) {
            child.setParent(this);
            children.add(child);
        }
    }

    @Override
    public void render(final JSONObject data, final StringBuilder builder) {
        if (expression == null) {
            return;
        }
        if (this.capture) {
            // 把中间结果用新的缓存区拦截下来
            StringBuilder tmp = new StringBuilder(32);
            for (Object node : children) {
                ((Node) node).render(data, tmp);
            }
            // In capture mode the expression is a literal key built in configure, so it is read
            // without data. The buffered text is stored under that key, and a failing put is
            // ignored so rendering goes on.
            String name = expression.asString(null);
            try {
                data.put(name, tmp.toString());
            } catch (Exception ote) {
            }
        } else {
            String text = expression.asString(data);
            if (text != null) {
                builder.append(text);
            }
        }
    }

    @Override
    public boolean isBlock() {
        return capture;
    }

    @Override
    public boolean configure(final Map params) {
        boolean bln = false;
        if (params.containsKey("name")) { // 从标签的name属性获取
            String name = (String) params.get("name");
            // Capture mode keeps the attribute as a plain Operand holding the target key.
            // Standalone mode parses it as an expression that is evaluated at render time.
            if (capture) {
                expression = new Operand(name); // CAPTURE in block
            } else {
                expression = context.parseExpression(name, false); // CAPTURE standalone
            }
            bln = (expression != null);
        }
        return bln;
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
        return 2;
    }

    public void enableCapture() {
        capture = true;
        children = new ArrayList();
    }
}
