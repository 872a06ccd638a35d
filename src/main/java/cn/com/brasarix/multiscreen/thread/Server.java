/*
 * Accepts TCP connections on the flash port and starts an OutputThread for each, so every
 * connecting peer is sent the files queued on its own FlashUser. The constructor binds the socket
 * and creates the thread pool. run loops on accept, and each SocketTask looks the peer up in users
 * by host address before starting the sender. addFiles puts the same paths on every user's queue,
 * and quit stops the loop by clearing isStarted and closing the socket.
 */
package cn.com.brasarix.multiscreen.thread;

import android.os.Handler;

import cn.com.brasarix.multiscreen.bean.FlashUser;
import cn.com.brasarix.multiscreen.bean.MsgConstant;
import cn.com.brasarix.multiscreen.db.HistoryDao;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 服务器监听客户端请求的线程。
 */
public class Server extends Thread {

    private ServerSocket serverSocket = null;

    // 是否启动。
    private boolean isStarted = false;

    private ExecutorService executorService;

    private HashMap<String, FlashUser> users;

    private Handler handler;

    private HistoryDao historyDao;

    public Server(HashMap<String, FlashUser> users, Handler handler, HistoryDao historyDao) {
        try {
            isStarted = true;
            // Bound here, before FlashService tells the peers "sendfile", so that an immediate
            // connect is not refused.
            serverSocket = new ServerSocket(MsgConstant.JL_TCP_FLASH_PORT); // 启动一个服务器并监听44190端口。
            // The pool holds 50 threads per available processor; e.g. 8 processors give 400. Each
            // SocketTask only starts an OutputThread and returns, so pool threads are freed
            // quickly.
            executorService = Executors.newFixedThreadPool(Runtime.getRuntime()
                    .availableProcessors() * 50);
            this.users = users;
            this.handler = handler;
            this.historyDao = historyDao;
        } catch (Exception e) {
            e.printStackTrace();
            // If binding fails, quit is called, so getStartStatus reports the server as not
            // started.
            quit();
        }
    }

    /**
     * 需要重写Thread里面的run方法。
     */
    @Override
    public void run() {
        System.out.println(" 服务器已启动...");

        try {
            while (isStarted) {
                // 当客户端连接过来的时候，会返回相应的套接字对象。
                Socket socket = serverSocket.accept();
                String ip = socket.getInetAddress().toString();
                System.out.println(" 用户：" + ip + " 已建立连接");
                if (socket.isConnected()) {
                    executorService.execute(new SocketTask(socket));
                }
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {

            e.printStackTrace();
        }

    }

    private final class SocketTask implements Runnable {
        private Socket socket = null;

        // 发送消息线程。
        private OutputThread out;

        private OutputThreadMap map;

        private FlashUser user;


        /**
         * 构造函数
         * @param socket 通讯Socket
         */
        public SocketTask(Socket socket) {
            this.socket = socket;
            map = OutputThreadMap.getInstance();

            // The map must be keyed by the peer's host address as getHostAddress returns it; an
            // address not in the map yields null.
            user = users.get(socket.getInetAddress().getHostAddress());
        }

        @Override
        public void run() {
            out = new OutputThread(socket, map, user, handler, historyDao);
            out.setStart(true);
            out.start(); // 开启发送消息线程并设置运行标识。
        }
    }

    public void addFiles(ArrayList<String> paths) {
        Iterator<Map.Entry<String, FlashUser>> iter = users.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, FlashUser> entry = iter.next();
            // Each user gets the whole list, so with three users every path is queued three times,
            // once per peer.
            entry.getValue().addToQueue(paths);
        }
    }

    /**
     * 得到服务器启动的状态。
     *
     * @return 若为true状态为启动否则为没有启动。
     */
    public boolean getStartStatus() {
        return this.isStarted;
    }

    /**
     * 结束服务器。
     */
    public void quit() {
        try {
            isStarted = false;
            serverSocket.close();
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
