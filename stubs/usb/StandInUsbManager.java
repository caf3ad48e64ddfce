/*
 * A stand-in for the USB device: no machine here has the CH340 or the 6531/4630 device.
 * plugIn attaches a device built as a CH340 is, and requestPermission answers the system's
 * permission dialog with "allow".
 */
package usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {

    /** Plugs a device in: interface 0 holds bulk IN 0x82, bulk OUT 0x02 and interrupt IN 0x81. */
    public static UsbDevice plugIn(String name, int vendorId, int productId, boolean granted) {
        UsbInterface intf = new UsbInterface(0, 0, "", UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
        intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 49);
        config.setInterfaces(new UsbInterface[] {intf});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId,
                UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0, "", "", "1.0",
                new UsbConfiguration[] {config}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        StandInUsbDeviceConnection.reset();
        UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        grantPermission(device);
        Context context = RuntimeEnvironment.getApplication();
        try {
            pi.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
