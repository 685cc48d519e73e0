/*
 * Escapes <, >, & and the double quote in the first argument's string as HTML entities. It returns
 * null when there is no argument or the string is null or empty.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class EscapeHtml implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        if (args.size() < 1)
            return null;

        String text = args.get(0).asString(item);
        if (text == null || text.length() < 1)
            return null;

        char[] chars = text.toCharArray();
        // The builder is created only at the first character that needs escaping, so text with
        // none is returned unchanged.
        StringBuilder html = null;
        int pos = 0;
        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            if (c == '<' || c == '>' || c == '&' || c == '\"') {
                if (html == null) {
                    html = new StringBuilder(chars.length + 32);
                }
                // Copies the plain run since the last escape before writing the entity.
                if (pos < i) {
                    html.append(chars, pos, i - pos);
                }
                if (c == '<') {
                    html.append("&lt;");
                } else if (c == '>') {
                    html.append("&gt;");
                } else if (c == '&') {
                    html.append("&amp;");
                } else {
                    html.append("&quot;");
                }
                // Marks where the next plain run starts; for a<b this is index 2.
                pos = i + 1;
            }
        }
        // The tail after the last escape still has to be copied.
        if (html != null) {
            html.append(chars, pos, chars.length - pos);
        } else {
            html = new StringBuilder(text);
        }

        return new Operand(html.toString());
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
