/*
 * Orders entries by getChatTime in descending order, so the latest conversation comes first; equal
 * times compare as 0.
 */
package com.elnolin.forwatch.talk;

import java.util.Comparator;

/**
 * 首页消息列表对话按照对话时间排序
 * 
 */
public class HistoryMesComparator implements Comparator<ChatFriend>{

    @Override
    public int compare(ChatFriend f1, ChatFriend f2) {
        long time1 = f1.getChatTime();
        long time2 = f2.getChatTime();
        if(time1 >time2){
            return -1;
        }else if(time1 < time2){
            return 1;
        }else{
            return 0;
        }
    }

    


}
