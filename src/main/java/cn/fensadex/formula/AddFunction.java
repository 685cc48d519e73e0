/*
 * Adds the first two collected operands as doubles at evaluation time; with fewer than two
 * arguments it gives null.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

class AddFunction implements TemplateFunction
{
	final Template template;
	private final ArrayList args;
	
	AddFunction(final Template template) {
		this.template = template;
		this.args = new ArrayList();
	}
	
	@Override
	public Operand evaluate(final JSONObject rootVars) {
		if (this.args.size() > 1) {
			final double result = ((Operand)this.args.get(0)).asDouble(rootVars) + ((Operand)this.args.get(1)).asDouble(rootVars);
			final int i = (int)result;
			// A whole sum such as 2.5 + 0.5 = 3.0 comes through the int cast unchanged, so an int
			// operand 3 is returned.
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
