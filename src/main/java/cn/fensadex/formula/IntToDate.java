/*
 * Formula function that turns an integer holding yyyyMMdd into a yyyy-MM-dd string. Arguments
 * collected by addArgument are evaluated against the current JSON item, and only the first one is
 * read.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

public class IntToDate implements TemplateFunction {

    private final ArrayList<Operand> args = new ArrayList<>();

    @Override
    public Operand evaluate(JSONObject item) {
        // With no arguments at all, evaluate yields null, the same as for a too-short value.
        if (args.size() > 0) {
            int date = args.get(0).asInt(item);
            // Values with fewer than eight digits return null.
            if (date < 10000000)
                return null;
            // Digits split as yyyyMMdd; e.g. 12345678 gives 1234-56-78. Longer values widen the
            // year.
            return new Operand(String.format("%04d-%02d-%02d",
                    date / 10000,
                    date / 100 % 100,
                    date % 100
            ));
        }
        return null;
    }

    @Override
    public void addArgument(Operand operand) {
        args.add(operand);
    }
}
