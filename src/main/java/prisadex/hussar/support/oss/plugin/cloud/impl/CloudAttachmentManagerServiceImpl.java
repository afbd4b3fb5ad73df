/*
 * Stores attachments in a cloud object-storage bucket and keeps one database row per attachment,
 * implementing the shared attachment service. Most upload paths save the row first and then upload
 * the bytes under the key directory + id + extension, and every download, delete and existence
 * check rebuilds that same key from the row. Files uploaded with a security level are encrypted to
 * a temporary file before upload, and their key is kept on the row. Later reads see that stored
 * key, decrypt into a temporary plaintext file, stream it out and delete it in a finally block.
 * The bucket name is fixed in the constructor and shared by every call.
 */
package prisadex.hussar.support.oss.plugin.cloud.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.jxdinfo.hussar.platform.core.base.apiresult.ApiResponse;
import com.jxdinfo.hussar.platform.core.sequence.builder.SeqBuilder;
import com.jxdinfo.hussar.platform.core.support.service.GetLoginUserService;
import com.jxdinfo.hussar.platform.core.support.service.dto.UserDetails;
import com.jxdinfo.hussar.platform.core.utils.BeanUtil;
import com.jxdinfo.hussar.platform.core.utils.HussarUtils;
import com.jxdinfo.hussar.platform.core.utils.IoUtil;
import com.jxdinfo.hussar.platform.core.utils.JsonUtil;
import com.jxdinfo.hussar.platform.core.utils.StringUtil;
import com.jxdinfo.hussar.support.datasource.annotations.HussarDs;
import com.jxdinfo.hussar.support.exception.HussarException;
import com.jxdinfo.hussar.support.mp.base.service.impl.HussarServiceImpl;
import com.jxdinfo.hussar.support.oss.core.properties.OssProperties;
import com.jxdinfo.hussar.support.oss.core.support.dao.AttachmentManagerMapper;
import com.jxdinfo.hussar.support.oss.core.support.dto.AttachInfoDto;
import com.jxdinfo.hussar.support.oss.core.support.dto.FileInfoDto;
import com.jxdinfo.hussar.support.oss.core.support.entity.AttachmentManagerModel;
import com.jxdinfo.hussar.support.oss.core.support.entity.FileAddition;
import com.jxdinfo.hussar.support.oss.core.support.enums.OssExceptionEnum;
import com.jxdinfo.hussar.support.oss.core.support.service.AttachmentManagerService;
import com.jxdinfo.hussar.support.oss.core.support.util.CheckUploadFileUtils;
import com.jxdinfo.hussar.support.oss.core.support.util.OssCascadeUtils;
import com.jxdinfo.hussar.support.oss.core.support.util.OssEncoderUtils;
import com.jxdinfo.hussar.support.oss.core.support.vo.AttachmentManagerModelVo;
import com.jxdinfo.hussar.support.oss.core.support.vo.FileEncryptVo;
import com.jxdinfo.hussar.support.oss.core.support.vo.RangeDownloadVO;

import prisadex.hussar.support.oss.plugin.cloud.properties.OssCloudProperties;
import prisadex.hussar.support.oss.plugin.cloud.support.CloudService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 描述 ：OSS的云存储服务实现
 */
@HussarDs("master")
public class CloudAttachmentManagerServiceImpl extends HussarServiceImpl<AttachmentManagerMapper, AttachmentManagerModel> implements AttachmentManagerService {

    /**
     * The three constructor-injected collaborators are final because the constructor itself needs
     * them to check the bucket; the field-injected ones below are not yet set at that point.
     */
    private final OssCloudProperties ossCloudProperties;
    private final GetLoginUserService getLoginUserService;
    private final CloudService cloudServerService;
    //默认存储空间名
    private final String bucketName;

    /**
     * Injected after construction, so it may be used only in the service methods, never in the
     * constructor; it supplies the allowed-type rules that CheckUploadFileUtils enforces.
     */
    @Resource
    private OssProperties ossProperties;

    /**
     * Supplies the sequence that packageAttachmentVo uses to pick a file id before the row exists,
     * so the encrypted temporary file and the storage key can be named from that id.
     */
    @Resource
    private SeqBuilder seqBuilder;

    private static final Logger logger = LogManager.getLogger(CloudAttachmentManagerServiceImpl.class);

