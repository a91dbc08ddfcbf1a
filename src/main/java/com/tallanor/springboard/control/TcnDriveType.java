/*
 * Int codes for machine types, with -1 meaning no valid type.
 */
package com.tallanor.springboard.control;

/** 通用的串口类型的定义 **/
public class TcnDriveType 
{
	public static final int MACHINE_TYPE_NONE = -1;//无效机器类型
	
	public static final int MACHINE_TYPE_5INCH = 256;//5寸屏机器
	
}
