package com.tallanor.springboard.control;

/**通用组件类标识定义**/
public class TcnDrivesConstant 
{
	public static final int DO_NONE = -1;// 无效数据
	public static final int SUCCESS = 0;// 通用成功
	public static final int FAIL = 1;// 通用失败
		
	public static final int START = 0;// 通用开始
	public static final int END = 1;// 通用结束

	public static final int OPEN = 1;// 通用打开
	public static final int CLOSE = 0;// 通用关闭
	
	public static final int GROUP_SERIPORT_1 = 1;// 串口组--公用串口
	public static final int GROUP_SERIPORT_2 = 2;// 串口组-上下位协议
	public static final int GROUP_SERIPORT_3 = 3;// 串口组-上下位协议
	public static final int GROUP_SERIPORT_4 = 4;// 串口组-上下位协议
	public static final int GROUP_SERIPORT_UPDATE = 100;// 串口组-升级协议
	
	public static final int STATUS_FREE = 1;//空闲状态
	public static final int STATUS_BUSY = 2;//忙状态
	
	public static final int STATUS_HEATING_START = 5;//加热开始
	public static final int STATUS_HEATING_END = 6;//加热结束
	public static final int STATUS_HEATING = 4;//加热中
	public static final int STATUS_INVALID = -1; // 无效的状态
	
	public static final int SHIP_STATUS_INVALID = -1;// 无效的状态
	public static final int SHIP_STATUS_SHIPING = 1;// 出货中状态
	public static final int SHIP_STATUS_SUCCESS = 2;//出货成功状态
	public static final int SHIP_STATUS_FAIL = 3;//出货失败状态
	public static final int STATUS_WAIT_TAKE_GOODS = 3;//等待用户取货
	public static final int STATUS_NO_DATA_RECIVE = 999; // 未收到数据的状态
		
	public static final int SERIAL_PORT_TYPE_MDB = 6;//MDB
	public static final int SERIAL_PORT_TYPE_DROP_SENSOR = 110;//掉货传感器
	
	public static final int PROTOCOL_TYPE_00FF = 1; //协议：00FF协议
	public static final int PROTOCOL_TYPE_0203_BCC = 2; //协议:0203 BCC校验协议
	public static final int PROTOCOL_TYPE_0203_CRC = 3; //协议:0203 CRC校验协议
	
	public static final int BOARD_STAND_BOARD_JS = 52;//自动售货机标准板
	
	public static final int BOARD_ICEB = 100;// 冰淇淋机
	public static final int PROTOCOL_TYPE_NONE = -1; //无效协议
	
}
