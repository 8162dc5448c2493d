/*
 * Orders friends by their pinyin strings, comparing char values one position at a time. The first
 * differing char decides the order; if none differ, the shorter string comes first.
 */
package com.elnolin.forwatch.talk;

import java.util.Comparator;

public class PinyinComparator implements Comparator<ChatFriend>
{
    @Override
    public int compare(ChatFriend o1, ChatFriend o2)
    {
        // 按拼音逐字符比较排序
        int flag = 0;
        // Every friend must have a non-null pinyin set, or length() throws NullPointerException.
        String pinyin1 = o1.getPinYin();
        String pinyin2 = o2.getPinYin();
        
        int minValue =0;
        boolean bDiffrent = false;
        if(pinyin1.length() > pinyin2.length())
        {
            minValue = pinyin2.length();
        }else
        {
            minValue = pinyin1.length();
        }
        // Example: "zhang" against "zhao" differs at index 3, where 'n' < 'o', so the result is
        // -1. Raw char values also put 'Z' (90) before 'a' (97).
        for(int i=0; i<minValue; i++)
        {
            char p1 = pinyin1.charAt(i);
            char p2 = pinyin2.charAt(i);
            if(p1 > p2)
            {
                bDiffrent = true;
                flag = 1;
                break;
            }else if(p1 < p2)
            {
                bDiffrent = true;
                flag = -1;
                break;
            }else
            {
                continue;
            }
        }
        // When one string is a prefix of the other, the longer one sorts after. Equal strings give
        // 0.
        if(!bDiffrent)
        {
            if(pinyin1.length() > pinyin2.length())
            {
                flag =1;
            }else if(pinyin1.length() < pinyin2.length())
            {
                flag = -1;
            }
        }
        return flag;
    }
}
