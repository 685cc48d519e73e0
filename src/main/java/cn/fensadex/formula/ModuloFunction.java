/*
 * Takes the int remainder of the first collected operand divided by the second, using Java's sign
 * rule, so -7 and 3 give -1. A divisor of zero or below yields the string "NaN", and fewer than
 * two arguments give null.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

class ModuloFunction implements TemplateFunction
{
	final Template template;
	private final ArrayList args;
	
	ModuloFunction(final Template template) {
		this.template = template;
		this.args = new ArrayList();
	}
	
	@Override
	public Operand evaluate(final JSONObject rootVars) {
		if (this.args.size() > 1) {
			final int dividend = ((Operand)this.args.get(0)).asInt(rootVars);
			final int divisor = ((Operand)this.args.get(1)).asInt(rootVars);
			if (divisor <= 0) {
				return new Operand("NaN");
			}
			return new Operand(dividend % divisor);
		}
		return null;
	}
	
	@Override
	public void addArgument(final Operand curOp) {
		this.args.add(curOp);
	}
}
