/*
 * Implements CloudService on the OBS client SDK, with one client built in the constructor from the
 * configured endpoint and key pair. Bucket creation takes the bucket location from the second
 * dot-separated label of the endpoint. Downloads first fetch the object and let a logged
 * ObsException through, then copy or buffer its content, wrapping later failures as
 * CLOUD_DOWN_EXCEPTION. Range downloads return the requested bytes together with the object's
 * total size, which getInstanceLength parses from the Content-Range header. Most other operations
 * log each ObsException field and rethrow it unchanged, while delete converts it to
 * CLOUD_DELETE_EXCEPTION.
 */
package prisadex.hussar.support.oss.plugin.cloud.support.impl;

import com.jxdinfo.hussar.platform.core.utils.HussarUtils;
import com.jxdinfo.hussar.platform.core.utils.IoUtil;
import com.jxdinfo.hussar.support.exception.HussarException;
import com.jxdinfo.hussar.support.oss.core.support.enums.OssExceptionEnum;
import com.jxdinfo.hussar.support.oss.core.support.vo.RangeDownloadVO;
import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.CreateBucketRequest;
import com.obs.services.model.GetObjectRequest;
import com.obs.services.model.ObjectMetadata;
import com.obs.services.model.ObsObject;

import prisadex.hussar.support.oss.plugin.cloud.properties.OssCloudProperties;
import prisadex.hussar.support.oss.plugin.cloud.support.CloudService;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;

/**
 * 华为云储存服务
 */
public class ObsCloudServiceImpl implements CloudService {

    private static final Logger logger = LogManager.getLogger(ObsCloudServiceImpl.class);

    private final OssCloudProperties ossCloudProperties;

    /**
     * Created once in the constructor and shared by all operations.
     */
    private final ObsClient obsClient;

    public ObsCloudServiceImpl(OssCloudProperties ossCloudProperties) {
        this.ossCloudProperties = ossCloudProperties;
        try {
            // A failure in initClient is logged by message and replaced with
            // CLOUD_CLIENT_INIT_EXCEPTION, so the bean is not created.
            this.obsClient = initClient(ossCloudProperties.getEndpoint(), ossCloudProperties.getAccessKey(), ossCloudProperties.getSecretKey());
        } catch (Exception e) {
            logger.error("errorMsg:{}", e.getMessage());
            throw new HussarException(OssExceptionEnum.CLOUD_CLIENT_INIT_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_CLIENT_INIT_EXCEPTION.getMessage());
        }
    }

    /**
     * 初始化华为云的客户端
     *
     * @param endpoint  地域节点
     * @param accessKey 华为云的accessKey
     * @param secretKey 华为云的secretKey
     */
    @Override
    public ObsClient initClient(String endpoint, String accessKey, String secretKey) throws Exception {
        // Unlike COS, the endpoint is passed as given, as a dotted host that createBucket also
        // splits. The SDK constructor takes the keys first.
        return new ObsClient(accessKey, secretKey, endpoint);
    }

    /**
     * 查看存储桶是否存在
     *
     * @param bucketName 存储桶名称
     */
    @Override
    public boolean doesBucketExist(String bucketName) throws Exception {
        try {
            // headBucket answers the existence query itself. On an ObsException, its status, error
            // code, message, request ID and host ID are logged and it is rethrown as is.
            return obsClient.headBucket(bucketName);
        } catch (ObsException e) {
            logger.error("HTTP Code: " + e.getResponseCode());
            logger.error("Error Code:" + e.getErrorCode());
            logger.error("Error Message: " + e.getErrorMessage());
            logger.error("Request ID:" + e.getErrorRequestId());
            logger.error("Host ID:" + e.getErrorHostId());
            throw e;
        }
    }