    /**
     * Resolves the bucket once and creates it if it is missing. Any failure, including the
     * existence check itself, is logged and rethrown as a bucket-check exception, so the service
     * cannot be built without a usable bucket.
     */
    public CloudAttachmentManagerServiceImpl(OssCloudProperties ossCloudProperties, GetLoginUserService getLoginUserService, CloudService cloudServerService) {
        this.ossCloudProperties = ossCloudProperties;
        this.getLoginUserService = getLoginUserService;
        this.cloudServerService = cloudServerService;

        try {
            this.bucketName = ossCloudProperties.getBucketName();
            // 不存在则创建
            if (!cloudServerService.doesBucketExist(this.bucketName)) {
                cloudServerService.createBucket(this.bucketName);
            }
        } catch (Exception e) {
            logger.error("errorMsg:{}",e.getMessage());
            throw new HussarException(OssExceptionEnum.CLOUD_CHECK_BUCKET_EXCEPTION.getExceptionCode(),OssExceptionEnum.CLOUD_CHECK_BUCKET_EXCEPTION.getMessage());
        }
    }

    /**
     * Saves the model as given and returns the id it holds after the save; no cloud storage is
     * touched.
     */
    @Override
    public Long saveAttachment(AttachmentManagerModel attachmentManagerModel) {
        this.save(attachmentManagerModel);
        return attachmentManagerModel.getId();
    }

    /**
     * Returns an empty string rather than null when no row has this id, so callers can concatenate
     * the result directly.
     */
    @Override
    public String findDirById(Long id) {
        AttachmentManagerModel attachmentManagerModel = this.getById(id);
        if (HussarUtils.isEmpty(attachmentManagerModel)) {
            return "";
        }
        return attachmentManagerModel.getAttachmentDir();
    }

    /**
     * Rejects an empty id but passes a missing row through, so the result is null when no
     * attachment has this id.
     */
    @Override
    public AttachmentManagerModelVo getByFileId(Long fileId) {
        if(HussarUtils.isEmpty(fileId)){
            throw new HussarException(OssExceptionEnum.FILE_ID_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_ID_NOT_EMPTY.getMessage());
        }
        return getAttachmentVoById(fileId);
    }

    /**
     * Blank entries are skipped, but a non-numeric entry makes Long.valueOf throw. Any id with no
     * row adds a null element, so the list can be shorter than the input, because blanks are
     * dropped, while still holding nulls.
     */
    @Override
    public List<AttachmentManagerModelVo> getByFileIds(String[] fileIds) {
        List<AttachmentManagerModelVo> attachmentManagerModelVos = new ArrayList<>();
        if(HussarUtils.isEmpty(fileIds)){
            throw new HussarException(OssExceptionEnum.FILE_ID_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_ID_NOT_EMPTY.getMessage());
        }
        for(String fileId : fileIds){
            if(HussarUtils.isNotEmpty(fileId)){
                attachmentManagerModelVos.add(getAttachmentVoById(Long.valueOf(fileId)));
            }
        }
        return attachmentManagerModelVos;
    }

    /**
     * Uploads under a random 32-character UUID name plus the original extension, and returns only
     * that name. No database row is written, so the result cannot be used with the id-based
     * methods below. Example: "a.pdf" becomes fileUploadPath + uuid + ".pdf".
     */
    @Override
    public ApiResponse<String> upload(MultipartFile file) {
        if (HussarUtils.isEmpty(file) || HussarUtils.isEmpty(file.getOriginalFilename())) {
            throw new HussarException(OssExceptionEnum.FILE_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_NOT_EMPTY.getMessage());
        }
        CheckUploadFileUtils.checkFileType(file, ossProperties);
        String fileName = file.getOriginalFilename();
        String suffix = getSuffix(fileName);
        String fName = IdWorker.get32UUID() + suffix;
        // Any cloud failure is reported with the generic upload exception; the original cause is
        // only printed, not chained.
        try {
            cloudServerService.upload(this.bucketName, ossCloudProperties.getFileUploadPath() + fName, file);
        } catch (Exception e) {
            e.printStackTrace();
            throw new HussarException(OssExceptionEnum.CLOUD_UPLOAD_EXCEPTION.getExceptionCode(),OssExceptionEnum.CLOUD_UPLOAD_EXCEPTION.getMessage());
        }
        return ApiResponse.success(fName);
    }

