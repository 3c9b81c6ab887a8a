/*
 * Builds UsbBroadcastReceiver objects for Dagger, giving each one a UsbServiceImpl taken from the
 * stored provider. get() asks that provider for a service on every call and builds a new receiver
 * through newInstance, so this factory keeps no receiver of its own. Callers that already hold a
 * service can call newInstance directly.
 */
package com.example.usbtest;

import com.garvimex.eclerk_pharma.data.source.usb.UsbServiceImpl;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class UsbBroadcastReceiver_Factory implements Factory<UsbBroadcastReceiver> {
  private final Provider<UsbServiceImpl> usbServiceImplProvider;

  public UsbBroadcastReceiver_Factory(Provider<UsbServiceImpl> usbServiceImplProvider) {
    this.usbServiceImplProvider = usbServiceImplProvider;
  }

  @Override
  public UsbBroadcastReceiver get() {
    return newInstance(usbServiceImplProvider.get());
  }

  public static UsbBroadcastReceiver_Factory create(Provider<UsbServiceImpl> usbServiceImplProvider) {
    return new UsbBroadcastReceiver_Factory(usbServiceImplProvider);
  }

  public static UsbBroadcastReceiver newInstance(UsbServiceImpl usbServiceImpl) {
    return new UsbBroadcastReceiver(usbServiceImpl);
  }
}
