/*
 * Holds the hussar.oss.cloud settings that backends use to build their client and to place
 * objects. Defaults are empty strings, date splitting on, and a fixed default bucket.
 * getFileUploadPath turns the base folder and, optionally, today's date into a relative key prefix
 * that ends in a slash.
 */
package prisadex.hussar.support.oss.plugin.cloud.properties;

import com.jxdinfo.hussar.platform.core.utils.HussarUtils;
import com.jxdinfo.hussar.platform.core.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 云储存配置
 */
@ConfigurationProperties(prefix = OssCloudProperties.PREFIX)
public class OssCloudProperties {

    /**
     * 配置前缀
     */
    public static final String PREFIX = "hussar.oss.cloud";

    /**
     * buket名称
     */
    public static final String BUCKET_NAME = "hussar";

    /**
     * 云服务类型
     */
    private String cloudType;

    /**
     * 是否分目录存储
     */
    private Boolean dateSplit = Boolean.TRUE;

    /**
     * 上传到OSS指定文件夹名称
     */
    private String uploadPath = "";

    /**
     * 地域节点
     */
    private String endpoint = "";

    /**
     * 云服务的accessKey
     */
    private String accessKey = "";

    /**
     * 云服务的secretKey
     */
    private String secretKey = "";

    /**
     * 桶名称，默认使用hussar作为bucket名称
     */
    private String bucketName = BUCKET_NAME;

    public String getCloudType() {
        return cloudType;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * This is a boxed Boolean, and getFileUploadPath unboxes it, so it must not be set to null.
     */
    public Boolean getDateSplit() {
        return dateSplit;
    }

    public void setDateSplit(Boolean dateSplit) {
        this.dateSplit = dateSplit;
    }

    /**
     * 获取文件存储路径
     *
     * @return 文件存储路径
     */
    public String getFileUploadPath() {
        // 文件按照日期格式分目录存放
        boolean dateSplit = this.getDateSplit();
        // Normalises a missing folder to "" so the concatenation below never sees null.
        String fileUploadPath = this.getUploadPath();
        if (HussarUtils.isEmpty(fileUploadPath)) {
            fileUploadPath = "";
        }
        if (dateSplit) {
            // Formatted in the JVM default time zone, which gives a three-level year/month/day
            // folder.
            String datePath = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
            fileUploadPath = fileUploadPath + "/" + datePath;
        }
        // The emptiness check keeps an empty prefix as "" rather than "/", so keys with no folder
        // and no date go to the bucket root.
        if (!fileUploadPath.endsWith("/") && HussarUtils.isNotEmpty(fileUploadPath)) {
            fileUploadPath = fileUploadPath + "/";
        }
        // Removes the leading slash so the prefix is relative. An empty folder with date split
        // gives "/<yyyy>/<MM>/<dd>/", which becomes "<yyyy>/<MM>/<dd>/". Folder "docs" without the
        // split gives "docs/".
        if (fileUploadPath.startsWith("/")) {
            fileUploadPath = StringUtil.removePrefix(fileUploadPath, "/");
        }
        return fileUploadPath;
    }
}