    /**
     * The annotation asks for any exception to roll back, which covers the upload failure that
     * packageAttachmentVo raises after it has already saved the row.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResponse<AttachmentManagerModelVo> uploadFileWithDrag(MultipartHttpServletRequest multipartRequest, Long businessId) throws Exception {
        if (HussarUtils.isEmpty(multipartRequest)) {
            throw new HussarException(OssExceptionEnum.FILE_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_NOT_EMPTY.getMessage());
        }
        // Both parameters are optional strings. A non-empty securityLevel turns on encryption in
        // packageAttachmentVo, and both are later parsed as integers in saveFileManager, so
        // non-numeric values fail there.
        String securityLevel = multipartRequest.getParameter("securityLevel");
        String seq = multipartRequest.getParameter("seq");
        multipartRequest.setCharacterEncoding("UTF-8");
        AttachmentManagerModelVo attachmentManagerModelVo = new AttachmentManagerModelVo();
        MultipartFile multipartFile = null;
        Map<String, MultipartFile> map = multipartRequest.getFileMap();
        // Each pass overwrites the variable, so only the last file in the map's iteration order is
        // stored; with an empty map nothing is uploaded and an empty VO is returned.
        for (MultipartFile value : map.values()) {
            multipartFile = value;
        }
        if (HussarUtils.isNotEmpty(multipartFile)) {
            CheckUploadFileUtils.checkFileType(multipartFile, ossProperties);
            attachmentManagerModelVo = packageAttachmentVo(multipartFile, businessId, securityLevel, seq);
        }
        return ApiResponse.success(attachmentManagerModelVo);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResponse<AttachmentManagerModelVo> uploadFileWithDrag(MultipartFile multipartFile, Long businessId) throws Exception {
        if (HussarUtils.isEmpty(multipartFile)) {
            throw new HussarException(OssExceptionEnum.FILE_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_NOT_EMPTY.getMessage());
        }
        CheckUploadFileUtils.checkFileType(multipartFile, ossProperties);
        return ApiResponse.success(packageAttachmentVo(multipartFile, businessId, null, null));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<AttachmentManagerModelVo> uploadMultipleFile(MultipartHttpServletRequest multipartRequest, Long businessId) throws Exception {
        if (HussarUtils.isEmpty(multipartRequest)) {
            throw new HussarException(OssExceptionEnum.FILE_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_NOT_EMPTY.getMessage());
        }
        List<AttachmentManagerModelVo> voList = new ArrayList<>();
        String securityLevel = multipartRequest.getParameter("securityLevel");
        String seq = multipartRequest.getParameter("seq");
        // Every file is type-checked before any is uploaded, so one rejected file fails the call
        // before any row is written or any bytes are stored.
        multipartRequest.setCharacterEncoding("UTF-8");
        Map<String, MultipartFile> map = multipartRequest.getFileMap();
        if (HussarUtils.isNotEmpty(map)) {
            map.values().forEach(file -> CheckUploadFileUtils.checkFileType(file,ossProperties));
        }
        //上传文件
        for (MultipartFile multipartFile : map.values()) {
            if (HussarUtils.isNotEmpty(multipartFile)) {
                AttachmentManagerModelVo attachmentManagerModelVo = packageAttachmentVo(multipartFile, businessId, securityLevel, seq);
                voList.add(attachmentManagerModelVo);
            }
        }
        return voList;
    }

    @Override
    public void fileDownload(HttpServletResponse response, Long fileId) {
        // The same file-id exception covers a missing response and a missing id. A missing row
        // returns without writing anything, so the client gets an empty response.
        if (HussarUtils.isEmpty(response) || HussarUtils.isEmpty(fileId)) {
            throw new HussarException(OssExceptionEnum.FILE_ID_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_ID_NOT_EMPTY.getMessage());
        }
        AttachmentManagerModel attachmentModel = this.getById(fileId);
        if (HussarUtils.isEmpty(attachmentModel)) {
            return;
        }
        String fileName = attachmentModel.getAttachmentName();
        // Rebuilds the storage key that the upload methods use. Example: directory "upload/", id
        // 42, name "scan.PNG" gives "upload/42.PNG".
        String path = attachmentModel.getAttachmentDir() + attachmentModel.getId() + getSuffix(fileName);

        FileInputStream fileInputStream = null;
        // 输出流
        try (BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream())){
            response.reset();
            response.addHeader("Content-Disposition", OssEncoderUtils.buildContentDisposition(fileName));
            response.setContentType("multipart/form-data");

            //文件ContentLength
            Long contentLength = this.cloudServerService.getContentLength(this.bucketName, path);
            if(HussarUtils.isNotEmpty(contentLength)){
                response.setContentLengthLong(contentLength);
            }

            //加密文件下载处理，默认不加密文件 不进入这个判断
            if (HussarUtils.isNotEmpty(attachmentModel.getEncrypt())) {
                // Encrypted objects are read fully into memory and decrypted to a temporary file
                // named from the id and extension; plain objects are streamed straight into the
                // response.
                byte[] bytes = this.cloudServerService.down(this.bucketName, path);
                File realFile = OssCascadeUtils.decryptInputStreamToFile(fileId, getSuffix(fileName), new ByteArrayInputStream(bytes), attachmentModel.getEncrypt());

                response.setContentLengthLong(realFile.length());
                fileInputStream = new FileInputStream(realFile);

                IoUtil.copy(fileInputStream, out);
            } else {
                //直接下载
                this.cloudServerService.down(this.bucketName, path, out);
            }
        } catch (Exception e) {
            // The content type is switched to JSON so the error raised here is not labelled as a
            // file download.
            e.printStackTrace();
            response.setContentType("application/json");
            throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(),OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
        } finally {
            // Cleanup runs only for encrypted rows. It closes the plaintext stream and removes the
            // temporary file by rebuilding its path from the same id and extension. A delete
            // failure is only logged, so it never hides the download's own outcome.
            if(HussarUtils.isNotEmpty(attachmentModel.getEncrypt())){
                //关闭解密文件流并删除明文文件
                try {
                    if(null != fileInputStream){
                        fileInputStream.close();
                    }
                    FileUtils.forceDelete(new File(OssCascadeUtils.tempPath(fileId, getSuffix(fileName))));
                } catch (IOException e) {
                    logger.error("分保: 文件下载后删除本地存储的明文文件失败",e);
                }
            }
        }

    }

    /**
     * 文件范围下载
     */
    @Override
    public RangeDownloadVO rangeDownload(AttachmentManagerModel attachmentModel, Long start, Long end){
        try {
            String fileName = attachmentModel.getAttachmentName();
            String path = attachmentModel.getAttachmentDir() + attachmentModel.getId() + getSuffix(fileName);
            return this.cloudServerService.rangeDown(this.bucketName, path, start, end);
        } catch (Exception e) {
            logger.error("范围下载文件失败", e);
            throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(),OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
        }
    }

