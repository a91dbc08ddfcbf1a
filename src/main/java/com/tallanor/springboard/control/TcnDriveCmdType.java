/*
 * Gives each serial-port command a fixed int code as a public static final constant, so callers
 * can pass, store and compare commands by value. The class has no state and no methods. Every
 * member is a compile-time constant, which Java copies into the code that reads it, so changing a
 * value means recompiling its users. Codes are grouped by topic rather than sorted, and all values
 * here are distinct, which matters if they serve as case labels in one switch.
 */
package com.tallanor.springboard.control;

/**
 * 通用串口相关，通用命令类型定义<br>
 * 
 * */
public class TcnDriveCmdType 
{
	/**
	 * The only negative code in the class, so it stays apart from every real command value.
	 */
	public static final int CMD_INVALID = -1;//无效命令
		
	/**
	 * Codes 0 to 43 form the low range, and 5, 15, 17 to 19, 32 to 34 and 36 to 39 are unused in
	 * it.
	 */
	public static final int CMD_QUERY_SLOTNO_EXISTS = 0;// 查询货道是否存在
	public static final int CMD_REQ_QUERY_SLOTNO_EXISTS = 1;// 请求查询货道是否存在	
	public static final int CMD_SELF_CHECK = 2;// 请求查选机器自检信息
	public static final int CMD_RESET = 3;// 重启驱动板
	public static final int CMD_SHIP = 4;// 出货命令
	public static final int CMD_TEST_MODE = 6;// 测试命令
	public static final int CMD_SET_SLOTNO_SPRING = 7;// 设置货道为弹簧货道
	public static final int CMD_SET_SLOTNO_BELTS = 8;// 设置货道为皮带货道
	public static final int CMD_SET_SLOTNO_ALL_SPRING = 9;// 设置所有货道为弹簧货道
	public static final int CMD_SET_SLOTNO_ALL_BELT = 10;// 设置所有货道为皮带货道
	public static final int CMD_SET_SLOTNO_SINGLE = 11;// 设置为单货道
	public static final int CMD_SET_SLOTNO_DOUBLE = 12;// 设置为双货道
	public static final int CMD_SET_SLOTNO_ALL_SINGLE = 13;// 设置全部货道为单货道
	public static final int CMD_SELECT_SLOTNO = 14;// 选货
	public static final int CMD_SHIP_TEST = 16;// 测试出货
	public static final int CMD_SET_TEMP_CONTROL = 20;// 设置温控器工作模式
	public static final int CMD_SET_COOL = 21;// 设置制冷温度
	public static final int CMD_SET_HEAT = 22;// 设置加热温度
	public static final int CMD_SET_TEMP = 23;// 设置温度
	public static final int CMD_SET_GLASS_HEAT_OPEN = 24;// 打开玻璃加热
	public static final int CMD_SET_GLASS_HEAT_CLOSE = 25;// 关闭玻璃加热
	public static final int CMD_READ_CURRENT_TEMP = 26;// 读取当前温度
	public static final int CMD_SET_LIGHT_OPEN = 27;// 打开灯光
	public static final int CMD_SET_LIGHT_CLOSE = 28;// 关闭灯光
	public static final int CMD_SET_BUZZER_OPEN = 29;// 打开蜂鸣
	public static final int CMD_SET_BUZZER_CLOSE = 30;// 关闭蜂鸣
	public static final int CMD_READ_DOOR_STATUS = 31;// 读取门禁状态
	public static final int CMD_CLOSE_COOL_HEAT = 35;// 关闭制冷加热
	/**
	 * Codes 40 and 42 carry the same description, as do 120, 2576 and 5215 below; they are
	 * different commands and must be told apart by constant name, not by comment.
	 */
	public static final int CMD_QUERY_TO_SHIP_STEP = 40;// 查询出货状态
	public static final int CMD_SHIP_STEP = 41;// 出货并查询状态	
	public static final int CMD_QUERY_TO_SHIP_STEP1 = 42;// 查询出货状态
	public static final int CMD_SHIP_STEP1 = 43;// 出货命令

