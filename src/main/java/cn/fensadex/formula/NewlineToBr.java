/*
 * Replaces line breaks in the text of its first argument with HTML line-break tags, returning null
 * for null or empty text.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class NewlineToBr implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() >= 1) {
            try {
                String text = ((Operand) items.get(0)).asString(context);
                if (text != null && text.length() >= 1) {
                    // Each run of CR and LF characters becomes a single tag, so a CRLF pair or
                    // several blank lines collapse into one break.
                    return new Operand(text.replaceAll("[\n\r]+", "<br/>"));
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
