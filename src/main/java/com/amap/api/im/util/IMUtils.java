/*
 * Static helpers for the indoor map: hex and MD5 strings, degree and radian conversion with angles
 * folded into -180 to 180, the screen centre, hiding the soft keyboard, decoding an asset image
 * and writing bytes to a file.
 */
package com.amap.api.im.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 操作“室内地图SDK”的通用工具类
 */
public class IMUtils {

	/**
	 * 将byte数组转成16进制
	 * 
	 * @param data
	 *		byte数据
	 * @return
	 * 			16进制的字符串
	 */
	public static String bytesToHexStr(byte[] data) {

		StringBuilder sb = new StringBuilder();
		String temp;
		for (byte b : data) {
			// Masking with 0xFF turns the signed byte into 0 to 255, and a single digit gets a
			// leading zero, so every byte gives exactly two characters: -1 becomes ff, and 10
			// becomes 0a.
			temp = Integer.toHexString(b & 0xFF);
			if (temp.length() == 1) {
				temp = "0" + temp;
			}
			sb.append(temp);
		}
		new StringBuilder("####### bytes:").append(data.length)
				.append(", sb:").append(sb.toString().length());

		return sb.toString();
	}

	/**
	 * 将角度转换成弧度
	 * 
	 * @param degree 角度数
	 * @return 弧度数
	 */
	public static float degreeToRadian(float degree) {

		// Folds the angle into -180 to 180 before converting. For example, 270 becomes -90 and
		// returns about -1.5708, while 180 itself is kept and gives pi.
		while (degree > 180) {
			degree = degree - 360;
		}

		while (degree < -180) {
			degree = degree + 360;
		}

		float rad = (float) (degree * Math.PI / 180);
		return rad;

	}

	/** 
	 * 计算字符串的MD5值
	 * 
	 * @param item 待计算的字符串
	 * @return 16进制表示的MD5字符串
	 */
	public static String getMd5StandardString(String item) {
		MessageDigest messageDigest;
		messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		try {
			// The string is hashed as UTF-8 bytes, and the 16-byte digest becomes a 32-character
			// lowercase hex string.
			messageDigest.update(item.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] resultByteArray = messageDigest.digest();
		return bytesToHexStr(resultByteArray);
	}

	/**
	 * 获取屏幕中点的位置
	 * 
	 * @param context
	 *			Context
	 * @return 屏幕中点
	 */
	public static PointF getScreenCenterPoint(Context context) {
		PointF point = new PointF();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;
		// Uses the default display's pixel size. Integer division drops the half pixel, so a
		// 1081-pixel width puts x at 540.
		point.x = width/2;
		point.y = height/2;
		return point;
	}

	/**
	 * 隐藏输入法
	 * 
	 * @param context
	 *			Context
	 * @param view
	 * 			视图
	 */
	public static void hideInputMethod(Context context, View view) {

		// A null context or view makes this do nothing.
		if (context == null || view == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

	/**
	 * 从assets文件夹获取的Bitmap图标
	 * 
	 * @param fileName
	 * 			指定文件路径
	 * @param context
	 * 			Context
	 * @return Bitmap图标
	 */
	public static Bitmap makeImageStream(String fileName, Context context) {
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(fileName);
		} catch (IOException e) {
			IMLog.logd("file operate" + e);
		}
		return BitmapFactory.decodeStream(inputStream);
	}

	/**
	 * 将弧度转换成角度
	 * 
	 * @param rad 弧度数
	 * @return 角度数
	 */
	public static float radianToDegree(float rad) {

		// Converts first and then folds, so 3π/2 gives 270, which becomes -90.
		float degree = (float) ((rad * 180) / Math.PI);

		while (degree > 180) {
			degree = degree - 360;
		}

		while (degree < -180) {
			degree = degree + 360;
		}

		return degree;

	}

	/**
	 * 保存文件
	 * 
	 * @param bytes
	 * 			文件数据
	 * @param path
	 * 			输出文件的保存路径
     */
	public static void saveFile(byte[] bytes, String path) {
		// path must contain the platform separator. Without one, lastIndexOf returns -1 and
		// substring throws.
		String basePath = path.substring(0, path.lastIndexOf(File.separatorChar));

		File baseFile = new File(basePath);


		baseFile.mkdirs();

		File file = new File(path);

		// Any existing file at path is deleted before the new bytes are written.
		if (file.exists()) {
			file.delete();
		}


		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bytes);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
