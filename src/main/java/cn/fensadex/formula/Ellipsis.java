/*
 * Shortens text to a display width and appends a suffix when anything was cut off; the arguments
 * are the text, the width and an optional suffix.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class Ellipsis implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        // Without a third argument the suffix defaults to three dots, added to the list once.
        if (items.size() == 2) {
            items.add(new Operand("..."));
        }
        if (items.size() > 2) {
            String text = ((Operand) items.get(0)).asString(context);
            if (text == null || text.length() < 1) {
                return null;
            }
            int size = ((Operand) items.get(1)).asInt(context);
            // A width below 1, or text shorter than half the width, returns the text unchanged.
            if (size < 1 || text.length() < size / 2) {
                return new Operand(text);
            }
            String suffix = ((Operand) items.get(2)).asString(context);
            if (suffix != null) {
                // The suffix length is taken from the width so the result, suffix included, stays
                // near the limit: text abcdefgh with width 5 and suffix ... leaves 2, giving ab...
                size -= suffix.length();
            }
            char[] chars = text.toCharArray();
            int i = 0;
            int w = 0;
            // characters above 250 count as double width
            while (w < size && i < chars.length) {
                w += chars[i] > 250 ? 2 : 1;
                i += 1;
            }
            String result = text.substring(0, i);
            if (suffix != null && i < chars.length) {
                result += suffix;
            }
            return new Operand(result);
        }
        return null;
    }


    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
