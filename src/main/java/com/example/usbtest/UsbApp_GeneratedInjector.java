package com.example.usbtest;

// Hilt injector for UsbApp, implemented by the generated singleton component.
public interface UsbApp_GeneratedInjector {
  /**
   * SingletonC implements this, so UsbApp's fields come from the root component.
   */
  void injectUsbApp(UsbApp app);
}
