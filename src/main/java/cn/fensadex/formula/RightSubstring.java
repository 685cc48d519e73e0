/*
 * Returns the last characters of the text in item 0, with item 1 giving how many; null or empty
 * text gives null.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class RightSubstring implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() > 1) {
            String text = ((Operand) items.get(0)).asString(context);
            if (text == null || text.length() < 1) {
                return null;
            }
            int count = ((Operand) items.get(1)).asInt(context);
            // A count at or above the text length returns the whole text, so abc with 5 gives abc,
            // and with 2 gives bc.
            return new Operand(count < text.length() ? text.substring(text.length() - count, text.length()) : text);
        }
        return null;
    }


    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
