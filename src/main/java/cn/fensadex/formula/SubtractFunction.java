/*
 * Subtracts the second collected operand from the first as doubles at evaluation time; with fewer
 * than two arguments it gives null.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

class SubtractFunction implements TemplateFunction
{
	final Template template;
	private final ArrayList args;
	
	SubtractFunction(final Template template) {
		this.template = template;
		this.args = new ArrayList();
	}
	
	@Override
	public Operand evaluate(final JSONObject rootVars) {
		if (this.args.size() > 1) {
			final double result = ((Operand)this.args.get(0)).asDouble(rootVars) - ((Operand)this.args.get(1)).asDouble(rootVars);
			final int i = (int)result;
			// A whole difference such as 5.5 - 0.5 = 5.0 comes through the int cast and returns
			// int 5, while 5 - 0.5 stays the double 4.5.
			if (i == result) {
				return new Operand(i);
			}
			return new Operand(result);
		}
		return null;
	}
	
	@Override
	public void addArgument(final Operand curOp) {
		this.args.add(curOp);
	}
}
