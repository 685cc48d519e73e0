/*
 * Renders an else branch's children only while matched is false, and accepts any tag attributes.
 * setParentCondition always refuses, so Template's parser returns null when an else or elseif is
 * attached to this node.
 */
package cn.fensadex.formula;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class ElseNode extends ConditionNode
{
	final Template template;
	
	ElseNode(final Template template) {
		super(template);
		this.template = template;
	}
	
	@Override
	public void render(final JSONObject rootVars, final StringBuilder destStr) {
		if (!this.matched) {
			for (final Node node : (ArrayList<Node>) this.children) {
				node.render( rootVars, destStr );
			}
		}
	}
	
	@Override
	public boolean setParentCondition(final ConditionNode parentNode) {
		return false;
	}
	
	@Override
	public boolean configure(final Map tagVariables) {
		return true;
	}
}
