/*
 * Builds Android selectors from skin files on disk. One helper makes a text ColorStateList from a
 * small JSON colour file, and another makes a StateListDrawable from two image paths. The static
 * helpers fall back quietly, returning the caller's default colours or a null drawable when a file
 * is missing.
 */
package com.miritia.market.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class SelectorCreator {

	private static SelectorCreator creator;

	private SelectorCreator() {
		super();
	}

	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static SelectorCreator getInstance() {
		if (creator == null) {
			creator = new SelectorCreator();
		}
		return creator;
	}

	/**
	 * 创建文字selector
	 * 
	 * @param filePathString
	 * @param defaul
	 * @return
	 */
	public static ColorStateList createTextSelecColorSelector(
			String filePathString, ColorStateList defaul) {
		// The file must hold JSON with STATUS_SELECTED and STATUS_NORMAL colours that
		// Color.parseColor accepts, such as
		// {"STATUS_SELECTED":"#FF6600","STATUS_NORMAL":"#333333"}; any failure returns defaul
		// unchanged.
		String result = "";
		ColorStateList colorList = defaul;
		StringBuilder sb = new StringBuilder();
		try {
			File file = new File(filePathString);
			InputStream in = new FileInputStream(file);
			int tempbyte;
			// Each byte becomes one char, which keeps ASCII colour strings intact.
			while ((tempbyte = in.read()) != -1) {
				sb.append((char) tempbyte);
			}
			in.close();
			result = sb.toString();
			JSONObject tab_default = new JSONObject(result);
			int selectedColor = Color.parseColor(tab_default.get(
					SkinContact.STATUS_SELECTED).toString());
			int normalColor = Color.parseColor(tab_default.get(
					SkinContact.STATUS_NORMAL).toString());

			int[] colors = new int[] { selectedColor, normalColor };
			int[][] states = new int[2][];
			// ColorStateList uses the first state set that matches, so the selected-and-enabled
			// entry must come before the empty set, which matches every state. A selected but
			// disabled view therefore gets normalColor.
			states[0] = new int[] { android.R.attr.state_selected,
					android.R.attr.state_enabled };
			states[1] = new int[] {};
			colorList = new ColorStateList(states, colors);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return colorList;
	}

	/**
	 * 创建StateListDrawable
	 * 
	 * @param context
	 * @param normalpath
	 * @param selectedpath
	 * @return
	 */
	public static StateListDrawable createSelectSelectorDrawable(Context context,
			String normalpath, String selectedpath) {
		StateListDrawable bg = new StateListDrawable();
		// Selected goes before the empty catch-all state, because a StateListDrawable picks the
		// first match.
		bg.addState(new int[] { android.R.attr.state_selected },
				getDrawableFormFile(context, selectedpath));
		bg.addState(new int[] {}, getDrawableFormFile(context, normalpath));
		return bg;

	}

	/**
	 * 判断对应path地址是否存在对应的图片
	 * 
	 * @param context
	 * @param pathName
	 * @return
	 */
	public static Drawable getDrawableFormFile(Context context,
			String pathName) {
		Drawable drawable = null;
		// Returns null for a null or empty path or a missing file.
		boolean exist = !TextUtils.isEmpty(pathName) && new File(pathName).exists();
		if (!TextUtils.isEmpty(pathName) && exist) {
			drawable = new BitmapDrawable(
					context.getResources(),
					BitmapFactory.decodeFile(pathName));
		}
		return drawable;
	}

	/**
	 * 获取颜色值
	 * 
	 * @param filePathString
	 * @return
	 */
	private String getColorValue(String filePathString) {
		// Returns whatever was read before an error, so a missing file yields an empty string.
		StringBuilder sb = new StringBuilder();
		try {
			File file = new File(filePathString);
			InputStream in = new FileInputStream(file);
			int tempbyte;
			while ((tempbyte = in.read()) != -1) {
				sb.append((char) tempbyte);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();

	}
}
