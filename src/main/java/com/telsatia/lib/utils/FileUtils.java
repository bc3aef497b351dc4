/*
 * Static helpers that read raw resources or streams as UTF-8 text, delete files recursively, write
 * bytes to a path, and extract zip archives. Errors are mostly swallowed: callers get null, false,
 * partial text or a partly extracted tree instead of an exception. Extraction drops any zip entry
 * whose resolved path falls outside the output directory.
 */
package com.telsatia.lib.utils;

import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
	private static final String TEXT_ENCODING = "utf-8";

	/**
	 * Returns null when resId names no raw resource.
	 */
	public static String raw2String(Resources res, int resId) {
		// Variables
		String strOutput = null;

		// Open the file and convert it to a string.
		InputStream is = null;
		try {
			is = res.openRawResource(resId);
			strOutput =  inputStream2String(is);
		} catch(Resources.NotFoundException nfe) {
			return null;
		} finally {
			try {
				if(is != null) {
					is.close();
				}
			} catch(Resources.NotFoundException nfe) {
				return strOutput;
			} catch(IOException ioe) {
				return strOutput;
			}
		}

		return strOutput;
	}

	/**
	 * Each line gets "\n" appended, so line endings are normalised and a final newline is always
	 * added; for example "a\r\nb" becomes "a\nb\n". An empty stream gives "". A read error returns
	 * the text read so far. Closing the readers also closes the given stream.
	 */
	public static String inputStream2String(InputStream is) {
		// Check if the InputStream given is valid.
		if(is == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		String strLine = null;

		BufferedReader br = null;
		InputStreamReader isr = null;

		try {
			isr = new InputStreamReader(is, TEXT_ENCODING);
			br = new BufferedReader(isr);

			strLine = br.readLine();
			while(strLine != null) {
				sb.append(strLine);
				sb.append("\n");

				strLine = br.readLine();
			}
		} catch(UnsupportedEncodingException uee) {
			/* Left Empty */
		} catch(IOException ioe) {
			/* Left Empty */
		} finally {
			try {
				if(br != null )       br.close();
				if(isr != null )       isr.close();
			} catch(UnsupportedEncodingException uee) {/* Left Empty */}
			  catch(IOException ioe) {/* Left Empty */}
		}

		return sb.toString();
	}

	/**
	 * Utility function to get rid of files.
	 * 
	 * @param f The File object to delete.
	 * 
	 * @return True if it was a success.
	 */
	public static boolean deleteFile(File f) {
		/*
		 * Recursive delete.
		 */
		if(f.isDirectory()) {
			/*
			 * Delete all children of the dir.
			 */
			String[] children = f.list();
			// Children go first because File.delete fails on a non-empty directory. The first
			// failure stops the walk, and the remaining children stay.
			for(int i = 0; i < children.length; i++) {
				boolean success = deleteFile(new File(f, children[i]));
				if(! success) {
					return false;
				}
			}
		}

		return f.delete();
	}

	/**
	 * Returns false for null arguments or any IO error, including a missing parent directory. An
	 * existing file is overwritten from the start.
	 */
	public static boolean exportToFile(String path, final byte[] bytes) {
		boolean success = false;
		BufferedOutputStream bos = null;

		if(path == null || bytes == null) {
			return false;
		}

		try {
			//create file if it doesn't exist.
			File f = new File(path);
			if(!f.exists()) {
				f.createNewFile();
			}

			bos = new BufferedOutputStream(new FileOutputStream(f));
			bos.write(bytes);

			success = true;
		} catch(Resources.NotFoundException nfe) {
			/* Left Empty */
		} catch(IOException ioe) {
			/* Left Empty */
		} finally {
			try {
				if(bos != null) {
					bos.close();
				}
			} catch(Resources.NotFoundException nfe) {
				/* Left Empty */
			} catch(IOException ioe) {
				/* Left Empty */
			}
		}

		return success;
	}

	/**
	 * Every failure, such as a missing source file, is swallowed. The file stream is closed
	 * through the ZipInputStream in unzipFileByInputStream.
	 */
	public static void unzipFile(String fromFile, String outputPath) {
		try {
			FileInputStream fin = new FileInputStream(fromFile);
			unzipFileByInputStream(fin, outputPath);
		} catch(Exception e) {/* Left Empty */}
	}

	public static void unzipFileByInputStream(FileInputStream fis, String outputPath) {
		// The cast selects the InputStream overload; without it this call would recurse into
		// itself.
		unzipFileByInputStream((InputStream) fis, outputPath);
	}

	public static void unzipFileByInputStream(InputStream is, String outputPath) {
		ZipInputStream zin = null;
		FileOutputStream fout = null;
		try {
			byte[] buff = new byte[4096];
			zin = new ZipInputStream(is);
			ZipEntry ze = null;
			String[] dirNames = null;
			StringBuilder dirName = new StringBuilder();
			int numDirs;
			File dir;
			File baseDir = new File(outputPath + "/");

			while ((ze = zin.getNextEntry()) != null)
		    {
		        // Blocks entries such as "../x" from writing outside outputPath. An IOException
		        // from the check reaches the outer catch and ends the whole extraction.
		        if(!isInsideDirectory(baseDir, new File(outputPath + "/" + ze.getName()))) {
		        	continue;
		        }

		        dirNames = ze.getName().split("/");

		        /*
		         * First check to make sure we need to create directories
		         * within the output.
		         */
		        numDirs = dirNames.length;
		        dirName.setLength(0);
		        dirName.append(outputPath);

		        // Creates parent directories one level at a time, outermost first. For
		        // "a/b/c.txt", numDirs is 3, so outputPath/a and then outputPath/a/b are made, and
		        // "c.txt" is left for the file itself.
		        for(int i = 0; i < (numDirs - 1); i++) {
		        	dirName.append("/");
		        	dirName.append(dirNames[i]);

		        	dir = new File(dirName.toString());
		        	if(!dir.exists()) {
		        		dir.mkdir();
		        	}
		        }

		        // A directory entry only creates its directory and writes no file.
		        if(ze.isDirectory()){
		        	File f = new File(outputPath + "/" + ze.getName());
		        	if(!f.isDirectory()) {
		        		f.mkdirs();
		            }

		            continue;
		        }

		        // append is false, so an existing file with the same name is truncated and
		        // replaced.
		        fout = new FileOutputStream(outputPath + "/" + ze.getName(), false);

		        int len = zin.read(buff);
		        while(len != -1) {
		        	if(len == 0) {
		        		break;
		        	}

		        	fout.write(buff, 0, len);

		        	len = zin.read(buff);
		        }

		        // Closed per entry. If an exception interrupts an entry, its stream is left for
		        // the finally block to close.
		        zin.closeEntry();
		        fout.close();
		    }

		    zin.close();
		} catch(Exception e) {
			/* Left Empty */
		} finally {
			// After a failed entry the streams are still open; closing again is harmless.
			try {
				if(fout != null) fout.close();
				if(zin != null) zin.close();
			} catch(IOException ioe) {/* Left Empty */}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator is appended
	 * so a sibling that shares the prefix does not match: with base "/data/out", "/data/outside/x"
	 * fails against "/data/out/". A target equal to the base counts as inside.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if(targetPath.equals(basePath)) {
			return true;
		}
		if(!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return targetPath.startsWith(basePath);
	}
}
