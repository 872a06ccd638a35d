/*
 * Plain data holder for one row of HISTORY. HistoryDao fills it from cursors and reads it back
 * through the getters when binding statements.
 */
package cn.com.brasarix.multiscreen.db;

/**
 * Entity mapped to table "HISTORY": one file sent (direction 0) or received (direction 1),
 * written in the form greenDAO's generator gives an entity.
 */
public class History {

    /**
     * Null until the row is inserted; HistoryDao then sets it to the new row id.
     */
    private Long id;
    /**
     * Like the other primitive fields, stored in a NOT NULL column; the object fields may be null.
     */
    private long currentBytes;
    private int direction;
    private String fileName;
    private String filePath;
    private int fileType;
    /**
     * Stored as milliseconds since the epoch; null stays SQL NULL.
     */
    private java.util.Date timestamp;
    private long totalBytes;
    private String userName;

    /**
     * Empty entity for greenDAO and for callers that fill it through setters; id stays null until
     * insert.
     */
    public History() {
    }

    /**
     * Argument order matches the column order of HistoryDao.Properties and of readEntity's cursor
     * offsets.
     */
    public History(Long id, long currentBytes, int direction, String fileName, String filePath, int fileType, java.util.Date timestamp, long totalBytes, String userName) {
        this.id = id;
        this.currentBytes = currentBytes;
        this.direction = direction;
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileType = fileType;
        this.timestamp = timestamp;
        this.totalBytes = totalBytes;
        this.userName = userName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public java.util.Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(java.util.Date timestamp) {
        this.timestamp = timestamp;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