    /**
     * 创建存储桶
     *
     * @param bucketName 存储桶名称，尽量不要用中文，可能会报错
     */
    @Override
    public void createBucket(String bucketName) throws Exception {
        try {
            // "obs.cn-north-4.myhuaweicloud.com"截取是"cn-north-4"
            String endpoint = this.ossCloudProperties.getEndpoint();
            // The location comes from the configured endpoint, so an empty endpoint is rejected
            // with CLOUD_CHECK_BUCKET_EXCEPTION before any request is made. That HussarException
            // is not an ObsException, so it passes the catch below untouched.
            if (HussarUtils.isEmpty(endpoint)) {
                throw new HussarException(OssExceptionEnum.CLOUD_CHECK_BUCKET_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_CHECK_BUCKET_EXCEPTION.getMessage());
            }
            // split takes a regular expression, so the dot is escaped. An endpoint with no dot
            // yields one part and is rejected below.
            String[] strs = endpoint.split("\\.");
            if (strs.length < 2) {
                throw new HussarException(OssExceptionEnum.CLOUD_CHECK_BUCKET_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_CHECK_BUCKET_EXCEPTION.getMessage());
            }
            // Takes the second label of the host: for an endpoint shaped a.b.c, the location sent
            // is b.
            String region = strs[1];
            // 创建存储桶
            CreateBucketRequest request = new CreateBucketRequest();
            request.setBucketName(bucketName);
            request.setLocation(region);
            obsClient.createBucket(request);
        } catch (ObsException e) {
            logger.error("HTTP Code: " + e.getResponseCode());
            logger.error("Error Code:" + e.getErrorCode());
            logger.error("Error Message: " + e.getErrorMessage());
            logger.error("Request ID:" + e.getErrorRequestId());
            logger.error("Host ID:" + e.getErrorHostId());
            throw e;
        }
    }

    /**
     * 上传文件到存储桶
     *
     * @param bucketName 存储桶名称
     * @param path       上传之后路径名称，尽量不要用中文，可能会报错
     * @param file       本地文件
     */
    @Override
    public void upload(String bucketName, String path, MultipartFile file) throws Exception {
        try {
            // Only an ObsException gets the detailed log. An IOException from getInputStream, or
            // any other exception, propagates without logging.
            this.upload(bucketName, path, file.getInputStream());
        } catch (ObsException e) {
            logger.error("HTTP Code: " + e.getResponseCode());
            logger.error("Error Code:" + e.getErrorCode());
            logger.error("Error Message: " + e.getErrorMessage());
            logger.error("Request ID:" + e.getErrorRequestId());
            logger.error("Host ID:" + e.getErrorHostId());
            throw e;
        }
    }

    /**
     * 大文件上传
     */
    @Override
    public void upload(String bucketName, String path, InputStream inputStream) throws Exception {
        // 上传文件到存储桶
        obsClient.putObject(bucketName, path, inputStream);
    }

    /**
     * 流的方式获取
     *
     * @param bucketName 存储桶名称
     * @param key        相对于存储桶的key
     */
    @Override
    public void down(String bucketName, String key, OutputStream outputStream) {
        // Works in two phases. Fetching the object lets a logged ObsException escape unchanged;
        // this compiles without a throws clause because ObsException is unchecked. Any failure
        // while copying is wrapped as CLOUD_DOWN_EXCEPTION.
        ObsObject object = null;
        try {
            // 文件key
            object = obsClient.getObject(bucketName, key);
            // An empty result is turned into CLOUD_DOWN_EXCEPTION before its content is touched.
            if (HussarUtils.isEmpty(object)) {
                throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
            }
        } catch (ObsException e) {
            logger.error("HTTP Code: " + e.getResponseCode());
            logger.error("Error Code:" + e.getErrorCode());
            logger.error("Error Message: " + e.getErrorMessage());
            logger.error("Request ID:" + e.getErrorRequestId());
            logger.error("Host ID:" + e.getErrorHostId());
            throw e;
        }
        try {
            // 确保流被关闭
            try (InputStream stream = object.getObjectContent()) {
                if (object.getObjectContent() == null) {
                    throw new HussarException("inputStream should not be null");
                }
                // 分块下载
                IoUtil.copy(stream, outputStream);
            }
        } catch (Exception e) {
            logger.error("errorMsg:{}", e.getMessage());
            throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
        }
    }

    /**
     * 字节数组的方式获取
     *
     * @param bucketName 存储桶名称
     * @param key        相对于存储桶的key
     */
    @Override
    public byte[] down(String bucketName, String key) throws Exception {
        // Same two-phase flow as the streaming download, but the whole object is read into memory.
        // An ObsException from the first phase reaches the caller unwrapped.
        ObsObject object = null;
        try {
            // 文件key
            object = obsClient.getObject(bucketName, key);
            if (HussarUtils.isEmpty(object)) {
                throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
            }
        } catch (ObsException e) {
            logger.error("HTTP Code: " + e.getResponseCode());
            logger.error("Error Code:" + e.getErrorCode());
            logger.error("Error Message: " + e.getErrorMessage());
            logger.error("Request ID:" + e.getErrorRequestId());
            logger.error("Host ID:" + e.getErrorHostId());
            throw e;
        }
        try {
            // 确保流被关闭
            try (InputStream stream = object.getObjectContent()) {
                if (object.getObjectContent() == null) {
                    throw new HussarException("inputStream should not be null");
                }
                // 获取流
                return IoUtil.readToByteArray(stream);
            }
        } catch (Exception e) {
            logger.error("errorMsg:{}", e.getMessage());
            throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
        }
    }

