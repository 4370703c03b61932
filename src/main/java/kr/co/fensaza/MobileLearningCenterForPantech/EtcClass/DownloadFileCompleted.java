package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import java.io.File;
import java.io.IOException;

/**
 * Result of a file download: the file written, or the exception that stopped it.
 */
public class DownloadFileCompleted {
	public File file;
	public IOException exception;
}
