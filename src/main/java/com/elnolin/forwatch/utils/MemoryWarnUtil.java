/*
 * Decides whether to warn about low storage before an app is installed or updated. Each show
 * variant takes free space as a decimal string and returns false at once for the literal "NULL".
 * Otherwise it calls the activity's showWarnDialog when space is at most four times the app size
 * and the button type is in that variant's list, then returns whether it warned. The variants
 * differ only in the accepted button types and in the activity or detail class they take.
 * isMemoryEough checks a whole list the other way round, returning true when space suffices.
 */
package com.elnolin.forwatch.utils;

import com.elnolin.forwatch.activity.AppBaseActivity;
import com.elnolin.forwatch.activity.AppBaseFragmentActivity;
import com.elnolin.forwatch.data.AppInfo;
import com.elnolin.forwatch.data.MiGuAppDetail;

import java.util.List;

public class MemoryWarnUtil {
    /**
     * 弹出内存检查对话框 适用于应用市场
     * @param ma appInfo
     * @param a AppBaseActivity
     * @param space space
     */
        public static boolean showWainDialog(AppInfo ma, AppBaseActivity a, String space){
                boolean is_show_fl = false;
                if (space.equals("NULL")){
                    return is_show_fl;
                }
                String button_type = ma.getButtonType();
                // A space string that is neither "NULL" nor a decimal number makes Long.parseLong
                // throw NumberFormatException.
                long avaiable = Long.parseLong(space);
                // Example: an app size of 100 gives a limit of 400, so free space of 400 warns and
                // 401 does not; the 4L literal keeps the product in long arithmetic.
                if (avaiable <= 4L*ma.getAppSize() &&(button_type.equals("winstall")||
                        button_type.equals("wupdate")||button_type.equals("bought")||
                        button_type.equals("free")||button_type.equals("buy")||
                        button_type.equals("month")||button_type.equals("update"))){
                    a.showWarnDialog();
                    is_show_fl = true;
                }
        return is_show_fl;
    }
    
    
    /**
     * 弹出内存检查对话框 适用于应用商店
     * @param ma appInfo
     * @param a AppBaseActivity
     * @param space space
     */
    public static boolean showWainDialog2(AppInfo ma, AppBaseActivity a, String space){
        boolean is_show_fl = false;
        if (space.equals("NULL")){
            return is_show_fl;
        }
        String button_type = ma.getButtonType();
        long avaiable = Long.parseLong(space);
        // Same test as the first variant, but the "update" button type is not in the list.
        if (avaiable <= 4L*ma.getAppSize() &&(button_type.equals("winstall")||
                button_type.equals("wupdate")||button_type.equals("bought")||
                button_type.equals("free")||button_type.equals("buy")||
                button_type.equals("month"))){
            a.showWarnDialog();
            is_show_fl = true;
        }
return is_show_fl;
}
    
    /**
     * 弹出内存检查对话框  与安装、打开按钮一起使用  非启动界面(activity使用)
     * @param ma
     * @param a
     * @param space
     */
    public static boolean mshowWainDialog(AppInfo ma, AppBaseActivity a, String space){
    	boolean is_show_fl = false;
		if (space.equals("NULL")){
			return is_show_fl;
		}
		String button_type = ma.getButtonType();
		long avaiable = Long.parseLong(space);
		// Only the "winstall" and "wupdate" button types can trigger this variant's warning.
		if (avaiable <= 4L*ma.getAppSize() &&(button_type.equals("winstall")||button_type.equals("wupdate"))){
			a.showWarnDialog();
			is_show_fl = true;
		}
    	return is_show_fl;
    }
    
    /**
     * 弹出内存检查对话框  与安装、打开按钮一起使用  非启动界面(FragmentActivity使用)
     * @param ma
     * @param a
     * @param space
     */
    public static boolean mshowWainDialog(AppInfo ma, AppBaseFragmentActivity a, String space){
    	boolean is_show_fl = false;
		if (space.equals("NULL")){
			return is_show_fl;
		}
		String button_type = ma.getButtonType();
		long avaiable = Long.parseLong(space);
		// Same test as the AppBaseActivity overload above, here for fragment activities.
		if (avaiable <= 4L*ma.getAppSize() &&(button_type.equals("winstall")||button_type.equals("wupdate"))){
			a.showWarnDialog();
			is_show_fl = true;
		}
    	
    	return is_show_fl;
    }
    
    /**
     * 弹出内存检查对话框 (FragmentActivity使用)
     * @param ma appInfo
     * @param a AppBaseFragmentActivity
     * @param space space
     */
    public static boolean showWainDialog(AppInfo ma, AppBaseFragmentActivity a, String space){
    	
    	boolean is_show_fl = false;
		if (space.equals("NULL")){
			return is_show_fl;
		}
		String button_type = ma.getButtonType();
		long avaiable = Long.parseLong(space);
		if (avaiable <= 4L*ma.getAppSize() &&(button_type.equals("winstall")||
				button_type.equals("wupdate")||button_type.equals("bought")||
				button_type.equals("free")||button_type.equals("buy")||
				button_type.equals("month")||button_type.equals("update"))){
			a.showWarnDialog();
			is_show_fl = true;
		}
    	return is_show_fl;
    }
    
	/**
	 * 判断内存大小知否足够
	 * @param appList
	 * @param space
	 */
public static boolean isMemoryEough(List<AppInfo> appList,String space){
	
	boolean is_show_fl=true;
	
	// When ZmStringUtil.isEmpty reports the space string empty, the method reports enough space
	// without parsing.
	if(ZmStringUtil.isEmpty(space)){
		
		return is_show_fl;
	}
	
	long	avaiable = Long.parseLong(space);
	
	long sumSize=0;
	
	// Only apps still to be installed or updated ("winstall", "wupdate") add to the total; e.g.
	// sizes 50 and 60 sum to 110.
	for(AppInfo app:appList){
		if(app.getButtonType().equals("winstall")||app.getButtonType().equals("wupdate")){
			
			sumSize+=app.getAppSize();
		}
		
	}
	
	// With a total of 110, 4 × 110 = 440 exceeds 400 free, so the result is false; with 440 free
	// it stays true.
	if(4*sumSize>avaiable){
		is_show_fl=false;
	}
	return is_show_fl;
	
	
}



	/**
	 * 弹出内存检查对话框    适用于咪咕圈圈
	 * @param ma MiGuAppDetail
	 * @param a AppBaseActivity
	 * @param space space
	 */
		public static boolean showWainDialog(MiGuAppDetail ma, AppBaseActivity a, String space){
	            boolean is_show_fl = false;
	            if (space.equals("NULL")){
	                return is_show_fl;
	            }

	            String button_type = ma.getButton_type();
	            long avaiable = Long.parseLong(space);
	            // Unlike the AppInfo variants, this list also accepts "downres", and the type and
	            // size come from the detail class's underscore-named getters.
	            if (avaiable <= 4L*ma.getApp_size() &&(button_type.equals("winstall")||
	                    button_type.equals("wupdate")||button_type.equals("bought")||
	                    button_type.equals("free")||button_type.equals("buy")||
	                    button_type.equals("month")||button_type.equals("update")||
	                    button_type.equals("downres"))){
	                a.showWarnDialog();
	                is_show_fl = true;
	            }
	    return is_show_fl;
	}
	
}
