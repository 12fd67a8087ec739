// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// uploads, downloads and lists the attachments of models.
package com.eva.base.attachment.logic;

import com.eva.base.attachment.model.FileDownloadInfo;
import com.eva.base.attachment.model.FileUploadInfo;
import com.eva.base.model.EvaAttachmentResponse;

import java.util.List;

public interface IAttachmentBL {

	List<EvaAttachmentResponse> upload(FileUploadInfo fileUploadInfo);

	FileDownloadInfo download(Object attachmentId);

	List<EvaAttachment> getAllByModelKey(Object modelKey);
}
