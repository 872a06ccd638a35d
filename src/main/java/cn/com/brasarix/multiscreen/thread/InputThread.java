/*
 * Receives one file from a socket and writes it to /mnt/sdcard/test/. The constructor opens both
 * an ObjectInputStream and a DataInputStream over the same socket stream. run calls receiveFile,
 * which reads a UTF name and then copies every byte until end of stream; run then closes the
 * streams and the socket. readMessage instead reads one serialized object and prints it when it is
 * a MESSAGE TranObject.
 */
package cn.com.brasarix.multiscreen.thread;

import cn.com.brasarix.multiscreen.wifi.TranObject;
import cn.com.brasarix.multiscreen.wifi.TranObjectType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.Socket;

/**
 * 服务器响应客户端并开启读取数据的输入流对象
 */
public class InputThread extends Thread {

    // 客户端的Socket。
    private Socket socket;

    // 发送消息线程队列。
    private OutputThreadMap map;

    // 面向对象输入流对象。
    private ObjectInputStream ois;

    // 字节输入流对象。
    private InputStream is;

    // 数据输入流对象。
    DataInputStream in=null;

    // 文件写入流对象。
    BufferedOutputStream fo=null;

    // 线程运行标识。默认true
    private boolean isStart = true;

    private OutputThread out;

    /**
     * 构造函数。
     *
     * @param socket
     *            通信Socket。
     * @param out
     *            发送消息线程。
     * @param map
     *            发送消息线程队列。
     */
    public InputThread(Socket socket, OutputThread out,
                       OutputThreadMap map) {
        this.socket = socket;
        this.out = out;
        this.map = map;
        try {

            is = socket.getInputStream();
            // Constructing an ObjectInputStream reads the serialization header from the peer, so
            // this blocks until the other side has written it.
            ois = new ObjectInputStream(is);
            in = new DataInputStream(new BufferedInputStream(is));

        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * 设置线程类运行标识。
     *
     * @param isStart
     *            运行标识。
     */
    public void setStart(boolean isStart) {
        this.isStart = isStart;
    }

    /**
     * 必须要重写Thread类的run方法。
     */
    public void run() {
            try {
                receiveFile();
                // The streams and the socket are closed once receiveFile returns, whether or not the
                // transfer succeeded.
                if (ois != null) {
                    ois.close();
                }
                if (is != null) {
                    is.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public void readMessage() throws IOException, ClassNotFoundException {
        // 读对象。
        final Object readObject = ois.readObject();
        // Anything that is not a TranObject, and any type other than MESSAGE, is read and dropped.
        if ((readObject != null) && (readObject instanceof TranObject)) {
            // 读消息。
            TranObject read_tranObject = (TranObject) readObject;
            switch (read_tranObject.getType()) {
                case MESSAGE:
                    // 消息。
                    System.out.println((String) read_tranObject.getObject());
                    break;
                default:
                    break;
            }
        }
    }


    private static void checkInFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        // Appending the separator stops a sibling folder whose name merely starts with the base,
        // such as /mnt/sdcard/testx, from passing.
        if (!target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid file name: " + file.getName());
        }
    }

    private void receiveFile(){
        try{
            String fileName = in.readUTF();
            String path = "/mnt/sdcard/test/";
            // The extra slash gives a double separator, which getCanonicalPath collapses before
            // the check.
            File file = new File(path+"/"+fileName);
            checkInFolder(new File(path), file);
            fo= new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[1024];
            int length = 0;
            // There is no length header here, unlike in ClientInputThread, so the file ends only
            // when the peer closes its output, and everything received up to then goes into this
            // one file.
            while ((length = in.read(buffer, 0, buffer.length)) != -1) {
                fo.write(buffer, 0, length);
            }
            fo.flush();
            fo.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try{
                if (fo != null) {
                    fo.close();
                }
                in.close();
            }catch (IOException e) {

            }
        }

    }
}
