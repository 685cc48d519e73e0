/*
 * Applies bitwise AND to the int values of the first two collected operands, so 6 and 3 give 2;
 * fewer than two arguments give null. Template builds it for the '&' operator.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

class BitAndFunction implements TemplateFunction
{
	final Template template;
	private final ArrayList args;
	
	BitAndFunction(final Template template) {
		this.template = template;
		this.args = new ArrayList();
	}
	
	@Override
	public Operand evaluate(final JSONObject rootVars) {
		if (this.args.size() > 1) {
			return new Operand(((Operand)this.args.get(0)).asInt(rootVars) & ((Operand)this.args.get(1)).asInt(rootVars));
		}
		return null;
	}
	
	@Override
	public void addArgument(final Operand curOp) {
		this.args.add(curOp);
	}
}
