package com.jxdinfo.hussar.support.oss.core.support.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.jxdinfo.hussar.platform.core.base.apiresult.ApiResponse;
import com.jxdinfo.hussar.support.oss.core.support.dto.AttachInfoDto;
import com.jxdinfo.hussar.support.oss.core.support.entity.AttachmentManagerModel;
import com.jxdinfo.hussar.support.oss.core.support.vo.AttachmentManagerModelVo;
import com.jxdinfo.hussar.support.oss.core.support.vo.RangeDownloadVO;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 */
public interface AttachmentManagerService {

    Long saveAttachment(AttachmentManagerModel attachmentManagerModel);

    String findDirById(Long id);

    AttachmentManagerModelVo getByFileId(Long fileId);

    List<AttachmentManagerModelVo> getByFileIds(String[] fileIds);

    ApiResponse<String> upload(MultipartFile file);

    ApiResponse<AttachmentManagerModelVo> uploadFileWithDrag(MultipartHttpServletRequest multipartRequest, Long businessId) throws Exception;

    ApiResponse<AttachmentManagerModelVo> uploadFileWithDrag(MultipartFile multipartFile, Long businessId) throws Exception;

    List<AttachmentManagerModelVo> uploadMultipleFile(MultipartHttpServletRequest multipartRequest, Long businessId) throws Exception;

    void fileDownload(HttpServletResponse response, Long fileId);

    RangeDownloadVO rangeDownload(AttachmentManagerModel attachmentModel, Long start, Long end);

    void batchDownload(String ids, HttpServletResponse response) throws ServletException, IOException;

    void batchDownloadByMaps(Map<String, String> files, String zipName, HttpServletResponse response) throws ServletException, IOException;

    ApiResponse<Object> deleteFile(Long fileId);

    void showImage(HttpServletResponse response, Long id);

    Page<AttachmentManagerModel> getAttachmentList(Page<AttachmentManagerModel> page, AttachInfoDto info);

    ApiResponse<Long> backgroundUpload(MultipartFile file);

    ApiResponse<Long> backgroundUploadWithAddition(MultipartFile file, String additionContext);

    ApiResponse<Boolean> isExist(Long id);

    ApiResponse<byte[]> backgroundDownload(Long id);
}
