/*
 * Holds one app catalog entry as raw strings, with getters that turn the numeric and flag fields
 * into typed values on read. Setters store text as given, and parsing happens only in the getters,
 * so malformed numeric text raises NumberFormatException when it is read, not when it is set. Null
 * or empty text reads as zero or false instead. A list of MiGuResInfo entries travels alongside
 * the app fields.
 */
package com.elnolin.forwatch.data;

import android.text.TextUtils;

import com.elnolin.forwatch.utils.ZmStringUtil;

import java.util.ArrayList;

public class MiGuAppInfo extends BaseModel {

	private String app_id;

	private String app_name;

	private String icon_url;

	private String version;

	private String download_count;

	private String mark;

	private String app_size;

	private String charge;

	private String fee;

	private String month_deadline;

	private String near_deadline;

	private String type;

	private String pkg_url;

	private String respath;

	private ArrayList<MiGuResInfo> miguurl;

	public String getApp_id() {
		return app_id;
	}
	
	/**
	 * Derives an int id from the string id's hashCode, so equal ids always give equal values; a
	 * null or empty id gives 0.
	 */
	public int getId() {
		return !TextUtils.isEmpty(app_id) ? app_id.hashCode() : 0;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Parses the stored text on every call: null or empty gives 0L, "250" gives 250L, and text
	 * such as "1.5" throws NumberFormatException.
	 */
	public long getDownload_count() {
		return ZmStringUtil.isEmpty(download_count) ? 0L : Long.valueOf(download_count);
	}

	public void setDownload_count(String download_count) {
		this.download_count = download_count;
	}

	/**
	 * Null or empty reads as 0; otherwise the text is parsed with Float.valueOf, so "4.5" gives
	 * 4.5f.
	 */
	public float getMark() {
		return !TextUtils.isEmpty(mark) ? Float.valueOf(mark) : 0;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	/**
	 * Uses the same empty-to-zero rule as the download count, parsed as a long.
	 */
	public long getApp_size() {
		return !TextUtils.isEmpty(app_size) ? Long.valueOf(app_size) : 0;
	}

	public void setApp_size(String app_size) {
		this.app_size = app_size;
	}

	public String getCharge() {
		return charge;
	}

	public void setCharge(String charge) {
		this.charge = charge;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getMonth_deadline() {
		return month_deadline;
	}

	public void setMonth_deadline(String month_deadline) {
		this.month_deadline = month_deadline;
	}

	public String getNear_deadline() {
		return near_deadline;
	}

	public void setNear_deadline(String near_deadline) {
		this.near_deadline = near_deadline;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPkg_url() {
		return pkg_url;
	}

	public void setPkg_url(String pkg_url) {
		this.pkg_url = pkg_url;
	}

	public String getRespath() {
		return respath;
	}

	public void setRespath(String respath) {
		this.respath = respath;
	}

	public ArrayList<MiGuResInfo> getMiguurl() {
		return miguurl;
	}

	public void setMiguurl(ArrayList<MiGuResInfo> miguurl) {
		this.miguurl = miguurl;
	}

	/**
	 * True only when the text is exactly "1"; null, empty or any other text gives false.
	 */
	public boolean isNearDeadline() {
		return ZmStringUtil.isEmpty(near_deadline) ? false : "1".equals(near_deadline);
	}

}
