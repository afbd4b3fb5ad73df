/*
 * Implements CloudService on the COS client SDK, with one client created in the constructor from
 * the configured region, access key and secret key. Multipart uploads go through the stream
 * overload. Downloads copy the object into a stream or read it into a byte array. Range downloads
 * return the requested bytes together with the object's total size. Download, range download and
 * delete turn every failure into a HussarException with a matching OssExceptionEnum code. The
 * existence checks, bucket creation, uploads and size lookup let SDK exceptions propagate.
 */
package prisadex.hussar.support.oss.plugin.cloud.support.impl;

import com.jxdinfo.hussar.platform.core.utils.IoUtil;
import com.jxdinfo.hussar.support.exception.HussarException;
import com.jxdinfo.hussar.support.oss.core.support.enums.OssExceptionEnum;
import com.jxdinfo.hussar.support.oss.core.support.vo.RangeDownloadVO;
import com.qcloud.cos.COS;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.region.Region;

import prisadex.hussar.support.oss.plugin.cloud.properties.OssCloudProperties;
import prisadex.hussar.support.oss.plugin.cloud.support.CloudService;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;

/**
 * 腾讯云储存服务
 */
public class CosCloudServiceImpl implements CloudService {

    private static final Logger logger = LogManager.getLogger(CosCloudServiceImpl.class);

    private final OssCloudProperties ossCloudProperties;

    /**
     * One client per service instance, shared by every call and assigned only in the constructor.
     */
    private final COS cos;

    public CosCloudServiceImpl(OssCloudProperties ossCloudProperties) {
        this.ossCloudProperties = ossCloudProperties;
        try {
            // Building the client here means the bean is never created without a client object.
            this.cos = initClient(ossCloudProperties.getEndpoint(), ossCloudProperties.getAccessKey(), ossCloudProperties.getSecretKey());
        } catch (Exception e) {
            logger.error("errorMsg:{}", e.getMessage());
            // Only the message of the cause is logged. The thrown HussarException carries the
            // client-init code, not the cause.
            throw new HussarException(OssExceptionEnum.CLOUD_CLIENT_INIT_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_CLIENT_INIT_EXCEPTION.getMessage());
        }
    }

    /**
     * 初始化腾讯云的客户端
     *
     * @param endpoint  地域节点
     * @param accessKey 腾讯云accessKey
     * @param secretKey 腾讯云的secretKey
     */
    @Override
    public COS initClient(String endpoint, String accessKey, String secretKey) throws Exception {
        // 1 初始化用户身份信息(secretId, secretKey)
        COSCredentials cred = new BasicCOSCredentials(accessKey, secretKey);
        // 2 设置bucket的区域
        Region region = new Region(endpoint);
        // For this provider the endpoint setting is used as a region name, not a host.
        ClientConfig clientConfig = new ClientConfig(region);
        // 3 生成cos客户端
        return new COSClient(cred, clientConfig);
    }

    /**
     * 查看存储桶是否存在
     *
     * @param bucketName 存储桶名称
     */
    @Override
    public boolean doesBucketExist(String bucketName) throws Exception {
        //查看存储桶是否存在，查看的桶必须属于所使用密钥的账号下
        return cos.doesBucketExist(bucketName);
    }

    /**
     * 创建存储桶
     *
     * @param bucketName 存储桶名称，尽量不要用中文，可能会报错
     */
    @Override
    public void createBucket(String bucketName) throws Exception {
        //创建存储桶
        cos.createBucket(bucketName);
    }

    /**
     * 上传文件到存储桶
     *
     * @param bucketName 存储桶名称
     * @param path       上传之后路径名称，尽量不要用中文，可能会报错
     * @param file       本地文件路径
     */
    @Override
    public void upload(String bucketName, String path, MultipartFile file) throws Exception {
        // Reuses the stream overload so both upload paths share one putObject call, which is given
        // null metadata.
        this.upload(bucketName, path, file.getInputStream());
    }

