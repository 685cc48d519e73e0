/*
 * Handles a filter name that Template does not recognize: its first argument is that lowercased
 * name, and evaluation yields "unknown function " followed by it, or null when there are no
 * arguments.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

class UnknownFunction implements TemplateFunction
{
	final Template template;
	private final ArrayList args;
	
	UnknownFunction(final Template template) {
		this.template = template;
		this.args = new ArrayList();
	}
	
	@Override
	public Operand evaluate(final JSONObject rootVars) {
		if (this.args.size() > 0) {
			return new Operand("unknown function " + ((Operand)this.args.get(0)).asString(rootVars));
		}
		return null;
	}
	
	@Override
	public void addArgument(final Operand curOp) {
		this.args.add(curOp);
	}
}
