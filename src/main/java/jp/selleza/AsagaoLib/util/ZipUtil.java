/*
 * Reads and rewrites single entries of a zip archive, named by a path and an entry name kept in
 * the instance. The lookups exists, length, time, unzip, unzipOnMemory and getZipInputStream share
 * one lazily opened ZipFile cached in mZipFile. That cache is reopened whenever mZipFileName no
 * longer refers to the same String object as mPathZip, while list and readByteArray open and close
 * their own ZipFile instead. unzipEx finds an entry by its file name, points mEntryName at it and
 * delegates to unzip. Writes rebuild the whole archive in a sibling .tmp file, swap it in, then
 * drop the cached ZipFile so the next lookup reopens it.
 */
package jp.selleza.AsagaoLib.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	  /**
	   * Archive path; replacing it with a different String object makes the next lookup reopen the
	   * archive.
	   */
	  public String mPathZip;
	  /**
	   * Name of the entry read or written; unzipEx overwrites it with the full name of the entry
	   * it extracts.
	   */
	  public String mEntryName;
	  /**
	   * Last result of unzipOnMemory; null until that method succeeds.
	   */
	  public byte[] mMemData;
	  /**
	   * Archive opened lazily by the lookup methods and shared between them; set back to null
	   * after writeByteArray replaces the file.
	   */
	  protected ZipFile mZipFile;
	  /**
	   * Path that mZipFile was opened from, compared by reference with mPathZip to decide whether
	   * the cache is still current.
	   */
	  public String mZipFileName;
	  private String mUnzipExName;

	  /**
	   * Only records the path and entry; the archive is not opened until a method needs it.
	   */
	  public ZipUtil(String pathZip, String entryName){
		  this.mPathZip   = pathZip;
		  this.mEntryName = entryName;
		  this.mMemData   = null;
		  this.mZipFile   = null;
		  this.mZipFileName = null;
	  }

	  public void setZipName(String fname) {
		  this.mPathZip = fname;
	  }

	  public void setEntryName(String entry) {
		  this.mEntryName = entry;
	  }

	  public String getZipName(){
		  return mPathZip;
	  }

	  public byte[] getMemData(){
		  return mMemData;
	  }

	  public String getUnzipExName() {
		  return this.mUnzipExName;
	  }

	  /**
	   * Reports whether mEntryName is present; an archive that cannot be opened, or a null entry
	   * name, prints the stack trace and yields false.
	   */
	  public boolean exists(){
		  try {
			  // ZIPファイルの存在する場合
			  if ( (mZipFile == null) || (mZipFileName != mPathZip) ) {
				  mZipFile = new ZipFile(mPathZip);
				  mZipFileName = mPathZip;
			  }
			  ZipEntry ze = mZipFile.getEntry(mEntryName);
			  if(ze != null){
				  return true;
			  }
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
		  return false;
	  }

	  /**
	   * Returns the entry's uncompressed size as stored in the archive; a missing entry or an
	   * archive that fails to open gives 0, and getSize itself gives -1 when the size is unknown.
	   */
	  public long length() {
		  try {
			  if ( (mZipFile == null) || (mZipFileName != mPathZip) ) {
				  mZipFile = new ZipFile(mPathZip);
				  mZipFileName = mPathZip;
			  }
			  ZipEntry ze = mZipFile.getEntry(mEntryName);
			  if(ze != null){
				  return ze.getSize();
			  }
		  } catch (Exception e){
		  }
		  return 0;
	  }

	  /**
	   * 時間（謎c言語と同な1970年1月1日〜）
	   */
	  public long time() {
		  // Result is in milliseconds; 0 on a missing entry or failure, and -1 from getTime when
		  // the entry carries no time.
		  try {
			  if ( (mZipFile == null) || (mZipFileName != mPathZip) ) {
				  mZipFile = new ZipFile(mPathZip);
				  mZipFileName = mPathZip;
			  }
			  ZipEntry ze = mZipFile.getEntry(mEntryName);
			  if(ze != null){
				  return ze.getTime();
			  }
		  } catch (Exception e){
		  }
		  return 0;
	}

	/**
	 * zipファイルにあるファイルリスト
	 */
	public String[] list(){
		// Stays empty if the archive cannot be opened or holds no entries; names follow the
		// archive's enumeration order.
		String [] res = new String[0];
		try{
			java.util.zip.ZipFile zipFile2 = new java.util.zip.ZipFile(mPathZip);
			if(zipFile2.size()>0){
				res = new String[zipFile2.size()];
				Enumeration<?> tmpEnu = zipFile2.entries();
				int i=0;
				while(tmpEnu.hasMoreElements()){
					res[i] = ((java.util.zip.ZipEntry)tmpEnu.nextElement()).getName();
					i++;
				}
			}
			zipFile2.close();
		} catch (Exception e){
		}
		return res;
	}

	  /**
	   * Stringとして読み込み。
	   */
	public String readString(){
		// Decodes with the platform default charset; a null from readByteArray makes the
		// constructor throw, so the result is then the empty string.
		String resStr = "";
		try{
		resStr = new String(readByteArray());
		} catch (Exception e){
		}
		return resStr;
	}

	/**
	 * Opens its own ZipFile rather than the cached one, and returns null when the archive or entry
	 * is missing or the read fails.
	 */
	public byte[] readByteArray(){
		byte[] bs = null;
		try {
			// zipファイル開いて、該当エントリー取得
			ZipFile zipFile2 = new ZipFile(mPathZip);
			ZipEntry ze = zipFile2.getEntry(mEntryName);
			bs = readByteArray(zipFile2, ze);
			zipFile2.close();
		} catch (Exception e){
		}
		return bs;
	}

	/**
	 * Reads a whole entry into an array sized from its declared size; if the stream ends before
	 * the array is full, the remaining bytes stay zero.
	 */
	public byte[] readByteArray(ZipFile zf, ZipEntry ze){
		byte [] res = null;
		java.io.InputStream is = null;
		try{
			// The buffer is sized from the entry's declared size. A size of -1 (unknown) or a null
			// entry throws here, and the method returns null, as it does when reading fails.
			res = new byte[(int)ze.getSize()];
			is = zf.getInputStream(ze);
			// 一回のreadでは全部読めないことがあるので、埋まるまで読む
			int off = 0;
			int n;
			while (off < res.length && (n = is.read(res, off, res.length - off)) > 0) {
				off += n;
			}
		} catch (Exception e){
			res = null;
		} finally {
			// ストリーム閉じています。
			try{if(is!=null)is.close();} catch (Exception e){}
		}
		return res;
	}

	  /**
	   * ZIPから解凍
	   */
	  public boolean unzip(String outputDir, String outputName, int retryCnt) throws ZipException,
	      IOException {
		boolean res = false;

		  // Returns false without creating anything when the entry is absent; exists also opens
		  // the cached ZipFile, so the check below normally reuses it.
		  if (!exists()) {
		      return res;
		  }

		  if ( (mZipFile == null) || (mZipFileName != mPathZip) ) {
			  mZipFile = new ZipFile(mPathZip);
			  mZipFileName = mPathZip;
		  }
		  // ディレクトリ作
		  if(FileUtil.ChkDir(outputDir)==false){
			  FileUtil.MakeDir(outputDir);
		  }

		  // outputName is used as a plain file name under outputDir, e.g. unzip("/out", "a.txt")
		  // writes /out/a.txt.
		  File outFile = new File(outputDir, outputName);
	      BufferedInputStream bis = null;
	      BufferedOutputStream bos = null;

		  try {
			  final int BUFFER_SIZE = 3 * 1024;
			  // bufferしてコピーしています
			  ZipEntry ze = mZipFile.getEntry(mEntryName);
			  InputStream is = mZipFile.getInputStream(ze);
			  bis = new BufferedInputStream(is, BUFFER_SIZE);
			  bos = new BufferedOutputStream(new FileOutputStream(outFile), BUFFER_SIZE);
			  byte buf[] = new byte[BUFFER_SIZE];
			  int size;
			  while (-1 != (size = bis.read(buf))) {
				  bos.write(buf, 0, size);
			  }
			  res = true;

		  } catch (FileNotFoundException e) {
			  // 解凍ファイルを削除
			  FileUtil.DelFile(outputDir + "/" +outputName);
			  // An output file that cannot be opened for writing is not retried.
			  throw e;
		  } catch (IOException e2){
			  // 解凍ファイルを削除
			  FileUtil.DelFile(outputDir + "/" +outputName);
			  // On other IO errors the whole extraction is repeated with one fewer retry; the
			  // nested call's return value is not used, so res becomes true once it returns
			  // without throwing, and an error on the last attempt propagates.
			  if(retryCnt <= 0){
				  throw e2;
			  } else {
				  unzip(outputDir, outputName, retryCnt - 1);
				  res = true;
			  }
		  } finally {
			  // ストリーム閉じています。
			  if (bos != null) bos.flush();
			  try{if (bis != null) bis.close();}catch (IOException e){}
			  try{if (bos != null) bos.close();}catch (IOException e){}
		  }
		  return res;
	  }
	  /**
	   * Allows three retries, so an entry is attempted at most four times before the IOException
	   * reaches the caller.
	   */
	  public boolean unzip(String outputDir, String outputName)throws ZipException,
	  	    IOException{
		  return this.unzip(outputDir, outputName, 3);
	  }

	  /**
	   * ZIPから解凍（サブフォルダも含む）
	   */
	  public boolean unzipEx(String outputDir, String outputName) {
		  boolean res = false;
		  if ( (mZipFile == null) || (mZipFileName != mPathZip) ) {
			  try {
				  mZipFile = new ZipFile(mPathZip);
				  mZipFileName = mPathZip;
			  } catch (IOException e) {
				e.printStackTrace();
				return res;
			  }
		  }
		  Enumeration<?> entries = mZipFile.entries();
		  this.mUnzipExName = "";
		  // outputNameがnullの場合は処理をやめる
		  if ( (outputDir == null) || (outputName==null) ) {
			  return res;
		  }
		  // ZIPエントリーをスギャン
		  while(entries.hasMoreElements()) {
			  ZipEntry ze = (ZipEntry)entries.nextElement();
			  String entryName = ze.getName();
			  File fl = new File(entryName);
			  String fileName = fl.getName();
			  // Matches on the last path component only, so outputName "c.txt" selects an entry
			  // such as "a/b/c.txt"; the first match that passes the directory check is extracted
			  // and the loop stops.
			  if(fileName.equals(outputName)) {
				  // 一致したので、解凍の名前を決める
				  //outputNameとentryNameの共通部を消す
				  Pattern p  = Pattern.compile(Pattern.quote(outputName));
				  Matcher m = p.matcher(entryName);
				  // Removes every occurrence of outputName, taken literally through Pattern.quote,
				  // leaving the entry's directory: "a/b/c.txt" gives "a/b/", so the file is
				  // written to outputDir/a/b/c.txt.
				  String entryDir = m.replaceAll("");
				  String exOutPutDir = outputDir + "/"+ entryDir;
				  try {
					  // Entries whose directory resolves outside outputDir, for instance through
					  // "..", are skipped rather than extracted.
					  if (!isInsideDir(outputDir, exOutPutDir)) {
						  continue;
					  }
				  } catch (IOException e) {
					  e.printStackTrace();
					  return res;
				  }
				  // The change to mEntryName persists after the call, so later reads and writes
				  // address the extracted entry.
				  this.mEntryName = entryName;
					  try {
					      this.unzip(exOutPutDir, outputName, 3);
					      res = true;
					      break;
					  } catch (ZipException e) {
						e.printStackTrace();
						return res;
					  } catch (IOException e) {
						e.printStackTrace();
						return res;
					  }
			  }
		  }
		  return res;
	  }

	  /**
	   * Compares canonical paths and appends a separator to the base before the prefix test, so
	   * with base /out the target /out/a counts as inside while /out2 does not; a target equal to
	   * the base is also inside.
	   */
	  private static boolean isInsideDir(String baseDir, String targetDir) throws IOException {
		  String base = new File(baseDir + "/").getCanonicalPath();
		  String target = new File(targetDir).getCanonicalPath();
		  String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		  return target.equals(base) || target.startsWith(prefix);
	  }

	  /**
	   * Reads the whole entry into memory, stores it in mMemData and returns it, or returns null
	   * without touching mMemData when exists reports the entry absent.
	   */
	  public byte[] unzipOnMemory(int retryCnt) throws ZipException, IOException {
	      byte [] res = null;
	      final int BUFFER_SIZE = 3 * 1024;
	      BufferedInputStream bis = null;
	      ByteArrayOutputStream bos = new ByteArrayOutputStream();

	      if (!exists()) {
	          return res;
	      }

	      if ( (mZipFile == null) || (mZipFileName != mPathZip) ) {
	    	  mZipFile = new ZipFile(mPathZip);
	    	  mZipFileName = mPathZip;
	      }

	      try {
	          // ZIPファイルの存在する場合
	    	  ZipEntry ze = mZipFile.getEntry(mEntryName);
	    	  InputStream is = mZipFile.getInputStream(ze);
	          bis = new BufferedInputStream(is, BUFFER_SIZE);
	          byte buf[] = new byte[BUFFER_SIZE];
	          int size;
	          while (-1 != (size = bis.read(buf))) {
	              bos.write(buf, 0, size);
	          }
	      } catch (FileNotFoundException e) {
	          throw e;
	      } catch (IOException e2) {
	          // A failed read is repeated through a nested call, which stores its result in
	          // mMemData; that field is returned here, so bytes gathered by the failed attempt are
	          // discarded.
	          if (retryCnt <= 0) {
	              throw e2;
	          } else {
	              unzipOnMemory(retryCnt - 1);
	              return mMemData;
	          }
	      } finally {
	          // ストリーム閉じています。
	    	  if(bis != null){
	    		  try{bis.close(); } catch (IOException e){}
	    	  }
	      }
	      this.mMemData = new byte[bos.size()];
	      this.mMemData = bos.toByteArray();
	      bos.reset();
	      bos.close();

	      return mMemData;
	  }


	  /**
	   * Encodes with the platform default charset; a null string goes through as a null array,
	   * which leaves the archive without this entry.
	   */
	  public boolean writeString(String s){
		  boolean res = false;
		  if(s==null){
			  res = writeByteArray(null, 0, 0);
		  } else {
			  res = writeByteArray(s.getBytes(), 0, 0);
		  }
		  return res;
	  }

	  /**
	   * Copies every other entry into path.tmp, appends the new entry, then lets the temporary
	   * file replace the original. A sz of 0 or less becomes the array length, e.g.
	   * writeString("abc") passes sz 0 and writes 3 bytes; a null or empty array writes no entry
	   * for mEntryName, which removes it.
	   */
	  public boolean writeByteArray(byte[] byte_array, int ofst, int sz){
		  boolean res = true;
		  // tmpZipFile
		  java.util.zip.ZipOutputStream dezos = null;
		  File f = new File(mPathZip);
		  File fTmp = new File(mPathZip+".tmp");
		  if(sz<=0 && byte_array!=null){
			  sz = byte_array.length;
		  }
		  try{
			  // 出力ストリームオープン
			  dezos = new ZipOutputStream(new FileOutputStream(fTmp));
			  try{
				  // If the original archive cannot be opened, for instance because it does not
				  // exist yet, the copy step is skipped silently and the result holds only the new
				  // entry.
				  java.util.zip.ZipFile zipFile2 = new java.util.zip.ZipFile(mPathZip);
				  Enumeration<?> tmpEnu = zipFile2.entries();
	              // 書き込み前のデータをコピー
				  while(tmpEnu.hasMoreElements()){
					  java.util.zip.ZipEntry ze = (java.util.zip.ZipEntry)tmpEnu.nextElement();
					  if(!ze.getName().equals(mEntryName)){
						  // Copying goes through readByteArray, so an entry whose size is unknown
						  // yields null and the write below throws, marking the whole rewrite as
						  // failed.
						  byte []tmpBA = this.readByteArray(zipFile2, ze);
						  try{
							  // 圧縮後のサイズは書き込みで決まるので、元のサイズは持ち越さない
							  ze.setCompressedSize(-1);
							  dezos.putNextEntry(ze);
							  dezos.write(tmpBA, 0, tmpBA.length);
						  } catch (Exception e){ res = false; }
					  }
				  }
				  zipFile2.close();
			  } catch (Exception e2){}
              // 文字列を書いてます
              try{
            	  if(byte_array!=null && byte_array.length>0){
	            	  java.util.zip.ZipEntry tz = new java.util.zip.ZipEntry(mEntryName);
					  dezos.putNextEntry(tz);
					  dezos.write(byte_array, ofst, sz);
            	  }
            	  // Closing here finishes the archive inside the try so that a failing close
            	  // counts as a failed write; dezos is nulled so the finally block does not close
            	  // it again.
            	  if(dezos != null){try{dezos.close(); dezos=null;}catch(Exception e){res = false;}}
              } catch (Exception e3){
            	  res = false;
              }
		  } catch (Exception e){
			  res = false;
		  } finally{
			  if(dezos != null){try{dezos.close(); }catch(Exception e){}}
		  }
		  // 書き込みに失敗した場合は元のファイルを残す
		  if(!res){
			  fTmp.delete();
			  return res;
		  }
		  try{
			  // The original is deleted before the rename, and the cached ZipFile is dropped so
			  // later lookups open the new file.
			  if(f.exists()){
				  f.delete();
			  }
			  fTmp.renameTo(f);
			  mZipFile = null;
		  } catch (Exception e){}
		  return res;
	  }

	  /**
	   * InputStream getZipInputStream()
	   * ＊＊＊注意：　必ず閉じてください
	   */
	public InputStream getZipInputStream(){
		// Returns a stream over mEntryName from the cached ZipFile, or null if the archive cannot
		// be opened or the entry is missing.
		InputStream is = null;
		try{
			if ( (mZipFile == null) || (mZipFileName != mPathZip) ) {
				  mZipFile = new ZipFile(mPathZip);
				  mZipFileName = mPathZip;
			  }
			  ZipEntry ze = mZipFile.getEntry(mEntryName);
			  is = mZipFile.getInputStream(ze);
		} catch (Exception e){
		}
		return is;
	}

}
