/*
 * Cuts the text in item 0 starting at the offset in item 1, for the length in item 2.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class Substring implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() == 2) {
            // A missing length becomes 0, which means to the end of the text.
            items.add(new Operand(0));
        }
        if (items.size() > 2) {
            String text = ((Operand) items.get(0)).asString(context);
            int start = ((Operand) items.get(1)).asInt(context);
            if (text == null) {
                return null;
            }
            // A start past the end gives an empty string, and a start equal to the length also
            // ends up empty.
            if (text.length() < start) {
                return new Operand("");
            }
            int length = ((Operand) items.get(2)).asInt(context);
            // A length under 1, or one reaching the end, takes the rest: abcdef from 2 with length
            // 3 gives cde, and with length 9 gives cdef.
            return new Operand(length < 1 || start + length >= text.length() ? text.substring(start) : text.substring(start, length + start));
        }
        return null;
    }


    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
