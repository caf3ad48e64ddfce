import android.content.Context;

import et.song.jni.usb.ETUSB;
import et.song.tool.ETTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usb.StandInUsbManager;

/** What an app does with ETUSB, here on the CH340 stand-in from stubs/ (TX wired to RX). */
@RunWith(RobolectricTestRunner.class)
public class UsbExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInUsbManager.plugIn("/dev/bus/usb/001/002", 6790, 29987, false);

        ETUSB.Init(context);
        ETUSB usb = new ETUSB(context);
        usb.open(result -> System.out.println("open: " + result));

        byte[] command = {0x01, 0x02, 0x03};
        System.out.println("write: " + usb.write(command, command.length));

        byte[] reply = new byte[64];
        int n = usb.read(reply, reply.length);
        // The Math.max(n, 0) keeps copyOf from failing when read reports a negative count.
        System.out.println("read: " + n + " bytes "
                + ETTool.BytesToHexString(java.util.Arrays.copyOf(reply, Math.max(n, 0))));
        usb.close();
    }
}
