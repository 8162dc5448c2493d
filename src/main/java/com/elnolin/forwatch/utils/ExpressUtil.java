/*
 * Loads the emoticon mapping from the "express" asset, reading it line by line as UTF-8. ParseData
 * splits each line at commas and puts a character-to-file-name pair into a caller-supplied map.
 * The other helpers resolve a drawable id, or pull the id and text out of markup such as
 * "[Face:ID=3|Text=smile]".
 */
package com.elnolin.forwatch.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpressUtil {

	/***
	  * 按行读取 assets 中的 express 文件，失败时返回 null
	  * */
	 private static List<String> getExpressionFile(Context context){
	  InputStream inputStream = null;
	  try {
		     List<String> expressionList = new ArrayList<String>();
			 inputStream=context.getResources().getAssets().open("express");
		     BufferedReader br = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
		     String line;
		     while (null != (line = br.readLine())) {
		      expressionList.add(line);
		     }
		     return expressionList;
		   } catch (IOException e) {
		   e.printStackTrace();
		   return null;
		  } finally {
		   // Closing in finally releases the asset stream on both the success path and the
		   // IOException path.
		   ZmFileUtil.closeQuietly(inputStream);
		  }
	 }
	/**
	 * 把 express 表情映射表解析为 字符 -> 文件名 的键值对
	 **/

	public static void ParseData(Map<String, String> map,Context context){

		List<String> dt = getExpressionFile(context);
		if (null != dt && dt.size() != 0) {
			for(String strLine :dt){
				// Only the first two comma-separated fields are used, so each line must contain at
				// least one comma.
				String[] strings = strLine.split(",");
				String GifName = strings[1];
				String Character = strings[0];
				if(GifName != null && Character != null)
					map.put(Character, GifName);
			}
		}	
	}

	public static int getGifResIdByCharacter(String name, String character,Context mContext){
		if(character != null)
		{
			// Appends "_g" to the name and looks it up as a drawable; getIdentifier returns 0 when
			// no such resource exists, the same value returned for a null character.
			return mContext.getResources().getIdentifier(name+"_g", "drawable", mContext.getPackageName());	
		}
		return 0;
	}

	public static String getExpressShowName(String content)
	{	String expressString = "Text=";
		int end = content.lastIndexOf(expressString);
		// An index of 0 counts as not found. For "[Face:ID=3|Text=smile]" the text after "Text="
		// is "smile]", and dropping its last character gives "smile".
		if(end > 0){
			content = content.substring(end+expressString.length());
			content = content.substring(0, content.length()-1);
		}else {
			content = null;
		}
		return content;
	}

	public static int parseExpressId(String expressContent){
		String match = "[Face:ID=";
		int end = expressContent.indexOf('|');
		// The id lies between the fixed prefix and the first '|': for "[Face:ID=3|Text=smile]"
		// this is substring(9, 10), "3", parsed to 3.
		String expressID = expressContent.substring(match.length(),end);
		return Integer.parseInt(expressID);
	}
}
