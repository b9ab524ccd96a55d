/*
 * Keeps a cache folder under a 10 MB cap by deleting files with the oldest modification times
 * first; updateFileTime marks a file as just used so it is kept longer.
 */
package org.alralix.tools;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 图片磁盘缓存的管理
 */
public class SDCardManagerTools {

	// 缓存目录的大小上限 10M
	private static final long CACHE_SIZE = 10 * 1024 * 1024;
	private static final SDCardManagerTools instance = new SDCardManagerTools();

	public static SDCardManagerTools getInstance() {
		return instance;
	}

	/**
	 * 目录中的文件超过上限时, 从最久未使用 (修改时间最早) 的文件开始删除, 直到低于上限
	 */
	public void removeCache(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		// A folder at exactly the cap is left alone.
		if (size <= CACHE_SIZE)
			return;
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Size drops only for deleted files: three 4 MB files make 12 MB, and removing the oldest
		// leaves 8 MB, which ends the loop.
		for (int i = 0; i < files.length && size > CACHE_SIZE; i++) {
			long length = files[i].length();
			if (files[i].delete())
				size -= length;
		}
	}

	/* 标记文件刚被使用 */
	public void updateFileTime(File file) {
		file.setLastModified(System.currentTimeMillis());
	}
}
