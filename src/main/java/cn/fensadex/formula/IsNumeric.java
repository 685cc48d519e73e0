/*
 * Returns item 1 when the text of item 0 looks like a plain decimal number and item 2 otherwise;
 * null text counts as not numeric.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IsNumeric implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() == 2) {
            items.add(new Operand());
        }
        if (items.size() > 2) {
            boolean result = false;
            final String text = ((Operand) items.get(0)).asString(context);
            if (text != null) {
                // An optional sign, digits and an optional fraction: -12.5 and .5 match, 1e3 and
                // 1,000 do not, and since every part is optional the empty string matches too.
                final String regex = "[+-]?\\d*(\\.\\d+)?";
                if (text.matches(regex)) {
                    result = true;
                }
            }
            return (Operand) items.get(result ? 1 : 2);
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
