/*
 * Supplies template source text by name for Template.render to parse.
 */
package cn.fensadex.formula;

public interface TemplateLoader
{
	String loadTemplate(final String name);
}
