/*
 * Drives one of two USB serial adapters through Android's USB host API behind the ITg interface.
 * The constructor picks the first attached device that matches either vendor/product pair and asks
 * for permission if it is missing. open then claims interface 0 and records its bulk and interrupt
 * endpoints. For the ch340 it also sends a vendor control sequence for 57600, falling back to
 * 115200 when a probe exchange fails. read and write move bytes over the bulk endpoints of the
 * shared connection, and close releases it; both transfer calls return -1 until open has
 * succeeded.
 */
package et.song.jni.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import et.song.tg.face.IFinish;
import et.song.tg.face.ITg;
import et.song.tool.ETTool;

import java.util.HashMap;
import java.util.Iterator;

/**
 * @section Name <USB>
 *
 * <p>
 *     Android OTG USB
 *     VID = 6790 PID = 29987 ch340
 * </p>
 */
public final class ETUSB implements ITg{

    static{
        // The library loads when the class is first initialized, so a missing library makes class
        // loading fail rather than a later call.
        System.loadLibrary("et_jni_usb");
    }

    private static native int USBCheck(int index, long baudrate);

    /** 权限标识符 **/
    public static final String BROADCAST_USB_PERMISSION = "com.android.hardware.USB_PERMISSION";
    /** 发送数据 **/
    public static final String BROADCAST_SEND_USB_DATA  = "et.song.broadcast.send.usb.data";
    /** 读取返回数据 **/
    public static final String BROADCAST_RECV_USB_DATA  = "et.song.broadcast.recv.usb.data";
    /** USB设备插入 **/
    public static final String BROADCAST_INPUT_USB_DEVICE  = "et.song.broadcast.input.usb.device";
    /** USB设备移除 **/
    public static final String BROADCAST_OUTPUT_USB_DEVICE  = "et.song.broadcast.output.usb.device";

    private Context mContext;

    /** USB设备管理 **/
    private UsbManager mUsbManager;
    /**
     * Cleared by usb_close, after which usb_open on this instance sees null and reports failure,
     * so a new ETUSB is needed to reopen.
     */
    private UsbDevice  mUsbDevice;
    /**
     * Non-null only between a successful open and close; isConnected, read and write decide on
     * this field alone.
     */
    private UsbDeviceConnection mConnection;

    /** USB设备接口 **/
    private UsbInterface intf;
    /** USB端点 **/
    private UsbEndpoint mEPIntIn;
    private UsbEndpoint mEPIntOut;
    /**
     * Each endpoint field takes the last matching endpoint on interface 0 and keeps its earlier
     * value if a later scan finds none of that kind.
     */
    private UsbEndpoint mEPBulkIn;
    private UsbEndpoint mEPBulkOut;

