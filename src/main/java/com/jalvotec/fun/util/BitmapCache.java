/*
 * Serves Volley's image cache from a memory LRU keyed by the last path segment of each URL, and
 * falls back to files through a shared FileUtils. A miss in memory loads the file and promotes it
 * into memory, and each put also writes the file if it is missing. getInstance must supply
 * FileUtils before the first get or put, and only the first non-null FileUtils passed is kept.
 */
package com.jalvotec.fun.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.io.IOException;

public class BitmapCache implements ImageLoader.ImageCache{
	
	private static BitmapCache cache = new BitmapCache();
	
	private static FileUtils fileUtils;
	
	public LruCache<String, Bitmap> getmCache() {
		return mCache;
	}

	private LruCache<String,Bitmap> mCache;
	
	private BitmapCache(){
		// Units are kilobytes throughout: a 64 MB heap gives 65536, so the cache holds 16384 KB.
		int maxMemory  = (int)(Runtime.getRuntime().maxMemory() / 1024);
		
		int cacheSize = maxMemory /4 ;
		
		mCache = new LruCache<String,Bitmap>(cacheSize){
			
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Measures each bitmap in KB to match the limit; a 1000×500 ARGB bitmap is
				// 4000×500/1024 = 1953.
				return value.getRowBytes() * value.getHeight() /1024;
			}
			
			
		};
		
	}
	
	@Override
	public Bitmap getBitmap(String url) {
		int pos = url.lastIndexOf("/");
		String fileName="";
		if(pos != -1){
			fileName = url.substring(pos+1);
			Bitmap b = mCache.get(fileName);
			if(b == null){
				b = fileUtils.getBitmap(fileName);
				//从文件读取到的图片放入内存缓存
				if(b != null){
					mCache.put(fileName, b);
				}
			}
		}
		return mCache.get(fileName);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		int pos = url.lastIndexOf("/");
		if(pos != -1){
			String fileName = url.substring(pos+1);
			// Goes through getBitmap, so a bitmap already stored as a file is loaded into memory
			// instead of the new one.
			if(getBitmap(url) == null){
				mCache.put(fileName, bitmap);
			}
			//不在文件缓存中的图片同时保存到文件
			if(!fileUtils.isFileExists(fileName)){
				try {
					fileUtils.savaBitmap(fileName, bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static BitmapCache getInstance(FileUtils file){
		if(fileUtils == null){
			fileUtils = file;
		}
		return cache;
	}
	
	public String getCacheSize(){
		String cacheSize = "0";
		
		if(mCache!=null){
			float size = mCache.size();
			
			if(size > 1024){
				// Converts KB to MB with one decimal: 2560 gives round(25.0)/10 = 2.5, shown as
				// "2.5m".
				size = Math.round(size / 1024 * 10) / 10f;
				cacheSize = size+"m";
			}else{
				size = Math.round(size * 10) / 10f;
				cacheSize = size+"k";
			}
			
		}
		
		return cacheSize;
	}
	
	public void cleanCache(){
		mCache.evictAll();
	}
	
}
