/*
 * Drives the plug-in's AttachmentManagerService, loaded into the example host with the default
 * cloud type, against the in-memory storage server. The tests check the service's answers and also
 * inspect stored objects directly through the CloudService bean. The database and the bucket carry
 * over from test to test, so tests that count records filter on random names. assertError matches
 * HussarException on both message and code. unzip reads zip responses back into name-to-content
 * maps.
 */
package prisadex.hussar.support.oss.plugin.cloud;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.jxdinfo.hussar.support.exception.HussarException;
import com.jxdinfo.hussar.support.oss.core.support.dto.AttachInfoDto;
import com.jxdinfo.hussar.support.oss.core.support.entity.AttachmentManagerModel;
import com.jxdinfo.hussar.support.oss.core.support.enums.OssExceptionEnum;
import com.jxdinfo.hussar.support.oss.core.support.vo.AttachmentManagerModelVo;
import com.jxdinfo.hussar.support.oss.core.support.vo.RangeDownloadVO;

import prisadex.hussar.support.oss.plugin.cloud.impl.CloudAttachmentManagerServiceImpl;
import prisadex.hussar.support.oss.plugin.cloud.properties.OssCloudProperties;
import prisadex.hussar.support.oss.plugin.cloud.support.CloudService;
import prisadex.hussar.support.oss.plugin.cloud.support.impl.OssCloudServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The plug-in's jobs on Aliyun OSS (the default cloud type).
 */
class CloudAttachmentManagerServiceTests extends CloudTestSupport {

    /**
     * Bucket name the tests expect the host's configuration to use; objects are read and deleted
     * in it directly.
     */
    private static final String BUCKET = "hussar";

    /**
     * Content for .png uploads. Byte 0x89 lies outside ASCII, so comparing it through unzip's
     * ISO-8859-1 strings shows whether any byte changed.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};

    @Autowired
    CloudService cloudService;

    @Autowired
    OssCloudProperties ossCloudProperties;

    /**
     * Clears the request attributes a test set for its signed-in user, so later tests run with no
     * user.
     */
    @AfterEach
    void signOut() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void startBuildsTheNamedCloudAndCreatesAMissingBucket() throws Exception {
        // The service bean is a proxy, so its target class is compared rather than its own class.
        assertThat(AopUtils.getTargetClass(service)).isEqualTo(CloudAttachmentManagerServiceImpl.class);
        assertThat(cloudService).isInstanceOf(OssCloudServiceImpl.class);
        assertThat(cloudService.doesBucketExist(BUCKET)).isTrue();

        OssCloudProperties properties = new OssCloudProperties();
        properties.setBucketName("fresh-" + System.nanoTime());
        // System.nanoTime makes a bucket name that cannot exist yet. Finding the bucket afterwards
        // shows the constructor creates a missing bucket.
        new CloudAttachmentManagerServiceImpl(properties, null, cloudService);
        assertThat(cloudService.doesBucketExist(properties.getBucketName())).isTrue();
    }

    @Test
    void uploadStoresUnderAGeneratedName() throws Exception {
        String name = service.upload(file("plain.txt", "plain")).getData();
        // The stored name keeps the suffix but not the uploaded name, and the object lies at
        // fileUploadPath followed by that name.
        assertThat(name).endsWith(".txt").isNotEqualTo("plain.txt");
        assertThat(cloudService.down(BUCKET, ossCloudProperties.getFileUploadPath() + name)).isEqualTo("plain".getBytes());
    }

    @Test
    void uploadsKeepTheirRecords() throws Exception {
        MockHttpServletRequest signedIn = new MockHttpServletRequest();
        signedIn.addHeader("X-User-Id", "7");
        // With this header on the current request, the host's login service gives user 7, which
        // the record keeps as its uploader.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(signedIn));
        MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
        request.addFile(file("drag.txt", "drag"));
        // seq travels as an ordinary parameter of the multipart request and ends up on the record.
        request.addParameter("seq", "3");
        AttachmentManagerModel drag = service.getByFileId(service.uploadFileWithDrag(request, 11L).getData().getId());
        assertThat(drag.getBusinessId()).isEqualTo(11L);
        assertThat(drag.getSeq()).isEqualTo(3);
        assertThat(drag.getUploadPer()).isEqualTo(7L);
        // Size is counted in bytes: "drag" is 4.
        assertThat(drag.getAttachmentSize()).isEqualTo(4L);

        AttachmentManagerModelVo single = service.uploadFileWithDrag(file("single.txt", "single"), 12L).getData();
        assertThat(service.getByFileId(single.getId()).getBusinessId()).isEqualTo(12L);

        MockMultipartHttpServletRequest multiple = new MockMultipartHttpServletRequest();
        multiple.addFile(new MockMultipartFile("f1", "m1.txt", null, "m1".getBytes()));
        multiple.addFile(new MockMultipartFile("f2", "m2.txt", null, "m2".getBytes()));
        List<AttachmentManagerModelVo> many = service.uploadMultipleFile(multiple, 13L);
        assertThat(many).extracting(AttachmentManagerModel::getAttachmentName).containsExactlyInAnyOrder("m1.txt", "m2.txt");
        // The returned list has no fixed order, so the first entry may be either file.
        assertThat(service.backgroundDownload(many.get(0).getId()).getData()).isIn("m1".getBytes(), "m2".getBytes());

        Long background = service.backgroundUpload(file("back.txt", "back")).getData();
        assertThat(background).isNotNull();
        assertThat(service.backgroundDownload(background).getData()).isEqualTo("back".getBytes());
    }