    /**
     * 大文件上传
     */
    @Override
    public void upload(String bucketName, String path, InputStream inputStream) throws Exception {
        //上传文件到存储桶
        cos.putObject(bucketName, path, inputStream, null);
    }

    /**
     * 流的方式获取
     *
     * @param bucketName 存储桶名称
     * @param key        相对于存储桶的key
     */
    @Override
    public void down(String bucketName, String key, OutputStream outputStream) {
        // Any failure, including SDK errors and the null-content check below, ends in
        // CLOUD_DOWN_EXCEPTION, so callers only ever see a HussarException. The try-with-resources
        // closes the COSObject.
        try {
            // 确保对象被关闭
            try (COSObject object = cos.getObject(bucketName, key)) {
                // The message thrown here is replaced by the outer catch and only appears in the
                // log.
                if (object.getObjectContent() == null) {
                    throw new HussarException("inputStream should not be null");
                }
                // 分块下载
                IoUtil.copy(object.getObjectContent(), outputStream);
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
        // Same flow as the streaming download, but the whole object is buffered in memory, so
        // memory use grows with the object size.
        try {
            // 确保对象被关闭
            try (COSObject object = cos.getObject(bucketName, key)) {
                if (object.getObjectContent() == null) {
                    throw new HussarException("inputStream should not be null");
                }
                // 获取流
                return IoUtil.readToByteArray(object.getObjectContent());
            }
        } catch (Exception e) {
            logger.error("errorMsg:{}", e.getMessage());
            throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
        }
    }

    /**
     * 范围下载
     * @param bucketName 存储桶名称
     * @param filePath   文件key
     * @param startRange 开始下载位置
     * @param endRange   结束下载位置
     */
    @Override
    public RangeDownloadVO rangeDown(String bucketName, String filePath, Long startRange, Long endRange) throws Exception {
        try {
            // The bounds become an HTTP byte range, which is inclusive at both ends: 0 and 99
            // request 100 bytes.
            GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, filePath).withRange(startRange, endRange);
            COSObject object = cos.getObject(getObjectRequest);
            InputStream objectContent = object.getObjectContent();
            if (objectContent == null) {
                throw new HussarException("inputStream should not be null");
            }
            // The content stream is closed after reading. A null stream was already rejected above
            // and ends as CLOUD_RANGE_DOWN_EXCEPTION.
            try (InputStream stream = objectContent) {
                // The instance length is the size of the whole object, not of the returned range.
                // A caller fetching bytes 0-99 of a 1000-byte object gets 1000 together with 100
                // bytes.
                return new RangeDownloadVO(object.getObjectMetadata().getInstanceLength(), IoUtil.readToByteArray(stream));
            }
        } catch (Exception e) {
            // Unlike the other catches, this one logs the full exception with its stack trace.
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
        // Returns true whenever deletion does not throw. Every failure becomes
        // CLOUD_DELETE_EXCEPTION, so false is never returned.
        try {
            cos.deleteObject(bucketName, filePath);
        } catch (Exception e) {
            logger.error("errorMsg:{}", e.getMessage());
            throw new HussarException(OssExceptionEnum.CLOUD_DELETE_EXCEPTION.getExceptionCode(), OssExceptionEnum.CLOUD_DELETE_EXCEPTION.getMessage());
        }
        //False案例待定
        return true;
    }

    /**
     * 判断文件是否存在
     *
     * @param bucketName 储桶名称
     * @param key        文件key
     */
    @Override
    public boolean doesFileExist(String bucketName, String key) throws Exception {
        //查看文件是否存在
        return cos.doesObjectExist(bucketName, key);
    }

    /**
     * 获取文件大小
     * @param bucketName 桶名称
     * @param filePath 文件路径
     */
    @Override
    public Long getContentLength(String bucketName, String filePath) throws Exception {
        // There is no catch here, so any SDK exception reaches the caller unwrapped.
        ObjectMetadata objectMetadata = cos.getObjectMetadata(bucketName, filePath);
        return objectMetadata.getContentLength();
    }
}