    @Override
    public void batchDownload(String ids, HttpServletResponse response) throws ServletException, IOException {
        Map<String, String> files = new HashMap<>();
        Arrays.stream(ids.split(",")).forEach(s -> {
            if(HussarUtils.isNotEmpty(s) && HussarUtils.isNotEmpty(s.trim())){
                files.put(s.trim(), null);
            }
        });
        this.downloadZipfile(files, null, response);
    }

    /**
     * 1、多文件下载（服务端zip打包下载），文件名和文件夹可以重名
     * 多文件下载，用户可以选择文件、文件夹下载路径，以及zip全名；未指定zip压缩包名时，默认为 批量下载.zip；
     * @param files key:fileId  value:指定文件夹名（文件夹有多级，文件夹之间以/间隔，最末尾以/结尾）
     * @param response
     */
    @Override
    public void batchDownloadByMaps(Map<String, String> files, String zipName, HttpServletResponse response) throws ServletException, IOException {
        this.downloadZipfile(files,zipName,response);
    }
    /**
     * Builds one zip in the response from the given rows. Keys are file ids and values are
     * optional folder paths. Ids with no row are silently left out, and non-numeric keys throw
     * before any output is written.
     */
    private void downloadZipfile(Map<String, String> files, String zipName, HttpServletResponse response) throws ServletException, IOException {
        if (HussarUtils.isEmpty(files) || HussarUtils.isEmpty(response)) {
            throw new HussarException(OssExceptionEnum.FILE_ID_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_ID_NOT_EMPTY.getMessage());
        }
        OutputStream os = response.getOutputStream();
        List<Long> fileIdList = new ArrayList<>();
        //获取文件名单
        for (Map.Entry<String, String> entry: files.entrySet()) {
            String key = entry.getKey();
            if(null != key){
                // Parsing here means a key such as "012" is queried as 12. The folder lookup below
                // uses Long.toString(12) = "12", though, so a non-canonical key loses its folder
                // and the file lands at the root.
                fileIdList.add(Long.parseLong(key));
            }
        }
        //文件信息（列表/批量查询，减少查库次数）
        List<AttachmentManagerModel> attachList = this.listByIds(fileIdList);

        FileInputStream fileInputStream = null;
        List<String> needDeleteFilePaths = new ArrayList<>();
        try(ZipOutputStream zos = new ZipOutputStream(os)){
            // Uses the default name unless zipName is non-empty. ".zip" is always appended, so
            // "report" becomes "report.zip".
            String sourceFilePath = "批量下载.zip";
            if(StringUtil.isNotEmpty(zipName)){
                sourceFilePath = zipName + ".zip";
            }
            response.setHeader("Content-Disposition", OssEncoderUtils.buildContentDisposition(sourceFilePath));

            // 统计文件夹及文件名重复次数
            Map<String, Map<String, Integer>> dirCounters = new HashMap<>();
            for (AttachmentManagerModel attach : attachList) {
                Long id = attach.getId();
                String fileName = attach.getAttachmentName();
                String path = attach.getAttachmentDir() + id + getSuffix(fileName);

                // 获取当前文件指定的文件夹路径（默认为根目录）
                String folderName = files.get(Long.toString(id));
                String normalizedDir = StringUtil.isEmptyIfStr(folderName) ? "" : OssCascadeUtils.formatDirectoryPath(folderName);

                Map<String, Integer> counterMap = dirCounters.computeIfAbsent(normalizedDir, k -> new HashMap<>());
                // The first occurrence keeps its name (count 0). The second, with count 1, goes
                // through generateCountedName, and so on, so entries in one folder never collide.
                int fileNameCount = counterMap.getOrDefault(fileName, 0);
                String uniqueName = fileNameCount == 0 ? fileName : OssCascadeUtils.generateCountedName(fileName, fileNameCount);
                counterMap.put(fileName, fileNameCount + 1);

                // 完整路径拼接（指定的文件夹路径 + 文件名）
                String entryPath = normalizedDir.isEmpty() ? uniqueName : normalizedDir + uniqueName;
                ZipEntry zipEntry = new ZipEntry(entryPath);
                // The entry must be opened before its bytes are copied, because both branches
                // below write straight into the zip stream as the current entry's content.
                zos.putNextEntry(zipEntry);
                //加密文件下载处理，默认不加密文件 不进入这个判断
                if (HussarUtils.isNotEmpty(attach.getEncrypt())) {
                    String suffix = getSuffix(fileName);
                    byte[] bytes = this.cloudServerService.down(this.bucketName, path);
                    File realFile = OssCascadeUtils.decryptInputStreamToFile(id, suffix, new ByteArrayInputStream(bytes), attach.getEncrypt());

                    fileInputStream = new FileInputStream(realFile);
                    IoUtil.copy(fileInputStream, zos);
                    // Temporary plaintext paths are collected and deleted only after the whole zip
                    // is finished, so a failure part-way still cleans up every file decrypted so
                    // far.
                    needDeleteFilePaths.add(OssCascadeUtils.tempPath(id, suffix));
                } else {
                    this.cloudServerService.down(this.bucketName, path, zos);
                }
            }
        } catch (Exception e) {
            logger.error("errorMessage:{}",e.getMessage(),e);
            throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(),OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
        } finally {
            // Cleanup runs only when some entry was encrypted. Each delete failure is logged per
            // path, so one failed delete does not stop the rest.
            if(HussarUtils.isNotEmpty(needDeleteFilePaths)){
                //关闭解密文件流并删除明文文件
                if(null != fileInputStream){
                    fileInputStream.close();
                }
                for (String path : needDeleteFilePaths) {
                    try {
                        FileUtils.forceDelete(new File(path));
                    } catch (IOException e) {
                        logger.error("分保: 多文件下载，删除明文文件失败，path = {}", path, e);
                    }
                }
            }
        }

    }

