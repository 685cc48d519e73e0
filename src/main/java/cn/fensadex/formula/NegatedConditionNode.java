/*
 * Condition node whose children render only when evaluate returns exactly 0. A -1 result, from
 * missing operand text or non-numeric text for a numeric test, also counts as no match here.
 */
package cn.fensadex.formula;

import org.json.JSONObject;

/**
 * 逻辑取反的条件节点
 */
class NegatedConditionNode extends ConditionNode {
    final Template template;

    NegatedConditionNode(final Template main) {
        super(main);
        template = main;
    }

    @Override
    public void render(final JSONObject data, final StringBuilder builder) {
        if (evaluate(data) == 0) {
            setMatched(true);
            for (Object node : children) {
                ((Node) node).render(data, builder);
            }
        } else {
            setMatched(false);
        }
    }
}
