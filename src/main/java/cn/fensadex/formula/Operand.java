/*
 * Holds one template value, which is either a literal (string, int, double, boolean), a function
 * whose result is computed on demand, or a name to look up in a JSON context, and converts it to
 * whatever type a caller asks for. The function classes keep lists of these and call asString,
 * asInt, asDouble or asBoolean with the context they are evaluated in. Pointer operands recurse
 * into their function's evaluate, so nested calls resolve from the inside out. Lookup and parse
 * failures are caught and give null, 0 or false.
 */
package cn.fensadex.formula;

import org.json.JSONObject;

public class Operand {
    /**
     * Decides how value is read; after construction it changes only through markVariant, from
     * string to variant.
     */
    private ValueType type;
    /**
     * A boxed literal, the TemplateFunction for a pointer, or the variable path for a variant; it
     * is null after the no-argument constructor.
     */
    private Object value;

    /**
     * An empty string operand with no value; the functions use it as a default branch, and every
     * conversion reads it as null, 0 or false.
     */
    public Operand() {
        this.type = ValueType.T_STRING;
    }

    public Operand(double value) {
        this.type = ValueType.T_DOUBLE;
        this.value = value;
    }

    public Operand(int value) {
        this.type = ValueType.T_INT32;
        this.value = value;
    }

    /**
     * Wraps a function so that each conversion evaluates it again against the current context.
     */
    public Operand(TemplateFunction value) {
        this.type = ValueType.T_POINTER;
        this.value = value;
    }

    public Operand(String value) {
        this.type = ValueType.T_STRING;
        this.value = value;
    }

    public Operand(boolean value) {
        this.type = ValueType.T_BOOL;
        this.value = value;
    }

    /**
     * Walks a dotted path such as a.b.c through nested JSON objects and returns the last key's
     * string; a name with no dot, or one starting with a dot, is used whole as a key, and any
     * lookup exception leaves null.
     */
    private String resolveString(JSONObject context, String name) {
        String result = null;
        if (context != null) {
            if (name != null && name.length() >= 1) {
                int length = name.indexOf('.');
                try {
                    if (length < 1) {
                        result = context.getString(name);
                    } else {
                        String sub = name.substring(0, length);
                        if (sub.length() >= 1) {
                            JSONObject json = context.getJSONObject(sub);
                            if (json != null) {
                                result = resolveString(json, name.substring(length + 1));
                            }
                        }
                    }
                } catch (Exception e) {
                    // IGNORED
                }
            }
        }
        return result;
    }

    /**
     * Follows the same walk as resolveString but returns the raw JSON value, and a segment named
     * SELF stays on the current object, so SELF.x reads x from the context itself.
     */
    private Object resolveObject(JSONObject context, String name) {
        Object result = null;
        if (context != null) {
            if (name != null && name.length() >= 1) {
                int length = name.indexOf('.');
                try {
                    if (length < 1) {
                        result = context.get(name);
                    } else {
                        String sub = name.substring(0, length);
                        if (sub.length() >= 1) {
                            JSONObject json = sub.equals("SELF") ? context : context.getJSONObject(sub);
                            if (json != null) {
                                result = resolveObject(json, name.substring(length + 1));
                            }
                        }
                    }
                } catch (Exception e) {
                    // IGNORED
                }
            }
        }
        return result;
    }

    /**
     * Only pointer and other non-literal operands are looked up: a pointer uses its function's
     * result text as the key path, any other such type uses its own text, and literals or a null
     * context give null.
     */
    public Object evaluate(JSONObject context) {
        String name = null;
        if (value != null && context != null
                && type != ValueType.T_BOOL
                && type != ValueType.T_INT32
                && type != ValueType.T_DOUBLE
                && type != ValueType.T_OBJECT
                && type != ValueType.T_STRING) {
            if (type == ValueType.T_POINTER) {
                Operand op = ((TemplateFunction) value).evaluate(context);
                if (op != null) {
                    name = op.asString(context);
                }
            } else {
                name = (String) value;
            }
            if (name != null) {
                return resolveObject(context, name);
            }
        }
        return null;
    }

    /**
     * Turns a string literal into a name that is resolved against the context on every read; other
     * types are left unchanged.
     */
    public void markVariant() {
        if (type == ValueType.T_STRING) {
            type = ValueType.T_VARIANT;
        }
    }

    /**
     * Compares by this operand's type and converts the other side to match, so an int 3 matches a
     * string 3 because the other side is read through asInt.
     */
    public boolean matches(Operand operand, JSONObject context) {
        String otherText;
        boolean result = true;
        if (type == ValueType.T_BOOL) {
            if ((boolean) value != operand.asBoolean(context)) {
                result = false;
            }

        } else if (type == ValueType.T_INT32) {
            if ((int) value != operand.asInt(context)) {
                result = false;
            }
        } else if (type == ValueType.T_OBJECT) {
            // Objects match only when both are objects holding the same reference.
            if (operand.type != ValueType.T_OBJECT || value != operand.value) {
                result = false;
            }
        } else if (type == ValueType.T_DOUBLE) {
            if ((double) value != operand.asDouble(context)) {
                result = false;
            }
        } else {

            // Text-like types compare as strings: a literal by its own text, a pointer by its
            // function's result and a variant by the looked-up value.
            String name = null;
            if (value != null) {
                if (type == ValueType.T_POINTER) {
                    Operand op = ((TemplateFunction) value).evaluate(context);
                    if (op != null) {
                        name = op.asString(context);
                    }
                } else if (type == ValueType.T_STRING) {
                    name = (String) value;
                } else if (context != null) {
                    name = resolveString(context, (String) value);
                }
            }

            otherText = operand.asString(context);
            // Two missing texts count as a match; a single missing text does not.
            if (name == null) {
                if (otherText != null) {
                    result = false;
                }
            } else if (otherText == null || !name.equals(otherText)) {
                result = false;
            }
        }
        return result;
    }

