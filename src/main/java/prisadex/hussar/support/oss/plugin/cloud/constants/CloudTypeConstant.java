package prisadex.hussar.support.oss.plugin.cloud.constants;

/**
 * 云储存的类型
 */
public interface CloudTypeConstant {

    /**
     * 阿里云
     */
    String ALIYUN = "oss";

    /**
     * 腾讯云
     */
    String TENGXUNYUN = "cos";

    /**
     * 华为云
     */
    String HUAWEIYUN = "obs";
}
