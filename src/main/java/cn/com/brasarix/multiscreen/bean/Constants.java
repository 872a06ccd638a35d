/*
 * Shared constants for paging, handler message codes, intent extra keys, server request parameter
 * names and endpoints, image zoom codes and transfer-history codes, grouped into nested static
 * classes. It holds values only and has no behavior.
 */
package cn.com.brasarix.multiscreen.bean;

public class Constants {
    public static final int LOAD_MAX_DATA = 100;
    public static final int PAGE_SIZE = 21;

    /**
     * These two message codes are not final, so any code can reassign them, and every later reader
     * then sees the new value.
     */
    public static int MESSAGE_IMAGE_LIST = 1;
    public static int MESSAGE_UPLOAD_FINISH = 2;

    // intent传输参数
    public static class Extra {
        public static final String IMAGES = "com.aliyun.cloud.album.IMAGES";
        public static final String IMAGE_POSITION = "com.aliyun.cloud.album.IMAGE_POSITION";
        // 返回的数据父路径
        public static final String IMAGE_LIST_PATH = "imageListpath";
        public static final String CHOOSE_PATHS = "choose_path";
        public static final String IMAGE_DIR_NAME = "dir_name";
        public static final String IMAGE_DIR_ID = "dir_id";
        public static final String UPLOAD_SIZE = "upload_size";

    }

    // 文件上传路径参数
    public static class SERVER_PARAM {
        public static String TYPE = "type";// 排序类型
        public static String OFFSET = "startid";// 文件索引开始下标
        public static String LENGTH = "length"; // 读取的文件个数
        public static String ZOOMTYPE = "zoomType";// 放大参数
        public static String FILENAME = "fileName";// 文件
        public static String URL = "url";// url
    }

    // 文件上传路径
    public static class SERVER_URL {
        public static String SERVER = "http://203.0.113.10";
        /**
         * Each endpoint is concatenated from SERVER once, when the class is initialized, so
         * reassigning SERVER afterwards leaves these three URLs unchanged.
         */
        public static String FILE_LIST_URL = SERVER + "/ossFileApi/fileList.json";
        public static String GENERATE_URL = SERVER + "/ossFileApi/generateUploadUrl.json";
        public static String RESIZE_URL = SERVER + "/ossFileApi/uploadFile.json";
    }

    // 放大参数
    public static class ZOOMTYPE {
        public static String SMALL = "s";
        public static String MIDDLE = "m";
        public static String LARGE = "b";
    }

    /**
     * Direction codes (0, 1) and file-type codes (1 to 4) are separate value spaces: file types
     * start at 1, so 0 is never a file type.
     */
    public static class History {
        /** 内容方向：流向 */
        public static final int DIRECTION_TO = 0;
        /** 内容方向：流来 */
        public static final int DIRECTION_FROM = 1;

        /** 传输内容的类型：图片文件 */
        public static final int FILE_TYPE_IMAGE = 1;
        /** 传输内容的类型：音频文件 */
        public static final int FILE_TYPE_AUDIO = 2;
        /** 传输内容的类型：视频文件 */
        public static final int FILE_TYPE_VIDEO = 3;
        /** 传输内容的类型：文本文件 */
        public static final int FILE_TYPE_DOCUMENT = 4;
    }
}
