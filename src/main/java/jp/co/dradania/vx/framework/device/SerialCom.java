/*
 * Drives one serial port through a DeviceCommon channel, turning each operation into a numbered
 * command sent with open, close or ioctl. Callers must open a port type first, since every
 * transfer and status call checks the open flag and otherwise returns Response.ERR_NOTOPEN.
 * connectCom then sends the line settings and stores the send and receive buffer sizes the device
 * reports. writeData, readData and getEndStatus depend on those sizes, so they only work as meant
 * after a successful connect. Status unpacks the six-byte status block, and StatCallback receives
 * control-line change events once setCallback has registered this object with the channel.
 */
package jp.co.dradania.vx.framework.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Implements DeviceCommonCallback so that setCallback can register this instance with DevCom to
 * receive events.
 */
public class SerialCom implements DeviceCommon.DeviceCommonCallback {

    public static final String DEVICE_HOST_LOCALHOST = "localhost";

    public static final int OPENMODE_COMMON = 0x01;
    public static final int OPENMODE_EXCLUSIVE = 0x02;

    public static final int SERIAL_TYPE_COM1 = 0x01;
    public static final int SERIAL_TYPE_COM2 = 0x02;
    public static final int SERIAL_TYPE_COM3 = 0x03;
    public static final int SERIAL_TYPE_COM4 = 0x04;
    public static final int SERIAL_TYPE_COM5 = 0x05;
    public static final int SERIAL_TYPE_COM6 = 0x06;


    /**
     * Command codes passed as the first argument of DevCom.open, close and ioctl. The numbering
     * skips 10.
     */
    private static final int DEVICE_CMD_OPEN = 1;
    private static final int DEVICE_CMD_CLOSE = 2;
    private static final int DEVICE_CMD_CONNECT = 3;
    private static final int DEVICE_CMD_DISCONNECT = 4;
    private static final int DEVICE_CMD_WRITE = 5;
    private static final int DEVICE_CMD_READ = 6;
    private static final int DEVICE_CMD_STATUS = 7;
    private static final int DEVICE_CMD_ENDSTATUS = 8;
    private static final int DEVICE_CMD_COM_SETCONTROL = 9;
    private static final int DEVICE_CMD_COM_SETEVENTCONTROL = 11;



    /**
     * connectCom accepts only the codes 0x01 to 0x05. The 0x80-range codes make it return -1
     * without contacting the device.
     */
    public static final int SERIAL_BAUDRATE_2400 = 0x01;
    public static final int SERIAL_BAUDRATE_4800 = 0x02;
    public static final int SERIAL_BAUDRATE_9600 = 0x03;
    public static final int SERIAL_BAUDRATE_19200 = 0x04;
    public static final int SERIAL_BAUDRATE_115000 = 0x05;
    public static final int SERIAL_BAUDRATE_1200 = 0x80;
    public static final int SERIAL_BAUDRATE_14400 = 0x81;
    public static final int SERIAL_BAUDRATE_38400 = 0x82;

    public static final int SERIAL_BITLEN_7 = 7;
    public static final int SERIAL_BITLEN_8 = 8;

    public static final int SERIAL_PARITY_NON = 0x00;
    public static final int SERIAL_PARITY_EVEN = 0x01;
    public static final int SERIAL_PARITY_ODD = 0x02;

    public static final int SERIAL_STOP_1 = 0x00;
    public static final int SERIAL_STOP_2 = 0x01;
    public static final int SERIAL_STOP_15 = 0x02;

    public static final int SERIAL_FLOW_NON = 0x00;
    public static final int SERIAL_FLOW_XONOFF = 0x01;
    public static final int SERIAL_FLOW_RSCS = 0x02;

    /**
     * Bit flags in the same positions as byte 4 decoded by Status.setStatus. setControl keeps only
     * the DTR and RTS bits.
     */
    public static final int SERIAL_IO_NON = 0;
    public static final int SERIAL_IO_DTR = 1;
    public static final int SERIAL_IO_DSR = 2;
    public static final int SERIAL_IO_CTS = 4;
    public static final int SERIAL_IO_RTS = 8;

    /**
     * These carry the same codes as the SERIAL_BAUDRATE_* constants, so either set can be passed
     * to connectCom.
     */
    public static final int SERIAL_BOUDRATE_2400 = 0x01;
    public static final int SERIAL_BOUDRATE_4800 = 0x02;
    public static final int SERIAL_BOUDRATE_9600 = 0x03;
    public static final int SERIAL_BOUDRATE_19200 = 0x04;
    public static final int SERIAL_BOUDRATE_115000 = 0x05;
    public static final int SERIAL_BOUDRATE_1200 = 0x80;
    public static final int SERIAL_BOUDRATE_14400 = 0x81;
    public static final int SERIAL_BOUDRATE_38400 = 0x82;

