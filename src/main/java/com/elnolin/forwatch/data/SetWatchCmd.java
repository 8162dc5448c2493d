/*
 * Response holder that lists, for each app id, a button type string.
 */
package com.elnolin.forwatch.data;

import java.util.ArrayList;

public class SetWatchCmd extends Common {
	/**
	 * Plain public-field pair with no accessors or checks; both values stay as text.
	 */
	public static class AppButtonTypeModel {
		public String app_id;
		public String button_type;
	}
	
	private ArrayList<AppButtonTypeModel> buttons;
	
	public ArrayList<AppButtonTypeModel> getButtons() {
		return buttons;
	}
	
	public void setButtons(ArrayList<AppButtonTypeModel> buttons) {
		this.buttons = buttons;
	}
}
