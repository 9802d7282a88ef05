/*
 * Login kinds, each with a fixed type string: system "0", qq "1", sina "2".
 */
package com.jalvotec.fun.open;

/**
 * @Description:登录类型，getType()为account_type的值
 */
public enum LoginType
{
	system("0"), qq("1"), sina("2");
	
	private final String type;
	
	private LoginType(String type)
	{
		this.type = type;
	}
	
	public String getType()
	{
		return type;
	}
}
