package com.elnolin.forwatch.talk;

import java.util.Comparator;

/**
 * 表情排序
* 
 */
public class ExpressComparator implements Comparator<ChatDefaultExpression>{

	@Override
	public int compare(ChatDefaultExpression lhs, ChatDefaultExpression rhs) {
	    // Equal ids return -1, so a tie is never reported as 0.
	    return lhs.getExpressId() > rhs.getExpressId()? 1:-1;
	}
}
