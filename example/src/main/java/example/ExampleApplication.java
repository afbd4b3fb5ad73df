/*
 * Boots the Spring host with the plug-in's MyBatis mappers scanned and OssProperties bound from
 * configuration. It also supplies three beans the plug-in takes from its host: a sequence builder,
 * H2 pagination and a login-user service. The storage server starts in the same JVM before Spring.
 * That way the bucket check the plug-in's service makes when it is constructed can reach it.
 */
package example;

import cloudstub.CloudStubServer;
import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.jxdinfo.hussar.platform.core.sequence.builder.SeqBuilder;
import com.jxdinfo.hussar.platform.core.support.service.GetLoginUserService;
import com.jxdinfo.hussar.platform.core.support.service.dto.UserDetails;
import com.jxdinfo.hussar.support.oss.core.properties.OssProperties;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Example host: does the part a Hussar app does for the plug-in, which it loads through
 * META-INF/spring.factories (hussar.oss.oss-type=cloud), and no more.
 */
@SpringBootApplication
@MapperScan("com.jxdinfo.hussar.support.oss.core.support.dao")
@EnableConfigurationProperties(OssProperties.class)
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        CloudStubServer.start();
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public SeqBuilder seqBuilder() {
        return new SeqBuilder();
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // DbType.H2 selects H2's paging syntax. Without this interceptor, Page arguments would not
        // become limited queries with a count, and page totals would not be filled.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.H2));
        return interceptor;
    }

    /**
     * Stand-in for Hussar's sign-in: the user is the id in the request's X-User-Id header; none without it.
     */
    @Bean
    public GetLoginUserService getLoginUserService() {
        return () -> {
            RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
            // Outside a web request, as in tests that set no attributes, there are no
            // RequestAttributes and so no user. The cast assumes the request is a servlet request.
            String userId = attributes == null ? null : ((ServletRequestAttributes) attributes).getRequest().getHeader("X-User-Id");
            if (userId == null) {
                return null;
            }
            UserDetails user = new UserDetails();
            // A header that is not a number makes Long.valueOf throw NumberFormatException. The
            // tests send "7" and find 7 as the uploader.
            user.setUserId(Long.valueOf(userId));
            return user;
        };
    }
}