    @Test
    void securityLevelStoresEncryptedAndEveryDownloadDecrypts() throws Exception {
        // Security level 2 makes the service store the bytes encrypted and fill the record's
        // encrypt field.
        AttachmentManagerModelVo secret = uploadWithRecord(new MockMultipartFile("file", "secret.png", null, PNG), "2");
        assertThat(secret.getEncrypt()).isNotEmpty();
        // The stored object differs from the upload, while every read path below gives the plain
        // bytes back.
        assertThat(cloudService.down(BUCKET, secret.getPath())).isNotEqualTo(PNG);

        MockHttpServletResponse download = new MockHttpServletResponse();
        service.fileDownload(download, secret.getId());
        assertThat(download.getContentAsByteArray()).isEqualTo(PNG);
        assertThat(service.backgroundDownload(secret.getId()).getData()).isEqualTo(PNG);
        MockHttpServletResponse image = new MockHttpServletResponse();
        service.showImage(image, secret.getId());
        assertThat(image.getContentAsByteArray()).isEqualTo(PNG);
        MockHttpServletResponse zip = new MockHttpServletResponse();
        service.batchDownload(secret.getId().toString(), zip);
        // PNG read through ISO-8859-1 keeps every byte, so this compares the zip entry exactly.
        assertThat(unzip(zip)).containsEntry("secret.png", new String(PNG, StandardCharsets.ISO_8859_1));

        // The addition JSON sets securityLevel and seq on a background upload, and level 3 still
        // reads back as plain bytes.
        Long addition = service.backgroundUploadWithAddition(file("add.txt", "addition"), "{\"securityLevel\":3,\"seq\":4}").getData();
        AttachmentManagerModel record = service.getByFileId(addition);
        assertThat(record.getSecurityLevel()).isEqualTo(3);
        assertThat(record.getSeq()).isEqualTo(4);
        assertThat(service.backgroundDownload(addition).getData()).isEqualTo("addition".getBytes());
    }

    @Test
    void fileDownloadStreamsWithContentDisposition() throws Exception {
        AttachmentManagerModelVo vo = uploadWithRecord(file("报告.txt", "report"), null);
        MockHttpServletResponse response = new MockHttpServletResponse();
        service.fileDownload(response, vo.getId());
        assertThat(response.getContentAsString()).isEqualTo("report");
        // The non-ASCII name is sent in the extended filename* form, as its UTF-8 bytes
        // percent-encoded.
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A.txt");
    }

    @Test
    void rangeDownloadGivesTheRangeAndTheWholeLength() throws Exception {
        AttachmentManagerModelVo vo = uploadWithRecord(file("range.txt", "0123456789"), null);
        // Both bounds are inclusive: 2 to 5 of "0123456789" gives "2345", and total is the whole
        // object's length, 10.
        RangeDownloadVO range = service.rangeDownload(service.getByFileId(vo.getId()), 2L, 5L);
        assertThat(new String(range.getData())).isEqualTo("2345");
        assertThat(range.getTotal()).isEqualTo(10);
    }

    @Test
    void batchDownloadZipsIntoFoldersAndCountsRepeatedNames() throws Exception {
        Long first = uploadWithRecord(file("same.txt", "one"), null).getId();
        Long second = uploadWithRecord(file("same.txt", "one"), null).getId();
        Long third = uploadWithRecord(file("root.txt", "root"), null).getId();
        Map<String, String> files = new HashMap<>();
        // "docs\x" and "/docs/x/" both land in docs/x/, where the second same.txt becomes
        // same(1).txt. Both uploads hold "one" because HashMap order decides which of them gets
        // the (1) suffix. A null folder puts root.txt at the top.
        files.put(first.toString(), "docs\\x");
        files.put(second.toString(), "/docs/x/");
        files.put(third.toString(), null);
        MockHttpServletResponse response = new MockHttpServletResponse();
        service.batchDownloadByMaps(files, "mine", response);
        assertThat(response.getHeader("Content-Disposition")).contains("mine.zip");
        assertThat(unzip(response)).containsOnlyKeys("docs/x/same.txt", "docs/x/same(1).txt", "root.txt")
                .containsEntry("docs/x/same(1).txt", "one").containsEntry("root.txt", "root");

        MockHttpServletResponse all = new MockHttpServletResponse();
        // The id list tolerates spaces and a trailing comma. Repeated names are counted at the
        // zip's root too.
        service.batchDownload(first + ", " + second + ",", all);
        assertThat(unzip(all)).containsOnlyKeys("same.txt", "same(1).txt");
    }

