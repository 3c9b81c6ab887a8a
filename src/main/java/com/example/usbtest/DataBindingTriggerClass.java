/*
 * Declares an empty public class with no fields or methods.
 */
package com.example.usbtest;

public class DataBindingTriggerClass {
}
