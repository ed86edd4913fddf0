/*
 * Maps an index to the key computed for the item at that index.
 */
package net.taltenor.softethervpnclient

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
