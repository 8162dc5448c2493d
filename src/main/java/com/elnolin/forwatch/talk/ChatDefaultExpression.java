/*
 * Holds one chat expression: its character code, a file base name and whether it is a default or a
 * downloaded one. Default expressions resolve to drawable resources named from the base name, and
 * the id comes from parsing the character through ExpressUtil.
 */
package com.elnolin.forwatch.talk;

import android.content.Context;

import com.elnolin.forwatch.FWApplication;
import com.elnolin.forwatch.utils.ExpressUtil;

public class ChatDefaultExpression {

    private Context mContext = null;

    public static final int EXPRESS_TYPE_DEFAULT = 0;// 默认表情
    public static final int EXPRESS_TYPE_DOWNLOAD = 1;// 下载表情

    private String mCharacter = null;
    private String mFilename = null;

    private int mType = EXPRESS_TYPE_DEFAULT;

    public ChatDefaultExpression() {
        mContext = FWApplication.getContext();
    }
    
    /**
     * Only a default expression with a character set is resolved, to the drawable named base name
     * plus "_p", e.g. "smile" gives "smile_p"; every other case returns 0, as does getIdentifier
     * for a missing name.
     */
    public int getPngResId() {
        if (mType == EXPRESS_TYPE_DEFAULT && mCharacter != null) {
            return mContext.getResources().getIdentifier(mFilename + "_p",
                    "drawable", mContext.getPackageName());
        } else {
            return 0;
        }

    }
    
    /**
     * Same lookup with the "_g" suffix.
     */
    public int getGifResId() {
        if (mType == EXPRESS_TYPE_DEFAULT && mCharacter != null) {
            return mContext.getResources().getIdentifier(mFilename + "_g",
                    "drawable", mContext.getPackageName());
        } else {
            return 0;
        }
    }

    public String getExpressPath() {
        return mFilename;
    }
    
    public void setExpressPath(String name) {
        mFilename = name;
    }
    
    public void setExpressCharacter(String character) {
        mCharacter = character;
    }
    
    public String getExpressCharacter() {
        return mCharacter;
    }

    public int getExpressId() {
        return ExpressUtil.parseExpressId(mCharacter);
    }
}
