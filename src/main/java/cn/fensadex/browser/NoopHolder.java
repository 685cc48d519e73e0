/*
 * Empty class with no fields, methods or constructor of its own.
 */
package cn.fensadex.browser;

class NoopHolder
{
}
