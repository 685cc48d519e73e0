/*
 * Encodes the text of its first argument as UTF-8 form data for a URL, so spaces become plus signs
 * and non-ASCII characters become percent-escaped bytes; null or empty text gives null.
 */
package cn.fensadex.formula;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class UrlEncode implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() >= 1) {
            try {
                String text = ((Operand) items.get(0)).asString(context);
                if (text != null && text.length() >= 1) {
                    // Any exception while reading the argument or encoding it is swallowed and
                    // yields null.
                    return new Operand(URLEncoder.encode(text, "utf-8"));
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
