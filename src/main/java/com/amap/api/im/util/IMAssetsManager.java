/*
 * Copies the SDK's icon and style folders from the app's assets onto external storage, and reads
 * text files either from assets or from that external copy. Five static paths are shared by every
 * method: one names the root under external storage, and the others name the asset folders and the
 * two style files. The folder setters change those names, so copyAssetsResource uses whatever
 * names are set when it runs. The read methods return null on failure instead of throwing.
 */
package com.amap.api.im.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 操作“室内地图SDK”Assets 资源文件的工具类
 */
public class IMAssetsManager {

	/**
	 * Root under external storage. It ends with a slash, so a name appended to it needs no slash
	 * of its own.
	 */
	private static String gResourcePath = "autonavi/indoor/resource/";
	private static String gColorCategoryTypePath = "/categoryType.csv";
	private static String gColorTypeStylePath = "/typeStyle.csv";
	private static String gStyleDirectory = "im_style";
	private static String gIconDirectory = "im_icon";

	/**
	 * 拷贝assets文件夹到SDCard（设置IMapView图标目录和样式文件目录后调用）
	 *
	 * @param context
	 * 			Context
	 * @return 是否拷贝成功
	 */
	public static boolean copyAssetsResource(Context context) {
		// 获取外置SD卡的对应文件目录
		File resPath = new File(Environment.getExternalStorageDirectory(),gResourcePath);
		if (!resPath.exists()) {
			resPath.mkdirs();
		}
		AssetManager assets = context.getAssets();
		boolean result = true;
		// The non-short-circuit &= still runs the second copy when the first fails. The result is
		// true only if both copies return true.
		result &= moveFiles(assets, gIconDirectory);
		result &= moveFiles(assets, gStyleDirectory);
		return result;
	}

	/**
	 * 返回assets的文件内容
	 *
	 * @param context
	 *			Context
	 * @param path
	 * 			文件路径（相对路径）
	 * @return 文件内容字符串
	 */
	public static String getAssetsFileContent(Context context, String path) {
		AssetManager assetManager = context.getAssets();
		String content = null;
		try {
			// The whole asset is taken in one read into a buffer sized by available(). On
			// IOException the method returns null.
			InputStream inputStream = assetManager.open(path);
			int length = inputStream.available();
			byte[] content_buffer = new byte[length];
			inputStream.read(content_buffer);
			inputStream.close();
			content = new String(content_buffer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return content;

	}

	/**
	 * 返回assets中的分类类型和颜色的对应关系
	 * 
	 * @param context
	 * 			Context
	 * @return categoryType样式文件内容
	 */
	public static String getColorCategoryType(Context context) {
		// With the default names this opens im_style/categoryType.csv.
		return getAssetsFileContent(context, gStyleDirectory + gColorCategoryTypePath);
	}

	/**
	 * 返回assets中的颜色样式
	 * 
	 * @param context
	 * 			Context
	 * @return typeStyle样式文件内容
	 */
	public static String getColorTypeStyle(Context context) {
		return getAssetsFileContent(context, gStyleDirectory + gColorTypeStylePath);
	}

	/**
	 * 返回SDCard、Assets指定路径的文件内容
	 * 
	 * @param context
	 * 			Context
	 * @param fileName
	 * 			指定文件路径
	 * @return 指定路径的文件内容
	 */
	private static  String getFileContent(Context context, String fileName) {
		// Tries the external copy first. A missing, unreadable or empty file there falls back to
		// the asset at the same relative path.
		String content = getSDCardFileContent(fileName);
		if (content == null || content.equals("")) {
			content = getAssetsFileContent(context, fileName);
		}
		return content;
	}

	/**
	 * 获取图标目录的路径名
	 * 
	 * @return 图标目录的路径名
	 */
	public static String getIconDirectory() {
		return gIconDirectory;
	}

	/**
	 * 根据文件路径返回SDCard文件内字符串
	 * 
	 * @param fileName
	 * 			路径名
	 * @return 文件内容
	 */
	private static String getSDCardFileContent(String fileName) {
		// For im_style/typeStyle.csv this gives <external
		// storage>/autonavi/indoor/resource/im_style/typeStyle.csv.
		String path = Environment.getExternalStorageDirectory() + "/" + gResourcePath + fileName;
		File file = new File(path);
		String str = null;
		// A missing file yields null, and so does a read failure.
		if (file.exists()) {
			try {
				FileInputStream fIn = new FileInputStream(file);
				byte[] buffer = new byte[fIn.available()];
				fIn.read(buffer);
				str = new String(buffer, "utf-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return str;
	}

	/**
	 * 获取样式文件目录的路径名
	 * 
	 * @return 样式文件目录的路径名
	 */
	public static String getStyleDirectory() {
		return gStyleDirectory;
	}

	/**
	 * 把Assets中的文件转移到SDCard上
	 * 
	 * @param assets
	 * 			AssetManager
	 * @param path
	 * 			Assets中的目录路径
	 * @return 是否转移成功
	 */
	private static boolean moveFiles(AssetManager assets, String path) {
		boolean success = false;
		try {
			// For a plain file, list returns an empty array, which is how the check below tells
			// folders from files.
			String[] fileNames = assets.list(path);
			for (String fileName : fileNames) {
				// Example: path im_icon and name a.png give asset im_icon/a.png and target
				// <external storage>/autonavi/indoor/resource/im_icon/a.png.
				String fileFullPath = path + "/" + fileName;
				File file = new File(Environment.getExternalStorageDirectory(),gResourcePath + fileFullPath);
				// This checks both the copy on external storage and the asset. A subdirectory is
				// descended into whether or not it already exists there.
				if (file.isDirectory() || assets.list(fileFullPath).length > 0) {
					moveFiles(assets, fileFullPath);
				} else if (!file.exists()) {
					file.getParentFile().mkdirs();
					file.createNewFile();
					InputStream inputStream = assets.open(fileFullPath);
					int length = inputStream.available();
					byte[] content_buffer = new byte[length];
					inputStream.read(content_buffer);
					inputStream.close();
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					fileOutputStream.write(content_buffer);
					fileOutputStream.close();
				}
			}
			// Set only after every entry at this level has been handled. Any throwable stops the
			// loop and returns false, and files copied before it stay in place.
			success = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * 设置图标目录的路径名
	 * 
	 * @param iconDirectory
	 * 			图标目录的路径名
	 */
	public static void setIconDirectory(String iconDirectory) {
		gIconDirectory = iconDirectory;
	}

	/**
	 * 设置样式文件资源的目录的路径名
	 * 
	 * @param styleDirectory
	 * 			样式文件资源的目录的路径名
	 */
	public static void setStyleDirectory(String styleDirectory) {
		gStyleDirectory = styleDirectory;
	}

}
