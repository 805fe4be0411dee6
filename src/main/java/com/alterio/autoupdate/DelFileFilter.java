/*
 * Decides which file names match a wildcard pattern, as a FilenameFilter for directory listings.
 * The pattern is split at each star and the name must end with the given type. delType then picks
 * how the pieces are compared with the lower-cased name, and an unknown delType matches nothing.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.io.FilenameFilter;

class DelFileFilter implements FilenameFilter {
	String fileType;
	int delType;
	String fileName;

	public DelFileFilter(String name, String ft, int dt) {
		fileType = ft;
		delType = dt;
		fileName = name;
	}

	public boolean isThisTypeFile(String name) {
		// Only the name is lower-cased, so a type given in capitals never matches.
		return name.toLowerCase().endsWith(this.fileType);
	}

	public boolean contains(String filename, String ele) {
		return filename.toLowerCase().contains(ele);
	}

	public boolean startWithS(String filename, String ele) {
		return filename.toLowerCase().startsWith(ele);
	}

	public boolean endWithS(String filename, String ele) {
		return filename.toLowerCase().endsWith(ele + fileType);
	}

	public boolean accept(File dir, String name) {
		String[] ss;
		ss = fileName.split("[*]");
		if (!isThisTypeFile(name)) {
			return false;
		}
		boolean result = true;

		switch (delType) {
		// Each non-empty piece overwrites the result, so only the last one counts: pattern app*old
		// with type .apk accepts myold.apk.
		case 1:
			for (String s : ss) {
				if (!"".equals(s)) {
					result = endWithS(name, s);
				}
			}
			break;
		case 2:
			for (String s : ss) {
				if (!"".equals(s)) {
					result = endWithS(name, s);
				}
			}
			break;
		// 所有片段都须包含在文件名中
		case 3:
		case 4:
		case 7:
			for (String s : ss) {
				if (!"".equals(s)) {
					result = contains(name, s);
					if (!result)
						break;
				}
			}
			break;
		// 前面的片段须包含在文件名中，最后一个片段须在文件名结尾
		case 5: {
			boolean f = true, r = false;
			for (int i = 0; i < ss.length; i++) {
				if (!"".equals(ss[i])) {
					if (i == (ss.length - 1))
						;
					else if (!"".equals(ss[i])) {
						f = contains(name, ss[i]);
						if (!f)
							break;
					} 

					if (i == (ss.length - 1))
						r = endWithS(name, ss[i]);
				} 
			}
			// Example: pattern app*old with type .apk accepts app_v1_old.apk, since app is
			// contained and the name ends with old.apk.
			result = false;
			if (f && r) {
				result = true;
				break;
			}
		}
			break;
		// 第一个片段须在文件名开头，其余片段须包含在文件名中
		case 6: {
			boolean f = true, r = false;

			// The first piece is used even when empty. With no later non-empty piece, starting
			// with the first piece is enough.
			r = startWithS(name, ss[0]);
			for (int i = 1; i < ss.length; i++) {
				if (!"".equals(ss[i])) {
					f = contains(name, ss[i]);
					if (!f)
						break;
				}
			}
			result = false;
			if (f && r) {
				result = true;
				break;
			}
		}
			break;
		default:
			result = false;
			break;
		}

		return result;
	}
}
