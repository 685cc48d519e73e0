/*
 * Template function that rounds its first argument up to an int. Extra arguments are ignored, and
 * with no arguments it returns null.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

// 向上取整

public class CeilFunction implements TemplateFunction {
    private final ArrayList arguments = new ArrayList();

    @Override
    public Operand evaluate(final JSONObject data) {
        int val;
        if (arguments.size() > 0) {
            Operand expr = (Operand) arguments.get(0);
            double num = expr.asDouble(data);
            // The cast truncates toward zero, so one is added only when a positive fraction was
            // cut off: 2.3 gives 3, while -2.7 truncates to -2, which is not below -2.7, so -2
            // stays.
            val = (int) num;
            if (num > val) {
                val += 1;
            }
            return new Operand(val);
        }
        return null;
    }

    @Override
    public void addArgument(final Operand operand) {
        arguments.add(operand);
    }
}