    private static final int SERIAL_BUFFLEN_1280 = 1280;
    private static final int SERIAL_BUFFLEN_256 = 256;


    /**
     * DevComFlag is 1 after a successful open and 0 after construction or a successful close.
     * Every device operation tests it before calling DevCom.
     */
    private int DevComFlag;
    private int comNo;

    /**
     * Filled from the connectCom reply and zeroed by disconnectCom. writeData rejects lengths
     * above sendBuffSize, readData sizes its reply buffer by recvBuffSize, and getEndStatus treats
     * free space equal to sendBuffSize as drained.
     */
    private int sendBuffSize = 0;
    private int recvBuffSize = 0;

    /**
     * Largest payload sent in a single write ioctl. writeData splits longer data into chunks of
     * this size.
     */
    private int MAX_WRITEDATA_LEN = 1500;


    private DeviceCommon  DevCom = new DeviceCommon();


    public SerialCom()
    {
        cominit();
    }

    /**
     * Marks the port as not open. Both the constructor and a successful close use it.
     */
    private int cominit()
    {
        DevComFlag = 0;
        comNo = 0;

        return 0;
    }

    /**
     * Returns the ioctl or registration result, or 0 when DevCom is null. A non-null cb sends
     * event-control byte 1 and registers this object, while null sends byte 0 and clears the
     * registration.
     */
    public int setCallback(StatCallback cb)
    {
        int res = 0;
        byte [] cmdData;
        byte [] resData;

        // The callback is stored before the ioctl, so it stays set even when enabling fails.
        // onDeviceCommonEvent checks it for null.
        mStCB = cb;

        if(DevCom != null)
        {
            if(cb != null){
                cmdData = new byte[1];
                cmdData[0] = 1;
                resData = new byte[4];

                res = DevCom.ioctl(DEVICE_CMD_COM_SETEVENTCONTROL, cmdData, cmdData.length, resData);
                if(res == Response.SUCCESS)
                {
                    res = DevCom.setEventCallback(this);
                }
            }
            else
            {
                cmdData = new byte[1];
                cmdData[0] = 0;
                resData = new byte[4];

                res = DevCom.ioctl(DEVICE_CMD_COM_SETEVENTCONTROL, cmdData, cmdData.length, resData);
                if(res == Response.SUCCESS)
                {
                    res = DevCom.setEventCallback(null);
                }
            }
        }

        return res;
    }


    /**
     * Forwards only the first byte of the event payload, copied into a new one-byte array, to the
     * registered StatCallback.
     */
    @Override
    public void onDeviceCommonEvent(DeviceCommon dc, byte[] res) {

        if(mStCB != null)
        {
            byte [] arg = new byte[1];
            arg[0] = res[0];

            mStCB.onChangeControl(arg);
        }

    }


    /**
     * Any type other than COM1 to COM6 returns -1, which equals Response.ERR_PARAMETER, without
     * calling DevCom.
     */
    public int open(int type, int mode, String hostname)
    {
        int response;
        int cmd;

        switch (type) {
            case SERIAL_TYPE_COM1:
            case SERIAL_TYPE_COM2:
            case SERIAL_TYPE_COM3:
            case SERIAL_TYPE_COM4:
            case SERIAL_TYPE_COM5:
            case SERIAL_TYPE_COM6:
                cmd = DEVICE_CMD_OPEN;

                // Only a SUCCESS result records the port number and sets the open flag. On any
                // other result the state is left unchanged.
                response = DevCom.open(cmd, 10, 5, type, mode, hostname);
                if(response == Response.SUCCESS)
                {
                    comNo = type;
                    DevComFlag = 1;
                }
                break;

            default:
                response = -1;
                break;
        }

        return response;
    }


    public int close()
    {
        int response;

        if(DevComFlag == 0)
        {
            response=Response.ERR_NOTOPEN;
        }
        else
        {
            response = DevCom.close(DEVICE_CMD_CLOSE);
            if(response == Response.SUCCESS)
            {
                // Clears the open flag so later calls return ERR_NOTOPEN. sendBuffSize and
                // recvBuffSize keep their last values.
                cominit();
            }
        }

        return response;
    }


