/*
 * Fills the usbReceiver and usbServiceImpl fields of a MainActivity1 instance under Dagger's
 * MembersInjector contract. Both providers are stored at construction, and injectMembers takes one
 * value from each, receiver first and then service, and passes them to the static setters. The
 * setters write the activity's fields directly, so those fields cannot be private.
 */
package com.example.usbtest;

import com.garvimex.eclerk_pharma.data.source.usb.UsbServiceImpl;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
  "unchecked",
  "rawtypes",
  "KotlinInternal",
  "KotlinInternalInJava"
})
public final class MainActivity1_MembersInjector implements MembersInjector<MainActivity1> {
  private final Provider<UsbBroadcastReceiver> usbReceiverProvider;

  private final Provider<UsbServiceImpl> usbServiceImplProvider;

  public MainActivity1_MembersInjector(Provider<UsbBroadcastReceiver> usbReceiverProvider,
      Provider<UsbServiceImpl> usbServiceImplProvider) {
    this.usbReceiverProvider = usbReceiverProvider;
    this.usbServiceImplProvider = usbServiceImplProvider;
  }

  public static MembersInjector<MainActivity1> create(
      Provider<UsbBroadcastReceiver> usbReceiverProvider,
      Provider<UsbServiceImpl> usbServiceImplProvider) {
    return new MainActivity1_MembersInjector(usbReceiverProvider, usbServiceImplProvider);
  }

  @Override
  public void injectMembers(MainActivity1 instance) {
    // Each get() call may return a new object or a shared one, depending on how the provider is
    // scoped.
    injectUsbReceiver(instance, usbReceiverProvider.get());
    injectUsbServiceImpl(instance, usbServiceImplProvider.get());
  }

  public static void injectUsbReceiver(MainActivity1 instance, UsbBroadcastReceiver usbReceiver) {
    instance.usbReceiver = usbReceiver;
  }

  public static void injectUsbServiceImpl(MainActivity1 instance, UsbServiceImpl usbServiceImpl) {
    instance.usbServiceImpl = usbServiceImpl;
  }
}
