/*
 * Treats item 0 as a zero-based index into the arguments after it: index 0 returns item 1 and
 * index 1 returns item 2.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class SelectAfterIndex implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() > 0) {
            int selected = ((Operand) items.get(0)).asInt(context) + 1;
            // An index below 0 or past the last argument gives null.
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
