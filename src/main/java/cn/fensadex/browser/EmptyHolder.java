/*
 * Declares no fields or methods and has no behaviour of its own.
 */
package cn.fensadex.browser;

class EmptyHolder {
}
