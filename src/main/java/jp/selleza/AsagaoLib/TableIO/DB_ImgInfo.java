/*
 * Carries a picture's file path and its width and height in pixels to and from WorkDbUtil's img
 * table, where the path is the primary key.
 */
package jp.selleza.AsagaoLib.TableIO;

/**
 * 挿絵の画像情報(ファイルのパス、横幅、縦幅)
 */
public class DB_ImgInfo {
	private String mFileName = "";
	private int mWidth = 0;
	private int mHeight = 0;

	public String getFileName(){
		return mFileName;
	}

	public int getWidth(){
		return mWidth;
	}

	public int getHeight(){
		return mHeight;
	}

	public void setFileName(String name){
		mFileName = name;
	}

	public void setWidth(int width){
		mWidth = width;
	}

	public void setHeight(int height){
		mHeight = height;
	}
}