    /**
     * 范围下载
     *
     * @param bucketName 存储桶名称
     * @param filePath   文件key
     * @param startRange 开始下载位置
     * @param endRange   结束下载位置
     */
    @Override
    public RangeDownloadVO rangeDown(String bucketName, String filePath, Long startRange, Long endRange) throws Exception {
        try {
            // The range bounds go into the GET request. HTTP byte ranges are inclusive at both
            // ends, so 0 and 99 ask for 100 bytes.
            GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, filePath);
            getObjectRequest.setRangeStart(startRange);
            getObjectRequest.setRangeEnd(endRange);
            ObsObject obsObject = obsClient.getObject(getObjectRequest);
            // Here the null check comes before the stream is opened. Like every failure in this
            // method, it ends as CLOUD_RANGE_DOWN_EXCEPTION with the stack trace logged.
            if (obsObject.getObjectContent() == null) {
                throw new HussarException("inputStream should not be null");
            }
            try (InputStream stream = obsObject.getObjectContent()) {
                // The first value is the whole object size taken from Content-Range, not the
                // length of the returned bytes.
                return new RangeDownloadVO(getInstanceLength(obsObject.getMetadata()), IoUtil.readToByteArray(stream));
            }
        } catch (Exception e) {
            logger.error("范围下载文件失败", e);
            throw new HussarException(OssExceptionEnum.CLOUD_RANGE_DOWN_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_RANGE_DOWN_EXCEPTION.getMessage());
        }
    }

    /**
     * 删除文件
     *
     * @param bucketName 储桶名称
     * @param filePath   文件地址
     */
    @Override
    public boolean delete(String bucketName, String filePath) throws Exception {
        try {
            // Returns true whenever the SDK call does not throw. An ObsException is logged and
            // converted to CLOUD_DELETE_EXCEPTION, and other runtime exceptions pass through.
            obsClient.deleteObject(bucketName, filePath);
            //False案例待定
            return true;
        } catch (ObsException e) {
            logger.error("HTTP Code: " + e.getResponseCode());
            logger.error("Error Code:" + e.getErrorCode());
            logger.error("Error Message: " + e.getErrorMessage());
            logger.error("Request ID:" + e.getErrorRequestId());
            logger.error("Host ID:" + e.getErrorHostId());
            throw new HussarException(OssExceptionEnum.CLOUD_DELETE_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_DELETE_EXCEPTION.getMessage());
        }
    }

    /**
     * 判断文件是否存在
     *
     * @param bucketName 储桶名称
     * @param key        文件key
     */
    @Override
    public boolean doesFileExist(String bucketName, String key) throws Exception {
        try {
            // The SDK answers the existence query. Errors are logged field by field and rethrown
            // unchanged.
            return obsClient.doesObjectExist(bucketName, key);
        } catch (ObsException e) {
            logger.error("HTTP Code: " + e.getResponseCode());
            logger.error("Error Code:" + e.getErrorCode());
            logger.error("Error Message: " + e.getErrorMessage());
            logger.error("Request ID:" + e.getErrorRequestId());
            logger.error("Host ID:" + e.getErrorHostId());
            throw e;
        }
    }

    /**
     * 获取文件大小
     *
     * @param bucketName 桶名称
     * @param fileName   文件标识key
     */
    @Override
    public Long getContentLength(String bucketName, String fileName) throws Exception {
        // There is no catch here, so SDK exceptions reach the caller unwrapped and unlogged.
        ObjectMetadata metadata = obsClient.getObjectMetadata(bucketName, fileName);
        return metadata.getContentLength();
    }

    /**
     * 从Content-Range响应头中获取文件总大小，没有时取内容长度
     */
    private long getInstanceLength(ObjectMetadata objectMetadata) {
        // Reads the raw response headers. The value is looked up under exactly the key
        // Content-Range and cast to String.
        Map<String, Object> metadata = objectMetadata.getResponseHeaders();
        String contentRange = (String) metadata.get("Content-Range");
        if (contentRange != null) {
            // The total follows the last slash: "bytes 0-99/1000" gives the substring "1000", so
            // the result is 1000.
            int pos = contentRange.lastIndexOf("/");

            if (pos >= 0) {
                // A non-numeric total such as * makes parseLong throw, which rangeDown turns into
                // CLOUD_RANGE_DOWN_EXCEPTION.
                return Long.parseLong(contentRange.substring(pos + 1));
            }
        }
        // Without the header, or without a slash in it, the content length of the response is
        // used. For a full-object response, that is the object size.
        return objectMetadata.getContentLength();
    }
}
