/*
 * Reads a stream of files from a connected socket and saves each one under /mnt/sdcard/JLMS/. Each
 * file arrives as a UTF name, a long byte count and then exactly that many raw bytes, and the name
 * "game over" ends the session. For each file, run records a History row through historyDao,
 * writes the bytes, updates the row and posts progress to the handler, then posts
 * HANDLER_RECV_ALLFINISH. Any exception, including a rejected file name, ends the loop. The
 * finally block then closes the streams and the user's receive socket and clears it from the user.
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
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 客户端响应服务器并从服务器接受数据
 */
public class ClientInputThread extends Thread {

    // 数据输入流对象。
    private DataInputStream in = null;

    // 文件写入流对象。
    private BufferedOutputStream fo = null;

    // 来自服务器的消息对象。
    private TranObject msg;

    // 运行标识。
    private boolean isStart = true;

    // 消息监听器对象。
    private MessageListener messageListener;

    private Handler handler;

    private FlashUser user;

    // 记录数据传输历史
    private HistoryDao historyDao;

    /**
     * 构造函数。
     *
     * @param user 持有接收Socket的用户。
     */
    public ClientInputThread(FlashUser user, Handler handler, HistoryDao historyDao) {
        try {
            this.historyDao=historyDao;
            this.user = user;
            in = new DataInputStream(new BufferedInputStream(user.getReceiveSocket().getInputStream()));
            this.handler = handler;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 客户端消息监听器接口。 Listener interface for Client
     */
    public interface MessageListener {
        public void Message(TranObject msg);
    }

    /**
     * 设置消息监听器。
     *
     * @param messageListener 消息监听器。
     */
    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    /**
     * 设置当前线程的运行标识。
     *
     * @param isStart 运行标识。
     */
    public void setStart(boolean isStart) {
        this.isStart = isStart;
    }

    /**
     * 确认文件位于指定目录之内。
     */
    private static void checkInFolder(File folder, File file) throws IOException {
        // Compares canonical paths, so a name such as ../x that resolves outside the folder
        // throws; the separator is appended so that a sibling like /mnt/sdcard/JLMSx does not pass
        // as inside /mnt/sdcard/JLMS.
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid file name: " + file.getName());
        }
    }

    /**
     * 需要重写父类Thread的run方法。
     * 这个方法将不断从服务器数据输入流中读取文件。
     * */
    public void run() {
        try {
            while (true) {
                // 读取文件名称以及文件长度，并通过Handler发送到UI进行展示。
                String fileName = in.readUTF();
                if (fileName.equals("game over")) {
                    break;
                }
                // fullLength keeps the full size, because fileLength counts down as bytes arrive.
                long fileLength = in.readLong();
                long fullLength = fileLength;
                String path = "/mnt/sdcard/JLMS/";
                File folder = new File(path);

                if (!folder.exists()){
                    folder.mkdir();
                }

                File file = new File(path + fileName);
                // Runs before the History row or the output file is created, so a rejected name
                // leaves neither behind and ends the whole session.
                checkInFolder(folder, file);

                History history = new History();
                history.setCurrentBytes(0);
                // Direction 1 marks a received file; OutputThread records sent files with 0.
                history.setDirection(1);
                history.setFileName(file.getName());
                history.setFilePath(file.getPath());
                history.setFileType(FileUtils.getFileType(file.getPath()));
                history.setTimestamp(new Date());
                history.setTotalBytes(fileLength);
                history.setUserName(user.getName());
                history.setId(historyDao.insert(history));
                fo = new BufferedOutputStream(new FileOutputStream(file));
                byte[] buffer = new byte[2048];
                int length = 0;
                int times=0;
                long total=0;
                // Each read asks for at most the bytes still owed to this file, so the next
                // readUTF starts exactly at the next header; with 5000 bytes the reads ask for
                // 2048, 2048 and 904. A zero-length file skips the loop and so never divides by
                // fullLength.
                while (fileLength > 0
                        && (length = in.read(buffer, 0,
                        (fileLength < buffer.length) ? (int) fileLength
                                : buffer.length)) != -1) {
                    fo.write(buffer, 0, length);
                    fo.flush();
                    fileLength = fileLength - length;
                    total+=length;
                    // times counts chunks since the last report, so a report goes out on every
                    // 513th chunk (up to 513 × 2048 = 1,050,624 bytes) and once more when the last
                    // byte arrives; e.g. 1,050,624 of 4,000,000 bytes gives progress 26.
                    if(times == 512|| fullLength==total){
                        int progress=(int) (total * 100 / fullLength);
                        history.setCurrentBytes(total);
                        historyDao.update(history);
                        Message msg = handler.obtainMessage();
                        msg.arg1=progress;
                        // arg2 carries this thread's id, whereas OutputThread puts the user id
                        // there.
                        msg.arg2=(int) this.getId();
                        System.out.println(msg.arg2);
                        msg.obj=fileName;
                        msg.what = FlashService.HANDLER_RECV_PROGRESS;
                        handler.sendMessage(msg);
                        times=0;
                    }else{
                        times++;
                    }

                }
                fo.close();
                System.out.println("数据接收完毕");
                // Message HANDLER_RECV_ALLFINISH is sent after every file, not only at the end of
                // the session.
                handler.obtainMessage(FlashService.HANDLER_RECV_ALLFINISH).sendToTarget();

            }
        } catch (Exception e) {

            e.printStackTrace();
        }finally {
            try{
                if (fo != null) {
                    fo.close();
                }
                in.close();
                user.getReceiveSocket().close();
                user.setReceiveSocket(null);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
