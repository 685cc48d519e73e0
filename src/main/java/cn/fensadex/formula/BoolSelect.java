/*
 * Picks one of two operands by the truth of the first argument: item 1 is returned when item 0 is
 * false and item 2 when it is true.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class BoolSelect implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        // With only two arguments, an empty string operand is appended once as the true branch, so
        // later calls see three items.
        if (items.size() == 2) {
            items.add(new Operand());
        }
        if (items.size() > 2) {
            boolean result = ((Operand) items.get(0)).asBoolean(context);
            return (Operand) items.get(result ? 2 : 1);
        }
        return null;
    }


    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
