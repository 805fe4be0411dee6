/*
 * Holds update settings for the auto-update code. Static constants give the cache directory names
 * and the config and archive file names. Instance fields hold the server URLs, version numbers and
 * MD5 lists, which are filled elsewhere. IsConfigValid checks the required fields.
 * GetMd5ResByIndex reads from either the base-resource MD5 list or the regular one, depending on
 * AppStateSaved.isWithBaseRes().
 */
package com.alterio.autoupdate;

import java.io.File;

public class XMLConfig {
	public static String isFirst;
	/**
	 * DIR1 and DIR2 are non-final and are read each time WelcomeLoadingView builds its cache
	 * paths, so changing them moves the splash cache.
	 */
	public static String DIR1 = "xuanqu";
	public static String DIR2 = "lwts";
	public static final String ISFIRST = "config/isFirst11.txt";
	public static final String ISFIRST_BASE = "config/isBaseFirst11.txt";
	public static final String VERSIONFILENAME = "config/version8.txt";
	public static final String LOCALSERVERSINI="config/Servers.ini";
	public static final String VERSION_OF_RES_PKG = "config/version.txt";
	public static final String ISCLEAN="config/clean.txt";
	public static final String CLEAN_NAME_ZIP="config/*.zip";
	public static final String CLEAN_NAME_ZIP_="config/*.zip_";
	public static final String CLEAN_NAME_ZIP_CONFIG="config/*.zip_config";
	public static final String RES_DIR = "res"; 

	/**
	 * Built once from DIR2 when the class is initialized, so a later change to DIR2 does not
	 * change this value.
	 */
	public static final String ASSETSALLRES = DIR2 + File.separator + "all.zip";
	public static final String ASSETSALLRES_BASE = DIR2 + File.separator + "baseall.zip";
	public static final String ALL_ZIP = "all.zip";
	public static final String BASEALL_ZIP = "baseall.zip";
	public static final String EXT_RES_ALL_ZIP = "extall.zip";
	public static final String CONFIG_DIR = "config";
	
	public String verurl = "";

	public String testverurl = "";
	public String apkurl = "";
	public String resurl = "";
	public String allresurl = "";
	public int iver = 0;
	public int svrapkver = 0;
	public int svrresver = 0;
	public int baseIVersion = 0;
	public int baseResVersionUpdated = 0;
	public int baseResVersionAll = 0;
	
	/**
	 * Built from DIR1 and DIR2 when each instance is created.
	 */
	public String dirbase = File.separator + DIR1 + File.separator + DIR2 + File.separator;

	public String[] sectionName;
	public String[] sectionIp;
	public int nIsServerMaintain = 0;
	public String strServerMaintain = "";
	public int nIsServerOpen = 1;
	public String strServerOpen = "";
	public int allresver = 0; // allres version for update
	public int picsize = 0;
	public String feedbackUrl = "";
	public String serverip = "";
	public String md5Apk = "";
	public String md5AllRes = "";
	public String[] md5Res;
	public int curresver = 0;
	public int nDownloadSpeed = 0;
	public String curdownloadurl = "";
	public int section = 0;
	
	public String UploadIp = "";
	public String UploadPort = "";
	public String DownloadIp = "";
	public String DownloadPort = "";
	public String apkUrlBase = "";
	public String md5ApkBase = "";
	public String extResUrl = "";
	public String baseResUrl = "";
	public String md5ExtResAll = "";
	public String md5BaseResAll = "";
	public String loginUrl="";
	public String billUrl="";

	public String picurl;
	/**
	 * The WelcomeLoadingView loops start at index 1, so entry 0 is never read. With the empty
	 * default, no splash images are downloaded.
	 */
	public String[] md5Pic = new String[0];
	public String ApkTempFile;
	public String[] md5BaseResUpdated;

	/**
	 * Valid only if apkurl, dirbase and resurl are non-empty, svrapkver is positive, and svrresver
	 * and curresver are not negative.
	 */
	public boolean IsConfigValid() {
		if (apkurl.length() <= 0 || dirbase.length() <= 0 || resurl.length() <= 0
				|| svrapkver <= 0
				|| svrresver < 0 || curresver < 0) {
			return false;
		}
		return true;
	}

	public void AddCurVer() {
		curresver++;
	}

	public String GetResUrl() {
		return resurl;
	}

	/**
	 * Indices are 1-based. For example, with svrresver 3, index 3 returns md5Res[3], while index 0
	 * or 4 returns null. The base-resource branch uses the same rule with baseResVersionUpdated.
	 */
	public String GetMd5ResByIndex(int nIndex) {
		if (AppStateSaved.isWithBaseRes()) {
			if (nIndex < 1 || nIndex > baseResVersionUpdated)
				return null;
			return md5BaseResUpdated[nIndex];
		} else {
			if (nIndex < 1 || nIndex > svrresver)
				return null;
			return md5Res[nIndex];
		}
	}
}