    public int connectCom( int baudRate, int bitLen, int parityBit, int stopBit, int flowControl )
    {
        // Stays -1 for any rejected argument, so a bad setting returns early before any ioctl is
        // made.
        int response = -1;

        byte [] cmd;
        byte [] res;

        if(DevComFlag == 0)
        {
            response=Response.ERR_NOTOPEN;
        }
        else
        {
            // The command layout is: bytes 0 and 1 are zero, then baud code, data bits, parity,
            // stop bits and flow control in bytes 2 to 6. Only SERIAL_FLOW_NON and SERIAL_STOP_1
            // or SERIAL_STOP_2 pass the checks below.
            cmd = new byte [64];
            res = new byte [64];

            //IF地点設定
            cmd[0] = 0;
            cmd[1] = 0;

            //通信速度設定
            switch(baudRate)
            {
                case SERIAL_BAUDRATE_2400:
                case SERIAL_BAUDRATE_4800:
                case SERIAL_BAUDRATE_9600:
                case SERIAL_BAUDRATE_19200:
                case SERIAL_BAUDRATE_115000:
                    cmd[2] = (byte)baudRate;
                    break;
                default:
                    return  response;
            }

            //データ長
            switch(bitLen)
            {
                case SERIAL_BITLEN_7:
                case SERIAL_BITLEN_8:
                    cmd[3] = (byte)bitLen;
                    break;
                default:
                    return  response;
            }

            //パリティ
            switch(parityBit)
            {
                case SERIAL_PARITY_NON:
                case SERIAL_PARITY_EVEN:
                case SERIAL_PARITY_ODD:
                    cmd[4] = (byte)parityBit;
                    break;
                default:
                    return  response;
            }

            //ストップB
            switch(stopBit)
            {
                case SERIAL_STOP_1:
                case SERIAL_STOP_2:
                    cmd[5] = (byte)stopBit;
                    break;
                default:
                    return  response;
            }

            //フロー制御
            switch(flowControl)
            {
                case SERIAL_FLOW_NON:
                    cmd[6] = (byte)flowControl;
                    break;

                default:
                    return  response;
            }


            // Only the first 7 bytes of cmd are sent.
            response = DevCom.ioctl(DEVICE_CMD_CONNECT, cmd, 7, res);

            if(response == Response.SUCCESS)
            {
                // The reply starts with two little-endian ints, the send size and then the receive
                // size. For example, bytes 00 05 00 00 give 1280.
                ByteBuffer buf = ByteBuffer.wrap(res);
                buf.order(ByteOrder.LITTLE_ENDIAN);

                sendBuffSize = buf.getInt();
                recvBuffSize = buf.getInt();
            }

        }

        return response;
    }



    public int disconnectCom()
    {
        int response;
        byte [] cmd;
        byte [] res;

        if(DevComFlag == 0)
        {
            response=Response.ERR_NOTOPEN;
        }
        else
        {
            cmd = new byte [64];
            res = new byte [64];

            // The zero length means the command carries no payload. A successful disconnect zeroes
            // both sizes, so writeData then accepts only zero-length writes.
            response = DevCom.ioctl(DEVICE_CMD_DISCONNECT, cmd, 0, res);

            if(response == Response.SUCCESS)
            {
                sendBuffSize = 0;
                recvBuffSize = 0;

                response = Response.SUCCESS;
            }
        }

        return response;
    }



    public int writeData(byte[] data, int dataLen)
    {
        int response = Response.SUCCESS;
        int remainDataLen;
        int sendLen;
        byte [] cmd;
        byte [] res;
        ByteBuffer cmdBuff;

        if(DevComFlag == 0)
        {
            response=Response.ERR_NOTOPEN;
        }
        else
        {
            // Both conditions are preconditions. Because sendBuffSize is 0 before connectCom, only
            // dataLen 0 passes until the port is connected.
            if(data.length < dataLen || dataLen > sendBuffSize)
                {
                    response = Response.ERR_PARAMETER;
                }
                else
                    {
                    remainDataLen = dataLen;
                    cmdBuff = ByteBuffer.wrap(data);
                    res = new byte [64];

                    if (remainDataLen != 0) {

                        // With dataLen 3200 this sends chunks of 1500, 1500 and 200 bytes,
                        // decrementing remainDataLen to 1700, 200 and then 0.
                        while (remainDataLen > 0) {
                            if (remainDataLen > MAX_WRITEDATA_LEN) {
                                sendLen = MAX_WRITEDATA_LEN;
                            } else {
                                sendLen = remainDataLen;
                            }

                            cmd = new byte[sendLen];
                            // The get call advances the buffer position, so each chunk continues
                            // where the previous one ended.
                            cmdBuff = cmdBuff.get(cmd, 0, sendLen);

                            response = DevCom.ioctl(DEVICE_CMD_WRITE, cmd, sendLen, res);
                            // The loop stops on the first failed chunk and returns that error.
                            // Chunks sent before it are not undone.
                            if (response != Response.SUCCESS) {
                                break;
                            }

                            remainDataLen -= sendLen;
                        }
                    } else {
                        // A zero-length write still issues the write command with an empty
                        // payload. getEndStatus uses this on every poll.
                        cmd = new byte[1];
                        response = DevCom.ioctl(DEVICE_CMD_WRITE, cmd, 0, res);
                    }
                }
        }

        return response;
    }



