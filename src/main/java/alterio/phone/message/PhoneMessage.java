/*
 * Builds two text reports on the device. getPhoneMessage joins the GPU text from
 * PhoneGLSurfaceView.strMessage, model, OS release, app version code, the contents of the newest
 * version file and a listing of the lwts folder. getPhoneNeic joins total and available memory
 * with the /proc/cpuinfo text. Both append to instance fields, and the memory methods cast the
 * context to Activity, so callers must pass an Activity.
 */
package alterio.phone.message;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;

import com.alterio.autoupdate.AutoUpdate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;

/**
 * 这里主要是获取手机的显示器信息，文件储存路径信息，手机机型
 */

@SuppressWarnings("deprecation")
public class PhoneMessage {
  /**
   * Each getter appends to its field rather than resetting it; PhoneFixed uses a new instance for
   * each call.
   */
  private String strMessage="";
  private String strNeiCun="";
  /**
   * 这里手机信息的汇总
   */
  public String getPhoneMessage(Context context) {
	// 显示器信息
	strMessage +=PhoneGLSurfaceView.strMessage+"\n";
	// 机型信息
	strMessage += "手机机型：" + Build.MODEL + "\n";
	// 系统版本信息
	strMessage += "系统版本号：" + Build.VERSION.RELEASE +"\n";
	//游戏主机版本信息
	strMessage += "游戏版本号：" + getAppVersionCode(context) +"，";
    //资源版本信息
    strMessage += "资源版本号：" + getResVersion() +"\n";
	//获取SD卡信息
    strMessage += "扩展卡：" + Environment.getExternalStorageDirectory()+ "\n";
	// 获取资源存储信息
	strMessage += "资源目录：\n" + getResDirectory();
	return strMessage;
	}

  /**
   * 获取内存信息
   */
  public String getPhoneNeic(Context context){
    // CPU信息
	String strCPU = getCPUInfo();
    strNeiCun +="总内存："+getTotalMemory(context)+"，可用内存："+getAvailMemory(context)+"\n";
	strNeiCun += "CPU信息："+strCPU +"\n";
	return strNeiCun;
  }
  
  /**
   * 获取应用版本号
   */
  private int getAppVersionCode(Context context){
	// -1 is returned when the package manager cannot find this app's own package name.
	int appVersion = -1;
	PackageManager pm = context.getPackageManager();
	try {
		PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		appVersion = pi.versionCode;
	} catch (PackageManager.NameNotFoundException e) {
		Log.e("Unity", "读取应用版本号信息有误."+e);
	}
	return appVersion;
  }

	/**
	 * 获取手机的内存信息.
	 */
	private String getTotalMemory(Context context){
		long totalMem = 0;//结果已字节为单位			
		try {			
	       FileReader fr = new FileReader("/proc/meminfo");
		   BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
		   // The first line of /proc/meminfo is split on whitespace and its second token taken as
		   // kilobytes: "MemTotal:  3882560 kB" gives 3882560 * 1024 bytes. On any error the total
		   // stays 0 and is formatted as zero.
		   totalMem = Integer.valueOf(localBufferedReader.readLine().split("\\s+")[1]).intValue() * 1024L;
		   localBufferedReader.close();
		   fr.close();
	    }catch (Exception e) {
		  Log.e("Unity", "读取内存信息有误."+e);
		}
	    return Formatter.formatFileSize((((Activity)context).getBaseContext()), totalMem);
	}
	
	private String getAvailMemory(Context context){
		ActivityManager activityManager = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // availMem is in bytes, so it is formatted the same way as the total.
        activityManager.getMemoryInfo(memoryInfo);
	    return Formatter.formatFileSize((((Activity)context).getBaseContext()), memoryInfo.availMem);
	}
	
	/**
	 * 获取手机CPU的信息
	 */
	private String getCPUInfo(){
		String line = "";
		String cpinfo = "";  
		try {			
	       FileReader fr = new FileReader("/proc/cpuinfo");
		   BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
		   do {
             line = localBufferedReader.readLine();//读取文件下的具体信息
             // Each non-empty line is kept, tab-indented; the blank lines between processor blocks
             // are dropped.
             if(line != null && !"".equals(line)){
            	 cpinfo +="\t"+line+"\n";
             }
           } while (line != null);
		   localBufferedReader.readLine();
		   localBufferedReader.close();
		   fr.close();
	    }catch (Exception e) {
		  Log.e("Unity", "读取CPU信息有误."+e);
		}
		return cpinfo;
	}
	
	/**
	 * 获取资源版本号
	 */
	private String getResVersion(){
		String filePath = AutoUpdate.getSDPath()+"/xuanqu/lwts/config";
		File rootFile=new File(filePath);
		File[] files = rootFile.listFiles();
		int tempFileIndex = -1;
		String tempFileName = "";
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				// Picks the highest-numbered file: "version3..." gives 3 and beats "version.txt",
				// which gives 0. All the digits right after "version" are read, so version12
				// counts as 12; a name with no digit there is passed over.
				if (fileName.contains("version")) {
					// Names of 11 chars or fewer count only if exactly "version.txt". For
					// "version2.txt" the text after the 7 chars of "version" is "2.txt", and the
					// regex keeps "2".
					if (fileName.length() > "version.txt".length()) {
						String strIndex = fileName.substring(
								"version".length()).replaceFirst("^([0-9]*).*$", "$1");
						if (strIndex != null && !"".equals(strIndex)) {
							int index = Integer.valueOf(strIndex);
							if (tempFileIndex < index) {
								tempFileIndex = index;
								tempFileName = fileName;
							}
						}
					}
					else {
					if (fileName.equals("version.txt") && tempFileIndex < 0) {
						tempFileIndex = 0;
						tempFileName = fileName;
						}
				    }
				}
			}
		}
		if(tempFileIndex!=-1){
			File file = new File(filePath+"/"+tempFileName);
			if (file.exists()) {
				try {
					// The chosen file's bytes are decoded with the platform default charset and
					// returned whole.
					FileInputStream inputStream = new FileInputStream(file);
					if (inputStream != null) {
						byte[] buffer = new byte[1024];
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						int len = 0;
						while ((len = inputStream.read(buffer)) != -1) {
							os.write(buffer, 0, len);
						}
						inputStream.close();
						os.close();
						return new String(os.toByteArray());
					}
				} catch (Exception e) {
					Log.e("Unity", "读取资源版本号有误."+e);
				}
			}
		}		
		return "";
	}	
	
	/**
	 * 获取资源路径
	 */
	private String getResDirectory(){
		String directory = "";
		String filePath = AutoUpdate.getSDPath()+"/xuanqu/lwts";
		File rootFile=new File(filePath);
		File[] files = rootFile.listFiles();
		if (files != null) {
			for (File file : files) {
				// Each entry of lwts, file or folder, adds "lwts/name，", so a non-empty result
				// ends with a separator; a missing folder gives "".
				directory += "lwts/"+file.getName()+"，";
			}
			return directory;
		}
		return directory;
	}	
}
