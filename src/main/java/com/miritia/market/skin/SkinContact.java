/*
 * File names and keys shared by the skin code. ALREADY_FLAG names the marker file whose presence
 * under the skin base path tells SkinFactory that skin resources exist. The other names cover the
 * welcome background, the normal and selected tab icons, and the per-tab text colour files.
 */
package com.miritia.market.skin;

public class SkinContact {
	public static final String ALREADY_FLAG = "already";
	public static final String WELCOME_NAME = "bg_welcome.png";
	public static final String TAB_GAME_NORMAL_NAME = "ic_tab_game.png";
	public static final String TAB_GAME_SELECTED_NAME = "ic_tab_game_selected.png";
	public static final String TAB_APP_NORMAL_NAME = "ic_tab_soft.png";
	public static final String TAB_APP_SELECTED_NAME = "ic_tab_soft_selected.png";
	public static final String TAB_GIFT_NORMAL_NAME = "ic_tab_gift.png";
	public static final String TAB_GIFT_SELECTED_NAME = "ic_tab_gift_selected.png";
	public static final String TAB_HOME_NORMAL_NAME = "ic_tab_home.png";
	public static final String TAB_HOME_SELECTED_NAME = "ic_tab_home_selected.png";
	public static final String TAB_MANAGE_NORMAL_NAME = "ic_tab_manage.png";
	public static String TAB_MANAGE_SELECTED_NAME = "ic_tab_manage_selected.png";

	public static final String TEXTCOLOR_TABGAME_FILENAME = "tab_game_color.txt";
	public static final String TEXTCOLOR_TABAPP_FILENAME = "tab_app_color.txt";
	public static final String TEXTCOLOR_TABGIFT_FILENAME = "tab_gift_color.txt";
	public static final String TEXTCOLOR_TABHOME_FILENAME = "tab_home_color.txt";
	public static final String TEXTCOLOR_TABMANGE_FILENAME = "tab_manage_color.txt";

	/**
	 * The JSON keys SelectorCreator reads from a colour file to get the selected and normal
	 * colours.
	 */
	public static final String STATUS_NORMAL = "STATUS_NORMAL";
	public static final String STATUS_SELECTED = "STATUS_SELECTED";
	public static final String STATUS_PRESS = "STATUS_PRESS";
}
