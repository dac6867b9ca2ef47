/*
 * Accepts a file only when its name starts with the given prefix and contains ".DAT.gz" anywhere.
 */
package com.jalnovia.validatefile;

import java.io.File;
import java.io.FileFilter;

public class DataFileFilter implements FileFilter{	
	private String filePattern;
	
	public DataFileFilter(String filePattern){
		this.filePattern = filePattern;
	}
	
	public boolean accept(File pathname) {
		// Both checks are case-sensitive, and a name like "X.DAT.gz.bak" also matches.
		if (pathname.getName().startsWith(filePattern)
				&& pathname.getName().contains(".DAT.gz")){
			return true;
		}
		return false;
	}

}
