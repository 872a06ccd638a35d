/*
 * Android service that finds PC servers on the local network by UDP broadcast, logs in to one of
 * them over TCP, and then carries control commands, page notices and file transfers between that
 * server and the app's screens through broadcast intents. onCreate starts a UDP listener and sends
 * the first discovery broadcast, and onStartCommand handles each intent action. A successful TCP
 * connect stores the shared outStream and starts a TCPServerThread, which reads framed packets and
 * opens extra sockets to mIpAddress for downloads and uploads. Worker threads post results to
 * mHandler, which runs on the main thread.
 */
package cn.com.brasarix.multiscreen.control;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import cn.com.brasarix.multiscreen.activity.AlertActivity;
import cn.com.brasarix.multiscreen.bean.MsgConstant;
import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.bean.TCPMsgProtocol;
import cn.com.brasarix.multiscreen.bean.UDPMsgProtocol;
import cn.com.brasarix.multiscreen.bean.UserBean;
import cn.com.brasarix.multiscreen.data.LoginJson;
import cn.com.brasarix.multiscreen.data.PPTResponseJson;
import cn.com.brasarix.multiscreen.util.IpV4Util;
import cn.com.brasarix.multiscreen.util.LogUtils;
import cn.com.brasarix.multiscreen.util.TransUtils;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one TCP session at a time: each successful connect overwrites outStream and mIpAddress,
 * and every later write goes to whatever they last held, whether it comes from a control command,
 * an upload request, a refresh reply or logout.
 */
public class MyService extends Service {
    
    private final String TAG = "MyService";
    private String workStatus;
    
    /**
     * Assigned only by connectServer; the reader threads read from the socket stream handed to
     * their constructor, not from this field.
     */
    private InputStream inStream;
    /**
     * Output side of the current login socket, set by the TCP connect paths and shared by every
     * command branch of onStartCommand and by logout; it stays null until a connect succeeds.
     */
    private OutputStream outStream;
    /**
     * Servers discovered over UDP. UDPServerThread adds to it, REFRESH and a down broadcast clear
     * it, and getServer hands out this same list object.
     */
    private List<UserBean> servers;
    /**
     * Nickname from preferences, or the application's host name when none is set; setNickName
     * refreshes it and the login JSON sends it as user_name.
     */
    private String loginName;
    private Socket tcpSocket;
    /**
     * Address of the server last connected to. File-transfer sockets connect back to it, and the
     * down-broadcast check compares each datagram's sender against it.
     */
    private String mIpAddress;
    private int port;
    /**
     * Holds either the PPT or the BTX action string, set when a play or sync control command is
     * sent; the page-download thread picks its target folder and its per-page broadcast by this
     * value.
     */
    private String type;
    
    /**
     * Sender socket for discovery datagrams. Each UDPClientThread closes the previous socket
     * before creating a new one, and logout sends the down datagram through it.
     */
    private DatagramSocket udpClientSocket;
    /**
     * Listening socket bound to JL_UDP_PORT; onDestroy closes it so that a blocked receive()
     * returns with an exception.
     */
    private DatagramSocket udpServerSocket;
    /**
     * One static packet object whose message type and data are changed in place before each send.
     * setNickName fills its data, while UDPClientThread, the refresh branch and logout switch its
     * type, so every sender shares this object.
     */
    private static UDPMsgProtocol udpMsgProtocol;
    private MyApp app;
    private SharedPreferences mPrefs;
    private UDPMsgProtocol msg;
    private Gson gson;
    
    /**
     * Paths named by the last UPLOAD intent. They are kept until the server answers the upload
     * request with a port, and are then streamed in list order.
     */
    private ArrayList<String> sendFilePaths;
    
    /**
     * Loop flag for UDPServerThread. onDestroy clears it; the REFRESH action sets it again and
     * starts a new listener only if it had been cleared.
     */
    private boolean udpServerThreadLife = true;
    
