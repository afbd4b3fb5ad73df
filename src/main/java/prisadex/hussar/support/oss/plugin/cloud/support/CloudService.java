package prisadex.hussar.support.oss.plugin.cloud.support;

import com.jxdinfo.hussar.support.oss.core.support.vo.RangeDownloadVO;

import java.io.InputStream;
import java.io.OutputStream;

import org.springframework.web.multipart.MultipartFile;

/**
 * 云存储的服务
 */
public interface CloudService {

    /**
     * 初始化客户端
     */
    Object initClient(String endpoint, String accessKey, String secretKey) throws Exception;

    /**
     * 判断bucket是否存在
     */
    boolean doesBucketExist(String bucketName) throws Exception;

    /**
     * 创建bucket
     */
    void createBucket(String bucketName) throws Exception;

    /**
     * 文件上传
     */
    void upload(String bucketName, String path, MultipartFile file) throws Exception;

    /**
     * 大文件上传
     */
    default void upload(String bucketName, String path, InputStream inputStream) throws Exception {
        // do nothing
    }

    /**
     * 文件下载(可以实现分块下载,传递一个outputStream)
     */
    void down(String bucketName, String path, OutputStream outputStream);

    /**
     * 文件下载
     */
    byte[] down(String bucketName, String path) throws Exception;

    /**
     * 范围下载
     * @param bucketName 存储桶名称
     * @param filePath 文件key
     * @param startRange 开始下载位置
     * @param endRange 结束下载位置
     */
    default RangeDownloadVO rangeDown(String bucketName, String filePath, Long startRange, Long endRange) throws Exception {
        // Implementations that do not override this return an empty result object rather than
        // throwing.
        return new RangeDownloadVO();
    }

    /**
     * 文件删除
     */
    boolean delete(String bucketName, String path) throws Exception;

    /**
     * 判断文件是否存在
     */
    boolean doesFileExist(String bucketName, String path) throws Exception;

    /**
     * 判断文件夹是否存在
     * @param bucketName 桶名称
     * @param folderPath 文件夹路径
     * @return 文件夹是否存在
     */
    default boolean doesFolderExist(String bucketName, String folderPath) throws Exception {
        // The default reports every folder as existing, so a caller that checks before creating
        // will skip createFolder.
        return Boolean.TRUE;
    }

    /**
     * 创建文件夹
     * @param folderPath 文件路径
     */
    default void createFolder(String bucketName, String folderPath) throws Exception {
        // do nothing
    }

    /**
     * 获取文件大小
     * @param bucketName 桶名称
     * @param filePath 文件路径
     */
    default Long getContentLength(String bucketName, String  filePath) throws Exception {
        // Null means the size is unknown; callers must check for it before unboxing.
        return null;
    }
}