    @Override
    public ApiResponse<Object> deleteFile(Long fileId) {
        if (HussarUtils.isEmpty(fileId)) {
            throw new HussarException(OssExceptionEnum.FILE_ID_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_ID_NOT_EMPTY.getMessage());
        }
        AttachmentManagerModel attachmentManagerModel = this.getById(fileId);
        if (HussarUtils.isNotEmpty(attachmentManagerModel)) {
            Long id = attachmentManagerModel.getId();
            String suffix = getSuffix(attachmentManagerModel.getAttachmentName());
            String fileSavePath = attachmentManagerModel.getAttachmentDir() + id + suffix;
            try {
                this.cloudServerService.delete(this.bucketName, fileSavePath);
            } catch (Exception e) {
                logger.error("errorMessage:{}",e.getMessage(),e);
                throw new HussarException(OssExceptionEnum.CLOUD_DELETE_EXCEPTION.getExceptionCode(),OssExceptionEnum.CLOUD_DELETE_EXCEPTION.getMessage());
            }
            this.removeById(id);
        }
        return ApiResponse.success("删除成功");
    }


    @Override
    public void showImage(HttpServletResponse response, Long id) {
        if (HussarUtils.isEmpty(response) || HussarUtils.isEmpty(id)) {
            throw new HussarException(OssExceptionEnum.FILE_ID_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_ID_NOT_EMPTY.getMessage());
        }
        // An HTML content type is set first, then replaced by the image type once the row passes
        // the checks below.
        response.setContentType("text/html; charset=UTF-8");
        AttachmentManagerModel image = this.getById(id);
        if (HussarUtils.isEmpty(image)) {
            throw new HussarException(OssExceptionEnum.FILE_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_NOT_EMPTY.getMessage());
        }
        // The stored type is lowercased and checked by substring against the listed formats, so
        // "PNG" passes as "png". The content type then uses the type as stored, e.g. "image/PNG".
        if (!"gif,jpg,jpeg,bmp,png".contains(image.getAttachmentType().toLowerCase())) {
            throw new HussarException(OssExceptionEnum.FILE_NOT_IMG.getExceptionCode(),OssExceptionEnum.FILE_NOT_IMG.getMessage());
        }
        response.setContentType("image/" + image.getAttachmentType());
        String path = image.getAttachmentDir() + image.getId() + getSuffix(image.getAttachmentName());

        FileInputStream fileInputStream = null;
        try(ServletOutputStream output = response.getOutputStream();){

            //加密文件下载处理，默认不加密文件 不进入这个判断
            if (HussarUtils.isNotEmpty(image.getEncrypt())) {
                byte[] bytes = this.cloudServerService.down(this.bucketName, path);
                File realFile = OssCascadeUtils.decryptInputStreamToFile(id, getSuffix(image.getAttachmentName()), new ByteArrayInputStream(bytes), image.getEncrypt());

                response.setContentLengthLong(realFile.length());
                fileInputStream = new FileInputStream(realFile);

                IoUtil.copy(fileInputStream, output);
            } else {
                //直接下载
                this.cloudServerService.down(this.bucketName, path, output);
            }
        } catch (Exception e) {
            logger.error("errorMessage:{}",e.getMessage(),e);
            response.setContentType("application/json");
            throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(),OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
        } finally {
            try {
                if(null != fileInputStream){
                    fileInputStream.close();
                }
                if(HussarUtils.isNotEmpty(image.getEncrypt())){
                    FileUtils.forceDelete(new File(OssCascadeUtils.tempPath(id,getSuffix(image.getAttachmentName()))));
                }
            } catch (IOException e) {
                logger.error("分保：图片回显，删除解密后明文图片失败",e);
            }
        }

    }

