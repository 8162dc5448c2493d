/*
 * Converts display names to their pinyin spelling through the shared CharacterParser and uses "~"
 * in place of null or empty input. The list and single-friend methods store the result on the
 * ChatFriend objects in place.
 */
package com.elnolin.forwatch.utils;

import android.text.TextUtils;

import com.elnolin.forwatch.talk.ChatFriend;

import java.util.List;

public class ChangeToPinYinUtil {


    public static String ChineseChangeToPinYing(String chinese){
       if(TextUtils.isEmpty(chinese))
           return  "~";
        return CharacterParser.getInstance().getSelling(chinese);
    }

    public static String getFristSpelling(String chinese)
    {  if(TextUtils.isEmpty(chinese))
           return  "~";
        return CharacterParser.getInstance().getFristSpelling(chinese);
    }
    public static void changeToPinyinName(List<ChatFriend> listChatfriend){

        // Each friend in the list is updated in place; nothing is returned or reordered.
        for(int i=0;i<listChatfriend.size();i++){
            ChatFriend chatFriend = listChatfriend.get(i);
            String  mName = chatFriend.getShowName();
            String pinYin = ChineseChangeToPinYing(mName);
            chatFriend.setPinYin(pinYin);
        }
    }

    public static void changeToPinyinName(ChatFriend chatFriend){

            String  mName = chatFriend.getShowName();
        if(TextUtils.isEmpty(mName))
            chatFriend.setPinYin("~");
            String pinYin = ChineseChangeToPinYing(mName);
            chatFriend.setPinYin(pinYin);

    }
}
