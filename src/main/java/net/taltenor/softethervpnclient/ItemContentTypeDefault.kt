/*
 * A function object that returns null for any item passed to it.
 */
package net.taltenor.softethervpnclient

private object ItemContentTypeDefault : Function1<Any?, Any?> { override fun invoke(item: Any?): Any? = null }
