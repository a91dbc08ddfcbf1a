/*
 * Drives vending boards over up to four serial groups: it builds six-byte command frames, hands
 * them to a SerialWriteThread, and decodes the five-byte hex replies that arrive through
 * protocolAnalyse. A sender either writes at once, recording the awaited reply type in m_iCmdType
 * and the request in the shared m_CurrentMsgToSend, or, when the writer is busy, wraps the request
 * in a MsgToSend and posts it to the receive handler as message 15, where dispatchCmd retries it
 * every 50 ms until its count or time limit runs out. Replies are located by board group and
 * checked by checksum, then routed by the saved command type in analyseCommand, which releases the
 * writer's busy flag and reports results as handler messages. A ship runs as a slot query (33), an
 * optional check poll (34) and then the ship frame (4); setting a temperature chains 43/44 to 20
 * and then 21/22 through m_iSetTempCmdType.
 */
package com.tallanor.springboard.drive;

import android.os.Handler;
import android.os.Message;

import com.tallanor.springboard.ByteUtils;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.log.LogUtil;

public class DriveControl {
	/**
	 * True while an address scan started by sendQueryCmd or reqSlotNoInfo is walking the
	 * addresses; handleQueryReply clears it after address 60, and the temperature and door timers
	 * send nothing while it is set.
	 */
	private volatile boolean m_isQueryRunning = false;
	/**
	 * Last door state reported; the door reply branch posts message 31 only when the decoded state
	 * differs from this, so repeated identical replies stay silent.
	 */
	private volatile boolean m_isDoorOpen = false;
	/**
	 * Set by every query reply in handleQueryReply and cleared when sendQueryCmd starts;
	 * sendGetDataCmd stops resending once it is true, and both timers use it to pick their delay.
	 */
	private volatile boolean m_isQueryRecved = false;

	/**
	 * Light-check choice of the ship or test ship in progress; the ship reply branches judge the
	 * host-status byte differently depending on it.
	 */
	private volatile boolean m_isLightCheck = true;
	/**
	 * True when the last temperature reply fell strictly between -10 and 100; while true,
	 * scheduleQueryTimer re-arms every 10 s instead of stretching the delay.
	 */
	private volatile boolean m_isTempValid = false;
	private volatile boolean m_isTempControlSetted = false;
	/**
	 * Becomes true after the first door reply and nothing shown resets it; while false,
	 * scheduleQueryStatus uses its longer delays.
	 */
	private volatile boolean m_isDoorKnown = false;

	/**
	 * One flag per serial group, set when that group's address scan reaches address 60; until then
	 * isGroupReady refuses temperature commands for the group.
	 */
	private volatile boolean m_isGroup1Query = false;
	private volatile boolean m_isGroup2Query = false;
	private volatile boolean m_isGroup3Query = false;
	private volatile boolean m_isGroup4Query = false;
	private volatile boolean m_isNeedCheckDoorStatus = false;

	/**
	 * Per-group count of temperature checks sent since the last temperature reply. They start at
	 * -1 and isRetryAllowed refuses at 3, so -1, 0, 1, 2 allow four unanswered checks before the
	 * group's temperature commands are blocked; a temperature reply sets the counter back to 0.
	 */
	private volatile int m_iGroup1Check = -1;
	private volatile int m_iGroup2Check = -1;
	private volatile int m_iGroup3Check = -1;
	private volatile int m_iGroup4Check = -1;
	/**
	 * Ship progress: 1 while a ship runs, 0 after success, 3 after failure, -1 before the first.
	 * The value 1 makes isShipping true and stops the background temperature, door and board
	 * version commands.
	 */
	private volatile int m_iShipState = -1;
	/**
	 * Same states as m_iShipState, for the test ship (type 16).
	 */
	private volatile int m_iShipTestState = -1;
	/**
	 * Type of the command whose reply is awaited. protocolAnalyse passes it to analyseCommand,
	 * which resets it to -1, so a second frame that arrives after the reply falls through to the
	 * default branch.
	 */
	private volatile int m_iCmdType = -1;
	/**
	 * 1 after sendSlotSelect, 2 while a ship or test ship is under way, -1 otherwise;
	 * handleQueryReply posts the select result (message 14) only in state 1.
	 */
	private volatile int m_iSelectState = -1;
	/**
	 * Next step of the temperature chain: 20 after the 43/44 temperature frame, 21 or 22 after the
	 * control frame; analyseCommand receives it as set_state and then resets it.
	 */
	private volatile int m_iSetTempCmdType = -1;
	/**
	 * Consecutive reads in which the current board's address was not found in the buffer; see
	 * protocolAnalyse for how it limits end frames.
	 */
	private volatile int m_iReadErrCount = 0;
	/**
	 * Raised by each sendShipWithCheck and lowered on each ship outcome; sendShipWithCheck scales
	 * its retry count and wait time by it.
	 */
	private volatile int m_iShipCount = 0;
	/**
	 * Check frames (type 34) sent for the current ship; the 34 reply polls again only while it is
	 * below 10.
	 */
	private volatile int m_iShipCheckCount = 0;
	/**
	 * Delay value last passed to scheduleQueryTimer, echoed as arg1 of the temperature message 26.
	 */
	private volatile int m_iCheckTempDelay = 0;
	/**
	 * Serial group and board of the last background temperature check, exposed through
	 * getQueryAddr and getQueryBoardGrp.
	 */
	private volatile int m_iQueryAddr = -1;
	private volatile int m_iQueryboardgrp = -1;

	/**
	 * Shared six-byte frame reused by the slot query, temperature and door senders; each of them
	 * rewrites all six bytes before writing.
	 */
	private volatile byte[] m_cmdBuffer = new byte[6];
	private volatile boolean m_isInited = false;
	/**
	 * Set just before the ship frame goes out after a 5D reply to 33 or 34, and cleared when the
	 * next 33 query is sent; while it is set, onNoDataShipFail does nothing.
	 */
	private volatile boolean m_bIsToShip = false;
	/**
	 * When false, a light-check ship keeps a 3 s gap after the previous ship and a finished scan
	 * asks for the board version; when true, a light-check ship adds the 34 poll before the ship
	 * frame.
	 */
	private volatile boolean m_bIsHasVersion = false;
	/**
	 * Slot and board saved when the 33 query is sent; the 33/34 reply paths rebuild the ship frame
	 * from them, and the ship reply reports this slot.
	 */
	private volatile int m_iShipSlotNo = 0;
	private volatile byte m_bShipBoardGrpNo = 0;
	/**
	 * Time of the last ship or test frame sent or answered, used for the 3 s light-check gap; -1
	 * until the first.
	 */
	private volatile long m_lLastShipTime = -1;
	private volatile String m_strBoardVersion = null;

	/**
	 * Hex text gathered across protocolAnalyse calls until a full 10-character frame is present;
	 * writes clear it so leftover text from an earlier reply cannot pair with the new command.
	 */
	private volatile StringBuffer m_read_sbuff = new StringBuffer();
	/**
	 * The request in flight. The build methods reuse this one object, so code that posts it or
	 * passes it on copies it first (new MsgToSend(...)); many senders also read pay method, trade
	 * number and amount from it to carry them forward.
	 */
	private volatile MsgToSend m_CurrentMsgToSend = new MsgToSend();

	private Handler m_ReceiveHandler = null;
	private SerialWriteThread m_WriteToSerialPortThread = null;
	/**
	 * Ship wait time in seconds, kept between 10 and 30 by setCommandTimeout and used by
	 * writeDataToPort for types 4 and 16.
	 */
	private volatile int m_iCommandWaitTimeout = 20;// 命令在串口的等待时间
	private static DriveControl m_DriveControl_instance = null;

	/**
	 * Lazily created single instance; synchronized, so concurrent first calls share one object.
	 */
	public static synchronized DriveControl getInstance() {
		if (m_DriveControl_instance == null) {
			m_DriveControl_instance = new DriveControl();
		}
		return m_DriveControl_instance;
	}

	/**
	 * Only the first call takes effect: it stores the handler, starts the writer, and arms message
	 * 40 (the code scheduleQueryTimer re-arms) after 62 s, message 41 (the code
	 * scheduleQueryStatus re-arms) after 30 s, and message 45 after 65 s. Later calls keep the
	 * first handler.
	 */
	public void init(Handler receiveHandler) {
		LogUtil.getInstance().logInfo("DriveControl", "initialize m_isInited: " + m_isInited);
		if (!m_isInited) {
			m_isInited = true;
			m_ReceiveHandler = receiveHandler;
			m_WriteToSerialPortThread = new SerialWriteThread();
			m_WriteToSerialPortThread.setHandler(receiveHandler);
			m_WriteToSerialPortThread.startWriter();

			m_ReceiveHandler.sendEmptyMessageDelayed(40, 62000);
			m_ReceiveHandler.sendEmptyMessageDelayed(41, 30000);
			m_ReceiveHandler.sendEmptyMessageDelayed(45, 65000);
		}
	}

	/****** 信息查询方法 ******/
	public boolean isShipping() {
		// True from the start message (arg2 1) until the ship or test ship records success (0) or
		// failure (3).
		return (1 == m_iShipState || 1 == m_iShipTestState);
	}

	/**
	 * A serial group outside 1 to 4 always yields false, so temperature commands aimed at it are
	 * refused.
	 */
	public boolean isGroupReady(int serial_port_grp) {
		boolean state = false;
		if (1 == serial_port_grp) {
			state = m_isGroup1Query;
		} else if (2 == serial_port_grp) {
			state = m_isGroup2Query;
		} else if (3 == serial_port_grp) {
			state = m_isGroup3Query;
		} else if (4 == serial_port_grp) {
			state = m_isGroup4Query;
		}
		return state;
	}

	/**
	 * A group outside 1 to 4 yields false. Example: after three unanswered checks group 1's
	 * counter is 2, so a fourth is allowed; after that it reads 3 and 3 < 3 fails.
	 */
	public boolean isRetryAllowed(int serial_port_grp) {
		boolean state = false;
		if (1 == serial_port_grp) {
			state = (m_iGroup1Check < 3);
		} else if (2 == serial_port_grp) {
			state = (m_iGroup2Check < 3);
		} else if (3 == serial_port_grp) {
			state = (m_iGroup3Check < 3);
		} else if (4 == serial_port_grp) {
			state = (m_iGroup4Check < 3);
		}
		return state;
	}

	public boolean isDoorStatusKnown() {
		return m_isDoorKnown;
	}

	/**
	 * False before init has created the writer.
	 */
	public boolean isLinkBusy() {
		return (m_WriteToSerialPortThread != null && m_WriteToSerialPortThread
				.isBusy());
	}

	public int getSelectState() {
		return m_iSelectState;
	}

