/*
 * Sends the files queued on a FlashUser over one socket, in the format that ClientInputThread
 * reads: a UTF name, a long length, then the file's bytes. run keeps pulling paths from the user
 * until it gets an empty one. For each file it posts the name and size to the handler, records a
 * History row through historyDao, and streams the contents while updating that row and posting
 * progress. After the last file it writes "game over" and posts HANDLER_SEND_ALLFINISH, and the
 * finally block then closes the streams and the socket.
 */
package cn.com.brasarix.multiscreen.thread;

import android.os.Handler;
import android.os.Message;

import cn.com.brasarix.multiscreen.bean.FlashUser;
import cn.com.brasarix.multiscreen.control.FlashService;
import cn.com.brasarix.multiscreen.db.History;
import cn.com.brasarix.multiscreen.db.HistoryDao;
import cn.com.brasarix.multiscreen.util.FileUtils;
import cn.com.brasarix.multiscreen.wifi.TranObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/**
 * 服务器发送数据。
 */
public class OutputThread extends Thread {

    private Socket socket; // 客户端Socket对象。

    private DataOutputStream out = null;

    // 接受客户端反馈信息
    private DataInputStream dis = null;

    // 待发送对象。
    private TranObject object;

    private boolean isStart = true; // 线程运行标识。

    private FileInputStream reader = null;

    private DataInputStream din = null;

    private OutputThreadMap map;

    private FlashUser user;

    private Handler handler;

    private HistoryDao historyDao;

    /**
     * 构造函数。
     *
     * @param socket   加入的TCP连接客户端对象。
     */
    public OutputThread(Socket socket, OutputThreadMap map, FlashUser user, Handler handler, HistoryDao historyDao) {
        try {
            this.socket = socket;
            this.map = map;
            out = new DataOutputStream(socket.getOutputStream());
            dis = new DataInputStream(socket.getInputStream());
            this.user = user;
            this.handler = handler;
            this.historyDao = historyDao;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置线程运行标识。
     *
     * @param isStart
     *            运行标识。
     */
    public void setStart(boolean isStart) {
        this.isStart = isStart;
    }

    /**
     * 向队列里面投送对象。
     *
     * @param object
     *            数据对象。
     */
    public void setMessage(TranObject object) {
        this.object = object;
        // notify must be called while holding this object's monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (this) { // 激活线程。
            notify(); // 唤醒当前线程。
        }
    }

    /**
     * 需要重写父类的run方法。
     * 这里用于发送文件。
     */
    @Override
    public void run() {
            try {
                // Each pass sends one file; the loop ends only on an empty path or an exception.
                while (true) {
                    // 从输出队列中获得数据。
                    String path = user.pullFirst();
                    // An empty path ends the session. "game over" tells ClientInputThread to stop
                    // reading, and HANDLER_SEND_ALLFINISH tells the UI.
                    if (path.equals("")) {
                        out.writeUTF("game over");
                        handler.obtainMessage(FlashService.HANDLER_SEND_ALLFINISH).sendToTarget();
                        break;
                    }
                    // 发送文件名称以及文件长度，并通过Handler发送到UI进行展示。
                    File file = new File(path);
                    reader = new FileInputStream(file);
                    din = new DataInputStream(new BufferedInputStream(reader));
                    // The length is taken before any bytes are sent, and the receiver reads
                    // exactly this many bytes before expecting the next name, so the body must
                    // match it.
                    long fileLength = file.length();
                    out.writeUTF(file.getName());
                    out.writeLong(fileLength);

                    byte[] buf = new byte[2048];

                    Message msg = handler.obtainMessage();
                    msg.what = FlashService.HANDLER_SEND_FILENAME;
                    msg.obj = file.getName();
                    // arg2 carries user.getId() here and in the progress messages below.
                    msg.arg2 = user.getId();
                    handler.sendMessage(msg);

                    History history = new History();
                    history.setCurrentBytes(0);
                    // Direction 0 marks a sent file; ClientInputThread records received files with
                    // 1.
                    history.setDirection(0);
                    history.setFileName(file.getName());
                    history.setFilePath(file.getPath());
                    history.setFileType(FileUtils.getFileType(path));
                    history.setTimestamp(new Date());
                    history.setTotalBytes(fileLength);
                    history.setUserName(user.getName());
                    history.setId(historyDao.insert(history));

                    // Message HANDLER_SEND_FILELENGTH carries the total size, while
                    // HANDLER_SEND_FILENAME above carries the name and user id.
                    handler.obtainMessage(FlashService.HANDLER_SEND_FILELENGTH, fileLength).sendToTarget();

                    int length = 0;
                    int times = 0;
                    long total = 0;
                    // Reads run until the file's end of stream; an empty file returns -1 at once,
                    // so the progress division below never runs with fileLength zero.
                    while ((length = din.read(buf, 0, buf.length)) != -1) {
                        out.write(buf, 0, length);
                        total += length;
                        // A report goes out on every 513th chunk, since times runs from 0 up to
                        // 512 before it is reset, and again when total reaches fileLength; e.g.
                        // 2,101,248 of 8,000,000 bytes gives progress 26.
                        if (times == 512 || fileLength == total) {
                            int progress = (int) (total * 100 / fileLength);
                            history.setCurrentBytes(total);
                            historyDao.update(history);
                            msg = handler.obtainMessage();
                            msg.arg1 = progress;
                            msg.arg2 = user.getId();
                            msg.obj = file.getName();
                            msg.what = FlashService.HANDLER_SEND_PROGRESS;
                            handler.sendMessage(msg);
                            times = 0;
                        } else {
                            times++;
                        }
                    }
                    out.flush();
                    // Only the file streams are closed per file; the socket stays open for the
                    // next path.
                    din.close();
                    System.out.println(socket.getInetAddress().toString() + "发送完毕");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try{
                    out.close();
                    reader.close();
                    din.close();
                    socket.close();
                }catch (Exception e) {

                }

            }
    }

}
