/*
 * Leaf node that evaluates its expression against the data and passes the resulting string,
 * together with the data serialised as JSON text, to the template's render method. Whatever render
 * returns is appended to the output. configure uses the name attribute, or "." when only a block
 * attribute is present, and fails when neither is given. getType returns 3.
 */
package cn.fensadex.formula;

import java.util.Map;

import org.json.JSONObject;

/**
 * 变量节点，输出变量的渲染结果
 */
class VariableNode implements Node {
    final Template context;
    private Node parent;
    private Operand expression;

    VariableNode(final Template main) {
        context = main;
    }

    @Override
    public void addChild(final Node child) { // 实际上不支持子节点
    }

    @Override
    public void render(final JSONObject data, final StringBuilder builder) {
        // Output is appended only when the expression yields a non-empty string and render
        // returns non-null. Otherwise nothing is written.
        if (expression != null) {
            String name = expression.asString(data);
            if (name != null && name.length() >= 1) {
                // The evaluated string is not written directly. It is handed to context.render,
                // and the data goes with it as JSON text.
                String value = context.render(name, data.toString());
                if (value != null) {
                    builder.append(value);
                }
            }
        }
    }

    @Override
    public boolean isBlock() {
        return false;
    }

    @Override
    public boolean configure(final Map params) {
        String name;
        if (params.containsKey("name")) { // 从标签的name属性获取
            name = (String) params.get("name");
        } else if (params.containsKey("block")) { // 从标签的block属性获取
            name = ".";
        } else {
            return false; // 既无name也无block属性，提前返回
        }
        // name takes precedence when both attributes are present. configure succeeds only if
        // parseValue returns an expression.
        expression = context.parseValue(name);
        return expression != null;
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
        return 3;
    }
}
