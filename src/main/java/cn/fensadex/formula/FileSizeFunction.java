/*
 * Template function that turns a byte count from its first argument into a short size text with a
 * B, K, M or G suffix. It divides by powers of 1024, prints two decimals, then drops trailing
 * zeros of the fraction. With no arguments it returns null.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

// 字节数转换成规格化大小

public class FileSizeFunction implements TemplateFunction {
    private final ArrayList arguments = new ArrayList();

    @Override
    public Operand evaluate(final JSONObject data) {
        if (arguments.size() > 0) {
            Operand expr = (Operand) arguments.get(0);
            double val = expr.asDouble(data);
            String text;
            // G needs strictly more than 1024^3 bytes, so exactly 1073741824 yields "1024.00M",
            // which trims to "1024M".
            if (val > 1024 * 1024 * 1024) {
                text = String.format("%.2fG", (val / (1024 * 1024 * 1024)));
            } else if (val >= 1024 * 1024) {
                text = String.format("%.2fM", (val / (1024 * 1024)));
            } else if (val >= 1024) {
                text = String.format("%.2fK", (val / 1024));
            } else {
                // Values under 1024 are truncated to a whole number and returned directly,
                // skipping the trimming below.
                text = String.format("%dB", (int) val);
                return new Operand(text);
            }
            // 去掉小数部分末尾的零
            int len = text.length();
            // Trailing zeros of the two-digit fraction are removed before the suffix. "1.50K"
            // becomes "1.5K", and "2.00M" becomes "2M" because the dot is dropped along with both
            // zeros.
            if (text.charAt(len - 2) == '0') {
                char ch = text.charAt(len - 1);
                if (text.charAt(len - 3) == '0') { // 末两位均为零
                    len = len - 2; // 连小数点一起跳过
                }
                text = text.substring(0, (len - 2)) + ch;
            }
            return new Operand(text);
        }
        return null;
    }

    @Override
    public void addArgument(final Operand operand) {
        arguments.add(operand);
    }
}
