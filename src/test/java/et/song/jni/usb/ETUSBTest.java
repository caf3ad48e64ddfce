package et.song.jni.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import usb.StandInUsbDeviceConnection;
import usb.StandInUsbManager;

@RunWith(RobolectricTestRunner.class)
public class ETUSBTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each IFinish result in arrival order, so tests check both the values and the number of
     * callbacks.
     */
    private final List<Integer> results = new ArrayList<>();

    /**
     * Plugs a granted device in and opens it, and plugIn's reset leaves only this device's setup
     * in the control log.
     */
    private ETUSB opened(int vendorId, int productId) throws Exception {
        StandInUsbManager.plugIn("/dev/bus/usb/001/002", vendorId, productId, true);
        ETUSB usb = new ETUSB(context);
        usb.open(results::add);
        return usb;
    }

    /**
     * The buffer holds 16, so length must be at most 16; a negative count is clamped because
     * copyOf rejects it.
     */
    private byte[] readAll(ETUSB usb, int length) throws Exception {
        byte[] data = new byte[16];
        int n = usb.read(data, length);
        return Arrays.copyOf(data, Math.max(n, 0));
    }

    @Test
    public void withNoSupportedDeviceOpenCallsBackMinusOne() throws Exception {
        assertNull(ETUSB.getDevice(context));
        new ETUSB(context).open(results::add);
        assertEquals(List.of(-1), results);
    }

    @Test
    public void initAsksPermissionForEachSupportedDeviceThatLacksIt() {
        List<UsbDevice> asked = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                asked.add(intent.getParcelableExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE));
            }
        }, new IntentFilter(ETUSB.BROADCAST_USB_PERMISSION), Context.RECEIVER_EXPORTED);
        // One unsupported device, two supported ones lacking permission, and one already granted,
        // which must not be asked about.
        UsbDevice other = StandInUsbManager.plugIn("/dev/bus/usb/001/001", 1234, 29987, false);
        UsbDevice ch340 = StandInUsbManager.plugIn("/dev/bus/usb/001/002", 6790, 29987, false);
        UsbDevice second = StandInUsbManager.plugIn("/dev/bus/usb/001/003", 6531, 4630, false);
        StandInUsbManager.plugIn("/dev/bus/usb/001/004", 6790, 29987, true);

        ETUSB.Init(context);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, asked.size());
        assertTrue(asked.containsAll(List.of(ch340, second)));
        assertFalse(ETUSB.hasPermission(context, other));
    }

    @Test
    public void getDeviceFindsOnlySupportedDevicesAndHasPermissionTellsGranted() {
        StandInUsbManager.plugIn("/dev/bus/usb/001/001", 6531, 1234, true);
        StandInUsbManager.plugIn("/dev/bus/usb/001/004", 1234, 29987, true);
        // Sharing one id with a supported pair is not enough: both granted devices here do, yet
        // getDevice gives null.
        assertNull(ETUSB.getDevice(context));

        UsbDevice second = StandInUsbManager.plugIn("/dev/bus/usb/001/002", 6531, 4630, false);
        assertEquals(second, ETUSB.getDevice(context));
        assertFalse(ETUSB.hasPermission(context, second));

        UsbDevice ch340 = StandInUsbManager.plugIn("/dev/bus/usb/001/003", 6790, 29987, true);
        assertTrue(ETUSB.hasPermission(context, ch340));
    }

    @Test
    public void newETUSBAsksPermissionForTheDeviceItFound() {
        UsbDevice ch340 = StandInUsbManager.plugIn("/dev/bus/usb/001/002", 6790, 29987, false);
        new ETUSB(context);
        assertTrue(ETUSB.hasPermission(context, ch340));
    }

    @Test
    public void openSetsUpEachDeviceAndCallsBackOnce() throws Exception {
        ETUSB usb = opened(6790, 29987);
        assertEquals(List.of(0), results);
        // Opening the 6790/29987 device logs eight control transfers, and the first must be
        // exactly these four values.
        assertEquals(8, StandInUsbDeviceConnection.controls.size());
        assertArrayEquals(new int[] {64, 161, 50076, 39051}, StandInUsbDeviceConnection.controls.get(0));

        // Reopening an open instance calls back 0 again but sends no more control transfers.
        usb.open(results::add);
        assertEquals(List.of(0, 0), results);
        assertEquals(8, StandInUsbDeviceConnection.controls.size());

        results.clear();
        // A fresh plugIn resets the log, and the 6531/4630 device then opens with no control
        // transfers.
        opened(6531, 4630);
        assertEquals(List.of(0), results);
        assertTrue(StandInUsbDeviceConnection.controls.isEmpty());
    }

    @Test
    public void ch340WithNoAnswerToTheProbeFallsBackTo115200() throws Exception {
        StandInUsbManager.plugIn("/dev/bus/usb/001/002", 6790, 29987, true);
        // Set after plugIn, whose reset rewires RX; with RX unwired, the probe's echo never
        // arrives.
        StandInUsbDeviceConnection.rxConnected = false;
        new ETUSB(context).open(results::add);

        assertEquals(List.of(0), results);
        // Eleven fallback transfers follow the eight of setup, starting with the values checked
        // next.
        assertEquals(8 + 11, StandInUsbDeviceConnection.controls.size());
        assertArrayEquals(new int[] {64, 161, 49820, 45745}, StandInUsbDeviceConnection.controls.get(8));
    }

    @Test
    public void writeAppendsTheTrailerOrSendsTheFixedFrames() throws Exception {
        StandInUsbManager.plugIn("/dev/bus/usb/001/002", 6531, 4630, true);
        ETUSB usb = new ETUSB(context);
        assertEquals(-1, usb.write(new byte[] {1, 2, 3}, 3));
        usb.open(results::add);

        // Only length bytes go out, so the 4 is dropped, then 0x56 0x78 are appended, giving 5 in
        // all.
        assertEquals(5, usb.write(new byte[] {1, 2, 3, 4}, 3));
        assertArrayEquals(new byte[] {1, 2, 3, 0x56, 0x78}, readAll(usb, 16));
        // These inputs are not sent as given but replaced by fixed four-byte frames that differ in
        // bytes two and four: 0x35/0x79 against 0x36/0x7A.
        assertEquals(4, usb.write(new byte[] {0x30, 0x10, 0x40, 9}, 4));
        assertArrayEquals(new byte[] {0x12, 0x35, 0x56, 0x79}, readAll(usb, 16));
        assertEquals(4, usb.write(new byte[] {0x30, 0x20, 0x50}, 3));
        assertArrayEquals(new byte[] {0x12, 0x36, 0x56, 0x7A}, readAll(usb, 16));
    }

    @Test
    public void readReturnsUpToLengthOfWhatTheDeviceSent() throws Exception {
        StandInUsbManager.plugIn("/dev/bus/usb/001/002", 6531, 4630, true);
        ETUSB usb = new ETUSB(context);
        assertEquals(-1, usb.read(new byte[4], 4));
        usb.open(results::add);

        usb.write(new byte[] {7, 8, 9}, 3);
        // Unread bytes stay queued: a length of 2 takes 7 and 8, and the next read gets 9 plus the
        // trailer.
        assertArrayEquals(new byte[] {7, 8}, readAll(usb, 2));
        assertArrayEquals(new byte[] {9, 0x56, 0x78}, readAll(usb, 16));
        assertTrue(usb.read(new byte[4], 4) < 0);
    }

    @Test
    public void closeEndsTheInstance() throws Exception {
        ETUSB usb = opened(6790, 29987);
        usb.close();
        // A second close must not throw, and afterwards write gives -1 and a new open calls back
        // -1.
        usb.close();
        assertEquals(-1, usb.write(new byte[] {1, 2, 3}, 3));

        usb.open(results::add);
        assertEquals(List.of(0, -1), results);
    }
}
