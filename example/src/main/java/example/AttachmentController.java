/*
 * Exposes each AttachmentManagerService operation as an HTTP path of the same name. Each method
 * hands its parameters, body, multipart request or response straight to the injected service. Most
 * file and id parameters are optional, so a missing one reaches the service as null. The service's
 * own checks then raise a HussarException, and the handler at the end turns it into a JSON error
 * body. The void methods (file, batch and image downloads) produce no return value; the service
 * writes into the response they pass, which is where the tests read the content.
 */
package example;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.jxdinfo.hussar.platform.core.base.apiresult.ApiResponse;
import com.jxdinfo.hussar.support.exception.HussarException;
import com.jxdinfo.hussar.support.oss.core.support.dto.AttachInfoDto;
import com.jxdinfo.hussar.support.oss.core.support.entity.AttachmentManagerModel;
import com.jxdinfo.hussar.support.oss.core.support.service.AttachmentManagerService;
import com.jxdinfo.hussar.support.oss.core.support.vo.AttachmentManagerModelVo;
import com.jxdinfo.hussar.support.oss.core.support.vo.RangeDownloadVO;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.util.WebUtils;

/**
 * Example host's thin controller: one path per AttachmentManagerService method, named after it.
 * File parameters are optional here, so that the plug-in's own checks answer.
 */
@RestController
@RequestMapping("/attachment")
public class AttachmentController {

    @Resource
    private AttachmentManagerService attachmentManagerService;

    @RequestMapping("/upload")
    public ApiResponse<String> upload(@RequestParam(required = false) MultipartFile file) {
        return attachmentManagerService.upload(file);
    }

