/*
 * Copies each listed file into a new zip archive in one pass, logging any failure instead of
 * throwing.
 */
package com.zenbevio.ADUtilService;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the given files, each under its own name, into one zip file.
 */
public class Compress
{
	static final String TAG = "Unity::Compress";
	private static final int BUFFER = 2048;

	private String[] m_Files;
	private String m_ZipFile;

	public Compress(String[] files, String zipFile)
	{
		m_Files = files;
		m_ZipFile = zipFile;
	}

	public void zip()
	{
		try {
			// Opening the output replaces any existing file of that name.
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(m_ZipFile));
			try {
				byte[] data = new byte[BUFFER];
				for (String file : m_Files) {
					FileInputStream in = new FileInputStream(file);
					try {
						// The entry name drops the directory, e.g. /a/b/log.txt is stored as
						// log.txt; two files with the same name make putNextEntry throw, which is
						// caught below.
						out.putNextEntry(new ZipEntry(new File(file).getName()));
						int count;
						while ((count = in.read(data)) != -1)
							out.write(data, 0, count);
					} finally {
						in.close();
					}
				}
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// After a failure the zip keeps the entries written before it, and the caller gets no
			// sign of the error.
			Log.e(TAG, "Failed to zip into " + m_ZipFile, e);
		}
	}
}