	/**
	 * Retry step for a queued request: it fails the request when its attempt count passes maxCount
	 * or its age passes the overtime span, re-posts it as message 15 after 50 ms while the link is
	 * busy, and otherwise hands it to the sender for its type.
	 */
	public void dispatchCmd(MsgToSend o) {
		if (m_ReceiveHandler != null) {
			if (o != null) {
				LogUtil.getInstance().logDebug(
						"DriveControl",
						"handleBusyMessage cmdType: " + o.getCmdType()
								+ " m_iCmdType: " + m_iCmdType + " slotNo: "
								+ o.getSlotNo());
				// retries used up: report the failure
				if (o.getCurrentCount() > o.getMaxCount()) {
					Message msg = m_ReceiveHandler.obtainMessage();
					msg.what = 15;
					msg.arg1 = o.getCmdType();
					msg.arg2 = -1;
					msg.obj = o;
					m_ReceiveHandler.sendMessage(msg);
					o.setErrCode(-1);
					// Besides the generic failure (message 15, arg2 -1), ship-related types also
					// report a ship failure: 4, 33 and 34 as message 4 and 16 as message 16, each
					// with arg2 3. Only type 4 lowers m_iShipCount here.
					if (4 == o.getCmdType()) {
						m_iShipCount--;
						m_iShipState = 3;
						Message shipMsg = m_ReceiveHandler.obtainMessage();
						shipMsg.what = 4;
						shipMsg.arg1 = o.getSlotNo();
						shipMsg.arg2 = 3;
						shipMsg.obj = o;
						m_ReceiveHandler.sendMessage(shipMsg);
					} else if (16 == o.getCmdType()) {
						m_iShipTestState = 3;
						Message shipMsg = m_ReceiveHandler.obtainMessage();
						shipMsg.what = 16;
						shipMsg.arg1 = o.getSlotNo();
						shipMsg.arg2 = 3;
						shipMsg.obj = o;
						m_ReceiveHandler.sendMessage(shipMsg);
					} else if (33 == o.getCmdType()) {
						m_iShipState = 3;
						Message shipMsg = m_ReceiveHandler.obtainMessage();
						shipMsg.what = 4;
						shipMsg.arg1 = o.getSlotNo();
						shipMsg.arg2 = 3;
						shipMsg.obj = o;
						m_ReceiveHandler.sendMessage(shipMsg);
					} else if (34 == o.getCmdType()) {
						m_iShipState = 3;
						Message shipMsg = m_ReceiveHandler.obtainMessage();
						shipMsg.what = 4;
						shipMsg.arg1 = o.getSlotNo();
						shipMsg.arg2 = 3;
						shipMsg.obj = o;
						m_ReceiveHandler.sendMessage(shipMsg);
					}
					return;
				}
				// Age is measured from the request's creation time. The busy path re-posts the
				// same object without resetting that time, so the overtime span covers the whole
				// wait.
				long diffTime = Math.abs(System.currentTimeMillis()
						- o.getCmdTime());
				// command waited too long: report the failure
				if (o.getCmdOverTimeSpan() < diffTime) {
					Message msg = m_ReceiveHandler.obtainMessage();
					msg.what = 15;
					msg.arg1 = o.getCmdType();
					msg.arg2 = -1;
					msg.obj = o;
					m_ReceiveHandler.sendMessage(msg);
					o.setErrCode(-1);
					if (4 == o.getCmdType()) {
						m_iShipCount--;
						m_iShipState = 3;
						Message shipMsg = m_ReceiveHandler.obtainMessage();
						shipMsg.what = 4;
						shipMsg.arg1 = o.getSlotNo();
						shipMsg.arg2 = 3;
						shipMsg.obj = o;
						m_ReceiveHandler.sendMessage(shipMsg);
					} else if (16 == o.getCmdType()) {
						m_iShipTestState = 3;
						Message shipMsg = m_ReceiveHandler.obtainMessage();
						shipMsg.what = 16;
						shipMsg.arg1 = o.getSlotNo();
						shipMsg.arg2 = 3;
						shipMsg.obj = o;
						m_ReceiveHandler.sendMessage(shipMsg);
					} else if (33 == o.getCmdType()) {
						m_iShipState = 3;
						Message shipMsg = m_ReceiveHandler.obtainMessage();
						shipMsg.what = 4;
						shipMsg.arg1 = o.getSlotNo();
						shipMsg.arg2 = 3;
						shipMsg.obj = o;
						m_ReceiveHandler.sendMessage(shipMsg);
					} else if (34 == o.getCmdType()) {
						m_iShipState = 3;
						Message shipMsg = m_ReceiveHandler.obtainMessage();
						shipMsg.what = 4;
						shipMsg.arg1 = o.getSlotNo();
						shipMsg.arg2 = 3;
						shipMsg.obj = o;
						m_ReceiveHandler.sendMessage(shipMsg);
					}

					return;
				}
				// The count rises before the busy check, so each 50 ms busy re-post uses up one
				// attempt. Example: maxCount 20 with 50 ms spacing ends after roughly one second
				// of waiting, before a 2000 ms overtime span would.
				o.setCurrentCount(o.getCurrentCount() + 1);
				// a ship waits here while the link is active, keeping its count and time
				boolean isWriteBusy = (4 == o.getCmdType()) ? isLinkQueued() : isLinkBusy();
				if (isWriteBusy) {
					Message msg = m_ReceiveHandler.obtainMessage();
					msg.what = 15;
					msg.arg1 = o.getCmdType();
					msg.arg2 = o.getSerialPortType();
					msg.obj = o;
					m_ReceiveHandler.sendMessageDelayed(msg, 50);
				} else {
					// Routes by command type to the matching sender; a type with no branch here
					// has its count raised but nothing is sent, and the object is not re-posted.
					if (o.getCmdType() == 0) {
						reqSlotNoInfo(o.getSerialPortType(), o.getSlotNo(),
								o.getAddrNum(), o.getBoardGrp());
					} else if (4 == o.getCmdType()) {
						sendShipSlot(o.isUseLightCheck(), o.getSerialPortType(),
								o.getSlotNo(), o.getAddrNum(), o.getBoardGrp(),
								o.getPayMethod(), o.getTradeNo(),
								o.getAmount(), o.getCurrentCount(),
								o.getMaxCount(), o.getCmdOverTimeSpan());
					} else if (2 == o.getCmdType()) {
						sendSelfCheck(o.getSerialPortType(), o.getBoardGrp());
					} else if (3 == o.getCmdType()) {
						sendReset(o.getSerialPortType(), o.getBoardGrp());
					} else if (6 == o.getCmdType()) {
						sendTestMode(o.getSerialPortType(), o.getBoardGrp());
					} else if (7 == o.getCmdType()) {
						sendSetSpring(o.getSerialPortType(), o.getSlotNo(),
								o.getAddrNum(), o.getBoardGrp());
					} else if (8 == o.getCmdType()) {
						sendSetBelt(o.getSerialPortType(), o.getSlotNo(),
								o.getAddrNum(), o.getBoardGrp());
					} else if (9 == o.getCmdType()) {
						sendSetAllSpring(o.getSerialPortType(), o.getBoardGrp());
					} else if (10 == o.getCmdType()) {
						sendSetAllBelt(o.getSerialPortType(), o.getBoardGrp());
					} else if (11 == o.getCmdType()) {
						sendSetSingle(o.getSerialPortType(), o.getSlotNo(),
								o.getAddrNum(), o.getBoardGrp());
					} else if (12 == o.getCmdType()) {
						sendSetDouble(o.getSerialPortType(), o.getSlotNo(),
								o.getAddrNum(), o.getBoardGrp());
					} else if (13 == o.getCmdType()) {
						sendSetAllSingle(o.getSerialPortType(), o.getBoardGrp());
					} else if (14 == o.getCmdType()) {
						sendSlotSelect(o.getSerialPortType(), o.getSlotNo(),
								o.getAddrNum(), o.getBoardGrp());
					} else if (16 == o.getCmdType()) {
						sendShipTest(o.isUseLightCheck(), o.getSerialPortType(),
								o.getSlotNo(), o.getAddrNum(), o.getBoardGrp());
					} else if (1 == o.getCmdType()) {
						sendReqQuerySlotExists(o.getSerialPortType(), o.getSlotNo(),
								o.getAddrNum(), o.getBoardGrp());
					} else if (43 == o.getCmdType()) {
						// isFromQueue true makes these senders drop the command on a busy link
						// rather than posting a second queued copy.
						setCoolOpen(o.getSerialPortType(), o.getBoardGrp(),
								o.getParam1(), true);
					} else if (44 == o.getCmdType()) {
						setHeatOpen(o.getSerialPortType(), o.getBoardGrp(),
								o.getParam1(), true);
					} else if (23 == o.getCmdType()) {
						setTemp(o.getParam1(), o.getSerialPortType(),
								o.getBoardGrp());
					} else if (24 == o.getCmdType()) {
						setGlassHeatOpen(o.getSerialPortType(), o.getBoardGrp());
					} else if (25 == o.getCmdType()) {
						setGlassHeatClose(o.getSerialPortType(), o.getBoardGrp());
					} else if (26 == o.getCmdType()) {
						sendTempQuery(o.getSerialPortType(), o.getBoardGrp());
					} else if (27 == o.getCmdType()) {
						setLightOpen(o.getSerialPortType(), o.getBoardGrp());
					} else if (28 == o.getCmdType()) {
						setLightClose(o.getSerialPortType(), o.getBoardGrp());
					} else if (29 == o.getCmdType()) {
						setBuzzerOpen(o.getSerialPortType(), o.getBoardGrp());
					} else if (30 == o.getCmdType()) {
						setBuzzerClose(o.getSerialPortType(), o.getBoardGrp());
					} else if (31 == o.getCmdType()) {
						sendDoorQuery(o.getSerialPortType(), o.getBoardGrp());
					} else if (37 == o.getCmdType()) {
						setTempControlClose(o.getSerialPortType(),
								o.getBoardGrp(), true);
					} else if (46 == o.getCmdType()) {
						// Types 46 and 47 get the whole object, which their senders install
						// directly as m_CurrentMsgToSend.
						sendCmd46(o);
					} else if (47 == o.getCmdType()) {
						sendCmd47(o);
					} else if (34 == o.getCmdType()) {
						// A queued type 34 (the ship check poll) is resent through selfCheckToShip
						// with the queued object's slot, board and trade fields.
						selfCheckToShip(o);
					} else if (60 == o.getCmdType()) {
						sendVersionQueryCmd(o);
					}

				}
			}

		}
	}

	/************* 驱动板取货操作 *****************/

	public void sendShipCmd(int serialType, int upSerialportOrg, int action,
			int slotNo, int addrNum, int maxCount, boolean isLightCheck,
			byte boardGrp, long baseWaitTime, String pay_method,
			String tradeNo, String amount) {
		// Queues a command for dispatchCmd as message 15, delayed 50 ms, with arg1 the action and
		// arg2 the serial group; without a handler nothing is queued.
		if (m_ReceiveHandler == null) {
			return;
		}
		long newMsgTime = System.currentTimeMillis();
		// A fresh MsgToSend is used rather than m_CurrentMsgToSend, so later builds that rewrite
		// the shared object do not change the queued request.
		MsgToSend msgToSend = new MsgToSend(upSerialportOrg, action, slotNo,
				addrNum, 0, maxCount, -1, isLightCheck, boardGrp, newMsgTime,
				baseWaitTime, pay_method, tradeNo);
		msgToSend.setAmount(amount);
		Message msg = m_ReceiveHandler.obtainMessage();
		msg.what = 15;
		msg.arg1 = action;
		msg.arg2 = upSerialportOrg;
		msg.obj = msgToSend;
		m_ReceiveHandler.sendMessageDelayed(msg, 50);
	}

	/**
	 * @param pay_method
	 *            支付方式
	 * @param tradeNo
	 *            交易号
	 * @param boardGrp
	 *            驱动板号
	 * @param baseWaitTime
	 *            该命令超时等待时间
	 */
	public void queueShipCmd(int slotNo, String pay_method, String tradeNo,
			String amount, int upSerialportOrg, int action,
			int maxCount, int param1, boolean isLightCheck,
			byte boardGrp, long baseWaitTime) {
		// Like sendShipCmd, but takes a param1 value (temperature commands carry their temperature
		// in it) and derives the address from the slot number.
		if (m_ReceiveHandler == null) {
			return;
		}
		long newMsgTime = System.currentTimeMillis();
		MsgToSend msgToSend = new MsgToSend(upSerialportOrg, action, 0,
				maxCount, param1, isLightCheck, boardGrp, newMsgTime,
				baseWaitTime);
		msgToSend.setSlotNo(slotNo);
		// Address is the slot number modulo 100; example: slot 215 gives address 15.
		msgToSend.setAddrNum(slotNo % 100);
		msgToSend.setPayMethod(pay_method);
		msgToSend.setTradeNo(tradeNo);
		msgToSend.setAmount(amount);
		Message msg = m_ReceiveHandler.obtainMessage();
		msg.what = 15;
		msg.arg1 = action;
		msg.arg2 = upSerialportOrg;
		msg.obj = msgToSend;
		m_ReceiveHandler.sendMessageDelayed(msg, 50);
	}

	public MsgToSend buildShipCmd(int serialType, int action, int slotNo,
			int addrNum, int maxCount, boolean isLightCheck, byte boardGrp,
			long baseWaitTime, String pay_method, String tradeNo,
			String amount) {
		// Fills the shared m_CurrentMsgToSend in place, creating it only when null, and returns
		// that same object, so any earlier reference to it sees the new values.
		long newMsgTime = System.currentTimeMillis();
		if (m_CurrentMsgToSend == null) {
			m_CurrentMsgToSend = new MsgToSend(serialType, action, slotNo,
					addrNum, 0, maxCount, -1, isLightCheck, boardGrp,
					newMsgTime, baseWaitTime, pay_method, tradeNo);
		} else {
			m_CurrentMsgToSend.updateWithTexts(serialType, action, slotNo,
					addrNum, 0, maxCount, -1, isLightCheck, boardGrp,
					newMsgTime, baseWaitTime, pay_method, tradeNo);
		}
		m_CurrentMsgToSend.setAmount(amount);
		return m_CurrentMsgToSend;
	}

	public MsgToSend buildCmd(int serialType, int action, int slotNo,
			int addrNum, int maxCount, boolean isLightCheck, byte boardGrp,
			long baseWaitTime, String pay_method) {
		// Same reuse of the shared object as buildShipCmd, but without trade number or amount.
		long newMsgTime = System.currentTimeMillis();
		if (m_CurrentMsgToSend == null) {
			m_CurrentMsgToSend = new MsgToSend(serialType, action, slotNo,
					addrNum, 0, maxCount, -1, isLightCheck, boardGrp,
					newMsgTime, baseWaitTime, pay_method);
		} else {
			m_CurrentMsgToSend.updateWithPayMethod(serialType, action, slotNo,
					addrNum, 0, maxCount, -1, isLightCheck, boardGrp,
					newMsgTime, baseWaitTime, pay_method);
		}

		return m_CurrentMsgToSend;
	}

	public MsgToSend buildCmdWithString(int slotNo, String pay_method,
			int serialType, int action, int maxCount, int param1,
			boolean isLightCheck, byte boardGrp, long baseWaitTime) {
		// Same reuse of the shared object; the address is again slot modulo 100 and param1 carries
		// the extra value.
		long newMsgTime = System.currentTimeMillis();
		if (m_CurrentMsgToSend == null) {
			m_CurrentMsgToSend = new MsgToSend(serialType, action, 0,
					maxCount, param1, isLightCheck, boardGrp, newMsgTime,
					baseWaitTime);
		} else {
			m_CurrentMsgToSend.updateWithTextsAndParams(serialType, action, 0, maxCount,
					param1, isLightCheck, boardGrp, newMsgTime, baseWaitTime);
		}
		m_CurrentMsgToSend.setSlotNo(slotNo);
		m_CurrentMsgToSend.setAddrNum(slotNo % 100);
		m_CurrentMsgToSend.setPayMethod(pay_method);
		return m_CurrentMsgToSend;
	}

	public int getCurrentSerialType() {
		return m_CurrentMsgToSend.getSerialPortType();
	}

	public byte getCurrentBoardGrp() {
		return m_CurrentMsgToSend.getBoardGrp();
	}

	public int getQueryAddr() {
		return m_iQueryAddr;
	}

	public int getQueryBoardGrp() {
		return m_iQueryboardgrp;
	}

	/**
	 * Starts a slot scan: marks the query running and not yet answered, then arms message 42 after
	 * 3 s carrying a type-42 request (maxCount 10, overtime 1000 ms).
	 */
	public void sendQueryCmd(boolean sCheckAllSlot, int serptGrp,
			int slotNo, int addrNum, byte boardGrpNo) {
		LogUtil.getInstance().logDebug("DriveControl",
				"sendCmdGetData 1 isNextGrp: " + sCheckAllSlot
						+ " serptGrp: " + serptGrp + " slotNo: "
						+ slotNo);
		m_isQueryRunning = true;
		m_isQueryRecved = false;
		MsgToSend o = new MsgToSend(serptGrp, 42, slotNo, addrNum, 0, 10,
				-1, false, boardGrpNo, System.currentTimeMillis(), 1000, null);
		if (m_ReceiveHandler != null) {
			Message msg = m_ReceiveHandler.obtainMessage();
			msg.what = 42;

			// For a full scan the object's value becomes an attempt counter starting at 0, and the
			// control flag lets sendGetDataCmd give up after a few unanswered attempts.
			if (sCheckAllSlot) {
				o.setValue(0);
				o.setControl(sCheckAllSlot);
			}
			msg.obj = o;
			// Removing pending 42 messages first keeps at most one query timeout armed.
			m_ReceiveHandler.removeMessages(42);
			boolean isOk = m_ReceiveHandler.sendMessageDelayed(msg, 3000);
			LogUtil.getInstance().logDebug("DriveControl", "sendCmdGetData isOk: " + isOk);
		} else {
			LogUtil.getInstance().logError("DriveControl",
					"sendCmdGetData m_ReceiveHandler null ");
		}
	}

	/**
	 * Drops the pending query timeout (message 42); called once a query reply arrives or the scan
	 * gives up.
	 */
	private void cancelQueryTimeout() {
		if (m_ReceiveHandler != null) {
			m_ReceiveHandler.removeMessages(42);
		}
	}