	/**
	 * 120 and 121 pair a ship-status query with its test form, as 5215 and 5216 do further down.
	 */
	public static final int CMD_QUERY_TO_SHIP = 120;// 查询出货状态
	public static final int CMD_QUERY_TO_SHIP_TEST = 121;// 查询测试出货状态
	
	/**
	 * This 25xx block is not in numeric order: 2511 follows 2514, and 2505 to 2508 come last, so
	 * scan the whole block before reusing a number.
	 */
	public static final int CMD_SET_PARAMETERS = 2512;// 设置参数	
	public static final int CMD_QUERY_WORK_STATUS = 2513;// 查询温控器工作状态
	public static final int CMD_SET_ID = 2514;// 设置ID
	public static final int CMD_QUERY_PARAMETERS = 2511;// 查询参数	
	public static final int CMD_READ_CURRENT_TEMP_LOOP = 2520;// 循环读取温度
	public static final int CMD_DETECT_SHIP_TO_SELECT = 2531;// 到位并重新出货
	public static final int CMD_CLEAN_FAULTS = 2519;// 清除故障
	public static final int CMD_DOOR_HAVE_GOODS = 2518;// 隐藏门打开，有出货
	/**
	 * 2516 and 2506 share the same looping real-time-status description yet are separate codes.
	 */
	public static final int CMD_READ_REAL_STATUS_LOOP = 2516;// 循环查询实时状态
	public static final int CMD_QUERY_STATUS = 2505;// 查询实时状态
	public static final int CMD_QUERY_STATUS_TODO = 2506;// 循环查询实时状态
	public static final int CMD_QUERY_STATUS_HEART = 2508;// 循环查询心跳状态	
	
	public static final int CMD_QUERY_STATUS_LOOP = 2580;// 循环查询状态
	public static final int CMD_QUERY_STATUS_INIT = 2595;// 初始化循环查询状态
	public static final int CMD_INITED = 2590;// 初始化成功
	public static final int CMD_QUERY_SLOTNO_GOODS_STATUS = 2598;// 查询货道状态
	
	/**
	 * The one-shot ship status queries use 5215 and 5216, while their looping forms use 2572 and
	 * 2573, so these pairs are not adjacent in value.
	 */
	public static final int CMD_QUERY_SHIP_STATUS_TEST = 5216;// 查询出货测试状态
	public static final int CMD_QUERY_SHIP_STATUS = 5215;// 查询出货状态
	public static final int CMD_QUERY_SHIP_STATUS_LOOP = 2572;// 循环查询出货状态
	public static final int CMD_QUERY_SHIP_TEST_STATUS_LOOP = 2573;// 循环查询出货测试状态
	
	/**
	 * Written in hex, 0x60 to 0x64 are 96 to 100, so CMD_ACTION_DO ends just below
	 * CMD_QUERY_MACHINE_INFO at 101.
	 */
	public static final int CMD_ACTION_DO_HEX_DATA = 0x60;// 动作:协议信息处理
	public static final int CMD_ACTION_DO_DATA_2N = 0x61;// 动作:协议信息处理
	public static final int CMD_ACTION_DO_DATA_3N = 0x62;// 动作:协议信息处理
	public static final int CMD_ACTION_DO_DATA_4N = 0x63;// 动作:协议信息处理
	public static final int CMD_ACTION_DO = 0x64;// 动作:协议信息处理
	/**
	 * 110 is written in decimal between the hex action codes.
	 */
	public static final int CMD_ACTION_DO_TO_SHIP = 110;// 动作:出货
	/**
	 * 0x70 to 0x72 are 112 to 114, and these three step codes have no description.
	 */
	public static final int CMD_ACTION_DO_STEP1 = 0x70;
	public static final int CMD_ACTION_DO_STEP2 = 0x71;
	public static final int CMD_ACTION_DO_STEP3 = 0x72;
		
	/**
	 * 2574 to 2579 come in adjacent pairs, each one-shot query followed by its looping form one
	 * higher: action, to-ship and to-step status.
	 */
	public static final int CMD_QUERY_ACTION_STATUS = 2574;// 查询动作状态
	
