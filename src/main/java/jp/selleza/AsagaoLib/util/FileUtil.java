/*
 * Offers static and instance helpers that work on java.io.File paths: checks, directory creation,
 * flat or recursive deletion, renaming, copying, and directory listings filtered by extension.
 * Most failures come back as return codes or null, or are caught and dropped, instead of being
 * thrown. The methods that return arrays or lists give null, not an empty result, when nothing
 * matches or the directory cannot be read.
 */
package jp.selleza.AsagaoLib.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil {

	public static boolean ChkDir(String dir) {

		File fl = new File(dir);

		return fl.exists();
	}

	/**
	 * Returns true only if the file exists and is longer than zero bytes, so an empty file counts
	 * as missing.
	 */
	public static boolean ChkFile(String file) {

		File fl = new File(file);

		return (fl.exists() && (fl.length() > 0));
	}

	public static boolean MakeDir(String dir) {

		File fl = new File(dir);
		boolean result = false;

		try {
			fl.mkdirs();
			result = true;
		} catch (Exception e) {
		}

		return result;
	}

	public static void DelFile(String file) {

		try {
			File fl  = new File(file);
			fl.delete();
		} catch (Exception e ){
		}
	}

	/**
	 * Deletes only the plain files directly inside dir; subdirectories and what they hold are
	 * kept.
	 */
	public void DelFiles(String dir) {

		File fl = new File(dir);
		File childs[] = fl.listFiles();

		if (childs == null) {
			return;
		}

		for (int i = 0; i < childs.length; i++) {
			try {
				if (!childs[i].isDirectory()) {
					childs[i].delete();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes depth first: each child is removed before its directory, because a directory that is
	 * not empty cannot be deleted. A missing path lists as null and nothing happens.
	 */
	public static void DelDirs(String dir) {

		File fl = new File(dir);

		if (fl.isFile()) {
			fl.delete();
		} else {
			File childs[] = fl.listFiles();

			if (childs == null) {
				return;
			} else {
				for (int i = 0; i < childs.length; i++) {
					try {
						DelDirs(childs[i].toString());
					} catch (Exception e) {
					}
				}

				fl.delete();
			}
		}
	}

	/**
	 * Returns 1 on success, -2 if before does not exist, and -1 if renameTo refuses.
	 */
	public static int RenameFile(String before, String after) {

		File fl_b = new File(before);
		File fl_a = new File(after);

		if (!fl_b.exists()) return -2;
		if (!fl_b.renameTo(fl_a)) return -1;

		return 1;
	}

	/**
	 * Looks for "." followed by type as a regex anywhere in the full path. So "txt" matches
	 * "a.txt" and also "a.txt.bak", and any regex characters in type act as regex syntax.
	 */
	public static String[] GetFileList(String dir, String type) {

		String files[] = null;
		ArrayList<String> list = new ArrayList<String>();
		Pattern p = Pattern.compile(Pattern.quote(".") + type);

		File fl = new File(dir);
		File childs[] = fl.listFiles();

		if (childs != null) {

			// フォルダからファイルを検索し、一致した物をListに追加
			for (int i = 0; i < childs.length; i++) {
				String fname = childs[i].toString();
				Matcher matcher = p.matcher(fname);

				if (!matcher.find())
					continue;

				list.add(new String(fname));
			}

			// 見つかったデータを戻り値用に保存
			if (list.size() > 0) {
				files = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					files[i] = list.get(i);
				}
			}
		}

		return files;
	}

	/**
	 * Compares the text after the last dot with each entry exactly, with case counting. For
	 * example, {"jpg","png"} keeps "a.png" but not "a.PNG".
	 */
	public static String[] GetFileList(String dir, String[] type) {

		String files[] = null;
		String fname;
		String suffix;

		ArrayList<String> list = new ArrayList<String>();

		if (type == null) {
			return files;
		}

		File fl = new File(dir);
		File childs[] = fl.listFiles();

		if (childs != null) {

			for (int i = 0; i < childs.length; i++) {
				fname = childs[i].toString();
				suffix = getSuffix(fname);

				for (int j = 0; j < type.length; j++) {
					if (suffix.equals(type[j])) {
						list.add(new String(fname));
						break;
					}
				}
			}

			// 見つかったデータを戻り値用に保存
			if (list.size() > 0) {
				files = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					files[i] = list.get(i);
				}
			}
		}

		return files;
	}

	/**
	 * Compares the last five characters of each name with type, ignoring case. So type must be
	 * five characters long with its dot, such as ".epub", which matches "Book.EPUB". Names shorter
	 * than five characters are skipped.
	 */
	public static ArrayList<File> GetFileListAL(String dir, String type) {

		ArrayList<File> list = new ArrayList<File>();

		if (type == null) {
			list = null;
		} else {
			File fl = new File(dir);
			File childs[] = fl.listFiles();

			if (childs != null) {
				for (int i = 0; i < childs.length; i++) {

					String filename = childs[i].getName();
					if (filename != null) {
						int length = filename.length();
						if (length >= 5) {
							String suffix = filename.substring(length - 5, length);

							if (suffix.equalsIgnoreCase(type)) {
								list.add(childs[i]);
							}
						}
					}
				}

				if (list.size() <= 0) {
					list = null;
				}
			} else {
				list = null;
			}
		}

		return list;
	}

	public static ArrayList<File> GetFileListAL(String dir, String type[]) {

		ArrayList<File> list = new ArrayList<File>();

		if (type == null) {
			list = null;
		} else {
			File fl = new File(dir);
			File childs[] = fl.listFiles();

			if (childs != null) {
				for (int i = 0; i < childs.length; i++) {
					String fname = childs[i].toString();
					String suffix = getSuffix(fname);

					for (int j = 0; j < type.length; j++) {
						if (suffix.equals(type[j])) {
							list.add(childs[i]);
							break;
						}
					}
				}

				if (list.size() <= 0) {
					list = null;
				}
			} else {
				list = null;
			}
		}

		return list;
	}

	/**
	 * Uses the same regex rule as GetFileList(String, String), and returns 0 if dir cannot be
	 * listed.
	 */
	public static int GetFileCount(String dir, String type) {

		Pattern p = Pattern.compile(Pattern.quote(".") + type);
		int fileCount = 0;

		File fl = new File(dir);
		File childs[] = fl.listFiles();

		if (childs != null) {

			// フォルダからファイルを検索し、一致した物をTCount
			for (int i = 0; i < childs.length; i++) {

				String fname = childs[i].toString();
				Matcher matcher = p.matcher(fname);

				if (!matcher.find())
					continue;

				fileCount++;
			}
		}

		return fileCount;
	}

	/**
	 * Returns the full paths of the subdirectories directly inside dir, in the order listFiles
	 * gives them.
	 */
	public String[] GetDirList(String dir) {

		String files[] = null;

		ArrayList<String> list = new ArrayList<String>();

		File fl = new File(dir);
		File childs[] = fl.listFiles();

		if (childs == null)
			return files;

		for (int i = 0; i < childs.length; i++) {
			if (!childs[i].isDirectory())
				continue;

			list.add(new String(childs[i].toString()));
		}

		if (list.size() == 0)
			return files;

		files = new String[list.size()];

		for (int i = 0; i < list.size(); i++) {
			files[i] = list.get(i);
		}

		return files;
	}

	public static String[] GetDirList(String dir, int mode) {

		String files[] = null;

		ArrayList<Item_File> list = new ArrayList<Item_File>();

		File fl = new File(dir);
		File childs[] = fl.listFiles();

		if (childs == null)
			return files;

		for (int i = 0; i < childs.length; i++) {
			if (!childs[i].isDirectory())
				continue;

			Item_File item = new Item_File();

			File tmpF= new File(childs[i].toString());
			item.setFileName(childs[i].toString());
			item.setFileDate(tmpF.lastModified());

			list.add(item);
		}

		if (list.size() == 0) {
			return files;
		} else {
			// 更新日時の新しい順
			Collections.sort(list, new Comparator<Item_File>() {

				public int compare(Item_File f1, Item_File f2) {
					// Compares f2 with f1, so the order is reversed and newer timestamps come
					// first.
					return Long.valueOf(f2.getFileDate()).compareTo(f1.getFileDate());
				}
			});

			files = new String[list.size()];

			for (int i = 0; i < list.size(); i++) {
				Item_File item = list.get(i);
				files[i] = item.getFileName();
			}

			return files;
		}
	}

	public static boolean copyFile(String in, String out) {

		File inpF = new File(in);
		File outF = new File(out);

		// If both paths are the same string, nothing is copied and the method reports success.
		if (inpF.getPath().equals(outF.getPath())) return true; // inとoutが同一Fileの場合は処理しない

		if (!ChkFile(in)) return false; // inファイルが存在しない場合はエラーを返す
		// A matching length and timestamp are taken to mean the copy is already done. A missing
		// destination has length 0, so a source that is not empty still gets copied.
		if (inpF.length() == outF.length() &&
				inpF.lastModified() == outF.lastModified()) return true; // タイムスタンプ、容量が同じ場合は処理しない

		try {
			FileInputStream fs = new FileInputStream(inpF);
			FileChannel inChannel = fs.getChannel();
			FileOutputStream fos = new FileOutputStream(outF);
			FileChannel outChannel = fos.getChannel();
			// 一回で全部移せないことがあるので、移し終えるまで繰り返す
			long size = inChannel.size(), pos = 0, n;
			while (pos < size && (n = inChannel.transferTo(pos, size - pos, outChannel)) > 0) pos += n;
			inChannel.close();
			outChannel.close();

			return true;
		} catch (Exception e) {
			// Removes the partly written destination so no cut-off copy is left behind.
			DelFile(out);
			return false;
		}
	}

	public static long GetFileDate(String file) {

		File fl = new File(file);

		// Returns -1 when the file is missing or empty.
		return (fl.exists() && (fl.length() > 0) ? fl.lastModified() : -1);
	}

	/**
	 * Copies the asset to toFile in 1 KB chunks, overwriting any file there, and returns false on
	 * any IOException.
	 */
	public static boolean copyFileFromAssets(Context cont, String fromFile, String toFile) {

		boolean result = false;
		AssetManager assets = cont.getResources().getAssets();

		try {
			InputStream input = assets.open(fromFile);
			File fl = new File(toFile);
			FileOutputStream output = new FileOutputStream(fl);
			byte[] buffer = new byte[1024];
			while (true) {
				int bytesRead = input.read(buffer);
				if (-1 == bytesRead) {
					break;
				} else {
					output.write(buffer, 0, bytesRead);
				}
			}

			output.close();
			input.close();

			result = true;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the text after the last dot, so "a.tar.gz" gives "gz". A name with no dot comes back
	 * unchanged, and null gives "".
	 */
	public static String getSuffix(String fileName) {

		int point;

		if (fileName == null) {
			fileName = "";
		} else {
			point = fileName.lastIndexOf(".");
			if (point != -1) {
				fileName = fileName.substring(point+1);
			}
		}

		return fileName;
	}

	/**
	 * Returns the text before the last dot, so "a.tar.gz" gives "a.tar". A name with no dot comes
	 * back unchanged, and null gives "".
	 */
	public static String getPreffix(String fileName) {

		int point;

		if (fileName == null) {
			fileName = "";
		} else {
			point = fileName.lastIndexOf(".");
			if (point != -1) {
				fileName = fileName.substring(0, point);
			}
		}

		return fileName;
	}

	/**
	 * Returns -1 if the path does not exist; an empty file gives 0.
	 */
	public static long getFileSize(String fileName) {

		long result = -1;

		try {
			File f = new File(fileName);
			if (f.exists()) result = f.length();
		} catch (Exception e) {
		}

		return result;
	}
}
