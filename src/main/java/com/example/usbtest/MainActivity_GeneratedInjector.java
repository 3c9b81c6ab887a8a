package com.example.usbtest;

// Hilt injector for MainActivity, implemented by the generated activity component.
public interface MainActivity_GeneratedInjector {
  /**
   * ActivityC implements this, so MainActivity's injected fields come from the activity component.
   */
  void injectMainActivity(MainActivity activity);
}
