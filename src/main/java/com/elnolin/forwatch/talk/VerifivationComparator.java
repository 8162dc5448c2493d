/*
 * Orders verification records by message id from highest to lowest; equal ids compare as 0, so
 * sorting a list puts the highest id first.
 */
package com.elnolin.forwatch.talk;

import java.util.Comparator;

/**
 * 验证消息排序，按照消息id的-从大到小
 * 
 */
public class VerifivationComparator implements Comparator<FriendVerification>{

    @Override
    public int compare(FriendVerification f1, FriendVerification f2) {
        
        int ret = 0;
        if (f1.getMsgId() > f2.getMsgId())
            ret = -1;
        else if (f1.getMsgId() < f2.getMsgId())
            ret = 1;
        
        return ret;
    }

}
