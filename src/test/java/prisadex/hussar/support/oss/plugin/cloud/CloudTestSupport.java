/*
 * Base for the Spring tests. It starts the storage server once per JVM before any context exists,
 * injects the plug-in's service from the example host, and builds multipart uploads for the
 * subclasses.
 */
package prisadex.hussar.support.oss.plugin.cloud;

import cloudstub.CloudStubServer;
import com.jxdinfo.hussar.support.oss.core.support.service.AttachmentManagerService;
import com.jxdinfo.hussar.support.oss.core.support.vo.AttachmentManagerModelVo;

import java.nio.charset.StandardCharsets;

import example.ExampleApplication;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

/**
 * The example host with the plug-in loaded through spring.factories, against the cloud stand-in.
 */
@SpringBootTest(classes = ExampleApplication.class)
abstract class CloudTestSupport {

    static {
        // Static initializers cannot throw checked exceptions, so a failed start is wrapped. It
        // then aborts class loading and no subclass test runs.
        try {
            CloudStubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    AttachmentManagerService service;

    static MockMultipartFile file(String name, String content) {
        // Part named file with no content type, and the content encoded as UTF-8.
        return new MockMultipartFile("file", name, null, content.getBytes(StandardCharsets.UTF_8));
    }

    AttachmentManagerModelVo uploadWithRecord(MockMultipartFile file, String securityLevel) throws Exception {
        MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
        request.addFile(file);
        if (securityLevel != null) {
            request.addParameter("securityLevel", securityLevel);
        }
        // Each upload here uses business id 42 and the multipart-request overload, so
        // securityLevel arrives as a request parameter.
        return service.uploadFileWithDrag(request, 42L).getData();
    }
}
