package com.quavora.z1.core.base;

/**
 * Stand-in for the platform's com.quavora.z1.core: a saved upload, its id, its path under the
 * upload folder and its full path.
 */
public class UploadFileVo {

	private final String fileId;
	private final String filePath;
	private final String fullPath;

	public UploadFileVo(String fileId, String filePath, String fullPath) {
		this.fileId = fileId;
		this.filePath = filePath;
		this.fullPath = fullPath;
	}

	public String getFileId() {
		return fileId;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFullPath() {
		return fullPath;
	}
}