    @Override
    public Page<AttachmentManagerModel> getAttachmentList(Page<AttachmentManagerModel> page, AttachInfoDto info) {
        if (HussarUtils.isEmpty(page)) {
            throw new HussarException(OssExceptionEnum.PAGEINFO_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.PAGEINFO_NOT_EMPTY.getMessage());
        }

        String attachmentName = info.getAttachmentName();
        LocalDateTime startDate = info.getStartDate();
        LocalDateTime endDate = info.getEndDate();
        LambdaQueryWrapper<AttachmentManagerModel> queryWrapper = new LambdaQueryWrapper<>();
        if(HussarUtils.isNotEmpty(attachmentName)){
            queryWrapper.like(AttachmentManagerModel::getAttachmentName, attachmentName);
        }
        if(HussarUtils.isNotEmpty(startDate)){
            queryWrapper.ge(AttachmentManagerModel::getUploadDate, startDate);
        }
        if(HussarUtils.isNotEmpty(endDate)){
            queryWrapper.le(AttachmentManagerModel::getUploadDate, endDate);
        }
        return this.page(page, queryWrapper);
    }

    @Override
    public ApiResponse<Long> backgroundUpload(MultipartFile file) {
        if (HussarUtils.isEmpty(file)) {
            throw new HussarException(OssExceptionEnum.FILE_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_NOT_EMPTY.getMessage());
        }

        String fileName = file.getOriginalFilename();
        String suffix = getSuffix(fileName);
        String fileSavePath = this.ossCloudProperties.getFileUploadPath();
        FileInfoDto fileInfoDto = new FileInfoDto();
        fileInfoDto.setFileName(fileName);
        fileInfoDto.setFileSavePath(fileSavePath);
        fileInfoDto.setSuffix(suffix);
        fileInfoDto.setFileSize(file.getSize());

        //先创建附件数据，返回插入数据库的附件id
        AttachmentManagerModel attachmentManagerModel = saveFileManager(null, fileInfoDto);
        Long id = attachmentManagerModel.getId();

        String path = fileSavePath + id + suffix;
        try {
            // 不存在则创建
            if (!this.cloudServerService.doesFolderExist(this.bucketName, fileSavePath)) {
                this.cloudServerService.createFolder(this.bucketName, fileSavePath);
            }
            this.cloudServerService.upload(this.bucketName, path, file);
        } catch (Exception e) {
            logger.error("errorMessage:{}",e.getMessage(),e);
            throw new HussarException(OssExceptionEnum.CLOUD_UPLOAD_EXCEPTION.getExceptionCode(),OssExceptionEnum.CLOUD_UPLOAD_EXCEPTION.getMessage());
        }
        return ApiResponse.success(id);
    }

    @Override
    public ApiResponse<Long> backgroundUploadWithAddition(MultipartFile file, String additionContext) {
        if (HussarUtils.isEmpty(file)) {
            throw new HussarException(OssExceptionEnum.FILE_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_NOT_EMPTY.getMessage());
        }
        if(HussarUtils.isEmpty(additionContext)){
            return backgroundUpload(file);
        }
        try {
            FileAddition addition = JsonUtil.parse(additionContext, FileAddition.class);
            AttachmentManagerModelVo vo = packageAttachmentVo(file, null, addition.getSecurityLevel(), addition.getSeq());
            return ApiResponse.success(vo.getId());
        } catch (Exception e) {
            logger.error("errorMessage:{}",e.getMessage(),e);
            throw new HussarException(OssExceptionEnum.MINIO_UPLOAD_EXCEPTION.getExceptionCode(),OssExceptionEnum.MINIO_UPLOAD_EXCEPTION.getMessage());
        }
    }

