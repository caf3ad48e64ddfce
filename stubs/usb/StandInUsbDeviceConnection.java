/*
 * A stand-in for the USB device: the device's end of a connection to a CH340 whose TX is wired
 * to its RX. Bulk OUT bytes wait in order for bulk IN transfers; control transfers are logged.
 */
package usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

@Implements(UsbDeviceConnection.class)
public class StandInUsbDeviceConnection extends ShadowUsbDeviceConnection {

    private static final ArrayDeque<Byte> line = new ArrayDeque<>();
    /** Each control transfer as {request type, request, value, index}, in order. */
    public static final List<int[]> controls = new ArrayList<>();
    /** false leaves RX unconnected, so nothing comes back. */
    public static boolean rxConnected;

    /** A fresh line, log and wiring, for a device just plugged in. */
    static void reset() {
        line.clear();
        controls.clear();
        rxConnected = true;
    }

    /**
     * Unlike the real connection, nothing reaches a device: the request is logged, the buffer and
     * timeout are ignored, and length is returned.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout) {
        controls.add(new int[] {requestType, request, value, index});
        return length;
    }

    /**
     * An IN transfer on an empty line returns -1 at once instead of waiting out the timeout.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            for (int i = 0; rxConnected && i < length; i++) {
                line.add(buffer[i]);
            }
            return length;
        }
        if (line.isEmpty()) {
            return -1;
        }
        int n = 0;
        while (n < length && !line.isEmpty()) {
            buffer[n++] = line.poll();
        }
        return n;
    }
}
