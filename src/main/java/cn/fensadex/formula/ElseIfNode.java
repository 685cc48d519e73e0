/*
 * Renders an elseif branch. If matched is already set, it renders nothing. Otherwise a condition
 * result below 1 records no match, and any other result records a match and renders the children
 * in order.
 */
package cn.fensadex.formula;

import java.util.ArrayList;

import org.json.JSONObject;

class ElseIfNode extends ConditionNode
{
	final Template template;
	
	ElseIfNode(final Template template) {
		super(template);
		this.template = template;
	}
	
	@Override
	public void render(final JSONObject rootVars, final StringBuilder destStr) {
		if (this.matched) {
			return;
		}
		if (this.evaluate(rootVars) < 1) {
			this.setMatched(false);
			return;
		}
		this.setMatched(true);
		for (final Node node : (ArrayList<Node>) this.children) {
			node.render( rootVars, destStr );
		}
	}
}
