package com.example.usbtest

/**
 * Take Key from items
 */
class ItemsKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {

    /**
     * The index must be within items; otherwise items[index] throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
