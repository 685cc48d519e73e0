/*
 * Lets an operation collect arguments with addArgument and then compute a result against JSON
 * data.
 */
package cn.fensadex.formula;

import org.json.JSONObject;

public interface TemplateFunction
{
	Operand evaluate(final JSONObject data);
	
	void addArgument(final Operand argument);
}
