package com.evletix.sdk;

/**
 * Plain holder for one payment request. Every field stays null until it is set, and no setter
 * checks its value. In EvletixSDK.doPayment, payTip becomes the dialog's item line, amount becomes
 * the price line, and orderid becomes the trace number passed to each pay channel.
 */
public class PaymentInfo {
	private String amount;
	private String expand;
	private String notify;
	private String faster;
	private String payTip;
	private String attachInfo;
	private String mMZPayConfID;
	private String mFeeid;
	private String confirmTip;
	private String feename;
	private String orderid;
	
	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	
	public String getExpand() {
		return expand;
	}

	public void setExpand(String expand) {
		this.expand = expand;
	}

	public String getNotify() {
		return notify;
	}

	public void setNotify(String notify) {
		this.notify = notify;
	}

	public String getFaster() {
		return faster;
	}

	public void setFaster(String faster) {
		this.faster = faster;
	}

	public String getPayTip() {
		return payTip;
	}

	public void setPayTip(String payTip) {
		this.payTip = payTip;
	}

	public String getAttachInfo() {
		return attachInfo;
	}

	public void setAttachInfo(String attachInfo) {
		this.attachInfo = attachInfo;
	}

	public void setMZPayConfID(String mzpayConfID){
		this.mMZPayConfID=mzpayConfID;
	}
	public String getMZPayConfID(){
		return mMZPayConfID;
	}
	
	public void setFeeid(String feeid){
		this.mFeeid=feeid;
	}
	
	public String getFeeid(){
		return mFeeid;
	}
	
	public void setConfirmTip(String confirm){
		this.confirmTip=confirm;
	}
	public String getConfirmTip(){
		return confirmTip;
	}

	public void setFeeName(String name){
		this.feename = name;
	}
	
	public String getFeeName(){
		return feename;
	}

	
	public String getOrderid() {
		return orderid;
	}

	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}


}
