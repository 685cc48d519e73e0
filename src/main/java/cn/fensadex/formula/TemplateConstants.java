/*
 * Declares an empty package-private class with no members.
 */
package cn.fensadex.formula;

class TemplateConstants
{
}
