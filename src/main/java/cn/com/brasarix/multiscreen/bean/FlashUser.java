/*
 * Models one flash-transfer peer keyed by its IP, with a name, an ordered queue of pending file
 * paths and a receiving socket. Callers fill the queue with addToQueue and drain it from the head
 * with pullFirst, which delegates removal to removeFromQueue. getId derives a number from the text
 * after the third dot of the IP rather than returning the id field.
 */
package cn.com.brasarix.multiscreen.bean;

import java.net.Socket;
import java.util.ArrayList;

//以用户ip作为用户标示
public class FlashUser {
    private int id;
    private String ip;// 用户ip，闪传用户的唯一标示
    private String name;//用户姓名
    private ArrayList<String> fileQueue = new ArrayList<String>();//闪传文件队列

    private Socket receiveSocket;

    public FlashUser() {

    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getFileQueue() {
        return fileQueue;
    }

    public void setFileQueue(ArrayList<String> fileQueue) {
        this.fileQueue = fileQueue;
    }

    /**
     * Appends in list order and keeps duplicates; a null list throws NullPointerException from the
     * loop.
     */
    public void addToQueue(ArrayList<String> files) {
        for (String filePath : files) {
            this.fileQueue.add(filePath);
        }
    }

    /**
     * On an empty queue it returns an empty string, so callers cannot tell that apart from a
     * queued empty path. For the queue [a, b] it returns a and leaves [b].
     */
    public String pullFirst() {
        String filePath = "";
        if (fileQueue.size() > 0) {
            filePath = fileQueue.get(0);
            removeFromQueue(filePath);
        }
        return filePath;
    }

    /**
     * Returns true whenever the queue is non-empty, even if the path was absent;
     * ArrayList.remove(Object) drops only the first equal entry.
     */
    public boolean removeFromQueue(String filePath) {
        boolean result = false;
        if (fileQueue.size() > 0) {
            fileQueue.remove(filePath);
            result = true;
        }
        return result;
    }

    public Socket getReceiveSocket() {
        return receiveSocket;
    }

    public void setReceiveSocket(Socket receiveSocket) {
        this.receiveSocket = receiveSocket;
    }

    // ip最后一段作为id
    public int getId() {
        int index = ip.indexOf(".");
        index = ip.indexOf(".", index + 1);
        index = ip.indexOf(".", index + 1);
        return Integer.parseInt(ip.substring(index + 1));
    }

    @Override
    public String toString() {
        return "FlashUser [ip=" + ip + ", name=" + name + ", fileQueue=" + fileQueue + ", receiveSocket="
                + receiveSocket + "]";
    }
}