	/**
	 * Handles a fired query timeout for the given request: stops if a reply came in meanwhile,
	 * gives up after too many attempts, or resends the slot query and re-arms the timeout for 5 s.
	 */
	public void sendGetDataCmd(MsgToSend msgToSend) {
		if (m_ReceiveHandler != null) {
			if (msgToSend != null) {
				LogUtil.getInstance().logDebug(
						"DriveControl",
						"sendCmdGetData getSerialType: "
								+ msgToSend.getSerialPortType() + " getBoardGrp: "
								+ (int) msgToSend.getBoardGrp() + " isControl: "
								+ msgToSend.isControl() + " getValueInt: "
								+ msgToSend.getValue());
				if (m_isQueryRecved) {
					cancelQueryTimeout();
				} else if (msgToSend.isControl()
						&& msgToSend.getValue() > 2) {
					// Trace: the value goes 0 to 1, 1 to 2, 2 to 3 over three resends, and on the
					// next firing 3 > 2, so the scan stops and message 0 is posted with arg1 -1
					// and the flag false.
					cancelQueryTimeout();
					if (m_ReceiveHandler != null) {
						m_isQueryRunning = false;
						Message msg = m_ReceiveHandler.obtainMessage();
						msg.what = 0;
						msg.arg1 = -1;
						msgToSend.setValueFlag(false);
						msg.obj = msgToSend;
						m_ReceiveHandler.sendMessage(msg);
					}
				} else {
					// Resends from the request's own slot, address and board, so the scan retries
					// the same address each time.
					reqSlotNoInfo(msgToSend.getSerialPortType(),
							msgToSend.getSlotNo(), msgToSend.getAddrNum(),
							msgToSend.getBoardGrp());

					if (m_ReceiveHandler != null) {
						Message msg = m_ReceiveHandler.obtainMessage();
						msg.what = 42;
						if (msgToSend.isControl()) {
							// The counter rises only for control requests; others resend every 5 s
							// until a reply sets m_isQueryRecved.
							msgToSend.setValue(msgToSend.getValue() + 1);
							msg.arg1 = msgToSend.getValue();
						}
						msg.obj = msgToSend;
						m_ReceiveHandler.removeMessages(42);
						m_ReceiveHandler.sendMessageDelayed(msg, 5000);
					}
				}

			}
		}
	}

	/**
	 * Writes a frame for the current request, choosing a reply wait by command type and sending a
	 * copy of m_CurrentMsgToSend with it.
	 */
	public void writeData(int cmdType, byte[] msg) {
		if (cmdType != 31 && cmdType != 26) {
			LogUtil.getInstance().logDebug("DriveControl", "writeData() cmdType: " + cmdType);
		} else if (cmdType == 11 || cmdType == 13 || cmdType == 12
				|| cmdType == 8 || cmdType == 10 || cmdType == 7
				|| cmdType == 9) {

			LogUtil.getInstance().logDebug(
					"DriveControl",
					"writeData() cmdType: " + cmdType + " bytessMsg: "
							+ ByteUtils.bytesToHexString(msg));
		}
		boolean isCmdCheck = false;
		long waitTime = 1000;
		// Wait table: ship and test ship 30000 ms; slot queries 0 and 1 keep 1000 ms; door and
		// temperature checks 1000 ms with the check flag; 3 and 6 one hour; 34 6000 ms; every
		// other type 5000 ms.
		if (4 == cmdType || 16 == cmdType) {
			waitTime = 30000;
		} else if (0 == cmdType || 1 == cmdType) {
			// keep the default wait time
		} else if (31 == cmdType || 26 == cmdType) {
			isCmdCheck = true;
		} else if (3 == cmdType || 6 == cmdType) {
			waitTime = 1000 * 60 * 60;
		} else if (34 == cmdType) {
			waitTime = 6000;
		} else {
			waitTime = 5000;
		}
		// Clears partial reply text so it cannot combine with this command's reply.
		m_read_sbuff.delete(0, m_read_sbuff.length());

		// Serial groups 1 to 4 go to their own port and any other value goes to port 1; each
		// branch passes a copy so later rewrites of the shared request do not reach the writer.
		if (1 == m_CurrentMsgToSend.getSerialPortType()) {
			MsgToSend temMsg = new MsgToSend(m_CurrentMsgToSend);

			m_WriteToSerialPortThread.sendWithReply(1,
					cmdType, waitTime, msg, isCmdCheck, temMsg);
		} else if (2 == m_CurrentMsgToSend.getSerialPortType()) {
			MsgToSend temMsg = new MsgToSend(m_CurrentMsgToSend);
			m_WriteToSerialPortThread.sendWithReply(2,
					cmdType, waitTime, msg, isCmdCheck, temMsg);
		} else if (3 == m_CurrentMsgToSend.getSerialPortType()) {
			MsgToSend temMsg = new MsgToSend(m_CurrentMsgToSend);
			m_WriteToSerialPortThread.sendWithReply(3,
					cmdType, waitTime, msg, isCmdCheck, temMsg);
		} else if (4 == m_CurrentMsgToSend.getSerialPortType()) {
			MsgToSend temMsg = new MsgToSend(m_CurrentMsgToSend);
			m_WriteToSerialPortThread.sendWithReply(4,
					cmdType, waitTime, msg, isCmdCheck, temMsg);
		} else {
			MsgToSend temMsg = new MsgToSend(m_CurrentMsgToSend);
			m_WriteToSerialPortThread.sendWithReply(1,
					cmdType, waitTime, msg, isCmdCheck, temMsg);
		}
		TcnVendIF.getInstance().LoggerDebug(
				"DriveControl",
				"writeData 串口 ---> " + m_CurrentMsgToSend.getSerialPortType() + " 命令 ---> "
						+ cmdType + " bytessMsg: " + ByteUtils.bytesToHexString(msg));
	}

	/**
	 * Variant of writeData with an explicit port and the plain send call: no request copy is
	 * passed, and ship waits come from m_iCommandWaitTimeout.
	 */
	public void writeDataToPort(int uPort, int cmdType, byte[] msg) {
		boolean isCmdCheck = false;
		long waitTime = 1000;
		if (4 == cmdType || 16 == cmdType) {
			// Example: a timeout setting of 20 gives 20 × 1000 = 20000 ms for types 4 and 16.
			waitTime = ((m_isLightCheck) ? m_iCommandWaitTimeout
					: m_iCommandWaitTimeout) * 1000;
		} else if (0 == cmdType || 1 == cmdType) {
			// keep the default wait time
		} else if (31 == cmdType || 26 == cmdType) {
			isCmdCheck = true;
		} else if (3 == cmdType || 6 == cmdType) {
			waitTime = 1000 * 60 * 60;
		} else {
			waitTime = 5000;
		}
		m_read_sbuff.delete(0, m_read_sbuff.length());

		// Ports 1 to 4 go to their own port and any other value goes to port 1, as in writeData.
		if (1 == uPort) {
			m_WriteToSerialPortThread.send(1, cmdType,
					waitTime, msg, isCmdCheck);
		} else if (2 == uPort) {
			m_WriteToSerialPortThread.send(2, cmdType,
					waitTime, msg, isCmdCheck);
		} else if (3 == uPort) {
			m_WriteToSerialPortThread.send(3, cmdType,
					waitTime, msg, isCmdCheck);
		} else if (4 == uPort) {
			m_WriteToSerialPortThread.send(4, cmdType,
					waitTime, msg, isCmdCheck);
		} else {
			m_WriteToSerialPortThread.send(1, cmdType,
					waitTime, msg, isCmdCheck);
		}

	}

