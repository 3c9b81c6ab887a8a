package com.example.usbtest

/**
 * Default lambda for `items` that maps every item to null.
 */
object ItemsDefaultKey : (Any?) -> Any? {

    /**
     * A null key lets each item fall back to its position as its key.
     */
    override fun invoke(item: Any?) = null
}
