/*
 * Treats item 0 as a one-based index into the arguments after it, so 1 returns item 1.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class SelectIndex implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() > 0) {
            int selected = ((Operand) items.get(0)).asInt(context);
            // Index 0, negative values and values at or beyond the list size give null.
            if (selected > 0 && selected < items.size()) {
                return (Operand) items.get(selected);
            }
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