    @Override
    public ApiResponse<Boolean> isExist(Long id){
        if (HussarUtils.isEmpty(id)) {
            throw new HussarException(OssExceptionEnum.FILE_ID_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_ID_NOT_EMPTY.getMessage());
        }

        AttachmentManagerModel file = this.getById(id);
        if (HussarUtils.isEmpty(file)) {
            throw new HussarException(OssExceptionEnum.FILE_NOT_FOUND.getExceptionCode(),OssExceptionEnum.FILE_NOT_FOUND.getMessage());
        }

        String path = file.getAttachmentDir() + file.getId() + getSuffix(file.getAttachmentName());
        boolean flag;
        try {
            flag = this.cloudServerService.doesFileExist(this.bucketName, path);
        } catch (Exception e) {
            return ApiResponse.success(Boolean.FALSE);
        }
        return ApiResponse.success(flag);
    }

    @Override
    public ApiResponse<byte[]> backgroundDownload(Long id) {
        if (HussarUtils.isEmpty(id)) {
            throw new HussarException(OssExceptionEnum.FILE_ID_NOT_EMPTY.getExceptionCode(),OssExceptionEnum.FILE_ID_NOT_EMPTY.getMessage());
        }

        AttachmentManagerModel file = this.getById(id);
        if (HussarUtils.isEmpty(file)) {
            throw new HussarException(OssExceptionEnum.FILE_NOT_FOUND.getExceptionCode(),OssExceptionEnum.FILE_NOT_FOUND.getMessage());
        }

        String path = file.getAttachmentDir() + file.getId() + getSuffix(file.getAttachmentName());

        FileInputStream fileInputStream = null;
        try {
            byte[] bytes = this.cloudServerService.down(this.bucketName, path);
            if (HussarUtils.isNotEmpty(file.getEncrypt())) {
                File realFile = OssCascadeUtils.decryptInputStreamToFile(id, getSuffix(file.getAttachmentName()), new ByteArrayInputStream(bytes), file.getEncrypt());
                fileInputStream = new FileInputStream(realFile);

                return ApiResponse.success(IoUtil.readToByteArray(fileInputStream));
            } else {
                return ApiResponse.success(bytes);
            }
        } catch (Exception e) {
            logger.error("errorMessage:{}",e.getMessage(),e);
            throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(),OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
        } finally {
            //关闭解密文件流并删除明文文件
            try {
                if(null != fileInputStream){
                    fileInputStream.close();
                }
                //删除明文文件
                if(HussarUtils.isNotEmpty(file.getEncrypt())){
                    FileUtils.forceDelete(new File(OssCascadeUtils.tempPath(id, getSuffix(file.getAttachmentName()))));
                }
            } catch (IOException e) {
                logger.error("分保: 后端文件下载接口，删除本地明文文件失败",e);
            }
        }
    }

    /**
     * 保存附件信息
     */
    private AttachmentManagerModel saveFileManager(Long businessId, FileInfoDto fileInfoDto) {
        AttachmentManagerModel attachment = new AttachmentManagerModel();
        // Null when the caller chose no id, as in backgroundUpload; packageAttachmentVo sets it
        // from the sequence, so the row and storage key share that id.
        attachment.setId(fileInfoDto.getFileId());
        attachment.setBusinessId(businessId);
        attachment.setAttachmentName(fileInfoDto.getFileName());
        attachment.setAttachmentType(fileInfoDto.getSuffix().replace(".", ""));
        attachment.setAttachmentSize(fileInfoDto.getFileSize());
        if (HussarUtils.isNotEmpty(fileInfoDto.getSecurityLevel())) {
            attachment.setSecurityLevel(Integer.parseInt(fileInfoDto.getSecurityLevel()));
        }
        if (HussarUtils.isNotEmpty(fileInfoDto.getSeq())) {
            attachment.setSeq(Integer.valueOf(fileInfoDto.getSeq()));
        }
        attachment.setEncrypt(fileInfoDto.getEncryptKey());
        UserDetails user = getLoginUserService.getCurrentUserDetail();
        if (user != null) {
            attachment.setUploadPer(user.getUserId());
        }
        attachment.setAttachmentDir(fileInfoDto.getFileSavePath());
        attachment.setUploadDate(LocalDateTime.now());
        this.save(attachment);
        return attachment;
    }

