/*
 * Checks the COS and OBS implementations of CloudService. First, with mocked SDK clients, it
 * checks that a range read closes the object's stream. Then each nested class runs in its own
 * profile's Spring context. There it sends one upload, download, range, exist and delete pass
 * through the service against the in-memory server. RoundTrip holds the shared pass, and each
 * subclass only selects its profile and checks which implementation was wired.
 */
package prisadex.hussar.support.oss.plugin.cloud;

import com.jxdinfo.hussar.support.oss.core.support.vo.AttachmentManagerModelVo;
import com.jxdinfo.hussar.support.oss.core.support.vo.RangeDownloadVO;
import com.obs.services.ObsClient;
import com.obs.services.model.ObsObject;
import com.qcloud.cos.COS;
import com.qcloud.cos.model.COSObject;
import com.qcloud.cos.model.COSObjectInputStream;

import prisadex.hussar.support.oss.plugin.cloud.properties.OssCloudProperties;
import prisadex.hussar.support.oss.plugin.cloud.support.CloudService;
import prisadex.hussar.support.oss.plugin.cloud.support.impl.CosCloudServiceImpl;
import prisadex.hussar.support.oss.plugin.cloud.support.impl.ObsCloudServiceImpl;

import java.io.ByteArrayInputStream;

import org.apache.http.client.methods.HttpGet;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * One round trip through each of the other clouds' own implementation.
 */
class CloudRoundTripTests {

    /**
     * A ten-byte stream that records close() while keeping its data, so the test can see whether
     * the service closed it.
     */
    static class TrackedStream extends ByteArrayInputStream {

        boolean closed;

        TrackedStream() {
            super("0123456789".getBytes());
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    void rangeDownClosesTheObjectStream() throws Exception {
        OssCloudProperties properties = new OssCloudProperties();
        // The COS constructor reads this endpoint. The client it builds is then replaced with a
        // mock through the cos field.
        properties.setEndpoint("ap-guangzhou");
        TrackedStream cosStream = new TrackedStream();
        COSObject cosObject = new COSObject();
        // COS hands out content as a COSObjectInputStream, so the tracked stream is wrapped the
        // same way.
        cosObject.setObjectContent(new COSObjectInputStream(cosStream, new HttpGet()));
        COS cos = mock(COS.class);
        when(cos.getObject(any(com.qcloud.cos.model.GetObjectRequest.class))).thenReturn(cosObject);
        CloudService cosService = new CosCloudServiceImpl(properties);
        ReflectionTestUtils.setField(cosService, "cos", cos);
        // Bytes 0 to 9 inclusive are the whole ten-byte stream, and the service must have closed
        // it after reading.
        assertThat(cosService.rangeDown("hussar", "k", 0L, 9L).getData()).hasSize(10);
        assertThat(cosStream.closed).isTrue();

        TrackedStream obsStream = new TrackedStream();
        ObsObject obsObject = new ObsObject();
        obsObject.setObjectContent(obsStream);
        // The metadata length matches the stream's ten bytes.
        obsObject.getMetadata().setContentLength(10L);
        ObsClient obsClient = mock(ObsClient.class);
        when(obsClient.getObject(any(com.obs.services.model.GetObjectRequest.class))).thenReturn(obsObject);
        CloudService obsService = new ObsCloudServiceImpl(properties);
        ReflectionTestUtils.setField(obsService, "obsClient", obsClient);
        assertThat(obsService.rangeDown("hussar", "k", 0L, 9L).getData()).hasSize(10);
        assertThat(obsStream.closed).isTrue();
    }

    /**
     * Abstract, so its test runs only through the nested subclasses, each in its own profile's
     * context.
     */
    abstract static class RoundTrip extends CloudTestSupport {

        @Autowired
        CloudService cloudService;

        @Test
        void uploadDownloadRangeExistDelete() throws Exception {
            AttachmentManagerModelVo vo = uploadWithRecord(file("round.txt", "round trip text"), null);
            MockHttpServletResponse response = new MockHttpServletResponse();
            service.fileDownload(response, vo.getId());
            assertThat(response.getContentAsString()).isEqualTo("round trip text");

            // The record from the upload is passed directly. Bytes 6 to 9 of "round trip text" are
            // "trip", and its fifteen bytes are the total.
            RangeDownloadVO range = service.rangeDownload(vo, 6L, 9L);
            assertThat(new String(range.getData())).isEqualTo("trip");
            assertThat(range.getTotal()).isEqualTo(15);

            assertThat(service.isExist(vo.getId()).getData()).isTrue();
            service.deleteFile(vo.getId());
            assertThat(cloudService.doesFileExist("hussar", vo.getPath())).isFalse();
        }
    }

    @Nested
    @ActiveProfiles("cos")
    class Cos extends RoundTrip {

        @Test
        void usesCos() {
            assertThat(cloudService).isInstanceOf(CosCloudServiceImpl.class);
        }
    }

    @Nested
    @ActiveProfiles("obs")
    class Obs extends RoundTrip {

        @Test
        void usesObs() {
            assertThat(cloudService).isInstanceOf(ObsCloudServiceImpl.class);
        }
    }
}
