/*
 * Sorts default expressions by id in ascending order, so smaller ids come first.
 */
package com.elnolin.forwatch.talk;

import java.util.Comparator;

/**
 * 表情排序
* 
 */
public class ExpressComparator implements Comparator<ChatDefaultExpression>{

	@Override
	public int compare(ChatDefaultExpression lhs, ChatDefaultExpression rhs) {
	    // Equal ids return 0.
	    return lhs.getExpressId() > rhs.getExpressId()? 1 : (lhs.getExpressId() < rhs.getExpressId()? -1 : 0);
	}
}
