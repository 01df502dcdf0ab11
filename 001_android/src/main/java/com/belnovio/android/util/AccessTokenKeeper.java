/*
 * Saves strings in a named SharedPreferences file, and saves strings or JPEG bitmaps as files
 * under the app-private "recommend" directory, one subdirectory per group. The preference methods
 * take a preferences name and a key. The file methods build the path recommend/groupName/name, so
 * a reader must be given the same group and name its writer used. With a null context the writers
 * do nothing and the readers return "", an empty map or null. I/O errors are printed and
 * swallowed, so a missing file reads as null.
 */
package com.belnovio.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AccessTokenKeeper {

	/**
	 * 保存 Token 对象到 SharedPreferences。
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @param token
	 *            Token 对象
	 */
	public static void keepAccessToken(Context context,String pacName,String key,String token) {
		if(context != null){
			// commit() writes synchronously before returning, and its boolean result is ignored
			// here.
			SharedPreferences pref = context.getSharedPreferences(pacName,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(key,token);
			editor.commit();
		}
	}
	
	/**
	 * 读取token
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @return 返回 Token 对象
	 */
	public static String getAccessToken(Context context,String pacName,String key) {
		// A null context gives the same "" as a missing key, so callers cannot tell the two apart.
		if(context == null)
			return "";
		SharedPreferences pref = context.getSharedPreferences(pacName,Context.MODE_PRIVATE);
		String token = pref.getString(key, "");
		return token;
	}
	
	/**
	 * 读取所有的key和value
	 * 
	 * @param context
	 *            应用程序上下文环境
	 * @return 返回  Map<String,String> MAP
	 */
	public static Map<String, ?> readAccessToken(Context context,String pacName) {
		// This empty map is returned only for a null context; otherwise the result is whatever
		// getAll() holds, with values of any stored type, hence the wildcard.
		Map<String, ?> map = new HashMap<String, String>();
		if(context == null)
			return map;
		SharedPreferences pref = context.getSharedPreferences(pacName,Context.MODE_PRIVATE);
		Map<String, ?> allinfo = pref.getAll();
		return allinfo;
	}
	
	/**
	 * Writes the url's bytes in the platform default charset; FileOutputStream truncates, so an
	 * existing file is replaced rather than appended to.
	 */
	public static void writeAccessToken(Context context,String url,String groupName,String name){
		if(context == null)
			return;
		FileOutputStream fos = null;
		try{
			// getDir creates "recommend" if needed, so mkdir only has to add the single group
			// level.
			File dir = context.getDir("recommend", Context.MODE_PRIVATE);
			File groupDir = new File(dir,groupName);
			if(!groupDir.exists())
				groupDir.mkdir();
			File file = new File(groupDir,name);
			file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(url.getBytes());
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(fos != null)
				try{
					fos.close();
				}catch(IOException e){
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Overload of readAccessToken that reads a file rather than preferences; it returns null on a
	 * null context or when the file cannot be opened or read.
	 */
	public static String readAccessToken(Context context,String groupName,String name){
		String url = null;
		if(context != null){
			File dir = context.getDir("recommend", Context.MODE_PRIVATE);
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(dir.getPath() + "/" + groupName + "/" +name);
				byte[] bytes = new byte[fis.available()];
				fis.read(bytes);
				url = new String(bytes);
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}finally{
				if(fis != null)
					try{
						fis.close();
					}catch(IOException e){
						e.printStackTrace();
					}
			}
		}
		return url;
	}
	
	/**
	 * The bitmap is compressed in memory as JPEG at quality 100, then written whole; a null bitmap
	 * returns before any file is touched.
	 */
	public static void writeImageAccessToken(Context context,Bitmap bitmap,String groupName,String name){
		if(context == null || bitmap == null)
			return;
		FileOutputStream fos = null;
		try{
			File dir = context.getDir("recommend", Context.MODE_PRIVATE);
			File groupDir = new File(dir,groupName);
			if(!groupDir.exists())
				groupDir.mkdir();
			File file = new File(groupDir,name);
			file.createNewFile();
			fos = new FileOutputStream(file);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] bytes = baos.toByteArray();
			fos.write(bytes);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(fos != null)
				try{
					fos.close();
				}catch(IOException e){
					e.printStackTrace();
				}
		}
	}
	
	public static boolean judgePathExist(Context context,String groupName){
		return false;
	}
	
	public static void judgeFileTime(Context context,String groupName){
		if(context != null){
			// Here groupName is itself the getDir name, not a subdirectory of "recommend"; getDir
			// creates it when absent.
			File dir = context.getDir(groupName, Context.MODE_PRIVATE);
			if(dir.exists()){
				long current = System.currentTimeMillis();
				// 60 * 60 * 2 * 1000 = 7,200,000 ms, which is two hours. The directory goes with
				// all it holds.
				if(current - dir.lastModified() > 60 * 60 * 2 * 1000)
					Utility.deleteFile(dir);
			}
		}
	}
	
	
	/**
	 * decodeStream yields null for undecodable data; the finally catches any exception from close,
	 * including when fis was never opened.
	 */
	public static Bitmap readImageAccessToken(Context context,String groupName,String name){
		Bitmap bm = null;
		if(context != null){
			File dir = context.getDir("recommend", Context.MODE_PRIVATE);
			FileInputStream fis = null;
			try{ 
				fis = new FileInputStream(dir.getPath() + "/" + groupName + "/" +name);
				bm = BitmapFactory.decodeStream(fis);  
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}finally{
				try{fis.close();}catch(Exception e){}
			}
		}
		return bm;
	}
	
	
	
	/**
	 * 清空保存的 Token 对象。
	 * 
	 * @param context
	 *            应用程序上下文环境
	 */
	public static void clear(Context context,String pacName) {
		if(context != null){
			// clear() removes every key in this preferences file, not one token.
			SharedPreferences pref = context.getSharedPreferences(pacName,Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.clear();
			editor.commit();
		}
	}

	
}
