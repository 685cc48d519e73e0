/*
 * Chooses between two operands by comparing two numbers: item 2 is returned when item 0 is greater
 * than item 1, otherwise item 3.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class CompareSelect implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        // A missing fourth argument becomes an empty string operand, which is returned when the
        // values are equal or the first is smaller.
        if (items.size() == 3) {
            items.add(new Operand());
        }
        if (items.size() > 3) {
            double v1 = ((Operand) items.get(0)).asDouble(context);
            double v2 = ((Operand) items.get(1)).asDouble(context);
            return (Operand) items.get(v1 > v2 ? 2 : 3);
        }
        return null;
    }


    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
