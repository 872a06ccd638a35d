/*
 * Discovers peers on a local Wi-Fi or hotspot network by UDP broadcast and drives file transfers
 * to and from them. Wi-Fi and hotspot events from WTBroadcast, plus a local "share" broadcast, set
 * the status and start a single UDPServerThread listening on JL_UDP_FLASH_PORT. Announcements go
 * out through short-lived UDPClient threads to the subnet broadcast address found by getIpAddress
 * and getBroadcast. Known peers live in flashUsers, keyed by IP string, which the listener thread,
 * Server and Client share. The main-thread handler turns transfer messages into progress
 * notifications and finishes shutdown once the offline announcement has been sent.
 */
package cn.com.brasarix.multiscreen.control;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.com.brasarix.multiscreen.activity.ShareTabActivity;
import cn.com.brasarix.multiscreen.bean.FlashUser;
import cn.com.brasarix.multiscreen.bean.MsgConstant;
import cn.com.brasarix.multiscreen.bean.MyApp;
import cn.com.brasarix.multiscreen.broadcast.WTBroadcast;
import cn.com.brasarix.multiscreen.db.DaoMaster;
import cn.com.brasarix.multiscreen.db.DaoSession;
import cn.com.brasarix.multiscreen.db.HistoryDao;
import cn.com.brasarix.multiscreen.phone.R;
import cn.com.brasarix.multiscreen.thread.Client;
import cn.com.brasarix.multiscreen.thread.Server;
import cn.com.brasarix.multiscreen.util.LogUtils;
import cn.com.brasarix.multiscreen.util.ToastUtils;
import cn.com.brasarix.multiscreen.util.WifiAdmin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Registered in WTBroadcast.ehList from onCreate until onDestroy, so the connectivity callbacks
 * below run only while the service exists.
 */
public class FlashService extends Service implements WTBroadcast.EventHandler {
	
	private final String TAG="FlashService";

	private WifiAdmin wifiAdmin;
	private HistoryDao historyDao;
	private DaoMaster daoMaster;
	private DaoSession daoSession;

	private MyApp app;
	
	private Server server;
	private NotificationManager notificationManager;
	/**
	 * Last percentage handled; the send and receive branches of the handler both use it.
	 */
	private int progress;
	
	/**
	 * Keyed by the peer's host address string. The listener thread writes it, and Server reads the
	 * same instance.
	 */
	private HashMap<String, FlashUser> flashUsers;
	private final int STATUS_NO = 0;
	private final int STATUS_AP = 1;
	private final int STATUS_WIFI = 2;
	/**
	 * STATUS_AP is set by the "share" broadcast and STATUS_WIFI on joining a JLMS- network. The
	 * offline handler reads it to decide what to tear down.
	 */
	private int status = STATUS_NO;
	
	/**
	 * message.what codes from Server and Client. For the progress codes, arg1 is the percent, arg2
	 * the notification id and obj the peer address.
	 */
	public static final int HANDLER_SEND_PROGRESS = 1000;
	public static final int HANDLER_SEND_FILELENGTH = 1001;
	public static final int HANDLER_SEND_FILENAME = 1002;
	public static final int HANDLER_SEND_ALLFINISH = 1003;
	public static final int HANDLER_RECV_PROGRESS = 1004;
	public static final int HANDLER_RECV_FILELENGTH = 1005;
	public static final int HANDLER_RECV_FILENAME = 1006;
	public static final int HANDLER_RECV_ALLFINISH = 1007;
	/**
	 * Internal codes that UDPClient posts back after the "offline" datagram is attempted.
	 */
	private final int OFFLINE_SUCCEED=8;
	private final int OFFLINE_FAILED=9;
	private MyReceiver mReceiver;
	
	/**
	 * Notifications kept per transfer id so that later progress messages update the same one.
	 */
	private HashMap<Integer,Notification> sendNotifications;
	private HashMap<Integer,Notification> recvNotifications;
	
