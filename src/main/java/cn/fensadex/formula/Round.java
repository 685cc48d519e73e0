/*
 * Rounds the number in item 0 to the digits given in item 1, returning an int for zero or negative
 * digits and text for positive digits.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class Round implements TemplateFunction {
    private final ArrayList items = new ArrayList();

    @Override
    public Operand evaluate(JSONObject context) {
        if (items.size() == 1) {
            // A missing digits argument means 0, which rounds to a whole number.
            items.add(new Operand(0));
        }
        if (items.size() > 1) {
            double val = ((Operand) items.get(0)).asDouble(context);
            int digits = ((Operand) items.get(1)).asInt(context);
            if (digits == 0) {
                // Adding 0.5 before flooring rounds half up: 2.5 gives 3, -2.5 gives -2 and -2.7
                // gives -3.
                return new Operand((int) Math.floor(val + 0.5));
            } else if (digits > 0) {
                // The doubled percent sign builds a format such as %.3f for the requested number
                // of digits.
                String fmt = String.format("%%.%df", digits);
                String text = String.format(fmt, val);
                // Beyond two decimals, trailing zeros are trimmed down to, but not below, two
                // decimals: 1.5 with 4 digits formats as 1.5000 and is cut to 1.50.
                if (digits > 2) {
                    int left = text.indexOf('.') + 3;
                    int i = text.length();
                    while (text.charAt(i - 1) == '0' && i > left) {
                        i -= 1;
                    }
                    text = text.substring(0, i);
                }
                return new Operand(text);
            } else {
                // round to a multiple of 10^-digits
                int factor = 10;
                // -1 gives factor 10 and -2 gives 100, so 1234 with -2 becomes 100 * floor(12.34 +
                // 0.5) = 1200.
                for (int i = digits + 1; i < 0; i++) {
                    factor *= 10;
                }
                return new Operand(factor * (int) Math.floor(val / factor + 0.5));
            }
        }
        return null;
    }


    @Override
    public void addArgument(Operand operand) {
        items.add(operand);
    }
}
