/*
 * Opens a TCP connection to the address of a FlashUser on a given port and, once connected, hands
 * the socket to a receiving thread. run connects, then builds a ClientThread, which stores the
 * socket on the user and creates a ClientInputThread that reads from it. Starting ClientThread in
 * turn starts that reader. getClientInputThread and setIsStart reach the reader through
 * clientThread, so they can be called only after run has connected.
 */
package cn.com.brasarix.multiscreen.thread;

import android.os.Handler;

import cn.com.brasarix.multiscreen.bean.FlashUser;
import cn.com.brasarix.multiscreen.db.HistoryDao;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Client extends Thread {

    private int port; //目标端口号

    private Socket client; //设定Socket

    private Handler handler;

    private FlashUser user;

    private ClientThread clientThread;

    private HistoryDao historyDao;

    /**
     * 构造函数
     *
     * @param port 服务器端口号。
     * */
    public Client(int port, FlashUser user, Handler handler, HistoryDao historyDao) {
        this.port = port;
        this.handler = handler;
        this.user = user;
        this.historyDao=historyDao;
    }
    /**
     * 连接服务器，连接成功后启动接收线程。
     * */
    @Override
    public void run() {
        try {
            client = new Socket();
            // Waits at most 3000 ms for the connection; a timeout or refusal lands in the catch
            // below, and no receiving thread is created.
            client.connect(new InetSocketAddress(user.getIp(), port), 3000);
            if (client.isConnected()) {
                clientThread = new ClientThread(client);
                clientThread.start();
                setIsStart(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                client.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * 持有并启动负责接收数据的ClientInputThread。
     * */
    public class ClientThread extends Thread {

        private ClientInputThread in;

        /**
         * 构造函数。
         *
         * @param socket 客户端Socket.
         */
        public ClientThread(Socket socket) {
            // The socket must be stored on the user first, because the ClientInputThread
            // constructor takes its input stream from user.getReceiveSocket().
            user.setReceiveSocket(socket);
            in = new ClientInputThread(user, handler,historyDao);
        }

        @Override
        public void run() {
            in.setStart(true);
            in.start();
        }

        public ClientInputThread getIn(){
            return in;
        }

    }

    /**
     * 得到当前Client类中的ClientInputThread。
     *
     * @return ClientInputThread
     */
    public ClientInputThread getClientInputThread() {
        return clientThread.getIn();
    }

    /**
     * 设置当前Client线程的运行标识。
     *
     * @param isStart 运行标识
     */
    public void setIsStart(boolean isStart) {
        clientThread.getIn().setStart(isStart);
    }
}
