/*
 * Returns item 1 when the integer in item 0 is even and item 2 when it is odd.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IsEven implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        // A missing odd branch is filled once with an empty string operand, so selection sees
        // three items.
        if (items.size() == 2) {
            items.add(new Operand());
        }
        if (items.size() > 2) {
            int val = ((Operand) items.get(0)).asInt(context);
            // Even values, negative ones too, pick item 1.
            return (Operand) items.get(val % 2 == 0 ? 1 : 2);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
