/*
 * Registers cloud storage beans only when hussar.oss.oss-type equals cloud, and binds the
 * hussar.oss.cloud settings into OssCloudProperties. The cloud-type setting selects at most one
 * backend bean, because each backend method matches a different value. The attachment manager then
 * receives whichever backend exists through the CloudService interface.
 */
package prisadex.hussar.support.oss.plugin.cloud.config;

import com.jxdinfo.hussar.platform.core.support.service.GetLoginUserService;

import prisadex.hussar.support.oss.plugin.cloud.constants.CloudTypeConstant;
import prisadex.hussar.support.oss.plugin.cloud.impl.CloudAttachmentManagerServiceImpl;
import prisadex.hussar.support.oss.plugin.cloud.properties.OssCloudProperties;
import prisadex.hussar.support.oss.plugin.cloud.support.CloudService;
import prisadex.hussar.support.oss.plugin.cloud.support.impl.CosCloudServiceImpl;
import prisadex.hussar.support.oss.plugin.cloud.support.impl.ObsCloudServiceImpl;
import prisadex.hussar.support.oss.plugin.cloud.support.impl.OssCloudServiceImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 云储存服务配置类
 */
@Configuration
@EnableConfigurationProperties(OssCloudProperties.class)
@ConditionalOnProperty(prefix = "hussar.oss", name = "oss-type", havingValue = "cloud")
public class CloudConfiguration {

    /**
     * 阿里云
     */
    @Bean
    @ConditionalOnProperty(prefix = OssCloudProperties.PREFIX, name = "cloud-type", havingValue = CloudTypeConstant.ALIYUN, matchIfMissing = true)
    public OssCloudServiceImpl ossCloudServerService(OssCloudProperties ossCloudProperties) {
        // Matches cloud-type "oss" and, through matchIfMissing, also an absent cloud-type, so this
        // backend is the default.
        return new OssCloudServiceImpl(ossCloudProperties);
    }

    /**
     * 腾讯云
     */
    @Bean
    @ConditionalOnProperty(prefix = OssCloudProperties.PREFIX, name = "cloud-type", havingValue = CloudTypeConstant.TENGXUNYUN)
    public CosCloudServiceImpl cosCloudService(OssCloudProperties ossCloudProperties) {
        // Matches cloud-type "cos". Its constructor builds the client at once, so bad settings
        // fail bean creation with a HussarException.
        return new CosCloudServiceImpl(ossCloudProperties);
    }

    /**
     * 华为云储存
     */
    @Bean
    @ConditionalOnProperty(prefix = OssCloudProperties.PREFIX, name = "cloud-type", havingValue = CloudTypeConstant.HUAWEIYUN)
    public ObsCloudServiceImpl obsCloudService(OssCloudProperties ossCloudProperties) {
        // Matches cloud-type "obs". As with the COS bean, client setup happens in the constructor,
        // and any failure aborts bean creation.
        return new ObsCloudServiceImpl(ossCloudProperties);
    }

    /**
     * 云存储服务管理器
     */
    @Bean
    public CloudAttachmentManagerServiceImpl attachmentManagerService(OssCloudProperties ossCloudProperties, GetLoginUserService getLoginUserService, CloudService cloudServerService) {
        // Depends on the CloudService type rather than an implementation, so the selected backend
        // is injected. A cloud-type that matches none of the three values leaves no backend bean
        // from this class.
        return new CloudAttachmentManagerServiceImpl(ossCloudProperties, getLoginUserService, cloudServerService);
    }
}