    /**
     * @param context 上下文
     * @brief 注册USB广播授权
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    public static void Init(Context context){
        // Unlike getDevice, this walks every attached device and asks permission for each one
        // matching either pair, not just the first.
        PendingIntent _permissionIntent = null;
        UsbManager    _manage = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = _manage.getDeviceList();
        UsbDevice _device = null;
        for(Iterator<UsbDevice> iterator = deviceList.values().iterator(); iterator.hasNext();){

            _device = iterator.next();
            if(_device.getProductId() == 29987 && _device.getVendorId() == 6790){ /** ch340 **/
                _permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(BROADCAST_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT);
                // requestPermission returns at once; the user's answer arrives later as a
                // broadcast with the BROADCAST_USB_PERMISSION action.
                if(_manage.hasPermission(_device) != true){ _manage.requestPermission(_device, _permissionIntent); }
            }
            if(_device.getProductId() == 4630 && _device.getVendorId() == 6531){ /** vid 1983**/
                _permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(BROADCAST_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT);
                if(_manage.hasPermission(_device) != true){ _manage.requestPermission(_device, _permissionIntent); }
            }

        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    public ETUSB(Context context){

        mContext   = context;
        // getDevice fetches its own UsbManager, so it does not depend on mUsbManager being set
        // first.
        mUsbDevice = getDevice(context);
        mUsbManager= (UsbManager)mContext.getSystemService(Context.USB_SERVICE);

        /*
         * 目前测试先采用单USB设备，多设备最多只取第一个设备.
         * 如果false 需要申请USB权限
         */
        if(mUsbDevice != null){

            PendingIntent _permissionIntent = PendingIntent.getBroadcast(context,
                    0,
                    new Intent(BROADCAST_USB_PERMISSION),
                    PendingIntent.FLAG_ONE_SHOT);
            if(mUsbManager.hasPermission(mUsbDevice) != true){ mUsbManager.requestPermission(mUsbDevice, _permissionIntent); }
        }

    }

    @Override
    public void close() throws Exception {
        usb_close();
    }

    @Override
    public void ioctl(int opt) throws Exception {

    }

    @SuppressLint("NewApi")
    @Override
    public void open(IFinish finish) throws Exception {

        // When already connected, success is reported without reinitializing, so the existing baud
        // setup and endpoints stay as they are.
        if(!isConnected()){
            // The callback gets -1 for failure and 0 for success.
            if(usb_open() != true) finish.OpenCallbk(-1);
            else finish.OpenCallbk(0);
        }else{ //已经连接
            finish.OpenCallbk(0);
        }

    }

    @SuppressLint("NewApi")
    @Override
    public int read(byte[] data, int length) throws Exception {

        if(mConnection == null){ return -1; }
        int _i = 0;

        // The first log shows the buffer's old contents; the second shows it after the transfer.
        Log.i("USB Read Data", ETTool.BytesToHexString(data));
        // bulkTransfer returns the byte count read or a negative value on error or after the 800
        // ms timeout; bytes past the count keep their old values.
        _i = mConnection.bulkTransfer(mEPBulkIn, data, length, 800);
        Log.i("USB Len", String.valueOf(_i));
        Log.i("USB Read Data", ETTool.BytesToHexString(data));

        return _i;
    }

    @SuppressLint("NewApi")
    @Override
    public int write(byte[] data, int length) throws Exception{

        if(mConnection == null){ return -1; }
        byte[] _data = null;
        int    _i =0;

        Log.i("aaaaaa", "aaaaaaa");
        // data must hold at least three bytes whatever length says, or indexing throws
        // ArrayIndexOutOfBoundsException.
        if(data[0]==0x30 && data[1]==0x10 && data[2]==0x40){
            // These two prefixes replace the whole message with a fixed four-byte frame; the
            // remaining bytes and length are ignored.
            _data = new byte[] {0x12, 0x35, 0x56, 0x79};

        }else if(data[0]==0x30 && data[1]==0x20 && data[2]==0x50){
            _data = new byte[] {0x12, 0x36, 0x56, 0x7A};

        }else{

            // Example: length 3 with {0x01,0x02,0x03} sends {0x01,0x02,0x03,0x56,0x78}, five
            // bytes. length must not exceed data.length or arraycopy throws.
            int _len = length + 2;
            _data = new byte[_len];
            System.arraycopy(data, 0, _data, 0, length);
            _data[_data.length-2] = 0x56;
            _data[_data.length-1] = 0x78;
        }

        // The returned count covers the sent frame, so on full success it is length + 2 (or 4 for
        // the fixed frames), not the caller's length.
        _i = mConnection.bulkTransfer(mEPBulkOut, _data, _data.length, 1000);

        Log.i("USB Write Len", String.valueOf(_i));
        Log.i("USB Write Data", ETTool.BytesToHexString(_data));

        return _i;
    }

    /** USB VID = 6790 PID = 29987
     * @param _baud 波特率
     * @brief 初始化USB ch340
     * @return 是否初始化成功
     */
    @SuppressLint("NewApi")
    private boolean init_340(int _baud){

        // Only interface 0 is used; every endpoint on it is checked by type and then direction.
        intf = mUsbDevice.getInterface(0);
        for(int i=0; i < intf.getEndpointCount(); i++){

            Log.i("ET", "init_340 endpoint num" + i);

            /** Bulk **/
            if(intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){

                if(intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN){
                    Log.i("ET", "init_340 endpoint type bulk in"); mEPBulkIn  = intf.getEndpoint(i);}
                else if(intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT){
                    Log.i("ET", "init_340 endpoint type bulk out"); mEPBulkOut = intf.getEndpoint(i);}

            }
            /** Interrupt **/
            else if(intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT){

                if(intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN){
                    Log.i("ET", "init_340 endpoint type int in"); mEPIntIn  = intf.getEndpoint(i);}
                else if(intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT){
                    Log.i("ET", "init_340 endpoint type int out"); mEPIntOut = intf.getEndpoint(i);}

            }

        }

        // A rerun, as at 115200 after a failed check, first lets go of the connection before it.
        if(mConnection != null){ mConnection.releaseInterface(intf); mConnection.close(); mConnection = null; }

        //open device
        UsbDeviceConnection _connection = mUsbManager.openDevice(mUsbDevice);   if(_connection == null) return false;

        // force=true lets the claim detach a kernel driver bound to the interface. On failure the
        // fresh connection is closed and mConnection stays null.
        if(_connection.claimInterface(intf, true) != true){ _connection.close(); return false; }        //claim interface
        // Stored only after the claim succeeds, so isConnected never sees a half-opened
        // connection.
        mConnection = _connection;

        /* 指令初始化 */
        byte[] _buf = new byte[2];
        // Request types combine the vendor type with a direction; only the IN form lets the device
        // return data into _buf.
        int _vendorOut = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
        int _vendorIn  = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN;
        // Only 115200 and 57600 have a setup sequence. Any other rate sends nothing and still
        // returns true. Vendor requests out only send; vendor requests in read 2 bytes into _buf,
        // which is never examined.
        if(_baud == 115200){
            // controlTransfer results are not checked, so a rejected request does not fail init.
            // Each call waits at most 100 ms.
            mConnection.controlTransfer(_vendorOut, 161,  49820, 45745, null, 0, 100);
            mConnection.controlTransfer(_vendorOut, 154,  3884, 54,     null, 0, 100);
            mConnection.controlTransfer(_vendorOut, 164,  223, 0,       null, 0, 100);
            mConnection.controlTransfer(_vendorOut, 164,  159, 0,       null, 0, 100);
            mConnection.controlTransfer(_vendorIn,  149,  1798, 0,      _buf, 2, 100);
            mConnection.controlTransfer(_vendorOut, 154,  10023, 0,     null, 0, 100);
            mConnection.controlTransfer(_vendorOut, 154,  4882, 52355,  null, 0, 100);
            mConnection.controlTransfer(_vendorOut, 154,  3884, 2,      null, 0, 100);
            mConnection.controlTransfer(_vendorOut, 154,  9496, 195,    null, 0, 100);
            mConnection.controlTransfer(_vendorIn,  149,  1798, 0,      _buf, 2, 100);
            mConnection.controlTransfer(_vendorOut, 154,  10023,0,      null, 0, 100);
        }else if(_baud == 57600){
            mConnection.controlTransfer(_vendorOut, 161, 50076, 39051, null, 0, 100);
            mConnection.controlTransfer(_vendorOut, 154, 3884,  7,     null, 0, 100);
            mConnection.controlTransfer(_vendorOut, 164, 223,   0,     null, 0, 100);
            mConnection.controlTransfer(_vendorOut, 164, 159,   0,     null, 0, 100);
            mConnection.controlTransfer(_vendorIn,  149, 1798,  0,     _buf, 2, 100);
            mConnection.controlTransfer(_vendorOut, 154, 10023, 0,     null, 0, 100);
            mConnection.controlTransfer(_vendorIn,  149, 1798,  0,     _buf, 2, 100);
            mConnection.controlTransfer(_vendorOut, 154, 10023, 0,     null, 0, 100);
        }

        // true means the interface was claimed, not that the device accepted the setup requests.
        return true;
    }

    /**
     * @return 是否成功
     * @brief 初始化USB (VID=1983 PID=1216)
     */
    @SuppressLint("NewApi")
    private boolean init_usb(){

        // No vendor setup is sent for this device; only the endpoints are found and the interface
        // is claimed.
        intf = mUsbDevice.getInterface(0);
        for(int i=0; i < intf.getEndpointCount(); i++){

            Log.i("ET", "init_usb endpoint num" + i);

            /** Bulk **/
            if(intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){

                if(intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN){
                    Log.i("ET", "init_usb endpoint type bulk in"); mEPBulkIn  = intf.getEndpoint(i);}
                else if(intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT){
                    Log.i("ET", "init_usb endpoint type bulk out"); mEPBulkOut = intf.getEndpoint(i);}

            }
            else if(intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT){

                if(intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN){
                    Log.i("ET", "init_usb endpoint type int in"); mEPIntIn  = intf.getEndpoint(i);}
                else if(intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT){
                    Log.i("ET", "init_usb endpoint type int out"); mEPIntOut = intf.getEndpoint(i);}
            }

        }

        // Reached only from open while mConnection is null, so no earlier connection is held here.
        UsbDeviceConnection _connection = mUsbManager.openDevice(mUsbDevice);
        if(_connection == null) { return false; }
        /**
         * 打开USB Device设备，独占其接口，
         * 之后使用bulkTransfer()来收发数据。
         */

        if(_connection.claimInterface(intf, true) != true){ _connection.close(); return false; }        //claim interface
        mConnection = _connection;

        return true;
    }

    /**
     * @return 是否成功
     * @brief 联通测试
     */
    @SuppressLint("NewApi")
    private boolean Check(){

        // Probe: writes a fixed four-byte frame, then waits up to 200 ms for a single byte back.
        byte data[] = new byte[] { 0x12, 0x35, 0x56, 0x77};
        // The write result is ignored; only the read decides the outcome.
        mConnection.bulkTransfer(mEPBulkOut, data, data.length, 200);

        byte indata[] = new byte[1];
        int  n = mConnection.bulkTransfer(mEPBulkIn,  indata, 1, 200);
        // Any non-negative count, zero included, counts as success; an error or timeout gives a
        // negative count.
        if(n < 0){ return false; }

        return true;
    }

    /** 打开USB设备
     * @return 是否成功
     * @brief 打开
     */
    @SuppressLint("NewApi")
    private boolean usb_open() throws Exception{

        Log.i("ET-USB", "usb_open()-1");

        if(mUsbDevice == null){ Log.i("ET-USB", "Device = null"); return false; }

        /* ch340 init */
        if(mUsbDevice.getProductId() == 29987 && mUsbDevice.getVendorId() == 6790){

            // 57600 is tried first. close() on failure goes to usb_close, which releases any
            // connection that init_340 stored.
            if(init_340(57600) != true){ close(); return false; }

            if(Check() != true){
                // The rerun rescans endpoints and reopens the device. Its result is not probed
                // again, so true follows once the interface is claimed.
                if(init_340(115200) != true){ close(); return false; }
            }

            return true;
        }

        /* 1983 no ch340 */
        else if(mUsbDevice.getProductId() == 4630 && mUsbDevice.getVendorId() == 6531){

            Log.i("ET-USB", "VID=1983 PID=1216");
            // close() here clears mUsbDevice only if init_usb had stored a connection.
            if(init_usb() != true){ Log.i("ET-USB", "VID=1983 PID=1216 Close"); close(); return false; }
            Log.i("ET-USB", "VID=1983 PID=1216 Open");
            return true;

        }

        // A device matching neither pair yields false without opening a connection.
        return false;
    }

    /** 关闭USB设备
     * @brief 关闭
     */
    @SuppressLint("NewApi")
    private void usb_close(){

        // With no connection, nothing is cleared, so a close before open leaves mUsbDevice in
        // place.
        if(mConnection != null){

            // The interface is released before the connection closes; intf itself stays set.
            mConnection.releaseInterface(intf);
            mConnection.close();
            mConnection = null;

            mUsbDevice = null;
            mEPIntIn = null;
            mEPIntOut= null;

            mEPBulkIn = null;
            mEPBulkOut= null;
        }

    }

    /**
     * Connection state is derived from mConnection only, with no check that the device is still
     * attached.
     */
    private boolean isConnected(){
        if(mConnection != null) return true;
        return false;
    }

    @SuppressLint("NewApi")
    public static UsbDevice getDevice(Context context){

        UsbManager _manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = _manager.getDeviceList();
        UsbDevice _device = null;

        for(Iterator<UsbDevice> iterator = deviceList.values().iterator(); iterator.hasNext();){

            _device = iterator.next();
            // HashMap iteration order is unspecified, so with both adapters attached either one
            // may be returned.
            if(_device.getProductId() == 29987 && _device.getVendorId() == 6790){ return _device; }
            if(_device.getProductId() == 4630 && _device.getVendorId() == 6531){ return _device; }
        }

        return null;
    }

    @SuppressLint("NewApi")
    public static boolean hasPermission(Context context, UsbDevice device){

        UsbManager _manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        // Reports the current grant only; it never requests permission.
        return _manager.hasPermission(device);
    }

}
