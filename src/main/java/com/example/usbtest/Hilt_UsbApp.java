/*
 * Base application that builds the app-wide Dagger component and injects the UsbApp instance. The
 * ApplicationComponentManager builds the component on first request, from a supplier that gives
 * the application context to the builder. onCreate injects before calling super, so injected
 * fields are ready for the rest of startup.
 */
package com.example.usbtest;

import android.app.Application;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/** Written by hand (no Hilt Gradle plugin here): what Hilt would generate as the base class of @HiltAndroidApp UsbApp. */
public abstract class Hilt_UsbApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager =
      new ApplicationComponentManager(new ComponentSupplier() {
        @Override public Object get() {
          return DaggerUsbApp_HiltComponents_SingletonC.builder()
              .applicationContextModule(new ApplicationContextModule(Hilt_UsbApp.this))
              .build();
        }
      });

  @Override public final ApplicationComponentManager componentManager() { return componentManager; }

  @Override public final Object generatedComponent() { return componentManager().generatedComponent(); }

  @Override public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // The flag turns a repeated call into a no-op, so fields are injected once per application
    // instance.
    if (!injected) {
      injected = true;
      ((UsbApp_GeneratedInjector) generatedComponent()).injectUsbApp(UnsafeCasts.<UsbApp>unsafeCast(this));
    }
  }
}
