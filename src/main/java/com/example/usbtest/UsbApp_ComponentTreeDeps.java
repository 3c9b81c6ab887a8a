/*
 * Declares an empty final class with no fields or methods.
 */
package com.example.usbtest;

public final class UsbApp_ComponentTreeDeps {
}
