/*
 * Upper-cases the text of its first argument using the default locale, returning null for null or
 * empty text.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class ToUpper implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() >= 1) {
            try {
                // Exceptions from evaluating the argument are caught and also give null.
                String text = ((Operand) items.get(0)).asString(context);
                if (text != null && text.length() >= 1) {
                    return new Operand(text.toUpperCase());
                }
            } catch (Exception e) {
                // IGNORED
            }
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
