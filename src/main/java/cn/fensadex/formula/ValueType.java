/*
 * Lists seven value kinds, each with an ordinal fixed by its position.
 */
package cn.fensadex.formula;

enum ValueType
{
	T_BOOL, 
	T_INT32, 
	T_DOUBLE, 
	T_POINTER, 
	T_OBJECT, 
	T_STRING, 
	T_VARIANT;
}
