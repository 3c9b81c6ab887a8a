package com.example.usbtest;

// Hilt injector for MainActivity1, implemented by the generated activity component.
public interface MainActivity1_GeneratedInjector {
  /**
   * ActivityC implements this, so MainActivity1's injected fields come from the activity
   * component.
   */
  void injectMainActivity1(MainActivity1 activity);
}
