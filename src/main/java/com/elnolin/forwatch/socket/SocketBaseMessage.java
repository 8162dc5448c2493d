/*
 * Builds a text message whose 16-character title holds four 4-character fields: a marker, the
 * length, the trade code and the version. Each number or string is right-aligned in its field with
 * NUL padding, and a value longer than 4 characters is ignored, leaving the field unchanged.
 * complete() joins the title with mContent.
 */
package com.elnolin.forwatch.socket;

	public class SocketBaseMessage {
		
		protected char[] mMessageTitle = null; 
		protected String mContent = null;
		public SocketBaseMessage(){
			mMessageTitle = new char[16];
			for(int i = 0; i < 10; i++){
				switch(i){
					case 0:
						mMessageTitle[i] = 'Z';
						break;
					case 1:
						mMessageTitle[i] = 'P';
						break;
					case 2:
					case 3:
						mMessageTitle[i] = 'T';
						break;
					default:
						mMessageTitle[i] = 0;
				}	
			}
			setVersion("1.00");
	    }
		
		public byte[] complete(){
		    // Encodes with the platform default charset; if mContent is still null, string
		    // concatenation appends the text null.
		    return (String.valueOf(mMessageTitle) + mContent).getBytes();
		}
		
		public void setMessageLength(int i){
			String strLength = Integer.toString(i);
			int nLength = strLength.length();
			if(nLength > 4 || nLength <= 0)
				return;
			// For example, setMessageLength(25) gives "25" with nLength 2, so characters 4 and 5
			// become NUL and characters 6 and 7 become '2' and '5'.
			for(int j = 4, k = 0; j < 8; j++){
				if(8 - nLength > j){
					mMessageTitle[j] = 0;
				}
				else{
					mMessageTitle[j] = strLength.charAt(k++);
				}
			}
		}
		
		public void setTradeCode(int i){
			String strCode = Integer.toString(i);
			int nLength = strCode.length();
			if(nLength > 4 || nLength <= 0)
				return;
			for(int j = 8, k = 0; j < 12; j++){
				if(12 - nLength > j){
					mMessageTitle[j] = 0;
				}
				else{
					mMessageTitle[j] = strCode.charAt(k++);
				}
			}
		}
		
		public void setVersion(String cVersion){
			int nLength = cVersion.length();
			// The constructor's "1.00" fills characters 12 to 15 with no padding.
			if(nLength > 4 || nLength <= 0)  //版本号长度不能超过4
				return;
			for(int j = 12, k = 0; j < 16; j++){
				if(16 - nLength > j){
					mMessageTitle[j] = 0;
				}
				else{
					mMessageTitle[j] = cVersion.charAt(k++);
				}
			}
			
		}
		
	}
