/*
 * Describes one fence entry: its id, address, name, the watch and phone user ids it links, a
 * radius and two coordinate strings, all kept as text.
 */
package com.elnolin.forwatch.data;

public class Rail{

	/**
	 * 电子围栏id
	 */
	private String id;
	/**
	 * 电子围栏地址名称
	 */
	private String railAddress;
	/**
	 * 手表id
	 */
	private String watchUserid;
	/**
	 * 手机id
	 */
	private String appUserid;
	
	private String railName;
	
	private String radius;
	
	private String lat;
	
	private String lgp;
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	/**
	 * A null address reads as an empty string, so callers can display it without a null check.
	 */
	public String getRailAddress() {
		return railAddress==null?"":railAddress;
	}

	public void setRailAddress(String railAddress) {
		this.railAddress = railAddress;
	}


	public String getWatchUserid() {
		return watchUserid;
	}

	public void setWatchUserid(String watchUserid) {
		this.watchUserid = watchUserid;
	}

	
	public String getAppUserid() {
		return appUserid;
	}

	public void setAppUserid(String appUserid) {
		this.appUserid = appUserid;
	}

	/**
	 * Uses the same null-to-empty rule as the address.
	 */
	public String getRailName() {
		return railName==null?"":railName;
	}

	public void setRailName(String railName) {
		this.railName = railName;
	}
	
	/**
	 * A radius that was never set reads as "1000"; an empty string is returned unchanged, because
	 * only null triggers the default.
	 */
	public String getRadius() {
		return radius==null?"1000":radius;
	}

	public void setRadius(String radius) {
		this.radius = radius;
	}

	/**
	 * Has no default: unlike the name, address and radius getters, a null value passes through.
	 */
	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLgp() {
		return lgp;
	}

	public void setLgp(String lgp) {
		this.lgp = lgp;
	}
	
	
}