    /**
     * Loop flag for TCPServerThread. This class never sets it to false, so a reader stops only at
     * end of stream or on an IOException.
     */
    private boolean tcpServerThreadLife = true;
    
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        app = (MyApp) getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The packet must exist before setNickName runs, because setNickName writes the nickname
        // payload into it.
        udpMsgProtocol = new UDPMsgProtocol();
        setNickName();
        servers = new ArrayList<UserBean>();
        gson = new Gson();
        // The listener and the first discovery broadcast run on a cached pool, so onCreate returns
        // without blocking on any socket.
        ExecutorService exec = Executors.newCachedThreadPool();
        UDPClientThread client = new UDPClientThread();
        UDPServerThread server = new UDPServerThread();
        exec.execute(server);
        exec.execute(client);
        sendFilePaths = new ArrayList<String>();
    }
    
    /**
     * A stop control command sets this to true; the page-download loop checks it before each page
     * and quits when it is set.
     */
    private boolean stopReceiveFiles = false;
    /**
     * Lets only the first successful CTRL response after a play or sync broadcast INFO and start a
     * page download; later responses are ignored until the next play or sync resets it.
     */
    private boolean isFirstInfo = true;
    /**
     * Lets only the first req_code 11 request after a play or sync broadcast its page list and
     * marks.
     */
    private boolean isFirstPage = true;
    
    /**
     * Dispatches on the intent action. A null intent or action does nothing except return the
     * default start mode. CONTROL, UPLOAD and REFRESH_RESPONSE write to the shared outStream, so
     * they depend on a login having connected it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals("cn.com.brasarix.multiscreen.LOGIN")) {
                int loginType = intent.getIntExtra("login", -1);
                app.setLoginType(loginType);
                // Re-reads the nickname so the login JSON below carries the current preference.
                setNickName();
                if (loginType == MsgConstant.LOGIN_PASSWORD) {
                    // Logs out of any previous session first, so the old server is told and its
                    // stream closed before a new socket replaces outStream.
                    logout();
                    UserBean user = intent.getParcelableExtra("user");
                    String password = intent.getStringExtra("password");
                    TCPMsgProtocol tcpMsgProtocol = new TCPMsgProtocol();
                    LoginJson loginJson = new LoginJson();
                    loginJson.setLogin_type("password");
                    loginJson.setPassword(password);
                    loginJson.setUser_name(loginName);
                    loginJson.setUser_type("teacher");
                    tcpMsgProtocol.setData(gson.toJson(loginJson));
                    // The address is set before connecting, so later file sockets and the
                    // down-broadcast check use this server.
                    mIpAddress = user.getIpAddress();
                    // Connects off the main thread. The reader thread started there posts the
                    // login result to mHandler.
                    new TCPClientThread(mIpAddress, user.getPort(),
                            tcpMsgProtocol).start();
                } else if (loginType == MsgConstant.LOGIN_TOKEN) {
                    logout();
                    // The phone's own Wi-Fi address and netmask, as dotted strings, decide which
                    // of the offered addresses lie on the local subnet.
                    WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    String s_ipAddress = Formatter.formatIpAddress(dhcpInfo.ipAddress);
                    String s_netMask = Formatter.formatIpAddress(dhcpInfo.netmask);
                    String[] uri = intent.getStringExtra("uri").split(":");
                    int len = uri.length;
                    final ArrayList<String> sameSegmentIps = new ArrayList<String>();
                    final ArrayList<String> otherSegmentIps = new ArrayList<String>();
                    for (int i = 0; i < len; i++) {
                        if (uri[i].contains(".")) {
                            // IpV4Util compares the candidate with the phone's address under the
                            // netmask value; matches are tried first.
                            if (IpV4Util.checkSameSegment(s_ipAddress, uri[i],
                                    IpV4Util.getIpV4Value(s_netMask))) {
                                sameSegmentIps.add(uri[i]);
                            } else {
                                otherSegmentIps.add(uri[i]);
                            }
                        }
                    }
                    // Final so that the connect thread below can capture them; the port is parsed
                    // again on each attempt.
                    final String port = uri[len - 2];
                    final String token = uri[len - 1];
                    final TCPMsgProtocol tcpMsgProtocol = new TCPMsgProtocol();
                    LoginJson loginJson = new LoginJson();
                    loginJson.setLogin_type("token");
                    loginJson.setUser_name(loginName);
                    loginJson.setUser_type("teacher");
                    loginJson.setToken(token);
                    tcpMsgProtocol.setData(gson.toJson(loginJson));
                    // try addresses on the local segment first, then the others
                    new Thread(new Runnable() {
                        // Runs off the main thread because each connect can block for up to 3000
                        // ms. The first address that connects wins and the loop breaks.
                        public void run() {
                            boolean isConned = false;
                            for (String ip : sameSegmentIps) {
                                Socket socket = null;
                                try {
                                    socket = new Socket();
                                    // Each attempt has a 3-second timeout, so three unreachable
                                    // local candidates can take about 9 s before the other subnet
                                    // is tried.
                                    socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 3000);
                                    isConned = true;
                                    mIpAddress = ip;
                                    outStream = socket.getOutputStream();
                                    // The reader is started before the login packet is written, so
                                    // the reply is consumed by TCPServerThread, which posts
                                    // success or failure to mHandler.
                                    new Thread(new TCPServerThread(socket.getInputStream())).start();
                                    outStream.write(tcpMsgProtocol.getBytes());
                                    outStream.flush();
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        socket.close();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                            // Other-subnet addresses are tried only when no local-subnet address
                            // connected.
                            if (!isConned) {
                                int failedCount = 0;
                                for (String ip : otherSegmentIps) {
                                    Socket socket = null;
                                    try {
                                        socket = new Socket();
                                        socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 3000);
                                        mIpAddress = ip;
                                        outStream = socket.getOutputStream();
                                        new Thread(new TCPServerThread(socket.getInputStream())).start();
                                        outStream.write(tcpMsgProtocol.getBytes());
                                        outStream.flush();
                                        break;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        failedCount++;
                                        try {
                                            socket.close();
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                                // Failure is broadcast only when every other-subnet attempt threw.
                                // With two candidates that both fail, failedCount is 2, which
                                // equals the size. With no other-subnet candidates, 0 equals 0, so
                                // failure is reported as soon as the local ones are exhausted.
                                if (failedCount == otherSegmentIps.size()) {
                                    mHandler.sendEmptyMessage(-1);
                                }
                            }
                            
                        }
                    }).start();
                }
            } else if (action.equals("cn.com.brasarix.multiscreen.CONTROL")) {
                // Forwards the control JSON to the server as a JL_CMD_CTRL packet, after first
                // adjusting the local download state by a substring match on the JSON text.
                TCPMsgProtocol msgProtocol = new TCPMsgProtocol();
                msgProtocol.setCmd_type(TransUtils.short2bytes((short) MsgConstant.JL_CMD_CTRL));
                String json = intent.getStringExtra("json");
                // The checks run in order, so text that contains both stop and play counts as
                // stop. Play selects PPT downloads and sync selects BTX; both re-arm the
                // first-info and first-page flags so that the next response starts a new download.
                if (json.contains("stop")) {
                    stopReceiveFiles = true;
                } else if (json.contains("play")) {
                    stopReceiveFiles = false;
                    isFirstInfo = true;
                    isFirstPage = true;
                    type = "cn.com.brasarix.multiscreen.PPT";
                } else if (json.contains("sync")) {
                    stopReceiveFiles = false;
                    isFirstInfo = true;
                    isFirstPage = true;
                    type = "cn.com.brasarix.multiscreen.BTX";
                }
                LogUtils.i(TAG, json);
                msgProtocol.setData(json);
                try {
                    outStream.write(msgProtocol.getBytes());
                    outStream.flush();
                } catch (Exception e) {
                    // A failed write closes both streams and posts message 2, which shows
                    // AlertActivity unless a dialog is already up.
                    e.printStackTrace();
                    try {
                        outStream.close();
                        inStream.close();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(2);
                }
            } else if (action.equals("cn.com.brasarix.multiscreen.REFRESH")) {
                // Empties the list, restarts the listener only if it had stopped, and sends a new
                // discovery broadcast; server replies then fill the list again.
                servers.clear();
                if (!udpServerThreadLife) {
                    udpServerThreadLife = true;
                    new Thread(new UDPServerThread()).start();
                }
                new Thread(new UDPClientThread()).start();
            } else if (action.equals("cn.com.brasarix.multiscreen.EXIT")) {
                // stopSelf leads to onDestroy, which stops the UDP listener and logs out.
                stopSelf();
                System.out.println("stopSelf");
            } else if (action.equals("cn.com.brasarix.multiscreen.UPLOAD")) {
                // Sends the upload request now and only records the file paths; the files are sent
                // later, when the server's JL_CMD_UPLOAD_REQ response names a port.
                TCPMsgProtocol msgProtocol = new TCPMsgProtocol();
                msgProtocol.setCmd_type(TransUtils.short2bytes((short) MsgConstant.JL_CMD_UPLOAD_REQ));
                msgProtocol.setData(intent.getStringExtra("json"));
                // Clearing before addAll replaces the previous upload's paths rather than adding
                // to them.
                sendFilePaths.clear();
                sendFilePaths.addAll(intent.getStringArrayListExtra("data"));
                try {
                    outStream.write(msgProtocol.getBytes());
                    outStream.flush();
                } catch (Exception e) {
                    mHandler.sendEmptyMessage(2);
                    e.printStackTrace();
                }
            } else if (action.equals("cn.com.brasarix.multiscreen.REFRESH_RESPONSE")) {
                // Answers the server's refresh request with a response-type packet carrying the
                // current nickname. TCPServerThread triggers this by starting the service with
                // this action.
                TCPMsgProtocol msgProtocol = new TCPMsgProtocol();
                msgProtocol.setPackage_type((byte) MsgConstant.JL_RESPONSE_TYPE);
                msgProtocol.setCmd_type(TransUtils.short2bytes((short) MsgConstant.JL_CMD_REFRESH));
                JSONObject o = new JSONObject();
                try {
                    o.put("user_name", mPrefs.getString("nickname", app.getHostName()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                msgProtocol.setData(o.toString());
                try {
                    outStream.write(msgProtocol.getBytes());
                    outStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the live list, which the listener thread keeps changing, so callers see later
     * additions and clears.
     */
    public List<UserBean> getServer() {
        return servers;
    }
    
    public void setMsg(UDPMsgProtocol msg) {
        this.msg = msg;
    }
    
    /**
     * Listens for server datagrams and handles three server message types: setup adds the sender
     * to servers, refresh answers with a new discovery broadcast, and down clears the list and
     * raises an alert when the sender is the connected server.
     */
    class UDPServerThread implements Runnable {
        
        /**
         * Datagrams longer than 512 bytes are cut to fit, because DatagramSocket discards the
         * excess.
         */
        byte[] buffer = new byte[512];
        
        public void run() {
            DatagramPacket udpServerPacket = new DatagramPacket(buffer, buffer.length);
            try {
                // Created unbound so that SO_REUSEADDR can be set before bind, which lets a
                // restarted listener bind the same port again.
                udpServerSocket = new DatagramSocket(null);
                udpServerSocket.setReuseAddress(true);
                udpServerSocket.bind(new InetSocketAddress(MsgConstant.JL_UDP_PORT));
                while (udpServerThreadLife) {
                    try {
                        LogUtils.i(TAG, "Listening at UDP(44187)....");
                        // The length is reset on every pass because receive() shrinks it to the
                        // size of the last datagram.
                        udpServerPacket.setLength(buffer.length);
                        udpServerSocket.receive(udpServerPacket);
                        // getData returns the whole 512-byte buffer, not a copy sized to this
                        // datagram, and UDPMsgProtocol parses from its start.
                        UDPMsgProtocol receivedProtocol = new UDPMsgProtocol(udpServerPacket.getData());
                        // Datagrams with any other protocol version are ignored.
                        if (receivedProtocol.getVersion() == MsgConstant.JL_PROTOCOL_VERSION) {
                            if (receivedProtocol.getPackageType() == MsgConstant.JL_PACKET_SERVER
                                    && receivedProtocol.getMsgType() == MsgConstant.JL_SETUP_BROADCAST) {
                                UserBean user = new UserBean(receivedProtocol.getData());
                                // The server's address is taken from the datagram's source, not
                                // from its payload.
                                user.setIpAddress(udpServerPacket.getAddress().getHostAddress());
                                // Duplicates are detected through UserBean.equals, so a server
                                // that announces itself again is not added twice.
                                if (!servers.contains(user)) {
                                    servers.add(user);
                                }
                                // This is a broadcast intent for receivers, not a start of this
                                // service, so it does not reach the REFRESH branch of
                                // onStartCommand.
                                sendBroadcast(new Intent("cn.com.brasarix.multiscreen.REFRESH"));
                                LogUtils.i(TAG, user.toString());
                            }
                            if (receivedProtocol.getPackageType() == MsgConstant.JL_PACKET_SERVER
                                    && receivedProtocol.getMsgType() == MsgConstant.JL_REFRESH_BROADCAST) {
                                // Switches the shared packet to setup type and starts a client
                                // thread, which sends setup and then refresh again.
                                MyService.udpMsgProtocol
                                        .setMsgType((byte) MsgConstant.JL_SETUP_BROADCAST);
                                new Thread(new UDPClientThread()).start();
                            }
                            if (receivedProtocol.getPackageType() == MsgConstant.JL_PACKET_SERVER
                                    && receivedProtocol.getMsgType() == MsgConstant.JL_DOWN_BROADCAST) {
                                servers.clear();
                                sendBroadcast(new Intent("cn.com.brasarix.multiscreen.REFRESH"));
                                // With no connection yet, mIpAddress is null; the resulting
                                // exception is caught below and listening continues.
                                if (mIpAddress.equals(udpServerPacket.getAddress().getHostAddress())) {
                                    mHandler.sendEmptyMessage(2);
                                    System.out.println("JL_DOWN_BROADCAST");
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                udpServerSocket.disconnect();
                udpServerSocket.close();
            } catch (SocketException e1) {
                e1.printStackTrace();
            }
        }
        
    }
    
    /**
     * Sends two datagrams to the broadcast address: setup, which announces this client with its
     * nickname payload, and then refresh, which asks servers to announce themselves.
     */
    class UDPClientThread implements Runnable {
        public void run() {
            // Refreshes the nickname first, so the announcement carries the current preference.
            setNickName();
            udpMsgProtocol.setMsgType((byte) MsgConstant.JL_SETUP_BROADCAST);
            try {
                // Closes the previous sender so that repeated refreshes do not leave old sockets
                // open.
                if (udpClientSocket != null) {
                    udpClientSocket.close();
                }
                udpClientSocket = new DatagramSocket();
                DatagramPacket udpClientPacketLogin =
                        new DatagramPacket(udpMsgProtocol.getBytes(),
                                udpMsgProtocol.getBytes().length,
                                broadcastAddress(), MsgConstant.JL_UDP_PORT);
                udpClientSocket.send(udpClientPacketLogin);
                // The same shared packet object is switched to refresh type for the second
                // datagram.
                udpMsgProtocol.setMsgType(MsgConstant.JL_REFRESH_BROADCAST);
                DatagramPacket udpClientPacketRefresh =
                        new DatagramPacket(udpMsgProtocol.getBytes(),
                                udpMsgProtocol.getBytes().length,
                                broadcastAddress(), MsgConstant.JL_UDP_PORT);
                udpClientSocket.send(udpClientPacketRefresh);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void closeConnection() {
        
    }
    
    /**
     * Opens a blocking socket to mIpAddress and port with no timeout and stores both streams; any
     * failure only sets workStatus to FAILURE.
     */
    private void connectServer() {
        try {
            tcpSocket = new Socket(mIpAddress, port);
            inStream = tcpSocket.getInputStream();
            outStream = tcpSocket.getOutputStream();
        } catch (SocketException ex) {
            ex.printStackTrace();
            workStatus = "FAILURE";
        } catch (SocketTimeoutException ex) {
            ex.printStackTrace();
            workStatus = "FAILURE";
        } catch (Exception ex) {
            ex.printStackTrace();
            workStatus = "FAILURE";
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, which is
     * the main thread. Worker threads post here: -1 broadcasts FAILURE, 1 marks the app logged in
     * and broadcasts SUCCEED, and 2 shows AlertActivity.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case -1:
                sendBroadcast(new Intent("FAILURE"));
                break;
            case 1:
                app.setLogin(true);
                sendBroadcast(new Intent("SUCCEED"));
                break;
            case 2:
                // The isDialogShow check keeps alerts from stacking. FLAG_ACTIVITY_NEW_TASK is
                // required because the activity is started from a non-activity context.
                if (!app.isDialogShow()) {
                    Intent dialogIntent = new Intent(getBaseContext(), AlertActivity.class);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplication().startActivity(dialogIntent);
                }
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * Connects to one known server with a 3-second timeout, starts the reader on the socket's
     * input, then writes the login packet, the same order the token path uses.
     */
    class TCPClientThread extends Thread implements Runnable {
        private TCPMsgProtocol msgProtocol = null;
        private String ipAddress;
        private int port;
        
        public TCPClientThread(String ipAddress, int port, TCPMsgProtocol msgProtocol) {
            this.msgProtocol = msgProtocol;
            this.ipAddress = ipAddress;
            this.port = port;
        }
        
        public void run() {
            Socket socket = null;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(ipAddress, port), 3000);
                outStream = socket.getOutputStream();
                new Thread(new TCPServerThread(socket.getInputStream())).start();
                outStream.write(msgProtocol.getBytes());
                outStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                // A connect or write failure broadcasts FAILURE through mHandler.
                mHandler.sendEmptyMessage(-1);
                try {
                    socket.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Reads one framed packet per pass: a 12-byte header, then sub-header bytes and data bytes
     * whose lengths come from that header. It then dispatches on package type and command.
     */
    class TCPServerThread extends Thread {
        private InputStream inputStream;
        
        public TCPServerThread(InputStream inputStream) {
            this.inputStream = inputStream;
        }
        
        public void run() {
            byte[] buffer = new byte[12];
            int readSize;
            while (tcpServerThreadLife) {
                try {
                    // The first plain read tells end of stream (-1, which ends the loop) apart
                    // from data. readFully then blocks until the rest of the header arrives; for
                    // example, a read of 5 bytes leaves 7 to fill starting at offset 5.
                    readSize = inputStream.read(buffer, 0, buffer.length);
                    if (readSize < 0) {
                        break;
                    }
                    if (readSize > 0) {
                        // DataInputStream adds no buffer of its own, so wrapping the same stream
                        // again on each pass consumes no bytes beyond those requested.
                        new DataInputStream(inputStream).readFully(buffer, readSize, buffer.length - readSize);
                        final TCPMsgProtocol tcpMsgProtocol =
                                new TCPMsgProtocol(packet(buffer, inputStream));
                        if (tcpMsgProtocol.getPackage_type() == MsgConstant.JL_RESPONSE_TYPE) {
                            short cmd_type = TransUtils.bytes2short(tcpMsgProtocol.getCmd_type());
                            if (cmd_type == MsgConstant.JL_CMD_LOGIN) {
                                // A ret_code of 0 means success; a missing ret_code becomes -1 and
                                // is reported as failure.
                                if (new JSONObject(tcpMsgProtocol.getData()).optInt("ret_code", -1) == 0) {
                                    mHandler.sendEmptyMessage(1);
                                } else {
                                    mHandler.sendEmptyMessage(-1);
                                }
                            } else if (cmd_type == MsgConstant.JL_CMD_CTRL) {
                                String jstr = tcpMsgProtocol.getData();
                                // The server names the file field btx_name or ppt_name depending
                                // on mode; both are renamed to file_name so that one
                                // PPTResponseJson class parses either. replaceAll takes a regex,
                                // and these keys contain no special characters.
                                if (jstr.contains("btx_name")) {
                                    jstr = jstr.replaceAll("btx_name", "file_name");
                                } else if (jstr.contains("ppt_name")) {
                                    jstr = jstr.replaceAll("ppt_name", "file_name");
                                }
                                LogUtils.i(TAG, jstr);
                                final PPTResponseJson pptjson =
                                        gson.fromJson(jstr, PPTResponseJson.class);
                                // Only the first successful response after play or sync broadcasts
                                // INFO and starts a download.
                                if (pptjson.getRet_code() == 0 && isFirstInfo) {
                                    isFirstInfo = false;
                                    final int page_count = pptjson.getPage_count();
                                    Intent pptIntent = new Intent("cn.com.brasarix.multiscreen.INFO");
                                    pptIntent.putExtra("page_count", page_count);
                                    pptIntent.putExtra("file_id", pptjson.getFile_id());
                                    pptIntent.putExtra("file_name", pptjson.getFile_name());
                                    if (type.equals("cn.com.brasarix.multiscreen.BTX")) {
                                        // BTX responses also carry a doc_struct object, which is
                                        // passed on as JSON text.
                                        JSONObject jo = new JSONObject(jstr);
                                        pptIntent.putExtra("doc_struct", jo.optJSONObject(
                                                "doc_struct").toString());
                                    }
                                    pptIntent.putExtra("page_current_index",
                                            pptjson.getPage_current_index());
                                    sendBroadcast(pptIntent);
                                    // Downloads page_count pages over a separate socket to the
                                    // port named in the response. Each page frame is a 12-byte
                                    // header, a sub-header JSON with file_name, page_num and, for
                                    // PPT, ppt_mark, and then data_len bytes of file content.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                Socket recvSocket =
                                                        new Socket(mIpAddress, pptjson.getPort());
                                                InputStream recvInStream =
                                                        recvSocket.getInputStream();
                                                DataInputStream in =
                                                        new DataInputStream(recvInStream);
                                                BufferedOutputStream out = null;
                                                for (int i = 0; i < page_count; i++) {
                                                    // Checked only before each page, so a stop lets the
                                                    // page in progress finish.
                                                    if (stopReceiveFiles) {
                                                        break;
                                                    }
                                                    byte[] recvHead =
                                                            new byte[12];
                                                    int readSize;
                                                    // If the stream has ended, read returns -1 and this
                                                    // page is skipped with no broadcast, but the loop
                                                    // still counts up to page_count.
                                                    if ((readSize =
                                                            recvInStream.read(recvHead, 0,
                                                                    recvHead.length)) > 0) {
                                                        in.readFully(recvHead, readSize, recvHead.length - readSize);
                                                        TCPMsgProtocol recvMsgProtocol =
                                                                new TCPMsgProtocol(recvHead, 0);
                                                        // The sub-header length is the header's sub_len
                                                        // field read as a short, and the whole sub-header is
                                                        // read before any data.
                                                        byte[] sub_data =
                                                                new byte[TransUtils
                                                                        .bytes2short(recvMsgProtocol
                                                                                .getSub_len())];
                                                        in.readFully(sub_data);
                                                        JSONObject jsonObject =
                                                                new JSONObject(new String(sub_data,
                                                                        "UTF-8"));
                                                        LogUtils.i(TAG, jsonObject.toString());
                                                        // The file-content length comes from the header's
                                                        // data_len field; it limits the copy loop below.
                                                        int data_len =
                                                                TransUtils
                                                                        .Bytes2Dec(recvMsgProtocol
                                                                                .getData_len());
                                                        byte[] data = new byte[2048];
                                                        int len;
                                                        File targetFile = null;
                                                        // When external storage is not mounted, targetFile
                                                        // stays null and the FileOutputStream constructor
                                                        // below throws, which ends the download through the
                                                        // outer catch.
                                                        if (Environment.MEDIA_MOUNTED
                                                                .equals(Environment
                                                                        .getExternalStorageState())) {
                                                            // PPT pages go to TEMPDIR, BTX pages to a subfolder
                                                            // of JLMSDIR named after the file_id, and any other
                                                            // type to JLMSDIR itself.
                                                            String foldername = MsgConstant.JLMSDIR;
                                                            if (type
                                                                    .equals("cn.com.brasarix.multiscreen.PPT")) {
                                                                foldername = MsgConstant.TEMPDIR;
                                                            } else if (type
                                                                    .equals("cn.com.brasarix.multiscreen.BTX")) {
                                                                foldername =
                                                                        MsgConstant.JLMSDIR + "/"
                                                                                + pptjson.getFile_id();
                                                                // Throws IOException, which ends the download, when
                                                                // the file_id folder would resolve outside JLMSDIR.
                                                                checkInFolder(new File(MsgConstant.JLMSDIR),
                                                                        new File(foldername));
                                                            }
                                                            File folder = new File(foldername);
                                                            // The server-supplied file_name must resolve inside
                                                            // the folder; a name such as "../x.png" resolves
                                                            // outside it and throws.
                                                            checkInFolder(folder, new File(folder,
                                                                    jsonObject.getString("file_name")));
                                                            if (folder == null || !folder.exists()) {
                                                                System.out.println("创建目录");
                                                                // Creates the whole folder chain when it is missing;
                                                                // a failure is only printed, and the later stream
                                                                // open then fails.
                                                                if (!folder.mkdirs()) {
                                                                    System.out.println("创建目录失败");
                                                                }
                                                            }
                                                            
                                                            targetFile =
                                                                    new File(folder + "/"
                                                                            + jsonObject.getString("file_name"));
                                                            
                                                            try {
                                                                // FileOutputStream truncates an existing file, so a
                                                                // page received again overwrites the old copy.
                                                                if (!targetFile.exists()) {
                                                                    targetFile.createNewFile();
                                                                }
                                                                
                                                            } catch (Exception e) {
                                                                System.out.println("创建文件失败"
                                                                        + e.getStackTrace()
                                                                        + e.getMessage());
                                                            }
                                                        }
                                                        out =
                                                                new BufferedOutputStream(
                                                                        new FileOutputStream(
                                                                                targetFile));
                                                        // Copies exactly data_len bytes in chunks of at most
                                                        // 2048; 5000 bytes are read as 2048, 2048 and 904.
                                                        // Never reading past data_len leaves the next page's
                                                        // header at the front of the stream.
                                                        while (data_len > 0) {
                                                            len =
                                                                    in.read(
                                                                            data,
                                                                            0,
                                                                            data_len < data.length ? data_len
                                                                                    : data.length);
                                                            // An early end of stream stops the copy and leaves
                                                            // the file short; the page is still broadcast.
                                                            if (len == -1) {
                                                                break;
                                                            }
                                                            out.write(data, 0, len);
                                                            out.flush();
                                                            data_len = data_len - len;
                                                        }
                                                        out.close();
                                                        LogUtils.i(TAG,
                                                                "filePath ->>"
                                                                        + targetFile.getPath());
                                                        // One broadcast per page: the BTX or PPT action with
                                                        // filePath and page_num, plus ppt_mark for PPT.
                                                        Intent pptIntent = new Intent();
                                                        if (type.equals("cn.com.brasarix.multiscreen.BTX")) {
                                                            pptIntent
                                                                    .setAction("cn.com.brasarix.multiscreen.BTX");
                                                        } else if (type
                                                                .equals("cn.com.brasarix.multiscreen.PPT")) {
                                                            pptIntent
                                                                    .setAction("cn.com.brasarix.multiscreen.PPT");
                                                            pptIntent.putExtra("ppt_mark",
                                                                    jsonObject.getString("ppt_mark"));
                                                        }
                                                        pptIntent.putExtra("filePath",
                                                                targetFile.getPath());
                                                        pptIntent.putExtra("page_num",
                                                                jsonObject.getInt("page_num"));
                                                        sendBroadcast(pptIntent);
                                                    }
                                                }
                                                if (out != null) {
                                                    out.close();
                                                }
                                                in.close();
                                                recvInStream.close();
                                                recvSocket.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            } else if (cmd_type == MsgConstant.JL_CMD_UPLOAD_REQ) {
                                // The upload response carries the receiving port under data.port;
                                // optInt gives 0 if it is absent.
                                JSONObject jobj = new JSONObject(tcpMsgProtocol.getData());
                                JSONObject obj = jobj.optJSONObject("data");
                                final int sendPort = obj.optInt("port");
                                // For each recorded path, sends a header frame whose sub-header is
                                // the file name and whose data_len is the file length, followed by
                                // the raw bytes. Each fileprogress broadcast reports the bytes of
                                // one chunk, so a receiver sums read values and compares the total
                                // with the filesize length.
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Socket sendSocket = new Socket(mIpAddress, sendPort);
                                            OutputStream sendOutStream =
                                                    sendSocket.getOutputStream();
                                            FileInputStream reader = null;
                                            DataOutputStream out =
                                                    new DataOutputStream(sendOutStream);
                                            TCPMsgProtocol msgProtocol = new TCPMsgProtocol();
                                            msgProtocol.setCmd_type(TransUtils
                                                    .short2bytes((short) MsgConstant.JL_CMD_UPLOAD_REQ));
                                            for (String path : sendFilePaths) {
                                                File file = new File(path);
                                                JSONObject jsonObject = new JSONObject();
                                                try {
                                                    jsonObject.put("file_name", file.getName());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                msgProtocol.setSub_head_data(jsonObject.toString());
                                                final int length = (int) file.length();
                                                Intent fileSizeIntent = new Intent(
                                                        "cn.com.brasarix.multiscreen.filesize");
                                                fileSizeIntent.putExtra("length", length);
                                                sendBroadcast(fileSizeIntent);
                                                msgProtocol.setData_len(TransUtils
                                                        .int2bytes(length));
                                                // The header is written straight to the socket
                                                // stream while the body goes through the
                                                // DataOutputStream wrapper; that wrapper has no
                                                // buffer, so the bytes reach the socket in order.
                                                sendOutStream.write(msgProtocol.getHeadBytes());
                                                reader = new FileInputStream(file);
                                                byte[] buf = new byte[2048];
                                                int read;
                                                while ((read = reader.read(buf, 0, buf.length)) != -1) {
                                                    out.write(buf, 0, read);
                                                    Intent fileProgressIntent = new Intent(
                                                            "cn.com.brasarix.multiscreen.fileprogress");
                                                    fileProgressIntent.putExtra("read", read);
                                                    sendBroadcast(fileProgressIntent);
                                                }
                                                reader.close();
                                                out.flush();
                                                // fileok follows each file and filefinish follows
                                                // the last one.
                                                sendBroadcast(new Intent("cn.com.brasarix.multiscreen.fileok"));
                                            }
                                            sendBroadcast(new Intent("cn.com.brasarix.multiscreen.filefinish"));
                                            out.close();
                                            if (reader != null) {
                                                reader.close();
                                            }
                                            sendOutStream.close();
                                            sendSocket.close();
                                            
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        } else if (tcpMsgProtocol.getPackage_type() == MsgConstant.JL_REQUEST_TYPE) {
                            int cmd_type = TransUtils.bytes2short(tcpMsgProtocol.getCmd_type());
                            JSONObject jsonObject = new JSONObject(tcpMsgProtocol.getData());
                            if (cmd_type == MsgConstant.JL_CMD_CTRL) {
                                // A missing req_code throws JSONException, which the generic catch
                                // below logs before the next packet is read.
                                int req_code = jsonObject.getInt("req_code");
                                LogUtils.i(TAG, "req_code:" + req_code);
                                if (req_code == 11) {
                                    // Only the first such request after a play or sync broadcasts
                                    // the page index together with the ppt_mark list.
                                    if (isFirstPage) {
                                        isFirstPage = false;
                                        jsonObject.getInt("page_count");
                                        int page_current_index =
                                                jsonObject.getInt("page_current_index");
                                        ArrayList<String> ppt_marks = new ArrayList<String>();
                                        // A missing or malformed ppt_mark array leaves the list
                                        // empty or partial, and PAGE is still broadcast.
                                        try {
                                            JSONArray jsonArray =
                                                    jsonObject.getJSONArray("ppt_mark");
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                ppt_marks.add(i, jsonArray.optString(i));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        Intent pptIntent = new Intent("cn.com.brasarix.multiscreen.PAGE");
                                        pptIntent.putExtra("page_current_index",
                                                page_current_index);
                                        pptIntent.putStringArrayListExtra("ppt_mark", ppt_marks);
                                        sendBroadcast(pptIntent);
                                    }
                                } else if (req_code == 12) {
                                    int page_current_index = jsonObject.getInt("page_current_index");
                                    Intent pptIntent = new Intent("cn.com.brasarix.multiscreen.PAGE");
                                    pptIntent.putExtra("page_current_index", page_current_index);
                                    sendBroadcast(pptIntent);
                                } else if (req_code == 13) {
                                    int page_current_index = jsonObject.getInt("page_current_index");
                                    Intent pptIntent = new Intent("cn.com.brasarix.multiscreen.PAGE");
                                    pptIntent.putExtra("page_current_index", page_current_index);
                                    sendBroadcast(pptIntent);
                                }
                            } else if (cmd_type == MsgConstant.JL_CMD_PUSH) {
                                // Only the file push type is handled; the server gives a port and
                                // a file_count for the transfer.
                                String pushType = jsonObject.getString("type");
                                if (pushType.equals("file")) {
                                    JSONObject object = jsonObject.getJSONObject("data");
                                    final int recvFilePort = object.getInt("port");
                                    final int fileCount = object.getInt("file_count");
                                    System.out.println("data:" + object);
                                    // Receives file_count files using the same frame format as
                                    // page downloads, saving into PUSHDIR and broadcasting
                                    // RECEIVED_FILE after each. The stop flag is not checked here.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                Socket recvSocket =
                                                        new Socket(mIpAddress, recvFilePort);
                                                InputStream recvInStream =
                                                        recvSocket.getInputStream();
                                                DataInputStream in =
                                                        new DataInputStream(recvInStream);
                                                BufferedOutputStream out = null;
                                                for (int i = 0; i < fileCount; i++) {
                                                    byte[] recvHead =
                                                            new byte[12];
                                                    int readSize;
                                                    if ((readSize =
                                                            recvInStream.read(recvHead, 0,
                                                                    recvHead.length)) > 0) {
                                                        in.readFully(recvHead, readSize, recvHead.length - readSize);
                                                        TCPMsgProtocol recvMsgProtocol =
                                                                new TCPMsgProtocol(recvHead, 0);
                                                        byte[] sub_data =
                                                                new byte[TransUtils
                                                                        .bytes2short(recvMsgProtocol
                                                                                .getSub_len())];
                                                        in.readFully(sub_data);
                                                        JSONObject jsonObject =
                                                                new JSONObject(new String(sub_data,
                                                                        "UTF-8"));
                                                        LogUtils.i(TAG, jsonObject.toString());
                                                        int data_len =
                                                                TransUtils
                                                                        .Bytes2Dec(recvMsgProtocol
                                                                                .getData_len());
                                                        byte[] data = new byte[2048];
                                                        int len;
                                                        File targetFile = null;
                                                        if (Environment.MEDIA_MOUNTED
                                                                .equals(Environment
                                                                        .getExternalStorageState())) {
                                                            // Every pushed file name must resolve inside
                                                            // PUSHDIR, or checkInFolder throws and the whole
                                                            // transfer ends.
                                                            File folder = new File(MsgConstant.PUSHDIR);
                                                            checkInFolder(folder, new File(folder,
                                                                    jsonObject.getString("file_name")));
                                                            if (folder == null || !folder.exists()) {
                                                                System.out.println("创建目录");
                                                                if (!folder.mkdirs()) {
                                                                    System.out.println("创建目录失败");
                                                                }
                                                            }
                                                            
                                                            targetFile =
                                                                    new File(folder + "/"
                                                                            + jsonObject.getString("file_name"));
                                                            
                                                            try {
                                                                if (!targetFile.exists()) {
                                                                    targetFile.createNewFile();
                                                                }
                                                                
                                                            } catch (Exception e) {
                                                                System.out.println("创建文件失败"
                                                                        + e.getStackTrace()
                                                                        + e.getMessage());
                                                            }
                                                        }
                                                        out =
                                                                new BufferedOutputStream(
                                                                        new FileOutputStream(
                                                                                targetFile));
                                                        // Same bounded copy as the page download: chunks of
                                                        // at most 2048 bytes, never past data_len, so the
                                                        // next file's header stays unread.
                                                        while (data_len > 0) {
                                                            len =
                                                                    in.read(
                                                                            data,
                                                                            0,
                                                                            data_len < data.length ? data_len
                                                                                    : data.length);
                                                            if (len == -1) {
                                                                break;
                                                            }
                                                            out.write(data, 0, len);
                                                            out.flush();
                                                            data_len = data_len - len;
                                                        }
                                                        out.close();
                                                        LogUtils.i(TAG,
                                                                "filePath ->>"
                                                                        + targetFile.getPath());
                                                        sendBroadcast(new Intent(
                                                                "cn.com.brasarix.multiscreen.RECEIVED_FILE"));
                                                    }
                                                }
                                                
                                                if (out != null) {
                                                    out.close();
                                                }
                                                in.close();
                                                recvInStream.close();
                                                recvSocket.close();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            
                                        }
                                        
                                    }).start();
                                }
                            } else if (cmd_type == MsgConstant.JL_CMD_REFRESH) {
                                // The reply goes through startService, so it is built in
                                // onStartCommand on the main thread rather than on this reader
                                // thread.
                                Intent i = new Intent(MyService.this, MyService.class);
                                i.setAction("cn.com.brasarix.multiscreen.REFRESH_RESPONSE");
                                startService(i);
                            }
                        }
                        Log.d(TAG, tcpMsgProtocol.getData());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                if (inStream != null)
                    inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag is left true so that a reader started for the next login loops again.
            tcpServerThreadLife = true;
        }
    }
    
    /**
     * Writes raw bytes to the current stream without flushing and only logs failures.
     */
    private void sendMessage(byte[] msg) {
        try {
            outStream.write(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Bound clients call getService to reach this instance directly, for example to read
     * getServer.
     */
    public class LocalBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared before the socket is closed, so the listener sees it when the
        // blocked receive throws.
        udpServerThreadLife = false;
        if (udpServerSocket != null) {
            udpServerSocket.close();
        }
        // Logs out last, which sends the logout packet and the down datagram when a session is
        // active.
        logout();
    }
    
    /**
     * Rebuilds a complete frame as one byte array: the 12 header bytes already read, then sub_len
     * sub-header bytes, then data_len data bytes. For example, sub_len 0 and data_len 30 give 42
     * bytes.
     */
    private byte[] packet(byte[] buf, InputStream inputStream) {
        List<Byte> byteArray = new ArrayList<Byte>();
        for (int i = 0; i < buf.length; i++) {
            byteArray.add(buf[i]);
        }
        try {
            TCPMsgProtocol tmpProtocol = new TCPMsgProtocol(buf, 0);
            int sub_len = TransUtils.bytes2short(tmpProtocol.getSub_len());
            // With sub_len 0 nothing is read and the data follows the header directly.
            if (sub_len > 0) {
                byte[] sub_data = new byte[sub_len];
                new DataInputStream(inputStream).readFully(sub_data);
                for (int i = 0; i < sub_data.length; i++) {
                    byteArray.add(sub_data[i]);
                }
            }
            int data_len = TransUtils.Bytes2Dec(tmpProtocol.getData_len());
            byte[] data = new byte[1024];
            int len;
            // Reads at most the remaining data_len in chunks of up to 1024 bytes and stops at end
            // of stream; after an IOException the bytes gathered so far are returned.
            while (data_len > 0) {
                len = inputStream.read(data, 0, data_len < data.length ? data_len : data.length);
                if (len == -1) {
                    break;
                }
                for (int i = 0; i < len; i++) {
                    byteArray.add(data[i]);
                }
                data_len = data_len - len;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return toPrimitive(byteArray.toArray(new Byte[byteArray.size()]));
    }
    
    /**
     * Compares canonical paths, which resolve ".." and symbolic links, and throws unless target is
     * the folder itself or lies beneath it. The separator is appended before the prefix test, so
     * /data/abc is not accepted as being inside /data/ab.
     */
    private static void checkInFolder(File folder, File target) throws IOException {
        String base = folder.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("File outside target folder: " + target.getPath());
        }
    }
    
    /**
     * Unboxes element by element; a null element would throw NullPointerException.
     */
    private byte[] toPrimitive(Byte[] array) {
        byte[] result = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }
    
    /**
     * Always resets the dialog flag so that the next disconnect can show an alert. Only when
     * logged in does it send JL_CMD_LOGOUT on the current stream, close that stream and broadcast
     * a down datagram, which makes listening servers drop this client.
     */
    private void logout() {
        app.setDialogShow(false);
        if (app.isLogin()) {
            app.setLogin(false);
            TCPMsgProtocol msgProtocol = new TCPMsgProtocol();
            msgProtocol.setCmd_type(TransUtils.short2bytes((short) MsgConstant.JL_CMD_LOGOUT));
            try {
                if (outStream != null) {
                    outStream.write(msgProtocol.getBytes());
                    outStream.flush();
                }
                if (outStream != null) {
                    outStream.close();
                }
                // Switches the shared packet to the down type; the next UDPClientThread resets it
                // to setup.
                udpMsgProtocol.setMsgType(MsgConstant.JL_DOWN_BROADCAST);
                final DatagramPacket udpClientPacketDown =
                        new DatagramPacket(udpMsgProtocol.getBytes(),
                                udpMsgProtocol.getBytes().length,
                                broadcastAddress(), MsgConstant.JL_UDP_PORT);
                // The datagram is sent on its own thread because logout runs on the main thread,
                // where Android rejects network I/O.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            udpClientSocket.send(udpClientPacketDown);
                            udpClientSocket.disconnect();
                            udpClientSocket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            app.setLogin(false);
        }
    }
    
    /**
     * Where the UDP datagrams to the PC program go: the broadcast_address setting,
     * 255.255.255.255 by default.
     */
    private InetAddress broadcastAddress() throws UnknownHostException {
        // An invalid setting makes getByName throw UnknownHostException, which the calling send
        // paths catch and log.
        return InetAddress.getByName(mPrefs.getString("broadcast_address", "255.255.255.255"));
    }

    /**
     * Reads the nickname into loginName and rebuilds the discovery payload, so the next setup
     * broadcast announces the current name.
     */
    private void setNickName() {
        loginName = mPrefs.getString("nickname", app.getHostName());
        udpMsgProtocol.setData(new UserBean(loginName, app.getHostName()).getData());
    }
    
}
