package com.example.usbtest;

// Hilt injector for HomeActivity, implemented by the generated activity component.
public interface HomeActivity_GeneratedInjector {
  /**
   * ActivityC implements this, so HomeActivity's injected fields come from the activity component.
   */
  void injectHomeActivity(MainActivity activity);
}