    @Test
    void deleteFileRemovesTheObjectAndTheRecord() throws Exception {
        AttachmentManagerModelVo vo = uploadWithRecord(file("gone.txt", "gone"), null);
        assertThat(service.isExist(vo.getId()).getData()).isTrue();
        service.deleteFile(vo.getId());
        // Both the object and the database record are gone. getByFileId then gives null rather
        // than throwing.
        assertThat(cloudService.doesFileExist(BUCKET, vo.getPath())).isFalse();
        assertThat(service.getByFileId(vo.getId())).isNull();
    }

    @Test
    void showImageStreamsAnImageAndRefusesOtherFiles() throws Exception {
        Long image = uploadWithRecord(new MockMultipartFile("file", "pic.png", null, PNG), null).getId();
        MockHttpServletResponse response = new MockHttpServletResponse();
        service.showImage(response, image);
        assertThat(response.getContentType()).startsWith("image/png");
        assertThat(response.getContentAsByteArray()).isEqualTo(PNG);

        Long text = uploadWithRecord(file("pic.txt", "text"), null).getId();
        // A .txt file is refused with FILE_NOT_IMG even though it was uploaded the same way.
        assertError(() -> service.showImage(new MockHttpServletResponse(), text), OssExceptionEnum.FILE_NOT_IMG);
    }

    @Test
    void attachmentListFiltersByNameAndUploadDate() throws Exception {
        // The random name keeps other tests' records out of the counts.
        String name = UUID.randomUUID() + ".txt";
        uploadWithRecord(file(name, "a"), null);
        uploadWithRecord(file(name, "b"), null);
        AttachInfoDto info = new AttachInfoDto();
        info.setAttachmentName(name);
        // Page size 1 with two matches: total counts both, while records holds one.
        Page<AttachmentManagerModel> page = service.getAttachmentList(new Page<>(1, 1), info);
        assertThat(page.getTotal()).isEqualTo(2);
        assertThat(page.getRecords()).hasSize(1);

        // A window of five minutes on either side of now contains both uploads.
        info.setStartDate(LocalDateTime.now().minusMinutes(5));
        info.setEndDate(LocalDateTime.now().plusMinutes(5));
        assertThat(service.getAttachmentList(new Page<>(1, 10), info).getTotal()).isEqualTo(2);
        // A start after now excludes them. With the start cleared, only the end bound applies, and
        // an end before the uploads excludes them too.
        info.setStartDate(LocalDateTime.now().plusMinutes(1));
        assertThat(service.getAttachmentList(new Page<>(1, 10), info).getTotal()).isZero();
        info.setStartDate(null);
        info.setEndDate(LocalDateTime.now().minusMinutes(5));
        assertThat(service.getAttachmentList(new Page<>(1, 10), info).getTotal()).isZero();
    }

    @Test
    void isExistAndBackgroundDownloadReadTheCloud() throws Exception {
        AttachmentManagerModelVo vo = uploadWithRecord(file("here.txt", "here"), null);
        assertThat(service.backgroundDownload(vo.getId()).getData()).isEqualTo("here".getBytes());
        // Deleting the object directly leaves the record in place. isExist still answers false, so
        // it asks the cloud, not the record.
        cloudService.delete(BUCKET, vo.getPath());
        assertThat(service.isExist(vo.getId()).getData()).isFalse();
    }

