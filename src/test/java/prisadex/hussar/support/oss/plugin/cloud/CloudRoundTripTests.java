package prisadex.hussar.support.oss.plugin.cloud;

import com.jxdinfo.hussar.support.oss.core.support.vo.AttachmentManagerModelVo;
import com.jxdinfo.hussar.support.oss.core.support.vo.RangeDownloadVO;

import prisadex.hussar.support.oss.plugin.cloud.support.CloudService;
import prisadex.hussar.support.oss.plugin.cloud.support.impl.CosCloudServiceImpl;
import prisadex.hussar.support.oss.plugin.cloud.support.impl.ObsCloudServiceImpl;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ActiveProfiles;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * One round trip through each of the other clouds' own implementation.
 */
class CloudRoundTripTests {

    abstract static class RoundTrip extends CloudTestSupport {

        @Autowired
        CloudService cloudService;

        @Test
        void uploadDownloadRangeExistDelete() throws Exception {
            AttachmentManagerModelVo vo = uploadWithRecord(file("round.txt", "round trip text"), null);
            MockHttpServletResponse response = new MockHttpServletResponse();
            service.fileDownload(response, vo.getId());
            assertThat(response.getContentAsString()).isEqualTo("round trip text");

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