	public static final int CMD_QUERY_ACTION_STATUS_LOOP = 2575;// 循环查询动作状态
	public static final int CMD_QUERY_ACTION_STATUS_TO_SHIP = 2576;// 查询出货状态
	
	public static final int CMD_QUERY_ACTION_STATUS_TO_SHIP_LOOP = 2577;// 循环查询出货状态
	public static final int CMD_QUERY_ACTION_STATUS_TO_STEP = 2578;// 查询阶段状态
	
	public static final int CMD_QUERY_ACTION_STATUS_TO_STEP_LOOP = 2579;// 循环查询阶段状态	
	
	/**
	 * The payout amount query is 151, one above the payout command 150, while its status polling
	 * uses the distant 5300.
	 */
	public static final int CMD_QUERY_PAYOUT_AMOUNT = 151;// 查询找零金额
	public static final int CMD_QUERY_PAYOUT_STATUS_LOOP = 5300;// 查询出币状态
	/**
	 * 250 shares its description with 2513 above, but both remain separate codes.
	 */
	public static final int CMD_QUERY_TEMPERATURE_CONTROL_WORKING_STATE = 250;// 查询温控器工作状态
	
	
	/**
	 * 0xFB to 0xFF are 251 to 255, which fills the gap between 250 above and CMD_QUERY_VER at 256.
	 */
	public static final int CMD_QUERY_LED_STRIP_STATUS = 0xFB;// 查询LED灯带状态
	public static final int CMD_QUERY_GLHS_STATUS = 0xFC;// 查询玻璃加热状态
	public static final int CMD_QUERY_RLS_STATUS = 0xFD;// 查询缺货灯状态
	public static final int CMD_QUERY_SLIS_STATUS = 0xFE;// 查询灯光状态
	public static final int CMD_QUERY_MDBS_STATUS = 0xFF;// 查询mdbs状态
	public static final int CMD_QUERY_VER = 256;// 查询版本号
	/**
	 * Door status also has codes 31 and 221, so choose by constant name.
	 */
	public static final int CMD_CABINET_STATUS_DOOR = 2708;// 查询门状态
	public static final int CMD_CABINET_FALLING_LOCK = 2709;// 查询电子锁状态
	
	/**
	 * 2700 to 2705 run in two triples, open then close, each as notify, query once, then query in
	 * a loop.
	 */
	public static final int CMD_CABINET_SHIP_OPEN = 2700;// 通知开门出货
	public static final int CMD_CABINET_SHIP_OPEN_QUERY = 2701;// 查询开门出货状态
	public static final int CMD_CABINET_SHIP_OPEN_QUERY_LOOP = 2702;// 循环查询开门出货状态
	