	/**
	 * Selecting a slot sends the slot query frame under type 0, so the reply passes through
	 * handleQueryReply, which sees select state 1 and posts message 14.
	 */
	public void sendSlotSelect(int uPort, int slotNo, int addrNum,
			byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			// On a busy writer the select is queued as type 14 with maxCount 30 and a 3000 ms
			// overtime span.
			sendShipCmd(-1, uPort, 14, slotNo, addrNum, 30,
					false, boardGrpNo, 3000, m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount());
		} else {
			m_CurrentMsgToSend = buildCmd(uPort, 14, slotNo, addrNum, 30,
					false, boardGrpNo, 3000, m_CurrentMsgToSend.getPayMethod());
			m_iSelectState = 1;
			sendQuerySlotExists(uPort, slotNo, addrNum, boardGrpNo);
		}
	}

	/**
	 * Clamps to 10..30 seconds; example: 5 becomes 10, 45 becomes 30, 20 stays 20.
	 */
	public void setCommandTimeout(int timeVal) {
		if (timeVal < 10) {
			m_iCommandWaitTimeout = 10;
		} else if (timeVal > 30) {
			m_iCommandWaitTimeout = 30;
		} else {
			m_iCommandWaitTimeout = timeVal;
		}
	}

	/**
	 * Tests the writer's isActive rather than isBusy; ships use this test to decide whether to
	 * wait. Returns false before init.
	 */
	private boolean isLinkQueued() {
		boolean queued = false;
		if (m_WriteToSerialPortThread == null) {
			return queued;
		}
		queued = m_WriteToSerialPortThread.isActive();
		return queued;
	}

	/**
	 * Retry sender for a queued ship (type 4): same gating and start sequence as
	 * sendShipWithCheck, but m_iShipCount is left unchanged and the queued limits are passed
	 * through.
	 */
	private void sendShipSlot(boolean isLightCheck, int uPort,
			int addressSlotNo, int addrNum, byte boardGrpNo, String pay_method,
			String tradeNo, String amount, int iCurrentCount,
			int iMaxCount, long commandWaitTime) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}

		if (isLinkQueued()) {
			// Re-queues through sendShipCmd, which builds a new request, so its attempt count and
			// start time begin again.
			sendShipCmd(-1, uPort, 4, addressSlotNo,
					addrNum, iMaxCount, isLightCheck, boardGrpNo,
					commandWaitTime, pay_method, tradeNo, amount);
			return;
		}

		LogUtil.getInstance().logDebug(
				"DriveControl",
				"ship useLightCheck: " + isLightCheck + " serptGrp: " + uPort
						+ " slotNo: " + addressSlotNo + " addrSlotNo: "
						+ addrNum + " boardGrpNo: " + (int) boardGrpNo
						+ " payMethod: " + pay_method + " tradeNo: "
						+ tradeNo + " amount: "
						+ amount + " currentCount: "
						+ iCurrentCount);

		// Without a known board version, a light-check ship waits for 3 s after the last ship;
		// example: 1200 ms since the last ship means it is re-queued.
		if (isLightCheck && !m_bIsHasVersion) {
			long curTime = Math.abs(System.currentTimeMillis()
					- m_lLastShipTime);
			if (curTime < 3000) {
				sendShipCmd(-1, uPort, 4, addressSlotNo,
						addrNum, iMaxCount, isLightCheck, boardGrpNo,
						commandWaitTime, pay_method, tradeNo, amount);
				return;
			}
		}
		m_CurrentMsgToSend = buildShipCmd(uPort, 4, addressSlotNo, addrNum,
				iMaxCount, isLightCheck, boardGrpNo, commandWaitTime,
				pay_method, tradeNo, amount);
		// State is set before the start message (message 4, arg2 1) so listeners see isShipping
		// true.
		m_isLightCheck = isLightCheck;
		m_iSelectState = 2;
		m_iShipState = 1;
		Message outMsg = m_ReceiveHandler.obtainMessage();
		outMsg.what = 4;
		outMsg.arg1 = addressSlotNo;
		outMsg.arg2 = 1;
		outMsg.obj = m_CurrentMsgToSend;
		m_ReceiveHandler.sendMessage(outMsg);

		// The ship begins with the slot query under type 33; its reply decides whether the ship
		// frame follows.
		sendQuerySlotToShip(uPort, addressSlotNo, addrNum, boardGrpNo);
	}

	/**
	 * Public ship entry: raises the ship count, scales the limits by it, then either queues the
	 * ship or starts it with the 33 slot query.
	 */
	public void sendShipWithCheck(boolean isLightCheck, int uPort,
			int addressSlotNo, int addrNum, byte boardGrpNo, String pay_method,
			String tradeNo, String amount) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		LogUtil.getInstance().logDebug(
				"DriveControl",
				"ship useLightCheck: " + isLightCheck + " serptGrp: " + uPort
						+ " slotNo: " + addressSlotNo + " addrSlotNo: "
						+ addrNum + " boardGrpNo: " + (int) boardGrpNo
						+ " payMethod: " + pay_method + " tradeNo: "
						+ tradeNo + " amount: "
						+ amount + " isHasVersion: "
						+ m_bIsHasVersion);
		// Example: with no ship pending the count becomes 1, giving maxCount 100 and a 10000 ms
		// wait; a third overlapping ship gets 300 and 30000 ms. The count is at least 1 after the
		// increment, so the 500 and 25000 defaults are replaced.
		m_iShipCount++;
		long commandWaitTime = 25000;
		int iShipWait = 500;
		if (m_iShipCount >= 1) {
			iShipWait = 100 * m_iShipCount;
			commandWaitTime = 10000 * m_iShipCount;
		}

		// Ships wait on the writer's active state rather than its busy flag.
		if (isLinkQueued()) {
			sendShipCmd(-1, uPort, 4, addressSlotNo,
					addrNum, iShipWait, isLightCheck, boardGrpNo,
					commandWaitTime, pay_method, tradeNo, amount);
			return;
		}
		// Same 3 s light-check gap as sendShipSlot; the deferred ship is re-queued with the scaled
		// limits.
		if (isLightCheck && !m_bIsHasVersion) {
			long curTime = Math.abs(System.currentTimeMillis()
					- m_lLastShipTime);
			if (curTime < 3000) {
				LogUtil.getInstance().logDebug("DriveControl",
						"ship < 3000 m_lLastShipTime: " + m_lLastShipTime);
				sendShipCmd(-1, uPort, 4, addressSlotNo,
						addrNum, iShipWait, isLightCheck, boardGrpNo,
						commandWaitTime, pay_method, tradeNo, amount);
				return;
			}
		}
		m_CurrentMsgToSend = buildShipCmd(uPort, 4, addressSlotNo, addrNum,
				iShipWait, isLightCheck, boardGrpNo, commandWaitTime,
				pay_method, tradeNo, amount);
		m_isLightCheck = isLightCheck;
		m_iSelectState = 2;
		m_iShipState = 1;
		Message outMsg = m_ReceiveHandler.obtainMessage();
		outMsg.what = 4;
		outMsg.arg1 = addressSlotNo;
		outMsg.arg2 = 1;
		outMsg.obj = m_CurrentMsgToSend;
		m_ReceiveHandler.sendMessage(outMsg);

		sendQuerySlotToShip(uPort, addressSlotNo, addrNum, boardGrpNo);
	}

	/**
	 * A test ship skips the 33 slot query and writes the ship frame directly under type 16; a busy
	 * writer queues it with maxCount 50 and a 5000 ms overtime span.
	 */
	public void sendShipTest(boolean isLightCheck, int uPort,
			int addressSlotNo, int addrNum, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			sendShipCmd(-1, uPort, 16, addressSlotNo,
					addrNum, 50, isLightCheck, boardGrpNo, 5000,
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount());
		} else {
			m_CurrentMsgToSend = buildCmd(uPort, 16, addressSlotNo,
					addrNum, 50, isLightCheck, boardGrpNo, 5000,
					m_CurrentMsgToSend.getPayMethod());
			m_iSelectState = 2;
			m_iCmdType = 16;
			// Test ship state 1 blocks the same background commands that a real ship blocks.
			m_iShipTestState = 1;
			Message outMsg = m_ReceiveHandler.obtainMessage();
			outMsg.what = 16;
			outMsg.arg1 = addressSlotNo;
			outMsg.arg2 = 1;
			outMsg.obj = m_CurrentMsgToSend;
			m_ReceiveHandler.sendMessage(outMsg);

			sendShipCheckState(isLightCheck, 16,
					m_CurrentMsgToSend.getBoardGrp(),
					m_CurrentMsgToSend.getAddrNum());
		}
	}

	/**
	 * Reports a ship failure when no reply came, unless the ship frame was already sent
	 * (m_bIsToShip), in which case the ship reply is left to decide.
	 */
	public void onNoDataShipFail(MsgToSend shipMsg) {
		if (shipMsg == null) {
			return;
		}
		LogUtil.getInstance().logDebug(
				"DriveControl",
				"sendNoDataShipFail getTradeNo: "
						+ shipMsg.getTradeNo() + " getSlotNo: "
						+ shipMsg.getSlotNo() + " m_bIsToShip: "
						+ m_bIsToShip);
		if (m_bIsToShip) {
			return;
		}
		// Clears the pending command and select state so the next reply is not taken as part of
		// this ship.
		m_iCmdType = -1;
		m_iSelectState = -1;
		m_iShipState = 3;
		m_iShipCount--;
		m_CurrentMsgToSend.setErrCode(-1);
		// The listener gets a copy, so later rebuilds of the shared request do not change what it
		// received.
		sendMessageNow(4, m_CurrentMsgToSend.getSlotNo(), 3,
				new MsgToSend(m_CurrentMsgToSend));
	}

	/**
	 * Writes the ship frame for type 4 or 16; on a busy writer it reports that ship as failed at
	 * once instead of queueing.
	 */
	private void sendShipCheckState(boolean isLightCheck, int cmd_type,
			byte boardGrpNo, int addrNum) {
		m_isLightCheck = isLightCheck;
		if (m_WriteToSerialPortThread.isBusy()) {
			if (4 == cmd_type) {
				m_iShipCount--;
				m_iShipState = 3;
				m_CurrentMsgToSend.setErrCode(-1);
				Message msg = m_ReceiveHandler.obtainMessage();
				msg.what = 4;
				msg.arg1 = m_CurrentMsgToSend.getSlotNo();
				msg.arg2 = 3;
				msg.obj = m_CurrentMsgToSend;
				m_ReceiveHandler.sendMessage(msg);
			} else if (16 == cmd_type) {
				m_iShipTestState = 3;
				m_CurrentMsgToSend.setErrCode(-1);
				Message msg = m_ReceiveHandler.obtainMessage();
				msg.what = 16;
				msg.arg1 = m_CurrentMsgToSend.getSlotNo();
				msg.arg2 = 3;
				msg.obj = m_CurrentMsgToSend;
				m_ReceiveHandler.sendMessage(msg);
			}
		} else {
			m_iCmdType = cmd_type;
			// Recorded at send time, feeding the 3 s light-check gap in the ship senders.
			m_lLastShipTime = System.currentTimeMillis();

			// Frame: board, its complement, address, its complement, then AA 55 with light check
			// or 55 AA without. Example: board 1, address 7, light check gives 01 FE 07 F8 AA 55.
			byte addressCode = Integer.valueOf(addrNum).byteValue();
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = addressCode;
			buffer[3] = (byte) ~addressCode;

			if (isLightCheck) {
				buffer[4] = (byte) 0xaa;
				buffer[5] = (byte) 0x55;
			} else {
				buffer[4] = (byte) 0x55;
				buffer[5] = (byte) 0xaa;
			}
			writeData(cmd_type, buffer);
		}

	}

	/**
	 * Sends the 34 check poll that precedes a light-check ship when the board version is known; a
	 * busy writer queues it as type 34 (maxCount 20, overtime 2000 ms), which dispatchCmd resends
	 * via selfCheckToShip.
	 */
	private void sendShipQuery(int uPort, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					uPort, 34, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPort, 34, 20, -1,
					false, boardGrpNo, 2000);
			m_iCmdType = 34;
			// Each check frame raises the count that the 34 reply compares with 10.
			m_iShipCheckCount++;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0xe8;
			buffer[3] = (byte) 0x17;
			buffer[4] = (byte) 0x00;
			buffer[5] = (byte) 0xff;

			writeData(34, buffer);
		}
	}

	/**
	 * Same 34 check frame as sendShipQuery, but built from the given request and with maxCount 30
	 * and a 3000 ms overtime span.
	 */
	public void selfCheckToShip(MsgToSend msgToSend) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		LogUtil.getInstance().logDebug(
				"DriveControl",
				"selfCheckToShip() getCmdType: " + msgToSend.getCmdType()
						+ " getSlotNo: " + msgToSend.getSlotNo()
						+ " getPayMethod: " + msgToSend.getPayMethod()
						+ " getTradeNo: " + msgToSend.getTradeNo());
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					msgToSend.getSlotNo(),
					msgToSend.getPayMethod(),
					msgToSend.getTradeNo(),
					msgToSend.getAmount(),
					msgToSend.getSerialPortType(),
					34,
					30,
					-1,
					false,
					msgToSend.getBoardGrp(), 3000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					msgToSend.getSlotNo(),
					msgToSend.getPayMethod(),
					msgToSend.getSerialPortType(),
					34, 30, -1, false, msgToSend.getBoardGrp(), 3000);
			m_iCmdType = 34;
			m_iShipCheckCount++;
			byte[] buffer = new byte[6];
			buffer[0] = msgToSend.getBoardGrp();
			buffer[1] = (byte) ~msgToSend.getBoardGrp();
			buffer[2] = (byte) 0xe8;
			buffer[3] = (byte) 0x17;
			buffer[4] = (byte) 0x00;
			buffer[5] = (byte) 0xff;

			writeData(34, buffer);
		}
	}

	/**
	 * The self-check reply is posted as message 2 with the decoded error code.
	 */
	public void sendSelfCheck(int uPort, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					uPort, 2, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPort, 2, 20, -1, false,
					boardGrpNo, 2000);
			m_iCmdType = 2;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0x64;
			buffer[3] = (byte) 0x9b;
			buffer[4] = (byte) 0xaa;
			buffer[5] = (byte) 0x55;
			writeData(2, buffer);
		}
	}

	/**
	 * Reset gets a one-hour reply wait in writeData; its reply is posted as message 3.
	 */
	public void sendReset(int uPort, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					uPort, 3, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPort, 3, 20, -1,
					false, boardGrpNo, 2000);
			m_iCmdType = 3;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0x65;
			buffer[3] = (byte) 0x9a;
			buffer[4] = (byte) 0x55;
			buffer[5] = (byte) 0xaa;

			writeData(3, buffer);
		}
	}

	/**
	 * Sends the end frame after an unreadable reply, tagged with the still-pending m_iCmdType so a
	 * reply is analysed as that command; nothing is sent while the writer is busy.
	 */
	private void sendCheckStateEnd() {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {

		} else {
			byte[] buffer = new byte[6];
			buffer[0] = m_CurrentMsgToSend.getBoardGrp();
			buffer[1] = (byte) ~m_CurrentMsgToSend.getBoardGrp();
			buffer[2] = (byte) 0x66;
			buffer[3] = (byte) 0x99;
			buffer[4] = (byte) 0x55;
			buffer[5] = (byte) 0xaa;

			writeData(m_iCmdType, buffer);
		}
	}

	/**
	 * Test mode also gets the one-hour wait; its reply only clears the busy flag.
	 */
	public void sendTestMode(int uPort, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}

		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					uPort, 6, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPort, 6, 20, -1,
					false, boardGrpNo, 2000);
			m_iCmdType = 6;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0x67;
			buffer[3] = (byte) 0x98;
			buffer[4] = (byte) 0x55;
			buffer[5] = (byte) 0xaa;

			writeData(6, buffer);
		}
	}

	/**
	 * Address byte and complement come from the request just built, which holds the same addrNum;
	 * example: address 12 gives 0C F3.
	 */
	public void sendSetSpring(int uPort, int addressSlotNo, int addrNum,
			byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			sendShipCmd(-1, uPort, 7,
					addressSlotNo, addrNum, 20, false, boardGrpNo, 2000,
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount());
		} else {
			m_CurrentMsgToSend = buildCmd(uPort, 7,
					addressSlotNo, addrNum, 20, false, boardGrpNo, 2000,
					m_CurrentMsgToSend.getPayMethod());
			m_iCmdType = 7;
			byte[] buffer = new byte[6];
			buffer[0] = m_CurrentMsgToSend.getBoardGrp();
			buffer[1] = (byte) ~m_CurrentMsgToSend.getBoardGrp();
			buffer[2] = (byte) 0x74;
			buffer[3] = (byte) 0x8b;
			// The inner assignment stores the address byte at index 4, and its complement goes to
			// index 5.
			buffer[5] = (byte) ~(buffer[4] = Integer.valueOf(
					m_CurrentMsgToSend.getAddrNum()).byteValue());
			writeData(7, buffer);
		}
	}

	/**
	 * Same layout as the spring frame with a different command byte; the reply is posted as
	 * message 8 with the slot and error code.
	 */
	public void sendSetBelt(int uPort, int addressSlotNo, int addrNum,
			byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}

		if (m_WriteToSerialPortThread.isBusy()) {
			sendShipCmd(-1,
					uPort, 8,
					addressSlotNo, addrNum, 20, false, boardGrpNo, 2000,
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount());
		} else {
			m_CurrentMsgToSend = buildCmd(uPort, 8,
					addressSlotNo, addrNum, 20, false, boardGrpNo, 2000,
					m_CurrentMsgToSend.getPayMethod());
			m_iCmdType = 8;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0x68;
			buffer[3] = (byte) 0x97;
			buffer[5] = (byte) ~(buffer[4] = Integer.valueOf(addrNum)
					.byteValue());
			writeData(8, buffer);
		}

	}

	/**
	 * Board-wide frame with a fixed 55 AA tail; the reply is posted as message 9.
	 */
	public void sendSetAllSpring(int uPort, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}

		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					uPort, 9, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPort, 9, 20, -1, false,
					boardGrpNo, 2000);
			m_iCmdType = 9;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0x75;
			buffer[3] = (byte) 0x8a;
			buffer[4] = (byte) 0x55;
			buffer[5] = (byte) 0xaa;

			writeData(9, buffer);
		}
	}

	/**
	 * Board-wide belt frame; the reply is posted as message 10.
	 */
	public void sendSetAllBelt(int uPort, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}

		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					uPort, 10, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPort, 10, 20, -1, false,
					boardGrpNo, 2000);
			m_iCmdType = 10;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0x76;
			buffer[3] = (byte) 0x89;
			buffer[4] = (byte) 0x55;
			buffer[5] = (byte) 0xaa;

			writeData(10, buffer);
		}
	}

	/**
	 * Sends the slot query frame under type 1, so its reply is posted as message 1 with the slot
	 * and error code instead of going through the scan logic.
	 */
	public void sendReqQuerySlotExists(int uPort, int addressSlotNo, int addrNum,
			byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			sendShipCmd(-1, uPort, 1,
					addressSlotNo, addrNum, 20, false, boardGrpNo, 1000,
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount());

		} else {
			m_CurrentMsgToSend = buildCmd(uPort, 1,
					addressSlotNo, addrNum, 20, false, boardGrpNo, 2000,
					m_CurrentMsgToSend.getPayMethod());
			m_iCmdType = 1;

			// The address gets 0x78 added before its complement is taken, and the first complement
			// written to index 3 is overwritten. Example: address 10 gives 0x82 and then 0x7D; the
			// byte addition wraps, so address 200 gives 0x40.
			byte addressCode = Integer.valueOf(addrNum).byteValue();
			m_cmdBuffer[0] = boardGrpNo;
			m_cmdBuffer[1] = (byte) ~m_cmdBuffer[0];
			m_cmdBuffer[2] = addressCode;
			m_cmdBuffer[3] = (byte) ~m_cmdBuffer[2];
			m_cmdBuffer[2] += 0x78;
			m_cmdBuffer[3] = (byte) ~m_cmdBuffer[2];
			m_cmdBuffer[4] = 0x55;
			m_cmdBuffer[5] = (byte) 0xaa;
			writeData(1, m_cmdBuffer);
		}
	}

	/**
	 * Same frame as sendReqQuerySlotExists, but tagged type 0 so the reply goes to
	 * handleQueryReply; on a busy writer it silently sends nothing, so callers check or clear busy
	 * first.
	 */
	private void sendQuerySlotExists(int upSerialportOrg, int addressSlotNo,
			int addrNum, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {

		} else {
			m_iCmdType = 0;

			byte addressCode = Integer.valueOf(addrNum).byteValue();
			m_cmdBuffer[0] = boardGrpNo;
			m_cmdBuffer[1] = (byte) ~m_cmdBuffer[0];
			m_cmdBuffer[2] = addressCode;
			m_cmdBuffer[3] = (byte) ~m_cmdBuffer[2];
			m_cmdBuffer[2] += 0x78;
			m_cmdBuffer[3] = (byte) ~m_cmdBuffer[2];
			m_cmdBuffer[4] = 0x55;
			m_cmdBuffer[5] = (byte) 0xaa;

			writeData(0, m_cmdBuffer);
		}
	}

	/**
	 * Same frame again under type 33, the first step of a ship; on a busy writer nothing is sent.
	 */
	private void sendQuerySlotToShip(int upSerialportOrg, int addressSlotNo,
			int addrNum, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {

		} else {
			// Saves the ship's slot and board for the reply paths, and clears the to-ship flag so
			// onNoDataShipFail can report a failure before the ship frame goes out.
			m_bIsToShip = false;
			m_iShipSlotNo = addressSlotNo;
			m_bShipBoardGrpNo = boardGrpNo;
			m_iCmdType = 33;

			byte addressCode = Integer.valueOf(addrNum).byteValue();
			m_cmdBuffer[0] = boardGrpNo;
			m_cmdBuffer[1] = (byte) ~m_cmdBuffer[0];
			m_cmdBuffer[2] = addressCode;
			m_cmdBuffer[3] = (byte) ~m_cmdBuffer[2];
			m_cmdBuffer[2] += 0x78;
			m_cmdBuffer[3] = (byte) ~m_cmdBuffer[2];
			m_cmdBuffer[4] = 0x55;
			m_cmdBuffer[5] = (byte) 0xaa;

			writeData(33, m_cmdBuffer);
		}
	}

	/**
	 * Single-slot setting frame; the reply is posted as message 11 with the slot and error code.
	 */
	public void sendSetSingle(int uPort, int addressSlotNo, int addrNum,
			byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			sendShipCmd(-1, uPort, 11,
					addressSlotNo, addrNum, 20, false, boardGrpNo, 2000,
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount());
		} else {
			m_CurrentMsgToSend = buildCmd(uPort, 11,
					addressSlotNo, addrNum, 20, false, boardGrpNo, 2000,
					m_CurrentMsgToSend.getPayMethod());
			m_iCmdType = 11;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0xc9;
			buffer[3] = (byte) 0x36;
			buffer[5] = (byte) ~(buffer[4] = Integer.valueOf(addrNum)
					.byteValue());
			writeData(11, buffer);
		}
	}

	/**
	 * Double-slot setting frame; the reply is posted as message 12.
	 */
	public void sendSetDouble(int uPort, int addressSlotNo, int addrNum,
			byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			sendShipCmd(-1, uPort, 12,
					addressSlotNo, addrNum, 20, false, boardGrpNo, 2000,
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount());
		} else {
			m_CurrentMsgToSend = buildCmd(uPort, 12,
					addressSlotNo, addrNum, 20, false, boardGrpNo, 2000,
					m_CurrentMsgToSend.getPayMethod());
			m_iCmdType = 12;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0xca;
			buffer[3] = (byte) 0x35;
			buffer[5] = (byte) ~(buffer[4] = Integer.valueOf(addrNum)
					.byteValue());
			writeData(12, buffer);
		}
	}

	/**
	 * Board-wide single setting; the reply is posted as message 13.
	 */
	public void sendSetAllSingle(int uPort, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					uPort, 13, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPort, 13, 20, -1, false,
					boardGrpNo, 2000);
			m_iCmdType = 13;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0xcb;
			buffer[3] = (byte) 0x34;
			buffer[4] = (byte) 0x55;
			buffer[5] = (byte) 0xaa;
			writeData(13, buffer);
		}
	}

	/**
	 * Writes the temperature-control frame (01 FE tail) under type 20; it is skipped without
	 * notice on a busy writer, so the chain stops there.
	 */
	private void setTempControl(int serptGrp, byte boardGrp) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			return;
		}
		LogUtil.getInstance().logInfo("DriveControl",
				"setTempControl() serptGrp: " + serptGrp + " boardGrp: " + (int) boardGrp);
		m_iCmdType = 20;
		byte[] buffer = new byte[6];
		buffer[0] = boardGrp;
		buffer[1] = (byte) ~boardGrp;
		buffer[2] = (byte) 0xcc;
		buffer[3] = (byte) 0x33;
		buffer[4] = (byte) 0x01;
		buffer[5] = (byte) 0xfe;
		writeData(20, buffer);
	}

	/**
	 * Turns temperature control off (00 FF tail). Like the other temperature commands it needs a
	 * scanned group, retries left and no ship or test ship running.
	 */
	public void setTempControlClose(int serptGrp, byte boardGrp,
			boolean isFromQueue) {
		if (!isGroupReady(serptGrp)) {
			return;
		}
		if (!isRetryAllowed(serptGrp)) {
			return;
		}
		if (1 == m_iShipState) {
			return;
		}
		if (1 == m_iShipTestState) {
			return;
		}
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			if (!isFromQueue) {
				queueShipCmd(
						m_CurrentMsgToSend.getSlotNo(),
						m_CurrentMsgToSend.getPayMethod(),
						m_CurrentMsgToSend.getTradeNo(),
						m_CurrentMsgToSend.getAmount(),
						serptGrp, 37, 40, -1, false, boardGrp, 5000);
			}
			return;
		}
		LogUtil.getInstance().logInfo("DriveControl",
				"setTempControlClose() serptGrp: " + serptGrp + " boardGrp: " + (int) boardGrp);
		m_CurrentMsgToSend = buildCmdWithString(
				m_CurrentMsgToSend.getSlotNo(),
				m_CurrentMsgToSend.getPayMethod(), serptGrp, 37, 40, -1, false,
				boardGrp, 5000);
		m_iCmdType = 37;
		byte[] buffer = new byte[6];
		buffer[0] = boardGrp;
		buffer[1] = (byte) ~boardGrp;
		buffer[2] = (byte) 0xcc;
		buffer[3] = (byte) 0x33;
		buffer[4] = (byte) 0x00;
		buffer[5] = (byte) 0xff;
		writeData(37, buffer);
	}

	/**
	 * First step of cooling: writes the temperature frame under type 43 with set state 20, so the
	 * reply starts setTempCoolControlOpen, whose reply in turn starts setCool.
	 */
	public void setCoolOpen(int serptGrp, byte boardGrp, int temp,
			boolean isFromQueue) {
		if (!isGroupReady(serptGrp)) {
			return;
		}
		if (!isRetryAllowed(serptGrp)) {
			return;
		}
		if (1 == m_iShipState) {
			return;
		}
		if (1 == m_iShipTestState) {
			return;
		}
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			if (!isFromQueue) {
				queueShipCmd(
						m_CurrentMsgToSend.getSlotNo(),
						m_CurrentMsgToSend.getPayMethod(),
						m_CurrentMsgToSend.getTradeNo(),
						m_CurrentMsgToSend.getAmount(),
						serptGrp, 43, 40, temp, false, boardGrp, 5000);
			}
			return;
		}
		LogUtil.getInstance().logInfo("DriveControl",
				"setCoolOpen() serptGrp: " + serptGrp + " boardGrp: " + (int) boardGrp
						+ " temp: " + temp);
		m_CurrentMsgToSend = buildCmdWithString(
				m_CurrentMsgToSend.getSlotNo(),
				m_CurrentMsgToSend.getPayMethod(), serptGrp, 43, 40, temp,
				false, boardGrp, 5000);
		m_iCmdType = 43;
		m_iSetTempCmdType = 20;
		setControlTemp(temp, 43, boardGrp);
	}

	/**
	 * Second cooling step: rebuilds the request as type 20 keeping the temperature in param1,
	 * marks the next step as 21 (cool), and sends the control frame.
	 */
	private void setTempCoolControlOpen(int serptGrp, byte boardGrp, int temp) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		LogUtil.getInstance().logInfo("DriveControl",
				"setTempCoolControlOpen() serptGrp: " + serptGrp + " boardGrp: "
						+ (int) boardGrp + " temp: " + temp);
		m_CurrentMsgToSend = buildCmdWithString(
				m_CurrentMsgToSend.getSlotNo(),
				m_CurrentMsgToSend.getPayMethod(), serptGrp, 20, 20, temp,
				false, boardGrp, 2000);
		m_iSetTempCmdType = 21;
		setTempControl(serptGrp, boardGrp);
	}

	/**
	 * Final cooling step: the cool frame under type 21, whose reply is posted as message 21 with
	 * the serial group and board.
	 */
	private void setCool(int serptGrp, byte boardGrp) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			return;
		}
		LogUtil.getInstance().logInfo("DriveControl",
				"setCool() serptGrp: " + serptGrp + " boardGrp: " + (int) boardGrp);
		m_iCmdType = 21;
		byte[] buffer = new byte[6];
		buffer[0] = boardGrp;
		buffer[1] = (byte) ~boardGrp;
		buffer[2] = (byte) 0xcd;
		buffer[3] = (byte) 0x32;
		buffer[4] = (byte) 0x01;
		buffer[5] = (byte) 0xfe;
		writeData(21, buffer);
	}

	/**
	 * Heating counterpart of setCoolOpen: temperature frame under type 44, then control frame,
	 * then heat frame.
	 */
	public void setHeatOpen(int serptGrp, byte boardGrp, int temp,
			boolean isFromQueue) {
		if (!isGroupReady(serptGrp)) {
			return;
		}
		if (!isRetryAllowed(serptGrp)) {
			return;
		}
		if (1 == m_iShipState) {
			return;
		}
		if (1 == m_iShipTestState) {
			return;
		}
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			if (!isFromQueue) {
				queueShipCmd(
						m_CurrentMsgToSend.getSlotNo(),
						m_CurrentMsgToSend.getPayMethod(),
						m_CurrentMsgToSend.getTradeNo(),
						m_CurrentMsgToSend.getAmount(),
						serptGrp, 44, 40, temp, false, boardGrp, 5000);
			}
			return;
		}
		LogUtil.getInstance().logInfo("DriveControl",
				"setHeatOpen() serptGrp: " + serptGrp + " boardGrp: " + (int) boardGrp
						+ " temp: " + temp);
		m_CurrentMsgToSend = buildCmdWithString(
				m_CurrentMsgToSend.getSlotNo(),
				m_CurrentMsgToSend.getPayMethod(), serptGrp, 44, 40, temp,
				false, boardGrp, 5000);
		m_iCmdType = 44;
		m_iSetTempCmdType = 20;
		setControlTemp(temp, 44, boardGrp);
	}

	/**
	 * Marks the next step as 22 (heat); the temperature is not carried here, since the heat frame
	 * does not use it.
	 */
	private void setTempHeatControlOpen(int serptGrp, byte boardGrp, int temp) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		LogUtil.getInstance().logInfo("DriveControl",
				"setTempHeatControlOpen() serptGrp: " + serptGrp + " boardGrp: "
						+ (int) boardGrp + " temp: " + temp);
		m_CurrentMsgToSend = buildCmdWithString(
				m_CurrentMsgToSend.getSlotNo(),
				m_CurrentMsgToSend.getPayMethod(), serptGrp, 20, 20, -1,
				false, boardGrp, 2000);
		m_iCmdType = 20;
		m_iSetTempCmdType = 22;
		setTempControl(serptGrp, boardGrp);
	}

	/**
	 * Final heating step; the cool and heat frames share a command byte and differ only in the
	 * last two bytes.
	 */
	private void setHeat(int serptGrp, byte boardGrp) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			return;
		}
		LogUtil.getInstance().logInfo("DriveControl",
				"setHeat() serptGrp: " + serptGrp + " boardGrp: " + (int) boardGrp);
		m_iCmdType = 22;
		byte[] buffer = new byte[6];
		buffer[0] = boardGrp;
		buffer[1] = (byte) ~boardGrp;
		buffer[2] = (byte) 0xcd;
		buffer[3] = (byte) 0x32;
		buffer[4] = (byte) 0x00;
		buffer[5] = (byte) 0xff;
		writeData(22, buffer);
	}

	/**
	 * Sets the temperature on its own (type 23) without the control and cool/heat follow-ups; the
	 * reply is posted as message 23.
	 */
	public void setTemp(int temp, int serptGrp, byte boardGrp) {
		if (!isGroupReady(serptGrp)) {
			return;
		}
		if (!isRetryAllowed(serptGrp)) {
			return;
		}
		// Temperatures below -20 are refused before anything is queued or sent.
		if (temp < -20) {
			return;
		}
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					serptGrp, 23, 20, temp, false, boardGrp, 2000);
			return;
		}
		LogUtil.getInstance().logInfo("DriveControl",
				"setTemp() serptGrp: " + serptGrp + " boardGrp: " + (int) boardGrp);
		m_CurrentMsgToSend = buildCmdWithString(
				m_CurrentMsgToSend.getSlotNo(),
				m_CurrentMsgToSend.getPayMethod(), serptGrp, 23, 20, temp,
				false, boardGrp, 2000);
		m_iCmdType = 23;
		byte[] buffer = new byte[6];
		buffer[0] = boardGrp;
		buffer[1] = (byte) ~boardGrp;
		buffer[2] = (byte) 0xce;
		buffer[3] = (byte) 0x31;
		// The temperature is cut to one signed byte; example: -5 gives FB and complement 04.
		buffer[5] = (byte) ~(buffer[4] = Integer.valueOf(temp).byteValue());
		writeData(23, buffer);
	}

	/**
	 * Same temperature frame as setTemp, tagged with the caller's type (43 or 44) so the reply
	 * continues the chain; a busy writer drops it.
	 */
	private void setControlTemp(int temp, int cmdType, byte boardGrp) {
		if (temp < -20) {
			return;
		}
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			return;
		}
		LogUtil.getInstance().logInfo("DriveControl",
				"setControlTemp() temp: " + temp + " cmdType: " + cmdType
						+ " boardGrp: " + (int) boardGrp);
		byte[] buffer = new byte[6];
		buffer[0] = boardGrp;
		buffer[1] = (byte) ~boardGrp;
		buffer[2] = (byte) 0xce;
		buffer[3] = (byte) 0x31;
		buffer[5] = (byte) ~(buffer[4] = Integer.valueOf(temp).byteValue());
		writeData(cmdType, buffer);
	}

	/**
	 * Glass heating on (01 FE tail); the reply is posted as message 24.
	 */
	public void setGlassHeatOpen(int uPort, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					uPort, 24, 20, -1, true, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPort, 24, 20, -1, true,
					boardGrpNo, 2000);
			m_iCmdType = 24;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0xd4;
			buffer[3] = (byte) 0x2b;
			buffer[4] = (byte) 0x01;
			buffer[5] = (byte) 0xfe;

			writeData(24, buffer);
		}
	}

	/**
	 * Glass heating off (00 FF tail); the reply is posted as message 25.
	 */
	public void setGlassHeatClose(int uPort, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}

		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					uPort, 25, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPort, 25, 20, -1, false,
					boardGrpNo, 2000);
			m_iCmdType = 25;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0xd4;
			buffer[3] = (byte) 0x2b;
			buffer[4] = (byte) 0x00;
			buffer[5] = (byte) 0xff;

			writeData(25, buffer);
		}
	}

	// 综合board温度查询
	public void sendTempQuery(int uPort, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					uPort, 26, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPort, 26, 20, -1, false,
					boardGrpNo, 2000);
			// Temperature query under type 26; the reply branch decodes the temperature from the
			// error-code field.
			m_iCmdType = 26;
			m_cmdBuffer[0] = boardGrpNo;
			m_cmdBuffer[1] = (byte) ~boardGrpNo;
			m_cmdBuffer[2] = (byte) 0xdc;
			m_cmdBuffer[3] = (byte) 0x23;
			m_cmdBuffer[4] = (byte) 0x55;
			m_cmdBuffer[5] = (byte) 0xaa;

			writeData(26, m_cmdBuffer);
		}
	}

	// 综合board温度查询
	private void sendTempCheck(int uPort, byte boardGrpNo, int maxCount) {
		// Background temperature check: needs the group scanned and retries left, and raises the
		// group counter each time it sends, so unanswered checks eventually block the group.
		if (!isGroupReady(uPort)) {

			return;
		}
		if (!isRetryAllowed(uPort)) {

			return;
		}

		if (m_WriteToSerialPortThread == null) {

			return;
		}

		if (m_WriteToSerialPortThread.isBusy()) {

		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPort, 26, maxCount, -1,
					false, boardGrpNo, 1000);
			// The counter is raised only when the frame is actually sent; a temperature reply
			// resets it to 0.
			if (1 == uPort) {
				m_iGroup1Check++;
			} else if (2 == uPort) {
				m_iGroup2Check++;
			} else if (3 == uPort) {
				m_iGroup3Check++;
			} else if (4 == uPort) {
				m_iGroup4Check++;
			}
			m_iCmdType = 26;
			m_cmdBuffer[0] = boardGrpNo;
			m_cmdBuffer[1] = (byte) ~boardGrpNo;
			m_cmdBuffer[2] = (byte) 0xdc;
			m_cmdBuffer[3] = (byte) 0x23;
			m_cmdBuffer[4] = (byte) 0x55;
			m_cmdBuffer[5] = (byte) 0xaa;

			writeData(26, m_cmdBuffer);
		}
	}

	/**
	 * Re-arms the temperature timer (message 40) and, if the link is idle and no ship, test ship
	 * or scan is running, sends one temperature check. Counts above 50 stop the timer chain.
	 */
	public void scheduleQueryTimer(int serialType, int boardGrp,
			int checkTempDelay, int count) {
		if (m_ReceiveHandler == null) {
			return;
		}
		if (count > 50) {
			return;
		}
		Message msgMessage = m_ReceiveHandler.obtainMessage();
		msgMessage.what = 40;
		int waitTime = 1;
		// Delay unit is 10 s. With a valid temperature it stays 1 (10 s); otherwise it is count +
		// 1 once a scan has finished, or 2 while no reply has come or a scan is running.
		if (!m_isTempValid) {
			if (m_isQueryRecved && !m_isQueryRunning) {
				waitTime = count;
				waitTime++;
			} else {
				waitTime = 2;
			}

			if (waitTime < 1) {
				waitTime = 1;
			}
		}
		msgMessage.arg1 = waitTime;
		msgMessage.arg2 = boardGrp;
		m_ReceiveHandler.removeMessages(40);
		// Example: invalid temperature, scan finished, count 3 gives 4 × 10000 = 40000 ms; arg1
		// carries the 4 and arg2 the board.
		m_ReceiveHandler.sendMessageDelayed(msgMessage, 10000 * waitTime);

		if (m_WriteToSerialPortThread == null) {
			return;
		}
		// The timer is re-armed before these checks, so a skipped check is tried again on the next
		// tick.
		if (m_WriteToSerialPortThread.isActive()) {
			return;
		}
		if (1 == m_iShipState) {
			return;
		}
		if (1 == m_iShipTestState) {
			return;
		}
		m_iQueryAddr = serialType;
		m_iQueryboardgrp = boardGrp;
		m_iCheckTempDelay = checkTempDelay;
		if (!m_isQueryRunning) {
			sendTempCheck(serialType, Integer.valueOf(boardGrp).byteValue(),
					2);
		}

	}

	/**
	 * Light on (AA 55 tail); the reply is posted as message 27 with the serial group and board.
	 */
	public void setLightOpen(int upSerialPortGrp, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					upSerialPortGrp, 27, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), upSerialPortGrp, 27, 20,
					-1, false, boardGrpNo, 2000);
			m_iCmdType = 27;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0xdd;
			buffer[3] = (byte) 0x22;
			buffer[4] = (byte) 0xaa;
			buffer[5] = (byte) 0x55;

			writeData(27, buffer);
		}
	}

	/**
	 * Light off (55 AA tail); the reply is posted as message 28.
	 */
	public void setLightClose(int upSerialPortGrp, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}

		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					upSerialPortGrp, 28, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), upSerialPortGrp, 28, 20,
					-1, false, boardGrpNo, 2000);
			m_iCmdType = 28;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0xdd;
			buffer[3] = (byte) 0x22;
			buffer[4] = (byte) 0x55;
			buffer[5] = (byte) 0xaa;

			writeData(28, buffer);
		}

	}

	/**
	 * Buzzer on; the reply is posted as message 29.
	 */
	public void setBuzzerOpen(int upSerialPortGrp, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					upSerialPortGrp, 29, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), upSerialPortGrp, 29, 20,
					-1, false, boardGrpNo, 2000);
			m_iCmdType = 29;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0xde;
			buffer[3] = (byte) 0x21;
			buffer[4] = (byte) 0xaa;
			buffer[5] = (byte) 0x55;

			writeData(29, buffer);
		}
	}

	/**
	 * Buzzer off; the reply is posted as message 30.
	 */
	public void setBuzzerClose(int upSerialPortGrp, byte boardGrpNo) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					upSerialPortGrp, 30, 20, -1, false, boardGrpNo, 2000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), upSerialPortGrp, 30, 20,
					-1, false, boardGrpNo, 2000);
			m_iCmdType = 30;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0xde;
			buffer[3] = (byte) 0x21;
			buffer[4] = (byte) 0x55;
			buffer[5] = (byte) 0xaa;

			writeData(30, buffer);
		}
	}

	// 综合board状态检查
	private void sendDoorCheck(int uPortType, byte boardGrpNo, int maxCount) {
		// Background door check with a 500 ms overtime span; a busy writer skips it, leaving the
		// next timer tick to try again.
		if (m_WriteToSerialPortThread == null) {

			return;
		}

		if (m_WriteToSerialPortThread.isBusy()) {

		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), uPortType, 31, maxCount,
					-1, false, boardGrpNo, 500);
			m_iCmdType = 31;
			m_cmdBuffer[0] = boardGrpNo;
			m_cmdBuffer[1] = (byte) ~boardGrpNo;
			m_cmdBuffer[2] = (byte) 0xdf;
			m_cmdBuffer[3] = (byte) 0x20;
			m_cmdBuffer[4] = (byte) 0x55;
			m_cmdBuffer[5] = (byte) 0xaa;

			writeData(31, m_cmdBuffer);
		}

	}

	// 综合board状态检查
	public void sendDoorQuery(int upSerialPortGrp, byte boardGrpNo) {
		// Door query on request; unlike sendDoorCheck it queues the query when the writer is busy
		// (maxCount 10, overtime 1000 ms).
		if (m_WriteToSerialPortThread == null) {
			return;
		}

		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					upSerialPortGrp, 31, 10, -1, false, boardGrpNo, 1000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(), upSerialPortGrp, 31, 10,
					-1, false, boardGrpNo, 1000);
			m_iCmdType = 31;
			m_cmdBuffer[0] = boardGrpNo;
			m_cmdBuffer[1] = (byte) ~boardGrpNo;
			m_cmdBuffer[2] = (byte) 0xdf;
			m_cmdBuffer[3] = (byte) 0x20;
			m_cmdBuffer[4] = (byte) 0x55;
			m_cmdBuffer[5] = (byte) 0xaa;

			writeData(31, m_cmdBuffer);
		}

	}

	// 综合board门状态检查
	public void scheduleQueryStatus(int serialType, int boardGrp, int count) {
		if (m_ReceiveHandler == null) {
			return;
		}
		if (count > 10) {
			return;
		}
		// Re-arms the door timer (message 41); counts above 10 stop the chain, as handled above.
		Message msgMessage = m_ReceiveHandler.obtainMessage();
		msgMessage.what = 41;
		// Delay unit is 1.5 s: 1 once the door state is known, otherwise count + 1 after a
		// finished scan or 5 before. Example: door unknown while scanning gives 5 × 1500 = 7500
		// ms.
		int iDelayTime = 1;
		if (!m_isDoorKnown) {
			if (m_isQueryRecved && !m_isQueryRunning) {
				iDelayTime = count + 1;
			} else {
				iDelayTime = 5;
			}

			if (iDelayTime < 1) {
				iDelayTime = 1;
			}
		}
		msgMessage.arg1 = iDelayTime;
		m_ReceiveHandler.removeMessages(41);
		m_ReceiveHandler.sendMessageDelayed(msgMessage, 1500 * iDelayTime);

		if (m_WriteToSerialPortThread == null) {
			return;
		}
		// As with the temperature timer, the door check is skipped while the writer is active or a
		// ship or test ship runs, and while a scan is running.
		if (m_WriteToSerialPortThread.isActive()) {
			return;
		}
		if (1 == m_iShipState) {
			return;
		}
		if (1 == m_iShipTestState) {
			return;
		}
		if (!m_isQueryRunning) {
			sendDoorCheck(serialType,
					Integer.valueOf(boardGrp).byteValue(), 1);
		}
	}

	/**
	 * Installs the given request itself as the current one and writes the E3 1C frame with value
	 * 01 through writeDataToPort; the reply is posted as message 46.
	 */
	private void sendCmd46(MsgToSend o) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(o.getSlotNo(), o.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					o.getSerialPortType(), 46, o.getMaxCount(), -1, false,
					o.getBoardGrp(), o.getCmdOverTimeSpan());
		} else {
			m_CurrentMsgToSend = o;
			m_iCmdType = 46;
			writeDataToPort(o.getSerialPortType(), 46, buildFrame(o.getBoardGrp(), (byte) 0x01));
		}
	}

	/**
	 * Same frame with value 00; the reply is posted as message 47.
	 */
	private void sendCmd47(MsgToSend o) {
		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(o.getSlotNo(), o.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					o.getSerialPortType(), 47, o.getMaxCount(), -1, false,
					o.getBoardGrp(), o.getCmdOverTimeSpan());
		} else {
			m_CurrentMsgToSend = o;
			m_iCmdType = 47;
			writeDataToPort(o.getSerialPortType(), 47, buildFrame(o.getBoardGrp(), (byte) 0x00));

		}
	}

	/**
	 * Board version query (E7 18 00 FF); not sent while a ship or test ship runs. When written at
	 * once the request gets maxCount -1, while the busy path queues it with maxCount 20.
	 */
	public void sendVersionQuery(int serptGrp, byte boardGrpNo) {
		if (1 == m_iShipState) {
			return;
		}

		if (1 == m_iShipTestState) {
			return;
		}

		if (m_WriteToSerialPortThread == null) {
			return;
		}
		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					m_CurrentMsgToSend.getTradeNo(),
					m_CurrentMsgToSend.getAmount(),
					serptGrp,
					60,
					20,
					-1,
					false,
					boardGrpNo, 1000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					serptGrp,
					60,
					-1,
					-1,
					false,
					boardGrpNo, 500);
			m_iCmdType = 60;
			byte[] buffer = new byte[6];
			buffer[0] = boardGrpNo;
			buffer[1] = (byte) ~boardGrpNo;
			buffer[2] = (byte) 0xe7;
			buffer[3] = (byte) 0x18;
			buffer[4] = (byte) 0x00;
			buffer[5] = (byte) 0xff;
			writeData(60, buffer);
		}
	}

	/**
	 * Queued form of the board version query, reached from dispatchCmd for type 60; it takes the
	 * serial group and board from the queued request.
	 */
	private void sendVersionQueryCmd(MsgToSend o) {
		if (1 == m_iShipState) {
			return;
		}
		if (1 == m_iShipTestState) {
			return;
		}

		if (m_WriteToSerialPortThread == null) {
			return;
		}

		if (m_WriteToSerialPortThread.isBusy()) {
			queueShipCmd(o.getSlotNo(), o.getPayMethod(),
					o.getTradeNo(),
					o.getAmount(),
					o.getSerialPortType(),
					60,
					20,
					-1,
					false,
					o.getBoardGrp(), 1000);
		} else {
			m_CurrentMsgToSend = buildCmdWithString(
					m_CurrentMsgToSend.getSlotNo(),
					m_CurrentMsgToSend.getPayMethod(),
					o.getSerialPortType(),
					60,
					-1,
					-1,
					false,
					o.getBoardGrp(), 500);
			m_iCmdType = 60;
			byte[] buffer = new byte[6];
			buffer[0] = o.getBoardGrp();
			buffer[1] = (byte) ~o.getBoardGrp();
			buffer[2] = (byte) 0xe7;
			buffer[3] = (byte) 0x18;
			buffer[4] = (byte) 0x00;
			buffer[5] = (byte) 0xff;

			writeData(60, buffer);
		}
	}

	/**
	 * Requests the next slot's info: clears the reply text, marks a scan running, and sends the
	 * type-0 slot query or queues it (maxCount 40, overtime 5000 ms) on a busy writer.
	 */
	private void reqSlotNoInfo(int serptGrp, int slotNo,
			int addrNum, byte boardGrpNo) {
		LogUtil.getInstance().logInfo(
				"DriveControl",
				"reqSlotNoInfo serptGrp: " + serptGrp
						+ " slotNo: " + slotNo + " addrSlotNo: "
						+ addrNum + " boardGrpNo: " + (int) boardGrpNo);
		m_read_sbuff.delete(0, m_read_sbuff.length());
		m_isQueryRunning = true;
		m_iSelectState = -1;
		// A board of -1 only logs a warning and sends nothing.
		if (-1 == boardGrpNo) {
			LogUtil.getInstance().logWarn("DriveControl", "reqSlotNoInfo()");
		} else {
			if (m_WriteToSerialPortThread.isBusy()) {
				sendShipCmd(-1, serptGrp, 0,
						slotNo, addrNum, 40, false, boardGrpNo, 5000,
						m_CurrentMsgToSend.getPayMethod(),
						m_CurrentMsgToSend.getTradeNo(),
						m_CurrentMsgToSend.getAmount());
			} else {
				// The request is rebuilt with a null pay method before the query frame is written.
				m_CurrentMsgToSend = buildCmd(serptGrp, 0,
						slotNo, addrNum, 40, false, boardGrpNo, 5000,
						null);
				sendQuerySlotExists(serptGrp, slotNo, addrNum, boardGrpNo);
			}
		}
	}

	public boolean isQueryRunning() {
		return m_isQueryRunning;
	}

	// map the board's error code to the reported error code
	private int parseErrorCode(String cmdStatusCodeStr, String shipStatus) {
		if (cmdStatusCodeStr == null) {
			return 0;
		}
		if (shipStatus == null) {
			return 0;
		}
		if (shipStatus.equalsIgnoreCase("5D")) {
			return 0;
		}
		// The table gives each listed code the value of its hex reading, for example "16" gives
		// 0x16 = 22 and "90" gives 144, except "00", which gives 255. A status of 5D or a null
		// field gives 0 before the table is consulted.
		int iErrCode = 0;
		if (cmdStatusCodeStr.equals("00")) {
			iErrCode = 255;
		} else if (cmdStatusCodeStr.equals("01")) {
			iErrCode = 1;
		} else if (cmdStatusCodeStr.equals("02")) {
			iErrCode = 2;
		} else if (cmdStatusCodeStr.equals("03")) {
			iErrCode = 3;
		} else if (cmdStatusCodeStr.equals("04")) {
			iErrCode = 4;
		} else if (cmdStatusCodeStr.equals("16")) {
			iErrCode = 22;
		} else if (cmdStatusCodeStr.equals("17")) {
			iErrCode = 23;
		} else if (cmdStatusCodeStr.equals("18")) {
			iErrCode = 24;
		} else if (cmdStatusCodeStr.equals("19")) {
			iErrCode = 25;
		} else if (cmdStatusCodeStr.equals("32")) {
			iErrCode = 50;
		} else if (cmdStatusCodeStr.equals("33")) {
			iErrCode = 51;
		} else if (cmdStatusCodeStr.equals("34")) {
			iErrCode = 52;
		} else if (cmdStatusCodeStr.equals("35")) {
			iErrCode = 53;
		} else if (cmdStatusCodeStr.equals("48")) {
			iErrCode = 72;
		} else if (cmdStatusCodeStr.equals("49")) {
			iErrCode = 73;
		} else if (cmdStatusCodeStr.equals("50")) {
			iErrCode = 80;
		} else if (cmdStatusCodeStr.equals("51")) {
			iErrCode = 81;
		} else if (cmdStatusCodeStr.equals("64")) {
			iErrCode = 100;
		} else if (cmdStatusCodeStr.equals("65")) {
			iErrCode = 101;
		} else if (cmdStatusCodeStr.equals("66")) {
			iErrCode = 102;
		} else if (cmdStatusCodeStr.equals("67")) {
			iErrCode = 103;
		} else if (cmdStatusCodeStr.equals("80")) {
			iErrCode = 128;
		} else if (cmdStatusCodeStr.equals("81")) {
			iErrCode = 129;
		} else if (cmdStatusCodeStr.equals("82")) {
			iErrCode = 130;
		} else if (cmdStatusCodeStr.equals("83")) {
			iErrCode = 131;
		} else if (cmdStatusCodeStr.equals("84")) {
			iErrCode = 132;
		} else if (cmdStatusCodeStr.equals("86")) {
			iErrCode = 134;
		} else if (cmdStatusCodeStr.equals("87")) {
			iErrCode = 135;
		} else if (cmdStatusCodeStr.equals("90")) {
			iErrCode = 144;
		} else if (cmdStatusCodeStr.equals("91")) {
			iErrCode = 145;
		} else {
			// Unlisted codes are parsed as hex too; text that is not hex throws
			// NumberFormatException, which protocolAnalyse catches by clearing its buffer.
			iErrCode = Integer.parseInt(cmdStatusCodeStr, 16);
		}
		return iErrCode;
	}

	/**
	 * Posts a message at once; does nothing before init.
	 */
	private void sendMessageNow(int messageWhat, int arg1, int arg2, Object val) {
		if (m_ReceiveHandler == null) {
			return;
		}

		Message outMsg = m_ReceiveHandler.obtainMessage();
		outMsg.what = messageWhat;
		outMsg.arg1 = arg1;
		outMsg.arg2 = arg2;
		outMsg.obj = val;
		m_ReceiveHandler.sendMessage(outMsg);
	}

	/**
	 * Delayed post; with isRemoveSame, pending messages of that code are dropped first so only the
	 * newest is pending.
	 */
	private void sendMessageDelayedWith(boolean isRemoveSame, int messageWhat,
			int arg1, int arg2, long delayedTime, Object val) {
		if (m_ReceiveHandler == null) {
			return;
		}
		if (isRemoveSame) {
			m_ReceiveHandler.removeMessages(messageWhat);
		}
		Message outMsg = m_ReceiveHandler.obtainMessage();
		outMsg.what = messageWhat;
		outMsg.arg1 = arg1;
		outMsg.arg2 = arg2;
		outMsg.obj = val;
		m_ReceiveHandler.sendMessageDelayed(outMsg, delayedTime);
	}

	// the last byte is the sum of all the bytes before it
	private boolean checkChecksum(String cmdStr) {
		// Works on the byte values, so the sum wraps modulo 256. Example: 01 FE 0A 00 09 passes,
		// since 0x01 + 0xFE + 0x0A + 0x00 = 0x109, which wraps to 0x09.
		byte[] data = ByteUtils.hexToBytes(cmdStr);
		if (data == null) {
			return false;
		}
		if (data.length < 1) {
			return false;
		}
		int dataLen = data.length;
		byte sum = 0;
		for (int i = 0; i < dataLen - 1; i++) {
			sum += data[i];
		}
		if (sum != data[dataLen - 1]) {
			return false;
		}
		return true;
	}

	/**
	 * Handles a type-0 slot query reply: settles a pending slot select, releases the writer, and
	 * while a scan runs advances to the next address or finishes the group, then posts message 0
	 * with the slot and error code.
	 */
	private void handleQueryReply(boolean useLightCheck, int querySlotNo,
			int errorCode, String boardAddrByte, String cmdStatusCodeStr,
			Message outMsg) {

		// The reply's first field is read as the hex board address.
		int iAddr = Integer.valueOf(boardAddrByte, 16);
		LogUtil.getInstance().logDebug(
				"DriveControl",
				"handQuery() querySlotNo: " + querySlotNo + " iAddr: " + iAddr
						+ " status: " + cmdStatusCodeStr
						+ " SlotNo: " + m_CurrentMsgToSend.getSlotNo());
		outMsg.what = 0;
		outMsg.arg1 = m_CurrentMsgToSend.getSlotNo();
		outMsg.arg2 = errorCode;
		boolean queryActionFlag = false;
		// With status 5D or 5C in select state 1, a reply from the expected board gives message 14
		// with arg2 0 or -1; a reply from another board is only logged. The 5D select case also
		// sets the flag sent with message 0.
		if (cmdStatusCodeStr.equals("5D")) {
			if (1 == m_iSelectState) {
				m_iSelectState = -1;
				if (Integer.valueOf(iAddr).byteValue() == m_CurrentMsgToSend
						.getBoardGrp()) {
					Message bMsg = m_ReceiveHandler.obtainMessage();
					bMsg.what = 14;
					bMsg.arg1 = m_CurrentMsgToSend.getSlotNo();
					bMsg.arg2 = 0;
					m_ReceiveHandler.sendMessage(bMsg);
				} else {
					LogUtil.getInstance().logError(
							"DriveControl",
							"STATUS_DO_SELECT getBoardGrp: "
									+ (int) m_CurrentMsgToSend.getBoardGrp());
				}

				// Every branch clears the writer's busy flag before the scan code below writes the
				// next query.
				if (m_WriteToSerialPortThread != null) {
					m_WriteToSerialPortThread.setBusy(false);
				}
				queryActionFlag = true;
			} else if (2 == m_iSelectState) {
				LogUtil.getInstance().logDebug(
						"DriveControl",
						"handQuery() getBoardGrp: "
								+ (int) m_CurrentMsgToSend.getBoardGrp());
				if (m_WriteToSerialPortThread != null) {
					m_WriteToSerialPortThread.setBusy(false);
				}
			} else {
				if (m_WriteToSerialPortThread != null) {
					m_WriteToSerialPortThread.setBusy(false);
				}
			}
		} else if (cmdStatusCodeStr.equals("5C")) {
			if (1 == m_iSelectState) {
				m_iSelectState = -1;
				if (Integer.valueOf(iAddr).byteValue() == m_CurrentMsgToSend
						.getBoardGrp()) {
					Message bMsg = m_ReceiveHandler.obtainMessage();
					bMsg.what = 14;
					bMsg.arg1 = m_CurrentMsgToSend.getSlotNo();
					bMsg.arg2 = -1;
					m_ReceiveHandler.sendMessage(bMsg);
				} else {
					LogUtil.getInstance().logError(
							"DriveControl",
							"STATUS_DO_SELECT SELECT_FAIL getBoardGrp: "
									+ (int) m_CurrentMsgToSend.getBoardGrp());
				}
			}

			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}

		} else {
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		}
		// Marking the reply received and cancelling the timeout stops sendGetDataCmd from
		// resending this address.
		m_isQueryRecved = true;
		cancelQueryTimeout();
		if (m_isQueryRunning) {
			// Example: a reply for address 59 sends the query for address 60 with the slot number
			// one higher; the reply for 60 marks the serial group ready and ends the scan.
			if (querySlotNo < 60) {
				// 查询后续地址
				querySlotNo++;
				m_CurrentMsgToSend.setAddrNum(querySlotNo);
				m_CurrentMsgToSend.setSlotNo(m_CurrentMsgToSend.getSlotNo() + 1);
				sendQuerySlotExists(m_CurrentMsgToSend.getSerialPortType(),
						m_CurrentMsgToSend.getSlotNo(), querySlotNo,
						m_CurrentMsgToSend.getBoardGrp());
			} else {
				if (m_CurrentMsgToSend.getSerialPortType() == 1) {
					m_isGroup1Query = true;
				} else if (m_CurrentMsgToSend.getSerialPortType() == 2) {
					m_isGroup2Query = true;
				} else if (m_CurrentMsgToSend.getSerialPortType() == 3) {
					m_isGroup3Query = true;
				} else if (m_CurrentMsgToSend.getSerialPortType() == 4) {
					m_isGroup4Query = true;
				}
				m_isQueryRunning = false;

				// Without a known board version the finished scan asks for it.
				if (!m_bIsHasVersion) {
					// 未获取版本时查询版本
					sendVersionQuery(m_CurrentMsgToSend.getSerialPortType(),
							m_CurrentMsgToSend.getBoardGrp());
				}

			}
		}
		// The posted message carries the shared request itself, not a copy.
		m_CurrentMsgToSend.setValueFlag(queryActionFlag);
		outMsg.obj = m_CurrentMsgToSend;
		m_ReceiveHandler.sendMessage(outMsg);

	}

	/**
	 * Decodes one checked reply frame and routes it by the command type that was awaited, posting
	 * the result and releasing the writer; set_state carries the temperature chain step.
	 */
	private void analyseCommand(int cmdType, int set_state, String strCmdData) {
		if (31 != cmdType && 26 != cmdType) {
			LogUtil.getInstance().logDebug(
					"DriveControl",
					"commondAnalyse() cmdType: " + cmdType + " nextCmdType: "
							+ set_state);
		}
		if (strCmdData == null) {
			return;
		}
		int strCmdLen = strCmdData.length();
		if (strCmdLen < 10) {
			return;
		}
		// Clearing both pending types first means the follow-up senders below can set new ones,
		// and a stray second frame is not taken as this command's reply.
		m_iCmdType = -1;
		m_iSetTempCmdType = -1;
		// Ten hex characters, two per field: board, status, error code, host status; the checksum
		// byte is left unused here.
		String cmdbNameStr = strCmdData.substring(0, 2);
		String cmdStatusCodeStr = strCmdData.substring(2, 4);
		String cmdErrCodeStr = strCmdData.substring(4, 6);
		String cmdHostMachineStatusStr = strCmdData.substring(6, 8);
		int errorCode = parseErrorCode(cmdErrCodeStr, cmdStatusCodeStr);
		m_CurrentMsgToSend.setErrCode(errorCode);
		Message msg = m_ReceiveHandler.obtainMessage();
		// Ship reply: without light check it always counts as success. With light check, host
		// status AA or CC is success, 33 is failure, and anything else is success only when the
		// whole frame is 0000000000.
		if (4 == cmdType) {
			boolean shipRet = true;
			m_iShipCount--;
			m_iSelectState = -1;

			if (m_isLightCheck) {
				if (!cmdHostMachineStatusStr.equals("AA")
						&& !cmdHostMachineStatusStr.equals("CC")) {
					if (cmdHostMachineStatusStr.equals("33")) {
						shipRet = false;
						// A failed ship with error code 0 reports error code 4 instead.
						if (errorCode == 0) {
							errorCode = 4;
						}
						m_CurrentMsgToSend.setErrCode(errorCode);
					} else {
						if (strCmdData.equals("0000000000")) {
							errorCode = 0;
						} else {
							shipRet = false;
							if (errorCode == 0) {
								errorCode = 4;
							}
						}
						m_CurrentMsgToSend.setErrCode(errorCode);
					}

				}
			}
			m_lLastShipTime = System.currentTimeMillis();
			LogUtil.getInstance().logDebug(
					"DriveControl",
					"commondAnalyse() CMD_SHIP slotNo: "
							+ m_CurrentMsgToSend.getSlotNo()
							+ " shipStatus: " + cmdHostMachineStatusStr
							+ " m_iShipSlotNo: " + m_iShipSlotNo);
			msg.what = 4;
			// The slot is taken from m_iShipSlotNo, saved when the 33 query went out, and the copy
			// carries it; arg2 is 2 on success and 3 on failure.
			msg.arg1 = m_iShipSlotNo;
			if (shipRet) {
				msg.arg2 = 2;
				m_iShipState = 0;
			} else {
				msg.arg2 = 3;
				m_iShipState = 3;
			}
			MsgToSend msgToSend = new MsgToSend(m_CurrentMsgToSend);
			msgToSend.setSlotNo(m_iShipSlotNo);
			msg.obj = msgToSend;
			m_ReceiveHandler.sendMessage(msg);

			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (2 == cmdType) {
			msg.what = 2;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (3 == cmdType) {
			msg.what = 3;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (6 == cmdType) {
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (7 == cmdType) {
			msg.what = 7;
			msg.arg1 = m_CurrentMsgToSend.getSlotNo();
			msg.arg2 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (8 == cmdType) {
			msg.what = 8;
			msg.arg1 = m_CurrentMsgToSend.getSlotNo();
			msg.arg2 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (9 == cmdType) {
			msg.what = 9;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (10 == cmdType) {
			msg.what = 10;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (0 == cmdType) {
			handleQueryReply(m_isLightCheck, m_CurrentMsgToSend.getAddrNum(),
					errorCode, cmdbNameStr, cmdStatusCodeStr, msg);
		} else if (33 == cmdType) {
			// Reply to the 33 slot query that starts a ship.
			LogUtil.getInstance().logDebug(
					"DriveControl",
					"commondAnalyse() CMD_QUERY_SLOTNO_TO_SHIP m_iShipSlotNo: "
							+ m_iShipSlotNo + " getTradeNo: "
							+ m_CurrentMsgToSend.getTradeNo()
							+ " m_bShipBoardGrpNo: " + (int) m_bShipBoardGrpNo
							+ " status: " + cmdStatusCodeStr);
			m_CurrentMsgToSend.setSlotNo(m_iShipSlotNo);
			if (cmdStatusCodeStr.equals("5D")) {
				if (m_WriteToSerialPortThread != null) {
					m_WriteToSerialPortThread.setBusy(false);
				}
				// On 5D with light check and a known board version, the 34 check poll runs first;
				// otherwise the ship frame is written at once under type 4.
				if (m_CurrentMsgToSend.isUseLightCheck()
						&& m_bIsHasVersion) {
					m_isNeedCheckDoorStatus = true;
					m_iShipCheckCount = 0;
					sendShipQuery(m_CurrentMsgToSend.getSerialPortType(),
							m_CurrentMsgToSend.getBoardGrp());
				} else {
					m_bIsToShip = true;
					sendShipCheckState(
							m_CurrentMsgToSend.isUseLightCheck(),
							4,
							m_bShipBoardGrpNo,
							m_iShipSlotNo % 100);
				}
			} else {
				// Any other status fails the ship with error code -1.
				m_iSelectState = -1;
				m_iShipState = 3;
				m_iShipCount--;
				m_CurrentMsgToSend.setErrCode(-1);
				sendMessageNow(4, m_CurrentMsgToSend.getSlotNo(), 3,
						new MsgToSend(m_CurrentMsgToSend));
				if (m_WriteToSerialPortThread != null) {
					m_WriteToSerialPortThread.setBusy(false);
				}
			}
		} else if (34 == cmdType) {
			// Reply to the 34 check poll: 5D writes the ship frame; any other status polls again.
			LogUtil.getInstance().logDebug(
					"DriveControl",
					"commondAnalyse() CMD_QUERY_SLOTNO_TO_SHIP_TO_CHECK m_iShipSlotNo: "
							+ m_iShipSlotNo + " getTradeNo: "
							+ m_CurrentMsgToSend.getTradeNo()
							+ " m_bShipBoardGrpNo: " + (int) m_bShipBoardGrpNo
							+ " status: " + cmdStatusCodeStr
							+ " m_iShipCheckCount: " + m_iShipCheckCount);

			if (cmdStatusCodeStr.equals("5D")) {
				if (m_WriteToSerialPortThread != null) {
					m_WriteToSerialPortThread.setBusy(false);
				}
				m_bIsToShip = true;
				sendShipCheckState(
						m_CurrentMsgToSend.isUseLightCheck(),
						4,
						m_bShipBoardGrpNo, m_iShipSlotNo % 100);
			} else if (m_iShipCheckCount < 10) {
				if (m_WriteToSerialPortThread != null) {
					m_WriteToSerialPortThread.setBusy(false);
				}
				// Posts message 35 after 400 ms with a copy carrying the ship slot, replacing any
				// pending 35.
				MsgToSend temp = new MsgToSend(
						m_CurrentMsgToSend);
				temp.setSlotNo(m_iShipSlotNo);
				sendMessageDelayedWith(true, 35,
						m_CurrentMsgToSend.getSlotNo(), -1, 400, temp);
			} else {
				// Once ten check frames have gone out without a 5D reply, the ship fails with
				// error code 3.
				m_iShipState = 3;
				MsgToSend temp = new MsgToSend(
						m_CurrentMsgToSend);
				temp.setErrCode(3);
				sendMessageNow(4, m_CurrentMsgToSend.getSlotNo(), 3, temp);
				if (m_WriteToSerialPortThread != null) {
					m_WriteToSerialPortThread.setBusy(false);
				}
			}
		} else if (11 == cmdType) {
			LogUtil.getInstance().logDebug(
					"DriveControl",
					"commondAnalyse() CMD_SET_SLOTNO_SINGLE slotNo: "
							+ m_CurrentMsgToSend.getSlotNo() + " iErrCode: "
							+ errorCode + " cmdData: " + strCmdData);
			msg.what = 11;
			msg.arg1 = m_CurrentMsgToSend.getSlotNo();
			msg.arg2 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (12 == cmdType) {
			LogUtil.getInstance().logDebug(
					"DriveControl",
					"commondAnalyse() CMD_SET_SLOTNO_DOUBLE slotNo: "
							+ m_CurrentMsgToSend.getSlotNo() + " iErrCode: "
							+ errorCode + " cmdData: " + strCmdData);
			msg.what = 12;
			msg.arg1 = m_CurrentMsgToSend.getSlotNo();
			msg.arg2 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (13 == cmdType) {
			msg.what = 13;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (16 == cmdType) {
			m_iSelectState = -1;
			boolean shipRet = true;
			// A test ship with light check succeeds only on host status AA; without light check it
			// always succeeds.
			if (m_isLightCheck) {
				if (cmdHostMachineStatusStr.equals("AA")) {

				} else {
					shipRet = false;
				}
			}
			m_lLastShipTime = System.currentTimeMillis();
			LogUtil.getInstance().logDebug(
					"DriveControl",
					"commondAnalyse() CMD_SHIP_TEST getSlotNo: "
							+ m_CurrentMsgToSend.getSlotNo()
							+ " shipStatus: " + cmdHostMachineStatusStr);
			msg.what = 16;
			msg.arg1 = m_CurrentMsgToSend.getSlotNo();
			if (shipRet) {
				msg.arg2 = 2;
				m_iShipTestState = 0;
			} else {
				msg.arg2 = 3;
				m_iShipTestState = 3;
			}
			msg.obj = new MsgToSend(m_CurrentMsgToSend);
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (1 == cmdType) {
			msg.what = 1;
			msg.arg1 = m_CurrentMsgToSend.getSlotNo();
			msg.arg2 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (43 == cmdType) {
			LogUtil.getInstance().logDebug("DriveControl",
					"CMD_COOL_OPEN nextCmdType: " + set_state);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}

			// Set state 20 means the temperature frame of a cool request was answered, so the
			// control step follows.
			if (20 == set_state) {
				setTempCoolControlOpen(m_CurrentMsgToSend.getSerialPortType(),
						m_CurrentMsgToSend.getBoardGrp(),
						m_CurrentMsgToSend.getParam1());
			}
		} else if (44 == cmdType) {
			LogUtil.getInstance().logDebug("DriveControl",
					"CMD_HEAT_OPEN nextCmdType: " + set_state);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}

			if (20 == set_state) {
				setTempHeatControlOpen(m_CurrentMsgToSend.getSerialPortType(),
						m_CurrentMsgToSend.getBoardGrp(),
						m_CurrentMsgToSend.getParam1());
			}
		} else if (20 == cmdType) {
			LogUtil.getInstance().logDebug("DriveControl",
					"CMD_SET_TEMP_CONTROL nextCmdType: " + set_state);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}

			// Reply to the control frame: step 21 or 22 goes on to cool or heat, and no step means
			// setTempControl ran on its own, so the result is posted as message 20.
			m_isTempControlSetted = true;
			if (21 == set_state) {
				setCool(m_CurrentMsgToSend.getSerialPortType(),
						m_CurrentMsgToSend.getBoardGrp());
			} else if (22 == set_state) {
				setHeat(m_CurrentMsgToSend.getSerialPortType(),
						m_CurrentMsgToSend.getBoardGrp());
			} else {
				if (m_WriteToSerialPortThread != null) {
					m_WriteToSerialPortThread.setBusy(false);
				}
				msg.what = 20;
				msg.arg1 = errorCode;
				msg.arg2 = m_CurrentMsgToSend.getSerialPortType();
				msg.obj = m_CurrentMsgToSend.getBoardGrp();
				m_ReceiveHandler.sendMessage(msg);
			}
		} else if (21 == cmdType) {
			msg.what = 21;
			msg.arg1 = errorCode;
			msg.arg2 = m_CurrentMsgToSend.getSerialPortType();
			msg.obj = m_CurrentMsgToSend.getBoardGrp();
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (22 == cmdType) {
			msg.what = 22;
			msg.arg1 = errorCode;
			msg.arg2 = m_CurrentMsgToSend.getSerialPortType();
			msg.obj = m_CurrentMsgToSend.getBoardGrp();
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (23 == cmdType) {
			msg.what = 23;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (24 == cmdType) {
			msg.what = 24;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (25 == cmdType) {
			msg.what = 25;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (26 == cmdType) {
			// The temperature is the signed value of the error-code field. Example: field F6 gives
			// -10, which is not above -10, so the reading is posted as "Err" and m_isTempValid
			// becomes false.
			short currentTempDel = ByteUtils.hexToShort(cmdErrCodeStr);
			msg.what = 26;
			msg.arg1 = m_iCheckTempDelay;
			msg.arg2 = currentTempDel;
			if (currentTempDel > -10 && currentTempDel < 100) {
				m_isTempValid = true;
				msg.obj = String.valueOf(currentTempDel);
			} else {
				m_isTempValid = false;
				msg.obj = "Err";
			}
			m_isTempControlSetted = true;
			// Resets the group counter that sendTempCheck raises, so isRetryAllowed allows that
			// group's temperature commands again.
			if (m_CurrentMsgToSend.getSerialPortType() == 1) {
				m_iGroup1Check = 0;
			} else if (m_CurrentMsgToSend.getSerialPortType() == 2) {
				m_iGroup2Check = 0;
			} else if (m_CurrentMsgToSend.getSerialPortType() == 3) {
				m_iGroup3Check = 0;
			} else if (m_CurrentMsgToSend.getSerialPortType() == 4) {
				m_iGroup4Check = 0;
			}
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (27 == cmdType) {
			msg.what = 27;
			msg.arg1 = errorCode;
			msg.arg2 = m_CurrentMsgToSend.getSerialPortType();
			msg.obj = m_CurrentMsgToSend.getBoardGrp();
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (28 == cmdType) {
			msg.what = 28;
			msg.arg1 = errorCode;
			msg.arg2 = m_CurrentMsgToSend.getSerialPortType();
			msg.obj = m_CurrentMsgToSend.getBoardGrp();
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (29 == cmdType) {
			msg.what = 29;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (30 == cmdType) {
			msg.what = 30;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (37 == cmdType) {
			msg.what = 37;
			msg.arg1 = errorCode;
			msg.arg2 = m_CurrentMsgToSend.getSerialPortType();
			msg.obj = m_CurrentMsgToSend.getBoardGrp();
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (31 == cmdType) {
			// Door state comes from the error-code field: 00 sets m_isDoorOpen and posts arg1 0,
			// any other value clears it and posts arg1 1, each only on a change.
			int iDoorStatus = Integer.parseInt(cmdErrCodeStr, 16);
			if (iDoorStatus != 0x00) {
				if (m_isDoorOpen) {
					m_isDoorOpen = false;
					msg.what = 31;
					msg.arg1 = 1;
					msg.arg2 = 1;
					m_ReceiveHandler.sendMessage(msg);
				}
			} else {
				if (!m_isDoorOpen) {
					m_isDoorOpen = true;
					msg.what = 31;
					msg.arg1 = 0;
					msg.arg2 = 1;
					m_ReceiveHandler.sendMessage(msg);
					LogUtil.getInstance().logDebug("DriveControl",
							"commondAnalyse() DOOR_OPEN change");
				}
			}
			m_isDoorKnown = true;

			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (46 == cmdType) {
			msg.what = 46;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (47 == cmdType) {
			msg.what = 47;
			msg.arg1 = errorCode;
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		} else if (60 == cmdType) {
			// The board version text is built from the three bytes after the board field; a 5D
			// status returns without storing or posting it.
			String strVersionHex = strCmdData.substring(2, 8);

			if (cmdStatusCodeStr.equals("5D")) {
				LogUtil.getInstance().logDebug("DriveControl",
								"commondAnalyse CMD_QUERY_CARGO_DRIVE_BOARD_VERSION 5D return");
				if (m_WriteToSerialPortThread != null) {
					m_WriteToSerialPortThread.setBusy(false);
				}
				return;
			} else {
				m_strBoardVersion = new String(ByteUtils.hexToBytes(strVersionHex));
				LogUtil.getInstance().logDebug("DriveControl","commondAnalyse cmdData = " + strCmdData+ "m_version=" + m_strBoardVersion);
				sendMessageNow(60, 5, 2, m_strBoardVersion);
				if (m_WriteToSerialPortThread != null) {
					m_WriteToSerialPortThread.setBusy(false);
				}
			}
		} else {
			// Unknown types, including -1 after a reply was already handled, post the obtained
			// message with no fields set.
			m_ReceiveHandler.sendMessage(msg);
			if (m_WriteToSerialPortThread != null) {
				m_WriteToSerialPortThread.setBusy(false);
			}
		}

	}

	// 解析外部接收到的数据流
	public void protocolAnalyse(String strCmdData) {
		// Empty input is only logged, and the buffer is left unchanged.
		if (strCmdData == null || strCmdData.length() <= 0) {
			LogUtil.getInstance().logWarn("DriveControl",
					"protocolAnalyse() strCmdData: " + strCmdData
							+ " m_read_sbuff: " + m_read_sbuff);
			return;
		}
		try {
			m_read_sbuff.append(strCmdData);
			while (true) {
				// Each pass handles at most one 10-character frame; leftover text stays for the
				// next call.
				int buffLen = m_read_sbuff.length();
				if (buffLen < 10) {
					break;
				}
				// Frames are found by searching the text for the current board's hex byte, so a
				// reply for another board that lacks this text is dropped.
				String sCurrentSlot_No = byteToHexString(m_CurrentMsgToSend
						.getBoardGrp());
				String find_boardStr = sCurrentSlot_No;
				int iFind_slot_no2 = m_read_sbuff.indexOf(find_boardStr);
				if (iFind_slot_no2 < 0) {
					m_read_sbuff.delete(0, m_read_sbuff.length());

					// Trace: the first miss sets the count to 1 and the second to 2, each
					// releasing busy and sending the end frame; the third sees 2 > 1, resets to 0
					// and only breaks.
					if (m_iReadErrCount > 1) {
						m_iReadErrCount = 0;
						break;
					} else {
						m_iReadErrCount++;
					}
					if (m_WriteToSerialPortThread != null) {
						m_WriteToSerialPortThread.setBusy(false);
					}
					sendCheckStateEnd();
					break;
				} else {
					// Text before the board byte is dropped so the frame starts at the buffer's
					// head.
					if (iFind_slot_no2 > 0) {
						m_read_sbuff.delete(0, iFind_slot_no2);
					}
					m_iReadErrCount = 0;
					buffLen = m_read_sbuff.length();
					if (buffLen < 10) {
						break;
					}
					String oneCmd = m_read_sbuff.substring(0, 10);
					// Only a checksum-valid frame is consumed and analysed; the pending type and
					// temperature step are read at this moment.
					boolean isCheckCmdData = checkChecksum(oneCmd);
					if (isCheckCmdData) {
						m_read_sbuff.delete(0, 10);
						analyseCommand(m_iCmdType, m_iSetTempCmdType, oneCmd);
					} else {

						// On a bad checksum one byte (two characters) is dropped and the search
						// repeats from the next board match.
						m_read_sbuff.delete(0, 2);
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the decode, such as non-hex text, clears the whole buffer so the
			// next call starts clean.
			LogUtil.getInstance().logError(
					"DriveControl",
					"protocolAnalyse isOrig Exception  e: " + e
							+ " m_read_sbuff: " + m_read_sbuff);
			if (m_read_sbuff != null) {
				m_read_sbuff.delete(0, m_read_sbuff.length());
			}
		}
	}

	/**
	 * Values 0 to 9 get an explicit leading zero; others go through ByteUtils.byteToHex and are
	 * upper-cased to match the upper-case hex compared elsewhere, such as "5D".
	 */
	private String byteToHexString(byte bytedata) {
		String strHex = "";
		if (bytedata == 0) {
			strHex = "00";
		} else if (bytedata == 1) {
			strHex = "01";
		} else if (bytedata == 2) {
			strHex = "02";
		} else if (bytedata == 3) {
			strHex = "03";
		} else if (bytedata == 4) {
			strHex = "04";
		} else if (bytedata == 5) {
			strHex = "05";
		} else if (bytedata == 6) {
			strHex = "06";
		} else if (bytedata == 7) {
			strHex = "07";
		} else if (bytedata == 8) {
			strHex = "08";
		} else if (bytedata == 9) {
			strHex = "09";
		} else {
			strHex = ByteUtils.byteToHex(bytedata).toUpperCase();
		}

		return strHex;
	}

	/**
	 * Frame for types 46 and 47: board, complement, E3 1C, value, complement of value. Example:
	 * board 2, value 01 gives 02 FD E3 1C 01 FE.
	 */
	private byte[] buildFrame(byte boardAddr, byte value) {
		byte[] tempBuffer = new byte[6];
		tempBuffer[0] = boardAddr;
		tempBuffer[1] = (byte) (~boardAddr);
		tempBuffer[2] = (byte) 0xe3;
		tempBuffer[3] = (byte) 0x1c;
		tempBuffer[4] = value;
		tempBuffer[5] = (byte) ~value;
		return tempBuffer;
	}

}
