/*
 * Measures total and free space on internal storage, primary external storage and a removable SD
 * card, and formats byte counts with a unit. Each size method picks a directory, computes block
 * count times block size with StatFs, and returns -1 when the volume is unusable; formatSize
 * prints that -1 as "0". The SD card methods call isSdCardStorage before getSdCardPath, and below
 * API 19 that check parses the output of the mount command. All members are static and share no
 * state.
 */
package kr.co.fensaza.edubank.hunetlib.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;

public class HNStorageMgr {
	public static final int TYPE_KB = 1;
	public static final int TYPE_MB = 2;
	public static final int TYPE_GB = 3;

	/**
	 * 용량 확인
	 * */
	public static long totalMemorySize(boolean isExternal) {
		File dir = null;
		// External space counts only when the volume is mounted read-write; otherwise -1 is
		// returned before any StatFs call.
		if(isExternal){
			if(isExternalStorageWritable()) {
				dir = Environment.getExternalStorageDirectory();
			} else {
				return -1;
			}
		} else {
			dir = Environment.getDataDirectory();
		}
		if(null != dir){
			StatFs stat = new StatFs(dir.getPath());
			long bockSize;
			long totalBlocks;
			// The long getters exist from API 18, and older devices use the int ones. Both kinds
			// land in long variables before the multiply, so 4096-byte blocks times 1,000,000
			// blocks gives 4,096,000,000 without int overflow.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				bockSize = stat.getBlockSizeLong();
				totalBlocks = stat.getBlockCountLong();
			}else{
				bockSize = stat.getBlockSize();
				totalBlocks = stat.getBlockCount();
			}
			return totalBlocks * bockSize ;
		}
		return -1 ;
	}

	public static long remainMemorySize(boolean isExternal) {
		File dir = null;
		if(isExternal){
			if(isExternalStorageWritable()) {
				dir = Environment.getExternalStorageDirectory();
			} else {
				return -1;
			}
		} else {
			dir = Environment.getDataDirectory();
		}
		if(null != dir){
			StatFs stat = new StatFs(dir.getPath());
			long bockSize;
			long availableBlocks;
			// Counts available blocks, the space an app may still write, rather than free blocks,
			// which can include space reserved for the system.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				bockSize = stat.getBlockSizeLong();
				availableBlocks = stat.getAvailableBlocksLong();
			}else{
				bockSize = stat.getBlockSize();
				availableBlocks = stat.getAvailableBlocks();
			}
			return availableBlocks * bockSize ;
		}
		return -1 ;
	}

	/**
	 * 단위 변환
	 * */
	public static String formatSize(long bytes, int sizeType) {
		String sizeString = null;
		// -1 is the size methods' unavailable result, and it prints as a bare "0" with no unit.
		if(bytes == -1){
			return "0";
		}
		switch (sizeType) {
			case TYPE_KB:
				sizeString = "KB";
				break;
			case TYPE_MB:
				sizeString = "MB";
				break;
			case TYPE_GB:
				sizeString = "GB";
				break;
		}
		for(int i=0; i<sizeType;i++){
			// Each pass divides by 1024 only while the value is at least 1024, and the division
			// truncates. For 5,368,709,120 bytes with TYPE_GB the passes give 5,242,880, then
			// 5,120, then 5, so the result is "5GB".
			if (bytes >= 1024) {
				bytes /= 1024;
			}
		}
		StringBuilder stringBuilder = new StringBuilder( Long.toString(bytes) );

		// thousands separators
		for(int i=stringBuilder.length()-3 ; i>0 ; i-=3){
			// Inserting from the right keeps earlier positions valid: "1234567" gets a comma at 4
			// and then at 1, giving "1,234,567".
			stringBuilder.insert(i, ',');
		}
		if(sizeString!=null) stringBuilder.append(sizeString);
		return stringBuilder.toString();
	}



	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable(){

		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts. A read-only mount makes this false, which the size methods
		// turn into -1.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is available to at least read */
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/* getTotalSdcardMemorySize*/
	public static long getTotalSdcardMemorySize(Context context) {
		File dir = null;
		// A missing card or a null second storage entry both end in -1. The remaining-space method
		// below uses the same lookup.
		if(isSdCardStorage(context)) {
			dir = getSdCardPath(context, "");
		}
		if(null != dir){
			StatFs stat = new StatFs(dir.getPath());
			long bockSize;
			long totalBlocks;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				bockSize = stat.getBlockSizeLong();
				totalBlocks = stat.getBlockCountLong();
			}else{
				bockSize = stat.getBlockSize();
				totalBlocks = stat.getBlockCount();
			}
			return totalBlocks * bockSize ;
		}
		return -1 ;
	}

	/* getRemainSdcardMemorySize*/
	public static long getRemainSdcardMemorySize(Context context) {
		File dir = null;
		if(isSdCardStorage(context)) {
			dir = getSdCardPath(context, "");
		}
		if(null != dir){
			StatFs stat = new StatFs(dir.getPath());
			long bockSize;
			long availableBlocks;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2){
				bockSize = stat.getBlockSizeLong();
				availableBlocks = stat.getAvailableBlocksLong();
			}else{
				bockSize = stat.getBlockSize();
				availableBlocks = stat.getAvailableBlocks();
			}
			return availableBlocks * bockSize ;
		}
		return -1 ;
	}

	/* get sdCard path*/
	public static File getSdCardPath(Context context, String type) {
		// ContextCompat returns one app-specific directory per storage volume. Index 0 is primary
		// storage and index 1 is taken as the removable card; a null entry means that volume is
		// not currently usable. With fewer than two entries, or a null second one, the result
		// stays null.
		File[] files = ContextCompat.getExternalFilesDirs(context, type);
		File path = null;
		if(files.length >1){
			if(files[1] != null) {
				path = files[1];
			}
		}

		if(path != null) {
			// Environment.getExternalStorageState(File) exists only from API 21. The state is only
			// logged and does not change the result.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				String externalStorageState = Environment.getExternalStorageState(path);
				Log.d("DEBUG", "getSdCardPath >> externalState: " + externalStorageState);
			}
		}
		return path;
	}

	/* Checks if isSdCardStorage is mount */
	public static boolean isSdCardStorage(Context context) {

		// From API 19 a card counts as present only when the list has at least two entries and
		// both the first and second are non-null. A SecurityException yields false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				File[] files = context.getExternalFilesDirs("");
				Log.w("DEBUG", "====== isSdCardStorage files Length: " + files.length );
				if(files.length == 1) {
					Log.w("DEBUG", "====== isSdCardStorage files[0] " + files[0]);
				}
				if(files[0] == null) {
					Log.w("DEBUG", "====== isSdCardStorage files[0] null");
					return false;
				} else {
					if(files.length > 1) {
						if (files[1] == null) {
							Log.w("DEBUG", "====== isSdCardStorage files[1] null");
							return false;
						} else {
							Log.w("DEBUG", "====== isSdCardStorage files[0] " + files[0].getAbsolutePath());
							Log.w("DEBUG", "====== isSdCardStorage files[1] " + files[1].getAbsolutePath());
							return true;
						}
					} else return false;
				}
			} catch (SecurityException e) {
				Log.w("DEBUG", "====== isSdCardStorage SecurityException");
				e.printStackTrace();
				return false;
			}
		}else{
			// Before API 19, more than one distinct read-write mount path from the mount command
			// counts as a card being present.
			HashSet<String> list = getSdCardlMounts();
			Log.w("DEBUG", "====== isSdCardStorage getExternalMounts size " + list.size());
			if(list.size() > 1)
				return true;
		}
		return false;
	}

	/* fillter sdCard path*/
	private static HashSet<String> getSdCardlMounts() {

		String mount = "";
		HashSet<String> out = new HashSet<String>();
		Process process;
		ProcessBuilder pb;

		// Runs the mount command with stderr merged in, waits for it to exit, then reads its whole
		// output into one string in 1 KB chunks.
		try {
			// Get process and use its InputStream to read all the mount point info
			pb = new ProcessBuilder().command("mount").redirectErrorStream(true);
			process = pb.start();
			process.waitFor();
			InputStream is = process.getInputStream();

			byte[] buffer = new byte[1024];
			int read;
			while ((read = is.read(buffer)) != -1) {
				String str = new String(buffer, 0, read);
				mount += str;
			}
			//Close the process Stream
			is.close();
		} catch (Exception e) {
			// A failure is only printed. Parsing then goes on with whatever output was collected,
			// possibly none, which gives an empty set.
			e.printStackTrace();
		}
		String[] lines = mount.split("\n");
		for (String line : lines) {
			// Lines mentioning asec in any case are skipped. Kept lines must mention vold, one of
			// the listed filesystems and rw.
			if (!line.toLowerCase(Locale.US).contains("asec")) {
				if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
					String[] pars = line.split(" ");
					for (String string : pars) {
						// Keeps each token that starts with "/" and does not contain vold, which
						// drops the vold device path and keeps the mount path; the HashSet drops
						// repeats.
						if (string.startsWith("/"))
							if (!string.toLowerCase(Locale.US).contains("vold"))
								out.add(string);
					}
				}
			}
		}
		return out;
	}
}