    /**
     * Returns the number of bytes copied into data, or a negative error code.
     */
    public int readData(byte[] data)
    {
        int response;
        int len;
        byte [] cmd;
        byte [] res;


        if(DevComFlag == 0)
        {
            len = Response.ERR_NOTOPEN;
        }
        else
        {
            cmd = new byte [64];
            // The reply buffer holds recvBuffSize bytes, which is the size reported by the last
            // connectCom.
            res = new byte [recvBuffSize];

            response = DevCom.ioctl(DEVICE_CMD_READ, cmd, 0, res);
            if(response == Response.SUCCESS)
            {
                // The device's reply length is clipped to data.length. For example, 300 bytes
                // received into a 256-byte array copies 256, and any excess is not kept.
                len = DevCom.getresponseLen();
                if(len > data.length)
                {
                    len = data.length;
                }

                for(int i=0;i<len; i++)
                {
                    data[i] = res[i];
                }
            }
            else
            {
                len = response;
            }
        }

        return  len;
    }



    /**
     * Copies the first six status bytes into data, which must hold at least six. The byte layout
     * is the one decoded by Status.setStatus.
     */
    public int getStatus(byte [] data)
    {
        int response;
        byte [] cmd;
        byte [] res;
        int statusSize = 6;


        if(DevComFlag == 0)
        {
            response=Response.ERR_NOTOPEN;
        }
        else
        {
            if(data == null || data.length < statusSize)
            {
                response = Response.ERR_PARAMETER;
            }
            else
            {
                cmd = new byte [64];
                res = new byte [64];

                response = DevCom.ioctl(DEVICE_CMD_STATUS, cmd, 0, res);
                if(response == Response.SUCCESS)
                {
                    for(int i=0;i<statusSize; i++)
                    {
                        data[i] = res[i];
                    }
                }
            }
        }

        return response;
    }



    /**
     * Writes the decoded status into status[0]. The array must be non-empty and its first element
     * non-null.
     */
    public int getStatus(SerialCom.Status [] status)
    {
        int response;

        if(status == null)
        {
            response = Response.ERR_PARAMETER;
        }
        else
        {
           // The 64-byte buffer satisfies the six-byte minimum of the byte-array overload.
           byte [] res = new byte [64];

            response = getStatus(res);
            if (response == Response.SUCCESS) {
                status[0].setStatus(res);
            }
        }

        return response;
    }


    /**
     * Polls until the device reports the whole send buffer free. Each round sends a zero-length
     * write and then reads status, and it returns the first error it meets.
     */
    public int getEndStatus() {
        int response;
        int count;

        count = 0;
        while (true) {
            byte [] dummy = new byte[1];
            response = writeData(dummy, 0);
            if (response != Response.SUCCESS) {
                break;
            }

            SerialCom.Status [] stat = {new SerialCom.Status()};

            response = getStatus(stat);
            if (response != Response.SUCCESS) {
                break;
            }

            // A free space equal to the reported send size means all queued bytes have left the
            // buffer.
            if (stat[0].sendBufFreeSpace >= sendBuffSize) {
                response = Response.SUCCESS;
                break;
            }

            // count is checked before it is incremented. Timeout is reached when count is 101, so
            // at most 102 status polls happen before ERR_TIMEOUT.
            if (count > 100) {
                response = Response.ERR_TIMEOUT;
                break;
            }

            count++;
        }

        return response;
    }



    public int setControl(int control)
    {
        int response;
        byte [] cmd;
        byte [] res;

        if(DevComFlag == 0)
        {
            response=Response.ERR_NOTOPEN;
        }
        else
        {
            cmd = new byte [64];
            res = new byte [64];
            cmd[0] = (byte)(control & 0x000000FF);
            // Masking with 9 keeps only DTR (1) and RTS (8). For example, control 0x0F sends 0x09,
            // while DSR and CTS requests are dropped.
            cmd[0] = (byte)(cmd[0] & 9);

            response = DevCom.ioctl(DEVICE_CMD_COM_SETCONTROL, cmd, 1, res);
        }

        return response;
    }


