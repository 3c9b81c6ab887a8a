/*
 * Holds one public constant, _all, fixed at zero, and nothing else.
 */
package com.example.usbtest;

public class BR {
  public static final int _all = 0;
}
