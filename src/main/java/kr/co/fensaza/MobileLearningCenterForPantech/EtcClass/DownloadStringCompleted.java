package kr.co.fensaza.MobileLearningCenterForPantech.EtcClass;

import java.io.IOException;

/**
 * Result of a string download: the text, or the exception that stopped it.
 */
public class DownloadStringCompleted {
	public String text;
	public IOException exception;
}