	/**
	 * Of the actions registered in onCreate, only "share" is acted on here.
	 */
	class MyReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("share"))
			{
				status = STATUS_AP;
				// The flag is set in the UDPServerThread constructor, so a second trigger before
				// run starts still sees a listener.
				if(!udpServerThreadLife)
				{
					new Thread(new UDPServerThread()).start();
				}
			}
		}
	}
	/**
	 * historyDao is opened here, before sendFilesToServer or the listener can pass it to Server or
	 * Client.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		wifiAdmin = WifiAdmin.getInstance(this);
		flashUsers = new HashMap<String, FlashUser>();
		app=(MyApp) getApplication();
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		sendNotifications=new HashMap<Integer,Notification>();
		recvNotifications=new HashMap<Integer,Notification>();
		
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "history.db", null);// 创建数据库
		daoMaster = new DaoMaster(helper.getWritableDatabase());
		daoSession = daoMaster.newSession();
		historyDao = daoSession.getHistoryDao();// 通过Session管理db
		WTBroadcast.ehList.add(this);
		
		mReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.com.brasarix.multiscreen.filefinish");
		filter.addAction("cn.com.brasarix.multiscreen.fileprogress");
		filter.addAction("cn.com.brasarix.multiscreen.filesize");
		filter.addAction("cn.com.brasarix.multiscreen.fileok");
		filter.addAction("share");
		registerReceiver(mReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gets only the default handling.
		if(intent==null) return super.onStartCommand(intent, flags, startId);
		String action = intent.getAction();
		// Files to send arrive as path strings under "choose_path".
		if (action != null && action.equals("sendfile")) {
			ArrayList<String> paths = intent.getStringArrayListExtra("choose_path");
			sendFilesToServer(paths);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void handleConnectChange(Intent intent) {
		System.out.println("FlashService handleConnectChange");
		Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (null != parcelableExtra) {
			NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
			State state = networkInfo.getState();
			switch (state) {
			case CONNECTING:
				Log.e("APActivity", "CONNECTING");
				break;
			case CONNECTED:
				Log.e("APActivity", "CONNECTED");
				WifiAdmin m_wiFiAdmin = WifiAdmin.getInstance(this);
		        String ssid = m_wiFiAdmin.getSSID();

				if(ssid.contains("JLMS-"))	//说明接入的WIFI是"JLMS-"APP发出来的AP
				{	
					String gw=m_wiFiAdmin.getGateWay();
					System.out.println("gateway:"+gw);
					
					// The listener is started before the two broadcasts below, so replies to
					// request_online reach a bound port.
					if(!udpServerThreadLife)
					{
						new Thread(new UDPServerThread()).start();
					}
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					String nickname = prefs.getString("nickname",app.getHostName());
					// The nickname falls back to the host name when the preference is missing or
					// empty, e.g. "" gives "online:" plus app.getHostName(). The listener splits
					// on the first colon only, so a name may itself contain colons.
					new Thread(new UDPClient("online:"+(nickname.equals("")?app.getHostName():nickname))).start();
					new Thread(new UDPClient("request_online")).start();//请求网络中的其他用户广播自己的上线信息
					
					status = STATUS_WIFI;
				}
				break;
			case DISCONNECTING:
				Log.e("APActivity", "DISCONNECTING");
				break;
			case SUSPENDED:
				Log.e("APActivity", "SUSPENDED");
				break;
			case DISCONNECTED:
				Log.e("APActivity", "DISCONNECTED");
				// Only a session joined as a Wi-Fi client is torn down here. A hotspot session set
				// by "share" keeps its listener and peers.
				if(status==STATUS_WIFI)
				{
					udpServerThreadLife = false;
					status = STATUS_NO;
					flashUsers.clear();
				}
				break;
			case UNKNOWN:
				Log.e("APActivity", "UNKNOWN");
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void scanResultsAvailable() {}
	@Override
	public void wifiStatusNotification() {}
	@Override
	public void apStatusChange() {
		System.out.println("FlashService apStatusChange");
		// When the hotspot reports either of these two states, discovery stops, peers are dropped
		// and stopSelf leads to onDestroy.
		if (wifiAdmin.getWifiApState() == 11
				|| wifiAdmin.getWifiApState() == 10) {
			udpServerThreadLife = false;
			status = STATUS_NO;
			flashUsers.clear();
			stopSelf();
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// receive blocks, so the listener loop sees this flag only after its next datagram
		// arrives.
		udpServerThreadLife = false;
		if(mReceiver!=null)
			unregisterReceiver(mReceiver);
		
		// arg1 1 tells the handler to restore the hotspot or close Wi-Fi, per status, once the
		// offline broadcast has been tried.
		Message msg=new Message();
        msg.arg1=1;
		new Thread(new UDPClient("offline",msg)).start();//服务被关闭时广播自己下线了
		flashUsers.clear();
		// quit is called only on a Server that reports it started.
		if(server!=null&&server.getStartStatus())
			server.quit();
		WTBroadcast.ehList.remove(this);
	}
	
	/**
	 * Receives discovery and control datagrams until udpServerThreadLife turns false, updating
	 * flashUsers and the UI for each.
	 */
	class UDPServerThread implements Runnable
	{
		/**
		 * Datagrams longer than 512 bytes are cut to the buffer size.
		 */
		byte[] buffer=new byte[512];
		DatagramSocket udpServerSocket;

		/**
		 * Binds the port on the caller's thread, before the caller announces the phone: a peer's
		 * answer to request_online comes back at once and must find the port listening. The
		 * listener counts as running from here, so a second start right after finds it.
		 */
		UDPServerThread()
		{
			try
			{
				// Creating the socket unbound lets reuse be enabled before bind, since the option
				// has no effect once the socket is bound.
				udpServerSocket = new DatagramSocket(null);
				udpServerSocket.setReuseAddress(true);
				udpServerSocket.bind(new InetSocketAddress(MsgConstant.JL_UDP_FLASH_PORT));
				udpServerThreadLife = true;
			}
			catch (SocketException e1)
			{
				e1.printStackTrace();
			}
		}
		@Override
		public void run()
		{
			DatagramPacket udpServerPacket = new DatagramPacket(buffer, buffer.length);
			try 
			{
				while(udpServerThreadLife && udpServerSocket != null) 
				{
					try 
					{
						// receive shrinks the packet length to the last datagram's size, so
						// without this reset a short message would cut the next longer one.
						udpServerPacket.setLength(buffer.length);
						udpServerSocket.receive(udpServerPacket);
						String payload = new String(udpServerPacket.getData(), 0, udpServerPacket.getLength(), "UTF-8");
						LogUtils.i(TAG, udpServerPacket.getAddress().getHostAddress()+"/"+payload);
						if (payload.startsWith("online"))
						{
							String addr = udpServerPacket.getAddress().getHostAddress();
							// The first announcement from an address wins. A later name change is
							// ignored until an "offline" removes the entry.
							if ((!getIpAddress().getHostAddress().equals(addr))&&(flashUsers.get(addr)==null)) //自己不用加入到列表中, 不能重复加入列表
							{
								String name=payload.split(":", 2)[1];
								
								FlashUser flashUser=new FlashUser();
								flashUser.setIp(addr);
								flashUser.setName(name);
								flashUsers.put(addr, flashUser);
								// ADD_ADDR is sent before UPDATE_USER_INFO, so the UI learns the
								// address before the name.
								Message addrMsg=handler.obtainMessage();
								addrMsg.obj=addr;
								addrMsg.what=ShareTabActivity.ADD_ADDR;
								ShareTabActivity.handler.sendMessage(addrMsg);

								Message nameMsg=handler.obtainMessage();
								nameMsg.obj=name;
								nameMsg.what=ShareTabActivity.UPDATE_USER_INFO;
								ShareTabActivity.handler.sendMessage(nameMsg);
								//通知ShareTabActivity界面,在聊天界面和客户端列表中增加对应的显示
							}
						} 
						else if (payload.equals("offline"))
						{
							String addr = udpServerPacket.getAddress().getHostAddress();
							// Removing an address that was never added leaves the map unchanged;
							// the UI is still told.
							flashUsers.remove(addr);
							Message msg=handler.obtainMessage();
							msg.obj=addr;
							msg.what=ShareTabActivity.REMOVE_ADDR;
							ShareTabActivity.handler.sendMessage(msg);
							//通知ShareTabActivity界面,把对应的显示删除		
						}
						else if (payload.equals("sendfile"))
						{
							String remoteAddr=udpServerPacket.getAddress().getHostAddress();
							String localAddr=getIpAddress().getHostAddress();
							System.out.println(localAddr+"-->"+remoteAddr);
							if (!remoteAddr.equals(localAddr))
							{
								FlashUser user=flashUsers.get(remoteAddr);
								if (user.getReceiveSocket()==null) new Client(MsgConstant.JL_TCP_FLASH_PORT,user,handler,historyDao).start();
							}
						}
						else if (payload.equals("request_online"))
						{
							// The reply is broadcast, not sent to the asker, so every peer sees
							// it; the duplicate check above keeps repeats out of flashUsers.
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FlashService.this);
							String nickname = prefs.getString("nickname",app.getHostName());
							new Thread(new UDPClient("online:"+(nickname.equals("")?app.getHostName():nickname))).start();
						}
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				// Reached once the flag is cleared or the socket is null; the socket is closed so
				// the port is freed for the next listener.
				udpServerSocket.disconnect();
				udpServerSocket.close();
			} 
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends a single datagram to the subnet broadcast address on the flash port and then closes
	 * its socket.
	 */
	class UDPClient implements Runnable //如果按照之前写的UDP中可以不使用线程来发送信息, 但是在Android4.0中, 发送UDP信息不能使用主线程来发送, 否则会抛出NetworkOnMainThreadException异常
	{
		private String data;
		private Message message;
		/**
		 * Used for "offline", whose result is posted with this message so that its arg1 reaches
		 * the handler.
		 */
		public UDPClient(String data,Message message)
		{
			this.data=data;
			this.message=message;
		}
		public UDPClient(String data)
		{
			this.data=data;
		}
		@Override
		public void run() 
		{
			DatagramSocket udpClientSocket;
			DatagramPacket udpClientPacket;
			try
			{
				udpClientSocket = new DatagramSocket();
				udpClientPacket = new DatagramPacket(data.getBytes("UTF-8"),data.getBytes().length,getBroadcast(getIpAddress()),MsgConstant.JL_UDP_FLASH_PORT);
				udpClientSocket.send(udpClientPacket);//上线或下线通知
				udpClientSocket.disconnect();
				udpClientSocket.close();
				
				// Only "offline" reports back, so other payloads need no message.
				if(data.equals("offline"))
				{
					message.what=OFFLINE_SUCCEED;
					handler.sendMessage(message);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if(data.equals("offline"))
				{
					message.what=OFFLINE_FAILED;
					handler.sendMessage(message);
				}
			}
		}
	}
	
	/**
	 * Keeps overwriting myAddr, so the last matching address in enumeration order is returned,
	 * e.g. an IPv4 address listed after an IPv6 one on wlan0. Returns null when nothing matches or
	 * enumeration throws.
	 */
	public InetAddress getIpAddress()
    {
    	InetAddress myAddr=null;
    	try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) 
			{
				NetworkInterface singleInterface = en.nextElement();
				for (Enumeration<InetAddress> enIpAddr = singleInterface.getInetAddresses(); enIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()&&(singleInterface.getDisplayName().contains("wlan0")||singleInterface.getDisplayName().contains("eth0"))||singleInterface.getDisplayName().contains("ap0"))
					{
						myAddr = inetAddress;
					}
				}
			}
		} 
    	catch (SocketException e)
		{
			Log.e("FlashService", e.toString());
		}
    	return myAddr;
    }
	
	public InetAddress getBroadcast(InetAddress inetAddr) 
	{
		try 
		{
			NetworkInterface networkInterface;
			InetAddress broadcastAddr = null;
			networkInterface = NetworkInterface.getByInetAddress(inetAddr);
			List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
			for (InterfaceAddress interfaceAddress : addresses) 
			{
				if (interfaceAddress.getBroadcast() != null) broadcastAddr = interfaceAddress.getBroadcast();
			}
			Log.d("FlashService", "iAddr=" + broadcastAddr);
			return broadcastAddr;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.d("FlashService", "getBroadcast" + e.getMessage());
		}
		return null;
	}
	/**
	 * Volatile because the main thread clears it while the listener thread reads it in its loop.
	 */
	private volatile boolean udpServerThreadLife = false;
	/**
	 * Created during field setup, so it processes messages on the thread that constructed the
	 * service.
	 */
	private Handler handler = new Handler(new Handler.Callback() 
	{
		Notification sendNotification;
		Notification recvNotification;
		@Override
		public boolean handleMessage(Message message) 
		{
			switch (message.what)
			{
			case OFFLINE_SUCCEED:
			case OFFLINE_FAILED:
				// arg1 1 comes from onDestroy. Status picks the teardown, and resetting it to
				// STATUS_NO prevents a repeat.
				if(message.arg1==1)
				{
					WifiAdmin wifiAdmin=WifiAdmin.getInstance(FlashService.this);
	    			if(status==STATUS_AP)
	    			{
	    				// Rebuilds the hotspot config from the current hotspot SSID and passes it
	    				// to createWiFiAP with false.
	    				WifiConfiguration config=wifiAdmin.createWifiInfo(wifiAdmin.getApSSID(), "YOUR_AP_PASSWORD", 1, "ap");
	    				wifiAdmin.createWiFiAP(config,false);
	    			}
	    			else if(status==STATUS_WIFI) wifiAdmin.closeWifi();
	    			status = STATUS_NO;
				}
    			else if(message.arg1==2)//用户点击退出键，通知后台彻底退出的
    			{
    				stopSelf();
    			}
				break;
			case HANDLER_SEND_PROGRESS:
				String remoteAddress = (String) message.obj;
				int sendNotificationId=message.arg2;
				sendNotification = sendNotifications.get(sendNotificationId);
				// The first message for an id only creates and stores the notification, without
				// showing it or using its percent. E.g. for id 3, 5% creates it and 40% then shows
				// "40%".
				if (sendNotification == null) 
				{
					sendNotification = new Notification(R.drawable.ic_launcher,remoteAddress, System.currentTimeMillis());
					sendNotification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.notify_content);
					Intent notificationIntent = new Intent(FlashService.this,ShareTabActivity.class);
					sendNotification.contentIntent = PendingIntent.getActivity(FlashService.this, 0, notificationIntent,32);
					sendNotification.contentView.setProgressBar(R.id.progressBar1, 100, 0, false);
					sendNotification.contentView.setTextViewText(R.id.textView2, getString(R.string.sending) + remoteAddress);
					sendNotifications.put(sendNotificationId, sendNotification);
					break;
				}
				progress = message.arg1;
				sendNotification.contentView.setTextViewText(R.id.textView1, getString(R.string.share_progress) + progress + "%");
				sendNotification.contentView.setProgressBar(R.id.progressBar1, 100, progress, false);
				notificationManager.notify(sendNotificationId,sendNotification);
				// At 100 the notification is removed and dropped from the map, so a later transfer
				// with the same id starts fresh.
				if(progress==100)
				{
					notificationManager.cancel(sendNotificationId);
					sendNotifications.remove(sendNotificationId);
				}
				break;
			// Length and name messages are accepted but not used.
			case HANDLER_SEND_FILELENGTH:
			case HANDLER_SEND_FILENAME:
				break;
			case HANDLER_SEND_ALLFINISH:
				ToastUtils.showToast(FlashService.this, getString(R.string.file_send_complete), Toast.LENGTH_SHORT);
				break;
			case HANDLER_RECV_PROGRESS:
				String fromAddress = (String) message.obj;
				int recvNotificationId=message.arg2;
				recvNotification = recvNotifications.get(recvNotificationId);
				// Same scheme as sending: the first message for an id only builds the
				// notification.
				if (recvNotification == null)
				{
					recvNotification = new Notification(R.drawable.ic_launcher,fromAddress, System.currentTimeMillis());
					recvNotification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.notify_content);
					Intent notificationIntent = new Intent(FlashService.this,ShareTabActivity.class);
					recvNotification.contentIntent = PendingIntent.getActivity(FlashService.this, 0, notificationIntent,32);
					recvNotification.contentView.setProgressBar(R.id.progressBar1, 100, 0, false);
					recvNotification.contentView.setTextViewText(R.id.textView2, getString(R.string.recving) + fromAddress);
					recvNotifications.put(recvNotificationId, recvNotification);
					break;
				}
				progress = message.arg1;
				recvNotification.contentView.setTextViewText(R.id.textView1, getString(R.string.share_progress) + progress + "%");
				recvNotification.contentView.setProgressBar(R.id.progressBar1, 100, progress, false);
				notificationManager.notify(recvNotificationId,recvNotification);
				// At 100 the notification is cancelled from the status bar.
				if(progress==100)
				{
					notificationManager.cancel(recvNotificationId);
				}
				break;
			case HANDLER_RECV_FILELENGTH:
			case HANDLER_RECV_FILENAME:
				break;
			case HANDLER_RECV_ALLFINISH:
				ToastUtils.showToast(FlashService.this, getString(R.string.file_recv_complete), Toast.LENGTH_SHORT);
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
	
	/**
	 * Creates one Server on first use, sharing flashUsers, handler and historyDao. Later calls
	 * only queue more paths on it.
	 */
	private void sendFilesToServer(ArrayList<String> paths) 
	{	
		if (server == null) 
		{
			server = new Server(flashUsers, handler,historyDao);
			server.start();
		}
		server.addFiles(paths);
		// Peers learn of the queued files from this broadcast; the Server is already started by
		// then.
		sendFileBroadcast();
	}
	
	
	/**
	 * Runs on its own thread because network calls are not allowed on the main thread. Listeners
	 * treat the "sendfile" payload as the cue to connect back.
	 */
	private void sendFileBroadcast()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					DatagramSocket udpClientSocket = new DatagramSocket();
					DatagramPacket sendFilePacket = new DatagramPacket("sendfile".getBytes("UTF-8"),"sendfile".getBytes().length, getBroadcast(getIpAddress()),MsgConstant.JL_UDP_FLASH_PORT);
					udpClientSocket.send(sendFilePacket);
					udpClientSocket.disconnect();
					udpClientSocket.close();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
}