    @Test
    void recordLookUpsAndSave() throws Exception {
        AttachmentManagerModel model = new AttachmentManagerModel();
        model.setAttachmentName("saved.txt");
        model.setAttachmentDir("some/dir/");
        // A record saved without any upload still gets an id and keeps the directory it was given.
        Long saved = service.saveAttachment(model);
        assertThat(service.findDirById(saved)).isEqualTo("some/dir/");
        // An unknown id gives an empty string, not null.
        assertThat(service.findDirById(-1L)).isEmpty();

        AttachmentManagerModelVo vo = uploadWithRecord(file("look.txt", "look"), null);
        AttachmentManagerModelVo found = service.getByFileId(vo.getId());
        assertThat(found.getFileName()).isEqualTo("look.txt");
        // The object path is the record's directory, then the record id, then the uploaded suffix:
        // for look.txt with id 5 it ends in 5.txt.
        assertThat(found.getPath()).isEqualTo(vo.getAttachmentDir() + vo.getId() + ".txt");
        // bytes holds the size as text: "look" gives "4".
        assertThat(found.getBytes()).isEqualTo("4");
        // The blank id is skipped, and the repeated id yields the record twice, in input order.
        assertThat(service.getByFileIds(new String[]{vo.getId().toString(), "", vo.getId().toString()}))
                .extracting(AttachmentManagerModelVo::getFileName).containsExactly("look.txt", "look.txt");
    }

    @Test
    void missingArgumentsAreRefused() {
        assertError(() -> service.upload(null), OssExceptionEnum.FILE_NOT_EMPTY);
        // An empty original filename counts as no file even when there is content.
        assertError(() -> service.upload(new MockMultipartFile("file", "", null, new byte[1])), OssExceptionEnum.FILE_NOT_EMPTY);
        assertError(() -> service.uploadFileWithDrag((MockMultipartHttpServletRequest) null, 1L), OssExceptionEnum.FILE_NOT_EMPTY);
        assertError(() -> service.uploadMultipleFile(null, 1L), OssExceptionEnum.FILE_NOT_EMPTY);
        assertError(() -> service.backgroundUploadWithAddition(null, "{}"), OssExceptionEnum.FILE_NOT_EMPTY);
        assertError(() -> service.getByFileId(null), OssExceptionEnum.FILE_ID_NOT_EMPTY);
        assertError(() -> service.getByFileIds(new String[0]), OssExceptionEnum.FILE_ID_NOT_EMPTY);
        assertError(() -> service.fileDownload(new MockHttpServletResponse(), null), OssExceptionEnum.FILE_ID_NOT_EMPTY);
        // "," splits into no usable id.
        assertError(() -> service.batchDownload(",", new MockHttpServletResponse()), OssExceptionEnum.FILE_ID_NOT_EMPTY);
        assertError(() -> service.deleteFile(null), OssExceptionEnum.FILE_ID_NOT_EMPTY);
        assertError(() -> service.isExist(null), OssExceptionEnum.FILE_ID_NOT_EMPTY);
    }

    @Test
    void disallowedSuffixesAreRefused() {
        // A suffix outside the allowed list is refused, and so is a name with no suffix at all.
        assertError(() -> service.upload(file("run.exe", "x")), OssExceptionEnum.FILE_TYPE_NOT_ALLOWED);
        assertError(() -> service.uploadFileWithDrag(file("noSuffix", "x"), 1L), OssExceptionEnum.FILE_TYPE_NOT_ALLOWED);
        MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
        String allowed = UUID.randomUUID() + ".txt";
        request.addFile(file(allowed, "x"));
        request.addFile(new MockMultipartFile("bad", "bad.sh", null, "x".getBytes()));
        assertError(() -> service.uploadMultipleFile(request, 1L), OssExceptionEnum.FILE_TYPE_NOT_ALLOWED);
        // The refused request stored no record even for its allowed file.
        assertThat(service.getAttachmentList(new Page<>(1, 10), nameFilter(allowed)).getTotal()).isZero();
    }

    @Test
    void unknownIdsAreNotFound() {
        // Unlike getByFileId, which gives null, these two refuse an unknown id with
        // FILE_NOT_FOUND.
        assertError(() -> service.isExist(-1L), OssExceptionEnum.FILE_NOT_FOUND);
        assertError(() -> service.backgroundDownload(-1L), OssExceptionEnum.FILE_NOT_FOUND);
    }

    private static AttachInfoDto nameFilter(String name) {
        AttachInfoDto info = new AttachInfoDto();
        info.setAttachmentName(name);
        return info;
    }

    /**
     * Checks both the message and the code of the expected enum entry on the thrown
     * HussarException.
     */
    private static void assertError(ThrowingCallable call, OssExceptionEnum expected) {
        assertThatThrownBy(call).isInstanceOf(HussarException.class)
                .hasMessage(expected.getMessage())
                .extracting(e -> ((HussarException) e).getCode()).isEqualTo(expected.getExceptionCode());
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the strings hold binary entries exactly.
     * LinkedHashMap keeps the zip's entry order.
     */
    private static Map<String, String> unzip(MockHttpServletResponse response) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // ZipInputStream stops at the end of the current entry, so copying it yields just
                // that entry's bytes.
                entries.put(entry.getName(), new String(StreamUtils.copyToByteArray(zip), StandardCharsets.ISO_8859_1));
            }
        }
        return entries;
    }
}
