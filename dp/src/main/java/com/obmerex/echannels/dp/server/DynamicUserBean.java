/*
 * Produces user ids made of User followed by a number from 10654 to 20653, drawn from a Random
 * seeded with the current time.
 */
package com.obmerex.echannels.dp.server;

import java.util.Random;

/**
 * 生成随机的用户id
 */
public class DynamicUserBean {
	
	public static void main(String[] args){
	}
	
	Random random = new Random(System.currentTimeMillis());

	public DynamicUserBean() {
	}

	public String getUserId(String userSecurityInfo) {
		return new StringBuffer("User").append(10654 + random.nextInt(10000))
				.toString();
	}
}
