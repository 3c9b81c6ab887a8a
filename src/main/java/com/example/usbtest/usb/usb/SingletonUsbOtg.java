/*
 * Process-wide holder of the picked tree URI, which OTGUtil reads for every otg path.
 */
package com.example.usbtest.usb.usb;

import android.net.Uri;

/**
 * Holds the tree URI picked through Android's document picker, which the OTG paths ("otg:/...")
 * are read from.
 */
public class SingletonUsbOtg {
  private static SingletonUsbOtg instance;

  /**
   * Stays null until setUsbOtgRoot is called, and OTGUtil then finds no documents.
   */
  private Uri usbOtgRoot;

  public static synchronized SingletonUsbOtg getInstance() {
    if (instance == null) {
      instance = new SingletonUsbOtg();
    }
    return instance;
  }

  public Uri getUsbOtgRoot() {
    return usbOtgRoot;
  }

  public void setUsbOtgRoot(Uri usbOtgRoot) {
    this.usbOtgRoot = usbOtgRoot;
  }
}