	public static final int CMD_CABINET_SHIP_CLOSE = 2703;// 通知关门出货	
	public static final int CMD_CABINET_SHIP_CLOSE_QUERY = 2704;// 查询关门出货状态
	public static final int CMD_CABINET_SHIP_CLOSE_QUERY_LOOP = 2705;// 循环查询关门出货状态	
	/**
	 * From here the 1xx and 2xx codes are listed by function, not by value: 160 comes after 165,
	 * and 150 after 170.
	 */
	public static final int CMD_SHOW_PAGE = 162;// 显示页面
	public static final int CMD_SHOW_TITLE_CONCENT = 163;// 显示标题
	public static final int CMD_SHOW_TIPS_CONCENT = 164;// 显示提示
	public static final int CMD_SHOW_TIME = 165;// 显示时间
	public static final int CMD_CONTENT = 160;// 出货提示/广告
	public static final int CMD_RECIVE_COIN_MONEY = 180;// 接收硬币
	public static final int CMD_RECIVE_PAPER_MONEY = 181;//接收纸币
	public static final int CMD_QUERY_SWIPE_STATUS = 182;// 查询刷卡状态
	public static final int CMD_UPDATE_SOFT = 170;// 升级软件通知
	public static final int CMD_PAYOUT_AMOUNT = 150;// 找零
	public static final int CMD_CARD_SWIPED = 185;// 刷卡支付
	public static final int CMD_CARD_CONSUMED_SUCCESS = 186;// 刷卡支付完成，成功
	public static final int CMD_CARD_CONSUMED_FAIL = 187;// 刷卡支付完成，失败
	public static final int CMD_QUERY_CARD_PAYMENT_RESULT = 188;// 查询刷卡结果
	public static final int CMD_START_CARD_PAY = 189;// 开始刷卡
	public static final int CMD_CANCEL_CARD_PAY = 190;// 取消支付
	public static final int CMD_CARD_CONSUMEDING = 191;// 刷卡中
	public static final int CMD_UPLOAD_MDB_CARD_PAY = 195;// 上传MDB卡支付中
	public static final int CMD_UPLOAD_MDB_CASH_PAY = 196;// 上传MDB现金支付
	public static final int CMD_CARD_CONSUMED_RETRY = 197;// 刷卡重试
	/**
	 * Key queries are listed as 208, 209, 210, then down to 205, and 200 for number keys comes
	 * later.
	 */
	public static final int CMD_QUERY_KEY_NUMBER_ALL = 208;// 按钮按下
	public static final int CMD_QUERY_KEY_PICKUP_GOODS = 209;// 查询取货按钮是否按下
	public static final int CMD_QUERY_KEY_REFUND = 210;// 查询退币按钮是否按下
	public static final int CMD_QUERY_KEY_BACK = 207;// 查询返回按钮是否按下
	public static final int CMD_QUERY_KEY_CANCEL = 206;// 查询取消按钮是否按下
	public static final int CMD_QUERY_KEY_ENTER = 205;// 查询确认按钮是否按下
	public static final int CMD_QUERY_ERR_AND_PARAM_INFO = 102;// 查询错误及参数信息
	public static final int CMD_QUERY_MACHINE_INFO = 101;// 查询机器信息
	public static final int CMD_QUERY_MACHINE_INFO_DELAY = 105;// 延时查询机器信息
	public static final int CMD_QUERY_KEY_NUMBER = 200;// 数字按钮查询
	/**
	 * 220 to 226 form one contiguous run, though they are listed as 222, 221, 220, then 223 to
	 * 226.
	 */
	public static final int CMD_QUERY_CABINET_TEMPERATURE = 222;// 读取机柜温度
	public static final int CMD_QUERY_MACHINE_DOOR = 221;// 读取门状态
	public static final int CMD_QUERY_MECHANICAL_REFUND = 220;// 查询回币
	public static final int CMD_QUERY_OUTSIDE_CABINET_TEMPERATURE = 223;//读取环境温度
	public static final int CMD_QUERY_COMPRESSOR = 224;// 读取压缩机状态
	public static final int CMD_QUERY_CONDENSER = 225;// 读取冷凝器温度	
	public static final int CMD_QUERY_EVAPORATOR = 226;// 读取蒸发器温度
		
	public static final int CMD_BOARD_RESET = 3000;// 驱动板复位
	public static final int CMD_BUSY = 6000;// 忙	
	public static final int CMD_IS_REPAIR_STATE = 6001;// 	维修状态
	
	public static final int CMD_TO_DO = 5800;// 待处理命令
	public static final int CMD_CHECK_RESEND = 5802;// 检查重发
	
	public static final int CMD_CHECK_SERIPORT = 5687;// 检测串口
	
	/**
	 * 5682 to 5686 are consecutive, and 5687 at CMD_CHECK_SERIPORT directly precedes them in the
	 * listing; 5682 and 5684 share the same request-update description.
	 */
	public static final int CMD_REQ_DO_UPDATA = 5682;// 请求更新
	
	public static final int CMD_REQ_NO_FILE = 5683;// 请求没文件
	
	public static final int CMD_REQ_UPDATA = 5684;// 请求更新
	
	public static final int CMD_UPDATA_DATA = 5685;// 更新数据

	public static final int CMD_UPDATA_END = 5686;// 更新数据,结束

	/**
	 * 260 is the highest code below 1000, just above CMD_QUERY_VER at 256.
	 */
	public static final int CMD_SNED_TO_UI_STRING = 260;//发送到界面显示的
	
}