    public String asString(JSONObject context) {
        String result = null;

        if (value == null) {
            // IGNORED
        } else if (type == ValueType.T_BOOL) {
            // Booleans and ints print as true, false or plain digits.
            result = "" + value;
        } else if (type == ValueType.T_INT32) {
            result = "" + value;
        } else if (type == ValueType.T_DOUBLE) {
            // Doubles always print with two decimals, so 1.5 reads as 1.50 and 3.0 as 3.00.
            result = String.format("%.2f", (double) value);
        } else if (type == ValueType.T_OBJECT) {
            result = "object";
        } else if (type == ValueType.T_POINTER) {
            Operand operand = ((TemplateFunction) value).evaluate(context);
            if (operand != null) {
                result = operand.asString(context);
            }
        } else if (type == ValueType.T_STRING) {
            result = (String) value;
        } else if (context != null && context.length() >= 1) {
            try {
                result = resolveString(context, (String) value);
            } catch (Exception e) {
                // IGNORED
            }
        }
        return result;
    }

    public double asDouble(JSONObject context) {
        double result = 0;
        if (value != null) {
            if (type == ValueType.T_BOOL) {
                result = (boolean) value ? 1 : 0;
            } else if (type == ValueType.T_INT32) {
                result = (int) value;
            } else if (type == ValueType.T_DOUBLE) {
                result = (double) value;
            } else if (type == ValueType.T_OBJECT) {
                // IGNORED
            } else if (type == ValueType.T_POINTER) {
                Operand operand = ((TemplateFunction) value).evaluate(context);
                if (operand != null) {
                    result = operand.asDouble(context);
                }
            } else {
                try {
                    String text = null;
                    if (type == ValueType.T_STRING) {
                        text = (String) value;
                    } else if (context != null && context.length() >= 1) {
                        // Text from a literal or a lookup is parsed with Double.parseDouble; text
                        // such as abc throws, which leaves 0.
                        text = resolveString(context, (String) value);
                    }
                    if (text != null) {
                        result = Double.parseDouble(text);
                    }
                } catch (Exception e) {
                    // IGNORED
                }
            }
        }
        return result;
    }

    public int asInt(JSONObject context) {
        int result = 0;
        if (value != null) {
            if (type == ValueType.T_BOOL) {
                result = (boolean) value ? 1 : 0;
            } else if (type == ValueType.T_INT32) {
                result = (int) value;
            } else if (type == ValueType.T_DOUBLE) {
                // Doubles truncate toward zero, so 2.9 gives 2 and -2.9 gives -2.
                result = (int) (double) value;
            } else if (type == ValueType.T_OBJECT) {
                // IGNORED
            } else if (type == ValueType.T_POINTER) {
                Operand operand = ((TemplateFunction) value).evaluate(context);
                if (operand != null) {
                    result = operand.asInt(context);
                }
            } else {
                try {
                    String text = null;
                    if (type == ValueType.T_STRING) {
                        text = (String) value;
                    } else if (context != null && context.length() >= 1) {
                        text = resolveString(context, (String) value);
                    }
                    if (text != null) {
                        // Text is parsed as a long and then narrowed, so text with a fraction such
                        // as 3.5 fails and gives 0.
                        result = (int) Long.parseLong(text);
                    }
                } catch (Exception e) {
                    // IGNORED
                }
            }
        }
        return result;
    }

    public boolean asBoolean(JSONObject context) {
        boolean result = false;
        if (value != null) {
            if (type == ValueType.T_BOOL) {
                result = (boolean) value;
            } else if (type == ValueType.T_INT32) {
                result = (int) value != 0;
            } else if (type == ValueType.T_DOUBLE) {
                double val = (double) value;
                // Values within one millionth of zero count as false, so 0.0000005 is false and
                // 0.001 is true.
                result = val > 0.000001 || val < -0.000001;
            } else if (type == ValueType.T_OBJECT) {
                // Any object reads as true.
                result = true;
            } else if (type == ValueType.T_POINTER) {
                Operand operand = ((TemplateFunction) value).evaluate(context);
                if (operand != null && operand.asBoolean(context)) {
                    result = true;
                }
            } else if (type == ValueType.T_STRING || context != null && context.length() >= 1) {
                String text = null;
                if (type == ValueType.T_STRING) {
                    text = (String) value;
                } else {
                    text = resolveString(context, (String) value);
                }
                if (text != null) {
                    // Only the exact texts 0 and false are false; anything else, even an empty
                    // string or FALSE, is true.
                    result = !text.equals("0") && !text.equals("false");
                }
            }
        }
        return result;
    }
}