    @RequestMapping("/uploadFileWithDrag")
    public ApiResponse<AttachmentManagerModelVo> uploadFileWithDrag(HttpServletRequest request, @RequestParam(required = false) Long businessId) throws Exception {
        // WebUtils.getNativeRequest unwraps the request until it finds a
        // MultipartHttpServletRequest and gives null when there is none, as for a non-multipart
        // call. The service refuses that null with FILE_NOT_EMPTY, as the tests check.
        return attachmentManagerService.uploadFileWithDrag(WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class), businessId);
    }

    @RequestMapping("/uploadFile")
    public ApiResponse<AttachmentManagerModelVo> uploadFile(@RequestParam(required = false) MultipartFile file, @RequestParam(required = false) Long businessId) throws Exception {
        // The static type MultipartFile selects the single-file overload of uploadFileWithDrag, so
        // only the part named file is stored, under businessId.
        return attachmentManagerService.uploadFileWithDrag(file, businessId);
    }

    @RequestMapping("/uploadMultipleFile")
    public List<AttachmentManagerModelVo> uploadMultipleFile(HttpServletRequest request, @RequestParam(required = false) Long businessId) throws Exception {
        // Every file part of the request is uploaded. The tests show that one disallowed suffix
        // among them refuses the whole call and leaves no record even for the allowed files.
        return attachmentManagerService.uploadMultipleFile(WebUtils.getNativeRequest(request, MultipartHttpServletRequest.class), businessId);
    }

    @RequestMapping("/backgroundUpload")
    public ApiResponse<Long> backgroundUpload(@RequestParam(required = false) MultipartFile file) {
        return attachmentManagerService.backgroundUpload(file);
    }

    @RequestMapping("/backgroundUploadWithAddition")
    public ApiResponse<Long> backgroundUploadWithAddition(@RequestParam(required = false) MultipartFile file, @RequestParam(required = false) String additionContext) {
        // additionContext is JSON whose fields end up on the stored record. The tests send
        // {"securityLevel":3,"seq":4} and read level 3 and seq 4 back.
        return attachmentManagerService.backgroundUploadWithAddition(file, additionContext);
    }

    @RequestMapping("/fileDownload")
    public void fileDownload(HttpServletResponse response, @RequestParam(required = false) Long fileId) {
        attachmentManagerService.fileDownload(response, fileId);
    }

    @RequestMapping("/rangeDownload")
    public RangeDownloadVO rangeDownload(@RequestParam Long fileId, @RequestParam Long start, @RequestParam Long end) {
        // The service's rangeDownload takes a record, not an id, so the record is looked up first.
        // All three parameters are required, so Spring rejects a missing one before the service
        // runs. Both bounds are inclusive: 2 to 5 of a ten-byte file gives four bytes and a total
        // of 10.
        return attachmentManagerService.rangeDownload(attachmentManagerService.getByFileId(fileId), start, end);
    }

    @RequestMapping("/batchDownload")
    public void batchDownload(@RequestParam String ids, HttpServletResponse response) throws Exception {
        // ids is a comma-separated list. The tests show spaces and a trailing comma are tolerated
        // ("1, 2," gives two files), and a list of only commas is refused with FILE_ID_NOT_EMPTY.
        attachmentManagerService.batchDownload(ids, response);
    }

    @RequestMapping("/batchDownloadByMaps")
    public void batchDownloadByMaps(@RequestBody Map<String, String> files, @RequestParam(required = false) String zipName, HttpServletResponse response) throws Exception {
        // The body maps file id to a folder inside the zip, and zipName names the archive in
        // Content-Disposition. The tests show backslashes and outer slashes normalised into one
        // folder, and a null folder putting the file at the root. They also show a name repeated
        // in one folder stored as name(1).
        attachmentManagerService.batchDownloadByMaps(files, zipName, response);
    }

    @RequestMapping("/deleteFile")
    public ApiResponse<Object> deleteFile(@RequestParam(required = false) Long fileId) {
        return attachmentManagerService.deleteFile(fileId);
    }

    @RequestMapping("/showImage")
    public void showImage(HttpServletResponse response, @RequestParam(required = false) Long id) {
        attachmentManagerService.showImage(response, id);
    }

    @RequestMapping("/getAttachmentList")
    public Page<AttachmentManagerModel> getAttachmentList(@RequestParam(defaultValue = "1") long current, @RequestParam(defaultValue = "10") long size, AttachInfoDto info) {
        // Paging defaults to the first page of ten, and AttachInfoDto is bound from the remaining
        // query parameters. Page totals rely on the pagination interceptor the host registers.
        return attachmentManagerService.getAttachmentList(new Page<>(current, size), info);
    }

    @RequestMapping("/isExist")
    public ApiResponse<Boolean> isExist(@RequestParam(required = false) Long id) {
        return attachmentManagerService.isExist(id);
    }

    @RequestMapping("/backgroundDownload")
    public ApiResponse<byte[]> backgroundDownload(@RequestParam(required = false) Long id) {
        return attachmentManagerService.backgroundDownload(id);
    }

    @RequestMapping("/getByFileId")
    public AttachmentManagerModelVo getByFileId(@RequestParam(required = false) Long fileId) {
        return attachmentManagerService.getByFileId(fileId);
    }

    @RequestMapping("/getByFileIds")
    public List<AttachmentManagerModelVo> getByFileIds(@RequestParam(required = false) String[] fileIds) {
        return attachmentManagerService.getByFileIds(fileIds);
    }

    @RequestMapping("/findDirById")
    public String findDirById(@RequestParam Long id) {
        // The tests show that an unknown id gives an empty string, not null.
        return attachmentManagerService.findDirById(id);
    }

    @RequestMapping("/saveAttachment")
    public Long saveAttachment(@RequestBody AttachmentManagerModel attachmentManagerModel) {
        // Gives back the id of the new record.
        return attachmentManagerService.saveAttachment(attachmentManagerModel);
    }

    /**
     * The plug-in's errors as JSON: its code and message.
     */
    @ExceptionHandler(HussarException.class)
    public ResponseEntity<Map<String, Object>> hussarException(HussarException e) {
        // LinkedHashMap keeps code ahead of msg in the JSON output.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", e.getCode());
        body.put("msg", e.getMessage());
        // Every HussarException answers 500 whatever its code, so clients tell errors apart by the
        // code field.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).contentType(MediaType.APPLICATION_JSON).body(body);
    }
}