    /**
     * 获取文件
     */
    private AttachmentManagerModelVo getAttachmentVoById(Long id) {
        AttachmentManagerModel attachmentModel = this.getById(id);
        if(HussarUtils.isEmpty(attachmentModel)){
            return null;
        }
        String fileName = attachmentModel.getAttachmentName();
        String path = attachmentModel.getAttachmentDir() + id + getSuffix(fileName);
        AttachmentManagerModelVo attachmentManagerModelVo = new AttachmentManagerModelVo();
        try {
            BeanUtil.copy(attachmentModel,attachmentManagerModelVo);
            //文件名
            attachmentManagerModelVo.setFileName(fileName);
            //文件下载路径
            attachmentManagerModelVo.setPath(path);
            //文件字节数
            if(HussarUtils.isNotEmpty(attachmentModel.getAttachmentSize())){
                attachmentManagerModelVo.setBytes(String.valueOf(attachmentModel.getAttachmentSize()));
            } else {
                attachmentManagerModelVo.setBytes(String.valueOf(this.cloudServerService.getContentLength(this.bucketName, path)));
            }
        } catch (Exception e) {
            logger.error("errorMessage:{}",e.getMessage(),e);
            throw new HussarException(OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getExceptionCode(),OssExceptionEnum.CLOUD_DOWN_EXCEPTION.getMessage());
        }

        return attachmentManagerModelVo;
    }

    /**
     * 包装AttachmentManagerModelVo
     */
    public AttachmentManagerModelVo packageAttachmentVo(MultipartFile multipartFile, Long businessId, String securityLevel, String seq) throws Exception {
        String fileName = multipartFile.getOriginalFilename();
        AttachmentManagerModelVo attachmentManagerModelVo = new AttachmentManagerModelVo();
        String suffix = getSuffix(fileName);
        String fileSavePath = this.ossCloudProperties.getFileUploadPath();
        FileInfoDto fileInfoDto = new FileInfoDto();
        fileInfoDto.setFileName(fileName);
        fileInfoDto.setFileSavePath(fileSavePath);
        fileInfoDto.setSuffix(suffix);
        fileInfoDto.setFileSize(multipartFile.getSize());
        fileInfoDto.setSecurityLevel(securityLevel);
        fileInfoDto.setSeq(seq);

        Long id = this.seqBuilder.build().nextValue();
        fileInfoDto.setFileId(id);
        // This stream is replaced by the encrypted stream when a security level is set, so the
        // upload below stores ciphertext and the row keeps the key needed to read it back.
        InputStream inputStream = multipartFile.getInputStream();
        if(HussarUtils.isNotEmpty(securityLevel)){
            //加密文件并获取对应的文件输入流
            FileEncryptVo fileEncryptVo = OssCascadeUtils.encryptFileToInputStream(id, suffix, multipartFile);
            fileInfoDto.setEncryptKey(fileEncryptVo.getEncryptKey());
            inputStream = fileEncryptVo.getEncryptInputStream();
        }
        //先创建附件数据，返回插入数据库的附件id
        AttachmentManagerModel attachmentManagerModel = saveFileManager(businessId, fileInfoDto);
        Long fileId = attachmentManagerModel.getId();
        String path = fileSavePath + fileId + suffix;
        try {
            // 不存在则创建
            if (!this.cloudServerService.doesFolderExist(this.bucketName, fileSavePath)) {
                this.cloudServerService.createFolder(this.bucketName, fileSavePath);
            }
            this.cloudServerService.upload(this.bucketName, path, inputStream);
        } catch (Exception e) {
            logger.error("errorMessage:{}",e.getMessage(),e);
            throw new HussarException(OssExceptionEnum.CLOUD_UPLOAD_EXCEPTION.getExceptionCode(),OssExceptionEnum.CLOUD_UPLOAD_EXCEPTION.getMessage());
        } finally {
            //关闭输入流
            if(null != inputStream){
                inputStream.close();
            }
            //删除加密文件
            if(HussarUtils.isNotEmpty(fileInfoDto.getEncryptKey())){
                try {
                    FileUtils.forceDelete(new File(OssCascadeUtils.encryptFileTempPath(id, suffix)));
                } catch (IOException e) {
                    logger.error("分保: 文件上传结束后，删除本地加密文件失败",e);
                }
            }

        }
        BeanUtil.copy(attachmentManagerModel, attachmentManagerModelVo);
        attachmentManagerModelVo.setFileName(fileName);
        attachmentManagerModelVo.setPath(path);
        //文件字节数
        attachmentManagerModelVo.setBytes(String.valueOf(multipartFile.getSize()));

        return attachmentManagerModelVo;
    }


    /**
     * Copies the stream in 4096-byte chunks until read returns -1 and returns all bytes. The input
     * stream is left open for the caller.
     */
    private byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * 根据文件名截取文件后缀
     */
    private String getSuffix(String fileName) {
        String suffix = "";
        int index = fileName.lastIndexOf(".");
        if (index > -1) {
            suffix = fileName.substring(index);
        }
        return suffix;
    }
}
