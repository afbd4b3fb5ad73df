/*
 * Wraps one OSS SDK client behind the CloudService interface for bucket checks and creation,
 * uploads, whole and ranged downloads, deletes, and existence and size queries. The constructor
 * builds the client from the endpoint and key pair in the properties, and every later call reuses
 * it. The download methods check the object's content stream, close the fetched object when done,
 * and turn any failure into a HussarException carrying a fixed OSS error code. Ranged downloads
 * also report the object's full size, read from the Content-Range header.
 */
package prisadex.hussar.support.oss.plugin.cloud.support.impl;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.jxdinfo.hussar.platform.core.utils.IoUtil;
import com.jxdinfo.hussar.support.exception.HussarException;
import com.jxdinfo.hussar.support.oss.core.support.enums.OssExceptionEnum;
import com.jxdinfo.hussar.support.oss.core.support.vo.RangeDownloadVO;

import prisadex.hussar.support.oss.plugin.cloud.properties.OssCloudProperties;
import prisadex.hussar.support.oss.plugin.cloud.support.CloudService;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;

/**
 * 阿里云OSS
 *
 */
public class OssCloudServiceImpl implements CloudService {

    private static final Logger logger = LogManager.getLogger(OssCloudServiceImpl.class);

    private final OssCloudProperties ossCloudProperties;

    /**
     * Built once in the constructor and shared by every method, so all calls use the same endpoint
     * and credentials.
     */
    private final OSS oss;

    /**
     * Any failure while building the client is logged and rethrown with the client-init error
     * code, so no instance exists without a usable client.
     */
    public OssCloudServiceImpl(OssCloudProperties ossCloudProperties){
        this.ossCloudProperties = ossCloudProperties;
        try {
            this.oss = initClient(ossCloudProperties.getEndpoint(),ossCloudProperties.getAccessKey(),ossCloudProperties.getSecretKey());
        }catch (Exception e) {
            logger.error("errorMsg:{}", e.getMessage());

            throw new HussarException(OssExceptionEnum.CLOUD_CLIENT_INIT_EXCEPTION.getExceptionCode(),
                    OssExceptionEnum.CLOUD_CLIENT_INIT_EXCEPTION.getMessage());
        }
    }

    @Override
    public OSS initClient(String endpoint, String accessKey, String secretKey) throws Exception {
        return new OSSClientBuilder().build(endpoint, accessKey, secretKey);
    }

    @Override
    public boolean doesBucketExist(String bucketName) throws Exception {
        return oss.doesBucketExist(bucketName);
    }

    @Override
    public void createBucket(String bucketName) throws Exception {
        oss.createBucket(bucketName);
    }

    @Override
    public void upload(String bucketName, String path, MultipartFile file) throws Exception {
        // Passes the multipart file's stream on to the stream overload, so both upload paths store
        // objects the same way.
        upload(bucketName,path,file.getInputStream());
    }

    @Override
    public void upload(String bucketName, String path, InputStream inputStream) throws Exception {
        oss.putObject(bucketName, path, inputStream);
    }

    @Override
    public void down(String bucketName, String path, OutputStream outputStream) {
        // try-with-resources closes the fetched object after the copy, including when the copy
        // throws.
        try (OSSObject object = oss.getObject(bucketName, path)) {
            if (object.getObjectContent() == null) {
                throw new HussarException("inputStream should not be null");
            }
            IoUtil.copy(object.getObjectContent(), outputStream);
        } catch (Exception e) {
            logger.error("errorMsg:{}", e.getMessage());
            throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(),
                    OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
        }
    }

    @Override
    public byte[] down(String bucketName, String path) throws Exception {
        try (OSSObject object = oss.getObject(bucketName, path)) {
            if (object.getObjectContent() == null) {
                throw new HussarException("inputStream should not be null");
            }
            // Reads the whole object into memory, so the byte array is as large as the stored
            // file.
            return IoUtil.readToByteArray(object.getObjectContent());
        } catch (Exception e) {
            logger.error("errorMsg:{}", e.getMessage());
            throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(),
                    OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
        }
    }

    @Override
    public RangeDownloadVO rangeDown(String bucketName, String path, Long start, Long end) throws Exception {
        try {
            // The start and end offsets are sent as the request's byte range, so only that slice
            // of the object is returned.
            GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, path);
            // 设置Range参数
            getObjectRequest.setRange(start, end);
            // 获取OSSObject对象
            try (OSSObject ossObject = oss.getObject(getObjectRequest)) {
                // 校验文件字节输入流
                if (ossObject.getObjectContent() == null) {
                    throw new HussarException("inputStream should not be null");
                }
                // Pairs the object's total length with the bytes of the requested slice, so the
                // caller gets both the size and the data.
                return new RangeDownloadVO(getInstanceLength(ossObject.getObjectMetadata()), IoUtil.readToByteArray(ossObject.getObjectContent()));
            }
        } catch (Exception e) {
            // Unlike the other download paths, this logs the full exception with its stack trace.
            logger.error("范围下载文件失败", e);

            throw new HussarException(OssExceptionEnum.CLOUD_RANGE_DOWN_EXCEPTION.getExceptionCode(),
                    OssExceptionEnum.CLOUD_RANGE_DOWN_EXCEPTION.getMessage());
        }
    }

    @Override
    public boolean delete(String bucketName, String path) throws Exception {
        oss.deleteObject(bucketName, path);
        // Returns true whenever deleteObject returns without throwing.
        return Boolean.TRUE;
    }

    @Override
    public boolean doesFileExist(String bucketName, String path) throws Exception {
        return oss.doesObjectExist(bucketName, path);
    }

    @Override
    public Long getContentLength(String bucketName, String path) throws Exception {
        // Only metadata is fetched; the content length comes from it, not from reading the object
        // body.
        ObjectMetadata metadata = oss.getObjectMetadata(bucketName, path);
        return metadata.getContentLength();
    }

    /**
     * Finds the full object length when a range response carries the part length, e.g. a
     * Content-Range of "bytes 0-99/1000" gives 1000.
     */
    private long getInstanceLength(ObjectMetadata metadata) {
        String contentRange = (String) metadata.getRawMetadata().get("Content-Range");
        if (contentRange != null) {
            int pos = contentRange.lastIndexOf("/");
            if (pos >= 0) {
                return Long.parseLong(contentRange.substring(pos + 1));
            }
        }
        // Without a usable Content-Range header, the content length from the metadata is used
        // instead.
        return metadata.getContentLength();
    }
}