    public int getControl(int [] control)
    {
        int response;
        byte [] res;

        if(DevComFlag == 0)
        {
            response=Response.ERR_NOTOPEN;
        }
        else
        {
            res = new byte [64];

            response = getStatus(res);
            if(response == Response.SUCCESS)
            {
                // Byte 4 of the status block holds the control-line bits. Masking with 0xFF yields
                // 0 to 255 instead of a sign-extended value.
                control[0] = res[4] & 0x000000FF;
            }
        }

        return response;
    }




    /**
     * Returns 0 on success or -1 for a null array. It does not check the open flag, so it reports
     * whatever size was last stored.
     */
    public int getSendBufferSize(int [] size)
    {
        int response;

        if(size != null)
        {
            size[0] = sendBuffSize;
            response = 0;
        }
        else
        {
            response = -1;
        }

        return response;
    }


    /**
     * This works like getSendBufferSize but reports recvBuffSize.
     */
    public int getRecvBufferSize(int [] size)
    {
        int response;

        if(size != null)
        {
            size[0] = recvBuffSize;
            response = 0;
        }
        else
        {
            response = -1;
        }

        return response;
    }


    /**
     * This is an inner, non-static class, so instances need an enclosing SerialCom, as in
     * getEndStatus.
     */
    public class Status
    {
        public int sendBufFreeSpace = 0;
        public int recvBufFreeSpace = 0;
        public boolean RTS = false;
        public boolean CTS= false;
        public boolean DSR = false;
        public boolean DTR = false;

        private boolean recvBuffOver = false;
        private boolean sendBuffOver = false;
        private boolean parityError = false;
        private boolean framingError = false;
        private boolean overrunError = false;



        public void setStatus( byte [] stat ) {
            // Free space is a little-endian 16-bit value. For example, stat[0]=0x00 and
            // stat[1]=0x05 give 0 + 5*256 = 1280.
            sendBufFreeSpace = (stat[0] & 0xff) + (((stat[1] & 0xff) * 256));

            recvBufFreeSpace = (stat[2] & 0xff) + (((stat[3] & 0xff) * 256));

            // The control-line bits match the SERIAL_IO_* flags.
            DTR = ((stat[4] & 0x01) != 0);
            DSR = ((stat[4] & 0x02) != 0);
            CTS = ((stat[4] & 0x04) != 0);
            RTS = ((stat[4] & 0x08) != 0);

            // Byte 5 carries the error flags in bits 0 to 4: overrun, framing, parity, send
            // overflow and receive overflow.
            overrunError = ((stat[5] & 0x01) != 0);
            framingError = ((stat[5] & 0x02) != 0);
            parityError = ((stat[5] & 0x04) != 0);
            sendBuffOver = ((stat[5] & 0x08) != 0);
            recvBuffOver = ((stat[5] & 0x10) != 0);
        }


        public boolean isRecvBufferOver() {
            return recvBuffOver;
        }
        public boolean isSendBufferOver() {
            return sendBuffOver;
        }
        public boolean isParityError() {
            return parityError;
        }
        public boolean isFramingError() {
            return framingError;
        }
        public boolean isOverrunError() {
            return overrunError;
        }
        /**
         * Returns true if any one of the five error flags from byte 5 is set.
         */
        public boolean hasError() {
            return ((recvBuffOver || sendBuffOver || parityError || framingError || overrunError));
        }
    }


    /**
     * Set by setCallback and read by onDeviceCommonEvent, and may be null.
     */
    private StatCallback mStCB;

    /**
     * Receives a one-byte array holding the first byte of each device event.
     */
    public interface StatCallback{
        public void onChangeControl(byte[] cont);
    }


    /**
     * SUCCESS is 0 and every error code is negative. The -1 returned by open and connectCom for
     * bad arguments equals ERR_PARAMETER.
     */
    public class Response
    {
        public static final int SUCCESS = 0;
        public static final int ERR_PARAMETER = -1;

        public static final int ERR_NOTOPEN = -2;
        public static final int ERR_OPENCONFLICT = -3;
        public static final int ERR_SERVICE_NOTRUNNING = -4;
        public static final int ERR_SERVICE_CONNECTION = -5;
        public static final int ERR_BOARD_NOTRUNNING = -6;
        public static final int ERR_BOARD_CONNECTION = -7;
        public static final int ERR_POWER_FAILURE = -8;
        public static final int ERR_TIMEOUT = -9;

        public static final int ERR_BUFFOVER = -201;
        public static final int ERR_PARITY = -202;
        public static final int ERR_FRAMING = -203;
        public static final int ERR_OVERRUN = -204;
    }

}
