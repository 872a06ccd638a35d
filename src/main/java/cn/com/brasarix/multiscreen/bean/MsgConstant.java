/*
 * Constants for the local multiscreen protocol: storage directories, packet kind and side codes,
 * command and broadcast codes, login modes, UDP/TCP ports, intent action strings and
 * flash-transfer message strings.
 */
package cn.com.brasarix.multiscreen.bean;

import android.os.Environment;

public class MsgConstant {
    /**
     * Resolved once at class load from the external storage root; TEMPDIR and PUSHDIR are built
     * from it, so all three stay fixed for the process, and the leading dot of .Temp follows the
     * Unix hidden-name convention.
     */
    public static final String JLMSDIR = Environment.getExternalStorageDirectory() + "/JLMS";
    public static final String TEMPDIR = JLMSDIR + "/.Temp";
    public static final String PUSHDIR = JLMSDIR + "/Push";
    /**
     * Request/response and client/server reuse the numbers 0 and 1, so a value means something
     * only together with the field it was read from.
     */
    public static final int JL_RESPONSE_TYPE = 1;
    public static final int JL_REQUEST_TYPE = 0;
    public static final int JL_PACKET_CLIENT = 0;
    public static final int JL_PACKET_SERVER = 1;
    /**
     * Together with LOGIN 0, LOGOUT 1 and CTRL 2 declared below, the command codes run 0 through 6
     * with no gaps or repeats.
     */
    public static final int JL_CMD_UPLOAD_REQ = 3;
    public static final int JL_CMD_REQUEST = 4;
    public static final int JL_CMD_PUSH = 5;
    public static final int JL_CMD_REFRESH = 6;
    /**
     * DOWN and REFRESH are bytes while SETUP is an int; the three broadcast codes are 0, 1 and 2.
     */
    public static final byte JL_DOWN_BROADCAST = 1;
    public static final byte JL_REFRESH_BROADCAST = 2;
    public static final int JL_SETUP_BROADCAST = 0;
    public static final int LOGIN_PASSWORD = 1;
    public static final int LOGIN_TOKEN = 2;
    //设置对应tcp/udp端口号 对应相应的广播数据包
    public static final int JL_UDP_PORT = 44187;//udp端口号
    /**
     * The flash UDP port differs from the main UDP port and from the flash TCP port declared
     * below, so all three can be bound at once.
     */
    public static final int JL_UDP_FLASH_PORT = 44189;//闪传udp端口号
    public static final int JL_CMD_LOGIN = 0;
    public static final int JL_CMD_LOGOUT = 1;
    public static final int JL_CMD_CTRL = 2;
    public static final int JL_PROTOCOL_VERSION = 2;//版本号字段统一规定为协议号
    public static final String TAG_SUCCEED = "SUCCEED";
    public static final String TAG_FAILURE = "FAILURE";
    /**
     * Every action and broadcast string below is distinct, and each starts with the same package
     * prefix.
     */
    public static final String ACTION_UPLOAD = "cn.com.brasarix.multiscreen.UPLOAD";
    public static final String ACTION_LOGIN = "cn.com.brasarix.multiscreen.LOGIN";
    public static final String ACTION_CTRL = "cn.com.brasarix.multiscreen.CONTROL";
    public static final String ACTION_PPT = "cn.com.brasarix.multiscreen.PPT";
    public static final String ACTION_PAGE_TURNING = "cn.com.brasarix.multiscreen.PAGE";
    public static final String ACTION_PAGE_INFO = "cn.com.brasarix.multiscreen.INFO";
    public static final String ACTION_BTX = "cn.com.brasarix.multiscreen.BTX";
    public static final String ACTION_EXIT = "cn.com.brasarix.multiscreen.EXIT";
    public static final String ACTION_DISCONNECT = "cn.com.brasarix.multiscreen.DISCONNECT";
    public static final String ACTION_REFRESH = "cn.com.brasarix.multiscreen.REFRESH";
    public static final String ACTION_REFRESH_RESPONSE = "cn.com.brasarix.multiscreen.REFRESH_RESPONSE";
    public static final String BROADCAST_FILE_FINISH = "cn.com.brasarix.multiscreen.filefinish";
    public static final String BROADCAST_FILE_PROGRESS = "cn.com.brasarix.multiscreen.fileprogress";
    public static final String BROADCAST_FILE_SIZE = "cn.com.brasarix.multiscreen.filesize";
    public static final String BROADCAST_FILE_OK = "cn.com.brasarix.multiscreen.fileok";
    public static final String ACTION_RECEIVED_FILE = "cn.com.brasarix.multiscreen.RECEIVED_FILE";

    //闪传常量
    public static final String FLASH_SENDFILE = "sendfile";
    /**
     * These plain words serve as flash-transfer message types alongside FLASH_SENDFILE.
     */
    public static final String FLASH_REQUEST = "request_online";
    public static final String FLASH_ONLINE = "online";
    public static final String FLASH_OFFLINE = "offline";
    public static final int JL_TCP_FLASH_PORT = 44190;//闪传tcp长连接端口号

}
