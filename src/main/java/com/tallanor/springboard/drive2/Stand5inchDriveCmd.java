/*
 * Builds and sends JSON command frames to a board that dispenses from slots and handles coin,
 * bill, card and cashless payment, then interprets the board's replies. Outgoing commands pass
 * sendCmd a frame type byte, the board address, a sequence number and a payload. onSendMessagePre
 * may give a frame a new sequence number before it leaves. Replies reach onCommonAnalyse, which
 * maps the leading status byte to queryStatus, decodes the JSON payload, drops repeats by
 * sequence, and branches on the reply code. Each branch updates shared volatile state (balance,
 * card, payout, keypad, ship status) and raises sendNotify or EventBus notifications. Status polls
 * run on delayed Handler messages that the req*Delay methods schedule and the cancel* methods
 * remove once a final result arrives.
 */
package com.tallanor.springboard.drive2;

import android.os.Message;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallanor.springboard.ByteUtils;
import com.tallanor.springboard.drive.MsgToSend;
import com.tallanor.springboard.control.MessageFromDrive;
import com.tallanor.springboard.log.LogUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * Specialises DriveCmdBase by overriding its timeout, pre-send, acknowledgement, error and reply
 * hooks. Every field is volatile because the sending methods and the reply handler may run on
 * different threads.
 */
public class Stand5inchDriveCmd extends DriveCmdBase {


	/**
	 * Monitor shared by every *IfIdle helper, so the busy check and the send that follows it
	 * happen as one step. new Integer gives a distinct instance, not the cached boxed 8.
	 */
	public static final Integer LOCK = new Integer(8);


	/**
	 * 是否屏蔽数据上报
	 */
	protected volatile boolean suppressReports = false;

	/**
	 * Set true by each non-repeated "80" report and cleared when an OPT 4 reply to command 189
	 * comes back with OPTSTA 0.
	 */
	protected volatile boolean statusReceived = false;

	/**
	 * 金额
	 */
	protected volatile BigDecimal payBalance = new BigDecimal("0");

	/**
	 * Balance saved just before sendPayoutCmd deducts a command-150 payout. A successful payout
	 * query copies it back into payBalance before subtracting the amount actually returned, so the
	 * tentative deduction is never counted twice.
	 */
	protected volatile BigDecimal payBalanceTemp = new BigDecimal("0");

	private volatile BigDecimal spareAmount1 = new BigDecimal("0");
	private volatile BigDecimal spareAmount2 = new BigDecimal("0");
	private volatile BigDecimal spareAmount3 = new BigDecimal("0");	
	private volatile BigDecimal spareAmount4 = new BigDecimal("0");
	private volatile BigDecimal spareAmount5 = new BigDecimal("0");
	

	/**
	 * Becomes true at the first non-repeated "80" report and is never reset in this class.
	 */
	public volatile boolean responded = false;
	/**
	 * Set when an "8A" reply arrives for command 163, 165 or 162. ack162 needs param1 2 and status
	 * 0, and sendShip and sendShipTest clear it.
	 */
	protected volatile boolean ack163 = false;
	protected volatile boolean ack165 = false;
	protected volatile boolean ack162 = false;
	
	/**
	 * These three flags follow the STA field of the last entry in the matching COIN, BILL or
	 * CASHLESS array of an "80" report. STA 255 clears the flag, and any other value or a missing
	 * STA sets it.
	 */
	protected volatile boolean cashlessEnabled = false;
	protected volatile boolean coinEnabled = false;
	protected volatile boolean billEnabled = false;
	/**
	 * Driven by the CARD status in "80" reports: 1 and 2 set it, and any other value clears it.
	 */
	protected volatile boolean cardSwiping = false;
	/**
	 * Set by sendReqCardConsumCmd. Cleared by CARD status 3, 4 or any unlisted value, and by "85"
	 * replies to command 190.
	 */
	protected volatile boolean cardBusy = false;
	/**
	 * Set while a payout is pending. It also gates reqPayoutStatusDelay, which sends nothing
	 * immediately while this is false.
	 */
	protected volatile boolean payingOut = false;
	/**
	 * Cleared by an unlisted CARD status and by OPT 4 replies to commands 195 and 196. Nothing in
	 * this class sets it.
	 */
	protected volatile boolean optBusy = false;
	/**
	 * Set when keypad code 10 submits the buffered digits.
	 */
	protected volatile boolean keyEntered = false;
	protected volatile boolean spareFlag = false;
	
	/**
	 * Slot of the card payment in progress, or -1. It is filled from the pending message on an
	 * OPTSTA 0 reply to command 189, and cleared by CARD status 3, by sendReqCardCancelCmd and by
	 * OPTSTA 0 on command 190.
	 */
	public volatile int cardPaySlotNo = -1;
	/**
	 * Starts at -1. sendReqCardConsumCmd increments it, and CARD statuses other than 2 reset it to
	 * 0.
	 */
	public volatile int cardSendCount = -1;
	//退币发送次数
	public volatile int payoutSendCount = -1;
	public volatile int cardSlot = -1;
	public volatile String cardAmount = null;
	public volatile int spareCode = -1;
	/**
	 * Number of decimal places that trimDecimalPlaces keeps. Any negative value, including the
	 * default -1, turns trimming off.
	 */
	public volatile int amountScale = -1;
	/**
	 * Copied from param1 of an "8A" reply to command 162 and passed with the keypad submit
	 * notification 205.
	 */
	public volatile int slotMode = -1;
	
	/**
	 * Last CARD value from an "80" report. It is reset to 0 when command 189 gets OPTSTA 0.
	 */
	public volatile int swipeStatus = -1;

	/**
	 * Time of the last report that carried keypad codes. It drives the three-second buffer timeout
	 * in onCommonAnalyse.
	 */
	private volatile long lastKeyTime = -1;
	
	protected volatile long shipStartTime = -1;	
	/**
	 * Set to the current time by each non-repeated "80" report.
	 */
	protected volatile long statusTime = -1;	
	/**
	 * Set by sendReqCardConsumCmd and read by isCardCmdRecent.
	 */
	public volatile long cardCmdTime = -1;
	/**
	 * Stamped by every non-repeated "85" reply and read by isOptTimeRecent.
	 */
	private volatile long optTime = -1;
	
	/**
	 * Last frame recorded by onSendMessagePre, used to spot a new frame that reuses the previous
	 * sequence byte.
	 */
	public volatile byte[] lastMessage = null; 
	
	protected volatile String spareText = null;
	protected volatile String payoutOrder = null;
	
	/**
	 * Digits typed on the keypad so far. It is created on the first KEY report, and the submit,
	 * cancel, clear and timeout paths empty it.
	 */
	protected volatile StringBuffer keyBuffer = null;

	/**
	 * Kept up to date by onCommonAnalyse but not read in this class.
	 */
	private volatile String lastDataHex = null; 
	/**
	 * Device id cut from raw hex messages by onRawMessage.
	 */
	private volatile String lastDeviceId = null;
	

	 
	public BigDecimal getPayBalance() {
		return payBalance;
	}	

	public int getSwipeStatus() {
		return swipeStatus;
	}	
	
	/**
	 * Subtracts only when amount is zero or positive and does not exceed the balance; otherwise
	 * the balance stays as it is and only the log line is written.
	 */
	public void minusPayBalance(BigDecimal amount) {
		
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "setPayBalanceMinus m_dPayBalance: " + payBalance + " amount: " + amount);
		
		if(payBalance.compareTo(amount) >= 0 && amount.compareTo(BigDecimal.ZERO) >= 0) {

			 
			// Scaling both sides by 100 and dividing back gives the plain difference. divide keeps
			// the scale of the scaled result, so 5.50 minus 1.2 becomes 550.00 - 120.0 = 430.00,
			// then 4.30.
			BigDecimal amountHundred = new BigDecimal("100");
			payBalance = payBalance.multiply(amountHundred).subtract(amount.multiply(amountHundred)).divide(amountHundred);				

			LogUtil.getInstance().info("Stand5inchDriveCmdBase", "setPayBalanceMinus subed m_dPayBalance: " + payBalance);
			
		}

	}
	
	/**
	 * Only a strictly positive amount is added; zero and negative amounts are logged and ignored.
	 */
	public void addPayBalance(BigDecimal amount) {

		if(amount.compareTo(BigDecimal.ZERO) > 0) {

			BigDecimal amountHundred = new BigDecimal("100");
			payBalance = payBalance.multiply(amountHundred).add(amount.multiply(amountHundred)).divide(amountHundred);				
		
		}

		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "setPayBalancePlus plus m_dPayBalance: " + payBalance + " amount: " + amount);		
		
	}
	
	/**
	 * Compares the absolute gap, so a time in the future within the window also counts. With
	 * threshold 5 the window is 5000 ms. A never-set time of -1 is decades away, so it returns
	 * false.
	 */
	public boolean isWithinSeconds(long time, int threshold) {
		long currentMS = System.currentTimeMillis();
		long diff = Math.abs(currentMS - time);
		if(diff < (threshold * 1000)) return true;
		return false;
	}
	
	
	/**
	 * A missing driveState counts as idle.
	 */
	public boolean isBusy() {
		boolean isBusy = false;
		if (null != driveState) isBusy = driveState.isBusy();		
		return isBusy;
	}
	
	/**
	 * queryStatus 2 is what onCommonAnalyse assigns for status bytes 1, 3, 4, 5 and any status
	 * byte it does not list, so those states block sending just like a busy drive.
	 */
	public boolean isBusyOrQuerying() {
		boolean isBusy = false;
		if (null != driveState) isBusy = driveState.isBusy();		
		isBusy = (queryStatus == 2) || isBusy;
		return isBusy;
	}
	
	/**
	 * True while busy or querying, or while the last "85" reply is less than threshold seconds
	 * old.
	 */
	public boolean isOptTimeRecent(int threshold) {
		boolean isBusy = false;
		if (null != driveState) isBusy = driveState.isBusy();		
		isBusy = (queryStatus == 2) || isBusy;
		return isBusy || isWithinSeconds(optTime, threshold);
	}
	
	/**
	 * Same as isOptTimeRecent, but measured from the last card consume request.
	 */
	public boolean isCardCmdRecent(int threshold) {
		boolean isBusy = false;
		if (null != driveState) isBusy = driveState.isBusy();		
		isBusy = (queryStatus == 2) || isBusy;
		return isBusy || isWithinSeconds(cardCmdTime, threshold);
	}
		
	/**
	 * With needSendCmdDelay false, it queries at once when queryStatus is 1, or sends command 2505
	 * otherwise. Returning because shipStatus is not 1 also skips the reschedule below.
	 */
	public void reqShipStatusDelay(boolean needSendCmdDelay, long delayMs, String order) {
		if(!needSendCmdDelay) {
			if(1 == queryStatus) {
				if(shipStatus != 1) return;
				sendShipStatusIfIdle(order);		
			} else {
				sendResetIfIdle(2505);
			}
		}

		// Any pending message 2572 is removed first, so at most one delayed ship poll, carrying
		// the latest order, is queued.
		if(null != cmdHandler) {			
			cmdHandler.removeMessages(2572);
			Message msg = cmdHandler.obtainMessage();
			msg.what = 2572;
			msg.obj = order;
			cmdHandler.sendMessageDelayed(msg, delayMs);
		}
	}
	
	/**
	 * sendShip sets shipStatus to 1, and reqShipStatusDelay needs that value before it comes here.
	 */
	private void sendShipStatusIfIdle(String order) {		
		synchronized (LOCK) {
			if(isBusy()) return;
			currentCmdType = 5215;
			sendQueryShipCmd(5215, order);			
		}
	}
	
	/**
	 * Called once an "81" reply gives a final ship result, which stops further polls.
	 */
	public void cancelShipStatusDelay() {
		if(null != cmdHandler) {
			cmdHandler.removeMessages(2572);
		}
	}
	
	/**
	 * Unlike the ship variant, a false needSendCmdDelay returns without scheduling when
	 * queryStatus is 1. In every other case the card query is sent at once (if idle) and again
	 * after delayMs as message 2573.
	 */
	public void reqCardStatusDelay(boolean needSendCmdDelay, long delayMs,String order) {
		if(!needSendCmdDelay && 1 == queryStatus) {
			return;
		}

		sendCardStatusIfIdle(order);
		
		if(null != cmdHandler) {			
			cmdHandler.removeMessages(2573);
			Message msg = cmdHandler.obtainMessage();
			msg.what = 2573;
			msg.obj = order;
			cmdHandler.sendMessageDelayed(msg, delayMs);
		}
	}
	
	private void sendCardStatusIfIdle(String order) {
		synchronized (LOCK) {
			if(isBusy()) return;
			currentCmdType = 5216;
			sendQueryShipCmd(5216, order);
		}
	}
	
	/**
	 * Called when an "81" reply to command 5216 gives a final result.
	 */
	public void cancelCardStatusDelay() {		
		if(null != cmdHandler) {
			cmdHandler.removeMessages(2573);
		}
	}
	
	/**
	 * With needSendCmdDelay false it returns at once unless a payout is pending. It then queries
	 * with command 151 if queryStatus is 1, or sends command 2505 otherwise. The "82" handler
	 * calls it with true and 1000 ms, which schedules message 5300 without an immediate send.
	 */
	public void reqPayoutStatusDelay(boolean needSendCmdDelay, long delayMs, String order) {
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "reqQueryPayoutStatusDelay needSendCmdDelay: "+ needSendCmdDelay + " order: " + order + " m_iQueryStatus: " + queryStatus + " m_bIsPayingOut: " + payingOut);
		
		
		if(!needSendCmdDelay) {
			if(!payingOut) return;
			if(1 == queryStatus) {
				sendPayoutStatusIfIdle(order);
			} else {
				sendResetIfIdle(2505);
			}

		}
			
		if(null != cmdHandler) {			
			cmdHandler.removeMessages(5300);
			Message msg = cmdHandler.obtainMessage();
			msg.what = 5300;
			msg.obj = order;
			cmdHandler.sendMessageDelayed(msg, delayMs);
		}
	}
		
	/**
	 * The query goes out as command 151, which is the msgType that the "82" CMDSON 0 branch
	 * handles.
	 */
	private void sendPayoutStatusIfIdle(String order) {
		synchronized (LOCK) {
			if(isBusy()) return;
			currentCmdType = 151;
			sendQueryPayoutCmd(151, order);			
		}
	}
	
	public void cancelPayoutStatusDelay() {		
		if(null != cmdHandler) {
			cmdHandler.removeMessages(5300);
		}
	}
	
	
	
	/**
	 * Frame type 0x00 with a one-byte payload. It numbers the frame with reportSeq, where every
	 * other sender here uses sendSeq.
	 */
	public void sendCmdWithByte(int cmdType, int param) {
		currentCmdType = cmdType;
		byte[] data = new byte[1];
		// byteValue keeps only the low eight bits, so a param of 300 is sent as 44.
		data[0] = Integer.valueOf(param).byteValue();
		sendCmd(cmdType, (byte)0x00, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(reportSeq).byteValue(), data);
	}

	// 无论传入何值，都发送 2505 指令
	private void sendResetIfIdle(int cmdType) {		
		synchronized (LOCK) {
			if(driveState.isBusy()) return;
			sendCmdWithByte(2505, 0);
		}				
	}
	
	/**
	 * The start time, the cleared ack162 and shipStatus 1 are set before building the frame, so a
	 * reply that comes back quickly sees the new state.
	 */
	public void sendShip(int cmdType, int slotNo, int mode, int payType, String payAmount, String orderId) {
		shipStartTime = System.currentTimeMillis();
		ack162 = false;
		shipStatus = 1;
		currentCmdType = cmdType;
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "sendShip slotNo: " + slotNo + " mode: " + mode + " payMethod:: " + payType + " payAmount: " + payAmount + " order:: " + orderId);
		buildShipCmd(cmdType, slotNo, mode, payType, payAmount, orderId);
	}	
	
	/**
	 * Same frame as sendShip with a fixed PAIDT of 300 and PAIDV of "1". shipStatus is left alone,
	 * so reqShipStatusDelay only polls this if a previous ship left it at 1.
	 */
	public void sendShipTest(int cmdType, int slotNo, int mode, String orderId) {
		shipStartTime = System.currentTimeMillis();
		ack162 = false;
		currentCmdType = cmdType;		
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "sendShipTest slotNo: " + slotNo + " mode: " + mode + " order:: " + orderId);
		buildShipCmd(cmdType, slotNo, mode, 300, String.valueOf(1), orderId);
	}	
	
	/**
	 * A negative mode is sent as 0. CMDSON 1 marks a ship request, and sendQueryShipCmd sends
	 * CMDSON 0 on the same frame type 0x01.
	 */
	private void buildShipCmd(int cmdType, int slotNo, int mode, int payType, String payAmount, String orderId) {
		if(mode < 0) mode = 0;
		
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("ORDER", orderId);
		jsonObject.addProperty("CMDSON", 1);
		jsonObject.addProperty("SLNUM", slotNo);
		jsonObject.addProperty("WRL", mode);
		jsonObject.addProperty("PAIDT", payType);
		jsonObject.addProperty("PAIDV", payAmount);
		
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "sendShipCmd jsonObject: " + jsonObject);
		
		// String.getBytes() uses the platform default charset, while the GB variants below encode
		// explicitly as GB2312.
		byte[] data = jsonObject.toString().getBytes();
		
		sendCmd(cmdType, (byte)0x01, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);
	}	

	/**
	 * The ORDER value ties the query to the earlier ship request, and the "81" handler reads
	 * RESULT from the matching reply.
	 */
	public void sendQueryShipCmd(int cmdType, String order) {
		currentCmdType = cmdType;

		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("ORDER", order);
		jsonObject.addProperty("CMDSON", 0);
		
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "sendQueryShipCmd jsonObject: " + jsonObject);
		
		
		byte[] data = jsonObject.toString().getBytes();
		
		sendCmd(cmdType, (byte)0x01, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);		
	}

	/**
	 * For command 150 the balance is deducted before sending. Balance 10 and amount 3 leave 7,
	 * with 10 saved in payBalanceTemp; an amount of 12 leaves 0. A non-numeric amount makes new
	 * BigDecimal throw before anything is sent.
	 */
	public void sendPayoutCmd(int cmdType, String order, String amount) {
		if (150 == cmdType) {
			payBalanceTemp = payBalance;
			BigDecimal payAmount = new BigDecimal(amount);
			if (payBalance.compareTo(payAmount) >= 0) {
				payBalance = payBalance.subtract(new BigDecimal(amount));
			} else {
				payBalance = new BigDecimal("0");
			}
		}
		currentCmdType = cmdType;
		payoutOrder = order;
		// Marks a payout as pending and remembers its order, which the "82" handler passes to
		// reqPayoutStatusDelay for follow-up queries.
		payingOut = true;
		// Starts from -1, so the first send makes it 0. An "82" CMDSON 1 reply resets it to 0.
		payoutSendCount++;
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("ORDER", order);
		jsonObject.addProperty("CMDSON", 1);
		jsonObject.addProperty("AMOUNT", amount);
		
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "sendPayoutCmd cmdType: " + cmdType + " jsonObject: " + jsonObject + " m_dPayBalance: " + payBalance + " m_dPayBalanceTemp: " + payBalanceTemp); 
		
		byte[] data = jsonObject.toString().getBytes();
		
		sendCmd(cmdType, (byte)0x02, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);	
	}
	
	public void sendQueryPayoutCmd(int cmdType, String order) {
		currentCmdType = cmdType;
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("ORDER", order);
		jsonObject.addProperty("CMDSON", 0);
		
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "sendQueryPayoutCmd cmdType: " + cmdType + "jsonObject: " + jsonObject);
		
		byte[] data = jsonObject.toString().getBytes();
		
		sendCmd(cmdType, (byte)0x02, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);	
	}
	
	/**
	 * currentCmdType is updated even when the JSON is null and nothing is sent. Frame type 0x03.
	 */
	public void sendJsonCmd(int cmdType, JsonObject jsonObject) {
		currentCmdType = cmdType;
		
		if(null == jsonObject) {
			return;
		}
		
		byte[] data = jsonObject.toString().getBytes();
		
		sendCmd(currentCmdType, (byte)0x03, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);

	}
	
	/**
	 * Same as sendJsonCmd but on frame type 0x04.
	 */
	public void sendJsonAckCmd(int cmdType, JsonObject jsonObject) {
		currentCmdType = cmdType;
		
		if(null == jsonObject) {
			return;
		}
		
		byte[] data = jsonObject.toString().getBytes();
		
		sendCmd(cmdType, (byte)0x04, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);

	}
	
	/**
	 * Frame type 0x05 carries OPT/OPTTYPE operations. The "85" reply handler reads OPT and OPTSTA
	 * from the board's answer.
	 */
	public void sendDoActionCmd(int cmdType, int opt, int optType) {
		currentCmdType = cmdType;
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("OPT", opt);
		jsonObject.addProperty("OPTTYPE", optType);
		
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "sendDoActionCmd jsonObject: " + jsonObject);
		
		byte[] data = jsonObject.toString().getBytes();
		
		sendCmd(cmdType, (byte)0x05, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);
	}
	
	/**
	 * Records slot, amount, attempt count, busy flag and request time before sending OPT 4 OPTTYPE
	 * 0. CARD reports and "85" replies to command 190 clear the busy flag again.
	 */
	public void sendReqCardConsumCmd(int cmdType, int slotNo, int payTime, String amount) {
		currentCmdType = cmdType;
		cardSlot = slotNo;
		cardAmount = amount;
		cardSendCount++;
		cardBusy = true;
		cardCmdTime = System.currentTimeMillis();
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("OPT", 4);
		jsonObject.addProperty("OPTTYPE", 0);
		jsonObject.addProperty("SLNUM", slotNo);
		jsonObject.addProperty("AMOUNT", amount);
		jsonObject.addProperty("PAYTIME", payTime);
		
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "sendReqCardConsumCmd jsonObject: " + jsonObject);
		
		byte[] data = jsonObject.toString().getBytes();
		
		sendCmd(cmdType, (byte)0x05, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);
	}
	
	/**
	 * Clears cardPaySlotNo before sending, so a later CARD status 3 or 4 reports no slot.
	 */
	public void sendReqCardCancelCmd(int cmdType) {
		currentCmdType = cmdType;
		cardPaySlotNo = -1;
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("OPT", 4);
		jsonObject.addProperty("OPTTYPE", 3);
		jsonObject.addProperty("PAYTIME", 0);
		
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "sendReqCardCancelCmd jsonObject: " + jsonObject);
		
		byte[] data = jsonObject.toString().getBytes();
		
		sendCmd(cmdType, (byte)0x05, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);
	}
	
	/**
	 * OPTTYPE encodes the outcome: card success 1, card failure 2, cash success 4, cash failure 5.
	 */
	public void sendMDBCardOrCashUploadCmd(int cmdType, boolean isCard, boolean isSuccess, int slotNo, String amount, String extra) {
		currentCmdType = cmdType;
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("OPT", 4);
		if(isCard) {
			if(isSuccess) {
				jsonObject.addProperty("OPTTYPE", 1);
			} else {
				jsonObject.addProperty("OPTTYPE", 2);
			}
		} else if(isSuccess) {
			jsonObject.addProperty("OPTTYPE", 4);
		} else {
			jsonObject.addProperty("OPTTYPE", 5);
		}
		jsonObject.addProperty("SLNUM", slotNo);
		jsonObject.addProperty("AMOUNT", amount);
		
		LogUtil.getInstance().info("Stand5inchDriveCmdBase", "sendMDBCardOrCashUploadCmd jsonObject: " + jsonObject);
		
		byte[] data = jsonObject.toString().getBytes();
		
		sendCmd(cmdType, (byte)0x05, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);
	}

	/**
	 * While the drive is busy or querying, the command is handed back through message 5800 with a
	 * 50 ms delay and retried later rather than sent.
	 */
	public void sendJsonGbCmd(int cmdType, JsonObject jsonObject) {	
		
		if(isBusyOrQuerying()) {
			sendDelayMsg(5800, cmdType, 0, 50L, jsonObject);
			return;
		}
		
		currentCmdType =  cmdType;
		
		if(null == jsonObject) {
			return;
		}
		
		byte[] data = null;
		try {
			// The JSON text is encoded as GB2312 and sent on frame type 0x0A.
			data = jsonObject.toString().getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		sendCmd(cmdType, (byte)0x0A, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);
	}	
	

	/**
	 * slotNo travels only in the delayed retry message; the frame itself is the same GB2312 JSON
	 * frame as sendJsonGbCmd.
	 */
	public void sendJsonCmdWithSlot(int cmdType, int slotNo, JsonObject jsonObject) {	
		
		if(isBusyOrQuerying()) {
			sendDelayMsg(5800, cmdType, slotNo, 50L, jsonObject);
			return;
		}
		
		currentCmdType =  cmdType;
		
		if(null == jsonObject) {
			return;
		}
		
		byte[] data = null;
		try {
			data = jsonObject.toString().getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		

		sendCmd(cmdType, (byte)0x0A, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), data);
	}	
	

	/**
	 * Used to send one record of a multi-part transfer, always as a 260-byte payload. Bytes 0-1
	 * hold the record index and bytes 2-3 the total count, high byte first; index 300 becomes 1
	 * and 44.
	 */
	public void sendPaddedCmd(int cmdType, int iCmdsonIndex, int iCmdsonCount, byte[] data) {
				
		currentCmdType = cmdType;
		
		// Any bytes after data are left zero. Data longer than 256 bytes makes System.arraycopy
		// throw.
		byte[] payloadData = new byte[260];
					
		//两个字节记录当前包号
		int param1 = iCmdsonIndex / 256;
		int param2 = iCmdsonIndex % 256;
		
		payloadData[0] = Integer.valueOf(param1).byteValue();
		payloadData[1] = Integer.valueOf(param2).byteValue();
		
		//两个字节记录总包数
		param1 = iCmdsonCount / 256;
		param2 = iCmdsonCount % 256;
		
		payloadData[2] = Integer.valueOf(param1).byteValue();
		payloadData[3] = Integer.valueOf(param2).byteValue();
		
	    System.arraycopy(data, 0, payloadData, 4, data.length);
	    
		sendCmd(cmdType, (byte)0x10, Integer.valueOf(boardAddress).byteValue(), Integer.valueOf(sendSeq).byteValue(), payloadData);
	}		
	


	/**
	 * Tests byte index 3 of an outgoing frame. onSendMessagePre only renumbers frames where this
	 * byte is nonzero.
	 */
	private boolean isStatusOk(byte[] data) {
		return data[3] == (byte) 0x00;
	}
	
	/**
	 * A null on either side counts as different, so the first frame after start never matches
	 * lastMessage.
	 */
	public boolean isSameBytes(byte[] data1, byte[] data2) {
		
		if(null == data1) return false;
		if(null == data2) return false;

		return Arrays.equals(data1, data2);
	}
	



	/**
	 * Null-tolerant key test. A reply whose JSON failed to parse leaves jsonObject null, and every
	 * lookup then reports the key as absent.
	 */
	private boolean hasKey(JsonObject jsonObject, String strKey) {
		if(null == jsonObject) return false;
		return jsonObject.has(strKey);		
	}	
	
	
	/**
	 * Trims through the decimal string so the balance keeps at most amountScale places whenever
	 * the extra places are zeros.
	 */
	private BigDecimal roundPayBalance(BigDecimal amount) {
		String sAmount = amount.toString();
		sAmount = trimDecimalPlaces(sAmount);
		return new BigDecimal(sAmount);		
	}
	


	/**
	 * Trailing zeros are cut only when the digits after the point exceed amountScale and only up
	 * to three places. With scale 2, "1.230" becomes "1.23" but "1.235" stays. With scale 0, "3.0"
	 * becomes "3". Four or more decimals are never trimmed.
	 */
	private String trimDecimalPlaces(String sAmount) {
		if(amountScale < 0) return sAmount;

		int iIndexOfDecPoint = sAmount.indexOf(".");
		// A string with no point, or one starting with ".", is returned as it is.
		if(iIndexOfDecPoint <= 0) return sAmount;
		
		int len = sAmount.length();

		if(len < (iIndexOfDecPoint + 1)) return sAmount;
		
		int decCount = sAmount.substring(iIndexOfDecPoint + 1, sAmount.length()).length();
		
		if(amountScale == 2){
			if(decCount == 3 && sAmount.endsWith("0")) {
				sAmount = sAmount.substring(0, sAmount.length() - 1);
			}
		} else if(amountScale == 1) {
			if(decCount == 3){
				if(sAmount.endsWith("00")) {
					sAmount = sAmount.substring(0, sAmount.length() - 2);
				}
			} else if(decCount ==2){
				if(sAmount.endsWith("0")) {
					sAmount = sAmount.substring(0, sAmount.length() - 1);
				}

			}
		} else if(amountScale == 0) {
			if(decCount == 3){
				if(sAmount.endsWith("000")) {
					sAmount = sAmount.substring(0, sAmount.length() - 3);
				}
			} else if(decCount ==2){
				if(sAmount.endsWith("00")) {
					sAmount = sAmount.substring(0, sAmount.length() - 2);
				}
			} else if(decCount ==1){
				if(sAmount.endsWith("0")) {
					sAmount = sAmount.substring(0, sAmount.length() - 1);
				}
			}
		}		

		return sAmount;
	}		

	@Override
	public void onReset() {
		super.onReset();
	}	
	
	/**
	 * Commands 3623 and 170 wait 8000 ms, 2505 and 14 wait 1500 ms, and everything else waits 7000
	 * ms.
	 */
	@Override
	public void setTimeoutByCmd(int cmdType) {		
		if(3623 == cmdType || 170 == cmdType) {
			cmdTimeout = 8000;	
		} else if(2505 == cmdType || 14 == cmdType) {	
			cmdTimeout = 1500;	
		} else {
			cmdTimeout = 7000;	
		}
	}

	/**
	 * Runs after the base hook and returns the frame actually sent, which may be a renumbered
	 * copy.
	 */
	@Override
	public byte[] onSendMessagePre(int seriType, int cmdType, byte[] bytesMsg , boolean isMsgSendSame) {
		
		super.onSendMessagePre(seriType, cmdType, bytesMsg, isMsgSendSame);
		
		if (cmdType != 2505) {
			LogUtil.getInstance().info("Stand5inchDriveCmdBase", "OnSendMassageHandlePre seriType: " + seriType + " cmdType: " + cmdType + "" + "bytessMsg " + ByteUtils.bytesToHexString(bytesMsg) + " isMsgSendSame: " + isMsgSendSame);
		}

		byte[] bytes = bytesMsg;

		// 与上一包不同但序号相同时，换用下一个序号重新组包
		if (!isStatusOk(bytes)) {
			// An identical resend keeps its sequence. A different frame that reuses the previous
			// frame's byte 5 is rebuilt with the next sequence, so the board does not treat it as
			// a repeat.
			if (!isSameBytes(bytes, lastMessage)) {
				if ((null != lastMessage) && (lastMessage.length > 8)) {
					if (bytes[5] == (lastMessage[5])) {
						byte[] payloadData = null;

						// The rebuilt payload is the bytes from index 6 up to the last three. A
						// 20-byte frame gives 11 bytes (indexes 6 to 16), and frames of nine bytes
						// or fewer give a null payload.
						if (bytes.length > 9) {
							payloadData = new byte[bytes.length - 9];
							System.arraycopy(bytes, 6, payloadData, 0, bytes.length - 9);
						}
						bytes = buildMessage(bytes[3], bytes[4], Integer.valueOf(nextSeq(bytes[5])).byteValue(), payloadData);
					}
				}

			} else {
				bytes = bytesMsg;
			}

			// The frame as passed in is stored, not the renumbered one, so the next comparison
			// runs against the caller's bytes.
			lastMessage = bytesMsg;
		}
		return bytes;
	}
	
	/**
	 * Frames of type 2505 never wait for an acknowledgement; other types defer to the base rule.
	 */
	@Override
	public boolean shouldSkipAck(int seriType, boolean isCmdDataSame, byte[] bytesMsg) {
		
		if(seriType == 2505) return true;
		
		return super.shouldSkipAck(seriType, isCmdDataSame, bytesMsg);
	}
	

	/**
	 * A 2505 status code is never ignored; everything else follows the base rule.
	 */
	@Override
	public boolean shouldIgnoreError(int statusCode, int cmdType, String msg) {

		if(statusCode == 2505) return false;
		
		return super.shouldIgnoreError(statusCode,  cmdType, msg);
	}
	
	
	/**
	 * For hex of at least 20 characters, the id is the text from character 12 up to six characters
	 * before the end. A 26-character message gives characters 12 to 19. The raw hex is then posted
	 * on EventBus in every case.
	 */
	@Override
	public void onRawMessage(int msgType, int msgFrom, String hex) {
		super.onRawMessage(msgType, msgFrom, hex);

		if(hex.length() >= 12 + 8) {
			String deviceId = hex.substring(12, (hex.length() - 6));
			if(!deviceId.equals(lastDeviceId)) {			
				lastDeviceId = deviceId;
			}
		}
		EventBus.getDefault().post(new MessageFromDrive(52, 0, 18, 1, -1, -1, -1L, false, null, hex, null, null, null, null));

	}

	/**
	 * Handles every parsed reply. The shared steps (status mapping, JSON decode, sequence checks)
	 * run first, then the reply-code branch. Each branch clears driveState busy before its repeat
	 * check, so a duplicate reply still frees the drive but changes nothing else.
	 */
	@Override
	public void onCommonAnalyse(int msgType, int msgFrom, String cmd, String cmdSon, String cmdIdx, String hex) {
		
		super.onCommonAnalyse(msgType,  msgFrom, cmd, cmdSon, cmdIdx, hex);
		
		// Copies the message being sent before currentCmdType and lastCmdType are cleared. The
		// branches read slot, trade number and params from this copy.
		MsgToSend bfmsg = new MsgToSend(sendingMsg);
		currentCmdType =  -1;
		lastCmdType =  -1;
		
		// The status is the first byte of the data hex, so "05..." gives 5.
		int status = Integer.parseInt(hex.substring(0, 0 + 2), 16);
	
		if(!hex.equals(lastDataHex) || msgType != 2505) {
			lastDataHex = hex;	
		}
		
		// Status 0 and 252 set queryStatus 1, 2 sets 3, 253 and 254 leave it unchanged, and 255
		// sets -1 and raises notification 3000 with machineNo. Any other status sets 2, which
		// isBusyOrQuerying treats as busy.
		if(status == 0) {
			queryStatus = 1;
		} else if(status == 1) {
			queryStatus = 2;
		} else if(status == 2) {
			queryStatus = 3;			
		} else if(status == 3) {
			queryStatus = 2;
		} else if(status == 4) {
			queryStatus = 2;
		} else if(status == 5) {
			queryStatus = 2;
		} else if(status == 252) {
			queryStatus = 1;
		} else if(status == 253) {
			// 保持当前查询状态
		} else if(status == 254) {
			// 保持当前查询状态
		} else if(status == 255) {
			queryStatus = -1;
			sendNotify(3000, -1, -1, Integer.valueOf(machineNo));
		} else {
			queryStatus = 2;
		}		


		JsonObject jsonObject = null;
		try {

			
			// Except for "90" replies, whose data is binary, the bytes after the status byte are
			// decoded as text and parsed as a JSON object. Any failure is caught and leaves
			// jsonObject null, so each later key check simply misses.
			if(!cmd.equals("90")) {
				if(hex.length() > 2) {
					String substring = hex.substring(2);
					String jsonString = new String(ByteUtils.hexToBytes(substring));
					
					JsonParser jp = new JsonParser();
					JsonElement je = jp.parse(jsonString);
					jsonObject = je.getAsJsonObject();
					
 
					LogUtil.getInstance().info("Stand5inchDriveCmdBase", "commondAnalyse  cmdType: " + msgType + " nextCmdType: " + msgFrom + " cmd: " + cmd + " id: " + cmdSon + " sn: " + cmdIdx + " dataHex: " + hex + " status: " + status + " jsonObject: " + jsonObject.toString());
					EventBus.getDefault().post(new MessageFromDrive(52, 0, 18, 2, -1, -1, -1L, false, null, jsonObject.toString(), null, null, null, null));		
				}		
			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		boolean bIsRepeatCmd = false;
		
		// Non-"80" replies are checked against the send sequence, and "80" reports against the
		// report sequence. With sendSeq 5 and lastSendSeq 4, a reply indexed 5 is new and moves
		// them to 6 and 5. The same reply arriving again matches lastSendSeq 5 and is marked
		// repeated.
		if(!cmd.equals("80")) {
			if(Integer.parseInt(cmdIdx, 16) == lastSendSeq) {
				bIsRepeatCmd = true;
			}
			lastSendSeq = sendSeq;
			sendSeq = nextSeq(sendSeq);
		} 
		
		
		// 主动返回数据
		if (cmd.equals("80")) {
			if(Integer.parseInt(cmdIdx, 16) == lastReportSeq) {
				bIsRepeatCmd = true;
			}
			lastReportSeq = reportSeq;
			reportSeq = nextSeq(reportSeq);			
			
			// Busy is cleared before the repeat check, so a duplicate report still frees the
			// drive.
			driveState.setBusy(false);

			if(bIsRepeatCmd) return;

			responded = true;
			statusTime = System.currentTimeMillis();
			
			if(msgType == 14) {
				sendNotify(14, queryStatus, bfmsg.getSlotNo(), bfmsg);
			}
			
			// HVER is "part|hex". With "X|1A", the hardware version becomes 26. Notification 101
			// goes out on each report once both the hardware version and the software version are
			// known.
			if(hasKey(jsonObject, "HVER")) {
				String str = jsonObject.get("HVER").getAsString();
				if ((!TextUtils.isEmpty(str)) && str.contains("|")) {
					String[] parts = str.split("\\|");
					if (parts.length >= 2) {
						String sDrivePartNo = parts[0];
						hardwareVersion = Integer.parseInt(parts[1], 16);
					}
				}
			}			
			
			if(hasKey(jsonObject, "SVER")) {
				softwareVersion = jsonObject.get("SVER").getAsString();
			}		
	
			
			if (hardwareVersion > -1 && (!TextUtils.isEmpty(softwareVersion))) {
				sendNotify(101, hardwareVersion, -1, softwareVersion);
			}
			
			// Coin (C) and bill (B) credit each pass through trimDecimalPlaces, is added to the
			// balance and is rounded. With scale 2, "1.500" becomes 1.50, and a balance of 2.00
			// rises to 3.50 before notification 180 or 181.
			if(hasKey(jsonObject, "C")) {
				String amount = jsonObject.get("C").getAsString();
				amount = trimDecimalPlaces(amount);
				payBalance = new BigDecimal(amount).add(payBalance);
				payBalance = roundPayBalance(payBalance);
				sendNotify(180, -1, 1, amount);
			}
			
			if(hasKey(jsonObject, "B")) {
				String b = jsonObject.get("B").getAsString();				
				b = trimDecimalPlaces(b);
				payBalance = new BigDecimal(b).add(payBalance);
				payBalance = roundPayBalance(payBalance);
				sendNotify(181, -1, 1, b);
			}
			
			if(hasKey(jsonObject, "BS")) {
				jsonObject.get("BS").getAsString();
			}
			
			statusReceived = true;
			

			// CARD 1 raises 185 and resets the attempt count. CARD 3 raises 186 for the pending
			// slot and clears it. CARD 4 raises 187 but keeps the slot. Any unlisted value also
			// clears optBusy. Notification 182 follows for every value.
			if(hasKey(jsonObject, "CARD")) {
				swipeStatus = jsonObject.get("CARD").getAsInt();
				LogUtil.getInstance().info("Stand5inchDriveCmdBase", "commondAnalyse  CARD m_swipeStatus: " + swipeStatus + " m_iCardPaySlotNo: " + cardPaySlotNo);
				
				if(1 == swipeStatus) {
					cardSwiping = true;	
					sendNotify(185, -1, 1, swipeStatus);
					cardSendCount = 0;
				} else if(2 == swipeStatus) {
					cardSwiping = true;
				} else if(3 == swipeStatus) {
					cardSwiping = false;
					cardSendCount = 0;
					if(cardPaySlotNo > -1) {
						sendNotify(186, cardPaySlotNo, 1, swipeStatus);
						cardPaySlotNo = -1;
					}
					cardBusy = false;
				} else if(4 == swipeStatus) {
					cardSwiping = false;
					cardBusy = false;
					cardSendCount = 0;
					if(cardPaySlotNo > -1) {
						sendNotify(187, -1, 1, swipeStatus);
					}
				} else {
					cardSwiping = false;
					cardBusy = false;
					optBusy = false;
					cardSendCount = 0;
				}

				sendNotify(182, swipeStatus, 1, swipeStatus);
				
			}
			
			if(hasKey(jsonObject, "CPAY")) {
				int cardAmountSlot = jsonObject.get("CPAY").getAsInt();
				sendNotify(188, -1, 1, cardAmountSlot);
			}			
			
			// KEY holds "|"-separated codes or a single code that ByteUtils.isDigits accepts.
			// Codes 10 to 15 and 200 are controls; any other accepted code is appended to the
			// buffer. "1|2|10" appends "1" and "2", then submits "12" with notification 205 and
			// empties the buffer.
			if(hasKey(jsonObject, "KEY")) {
				
				String sKey = jsonObject.get("KEY").getAsString();
				
				String[] arraySKey = null;
				
				if(sKey.contains("|")){
					arraySKey = sKey.split("\\|");
				} else if(ByteUtils.isDigits(sKey)) {
					
					arraySKey = new String[1];
					
					arraySKey[0] = sKey;
				}
				
				if((null != arraySKey) && (arraySKey.length >= 1)) {

					if(null == keyBuffer) keyBuffer = new StringBuffer();
					
					for (int i = 0; i < arraySKey.length; i++) {
						String keyCode = arraySKey[i];
						if (Integer.parseInt(keyCode) == 10) {
							
							sendNotify(205, slotMode, 1, keyBuffer.toString());
							keyBuffer.setLength(0);	
							keyEntered = true;
							
						} else if (Integer.parseInt(keyCode) == 11) {
							sendNotify(206, -1, 1, keyBuffer.toString());
							keyBuffer.setLength(0);
							
						} else if (Integer.parseInt(keyCode) == 12) {
							keyBuffer.setLength(0);						
						} else if (Integer.parseInt(keyCode) == 13) {
							keyBuffer.setLength(0);
							sendNotify(209, -1, 1, null);
						} else if (Integer.parseInt(keyCode) == 14) {
							if(keyBuffer.length() > 0) {
								keyBuffer.delete(keyBuffer.length()-1, keyBuffer.length());
							}

							sendNotify(207, -1, 1, keyBuffer.toString());
							
						} else if (Integer.parseInt(keyCode) == 15) {
							keyBuffer.append(".");
							sendNotify(200, -1, 1, ".");
							
						} else if (Integer.parseInt(keyCode) == 200) {

							// Code 200 is reported as 210 only when the status byte is not 1, 3, 4
							// or 5.
							if(status == 1 || status == 3 || status == 4  || status == 5){
								
							} else {
								sendNotify(210, -1, 1, keyCode);

							}
							
						} else if (ByteUtils.isDigits(keyCode)) {
							keyBuffer.append(keyCode);

							sendNotify(200, -1, 1, keyCode);
						}
					}
					
					lastKeyTime = System.currentTimeMillis();
				}
				
			}			
			
			// lastKeyTime has just been refreshed when this report carried keys. The timeout can
			// therefore only fire on a later report without KEY, once more than three seconds have
			// passed.
			if(null != keyBuffer && keyBuffer.length() > 0) {
				
				LogUtil.getInstance().info("Stand5inchDriveCmdBase", "commondAnalyse 80 m_sBfKeys: " + keyBuffer);
				
				long timeInterval = Math.abs(System.currentTimeMillis() - lastKeyTime);
				// 超过三秒未输入就清空
				if (timeInterval > 3 * 1000) {
					keyBuffer.setLength(0);					
					sendNotify(208, -1, 1, keyBuffer.toString());
				}
				
			}

			// suppressReports gates only the DS, counter and SLIS notifications; every other part
			// of the report is still processed.
			if(!suppressReports && hasKey(jsonObject, "DS")) {
				String ds = jsonObject.get("DS").getAsString();
				sendNotify(221, -1, 1, ds);
			}			
			
			// -100 marks a counter as absent, so only counters that were present go into
			// countInfoJson. A report with only TC=3 yields {"TC":3}. Unless suppressed,
			// notification 222 goes out for every report, even with an empty object.
			int tc = -100;
			int to = -100;
			int toa = -100;
			int tob = -100;
			int toc = -100;
			int tod = -100;
			int tws = -100;

			if(hasKey(jsonObject, "TC")) {
				tc = jsonObject.get("TC").getAsInt();
			}
			
			if(hasKey(jsonObject, "TO")) {
				to = jsonObject.get("TO").getAsInt();
			}
			
			if(hasKey(jsonObject, "TOA")) {
				toa = jsonObject.get("TOA").getAsInt();
			}
			
			if(hasKey(jsonObject, "TOB")) {
				tob = jsonObject.get("TOB").getAsInt();
			}
			
			if(hasKey(jsonObject, "TOC")) {
				toc = jsonObject.get("TOC").getAsInt();
			}
			
			if(hasKey(jsonObject, "TOD")) {
				tod = jsonObject.get("TOD").getAsInt();
			}
			
			if(hasKey(jsonObject, "TWS")) {
				tws = jsonObject.get("TWS").getAsInt();
			}						
			
			JsonObject countInfoJson = new JsonObject();
			
			if(tc != -100) countInfoJson.addProperty("TC", tc);
			if(to != -100) countInfoJson.addProperty("TO", to);
			if(toa != -100) countInfoJson.addProperty("TOA", toa);
			if(tob != -100) countInfoJson.addProperty("TOB", tob);
			if(toc != -100) countInfoJson.addProperty("TOC", toc);
			if(tod != -100) countInfoJson.addProperty("TOD", tod);
			if(tws != -100) countInfoJson.addProperty("TWS", tws);
	
			if(!suppressReports) {
				sendNotify(222, -1, 1, countInfoJson);
			}
			
			if(hasKey(jsonObject, "LEDS")) {
				String s = jsonObject.get("LEDS").getAsString();
				sendNotify(251, -1, 1, s);
			}

			if(hasKey(jsonObject, "GLHS")) {
				String s = jsonObject.get("GLHS").getAsString();
				sendNotify(252, -1, 1, s);
			}

			if(hasKey(jsonObject, "RLS")) {
				String s = jsonObject.get("RLS").getAsString();
				sendNotify(253, -1, 1, s);
			}
			
			// Each numeric slot id gives notification 0, and only the last element carries true.
			// "3|7|12" gives (3,false), (7,false), (12,true). A single numeric id is sent with
			// true.
			if(!suppressReports && hasKey(jsonObject, "SLIS")) {
				String slis = jsonObject.get("SLIS").getAsString();

				if(!TextUtils.isEmpty(slis)){
					if(slis.contains("|")) {
						String[] slotIds = slis.split("\\|");
						if(slotIds != null) {							
							for (int i = 0; i < slotIds.length; i++) {
								String sSlotId = slotIds[i];
								if(ByteUtils.isDigits(sSlotId)) {
									if(i == slotIds.length - 1) {
										sendNotify(0, Integer.parseInt(sSlotId), 0, true);
									} else {
										sendNotify(0, Integer.parseInt(sSlotId), 0, false);
									}
									
								}
							}
						}
					} else if(ByteUtils.isDigits(slis)) {							
						sendNotify(0, Integer.parseInt(slis), 0, true);
					}
				}
			
			}
			
			// MDBS is a JSON object encoded as a string, so it is parsed a second time before
			// being passed on.
			if(hasKey(jsonObject, "MDBS")) {
				String sMdbs = jsonObject.get("MDBS").getAsString();
				JsonParser jp = new JsonParser();
				JsonElement je = jp.parse(sMdbs);

				sendNotify(255, -1, 1, je.getAsJsonObject());
			}
			
			// The COIN, BILL and CASHLESS arrays are each a list of objects. An exception in any
			// of them is swallowed here and skips the arrays that follow.
			try {
				
				if(hasKey(jsonObject, "COIN")) {
					JsonArray ja = jsonObject.get("COIN").getAsJsonArray();
					if(ja != null && ja.size() > 0) {
						for (int k = 0; k < ja.size(); k++) {
							JsonElement je = ja.get(k);
							JsonObject subObject = je.getAsJsonObject();

							int coinSta = -1;
							
							if(hasKey(subObject, "STA")) {
								coinSta = subObject.get("STA").getAsInt();
							}
							
							if(coinSta == 255) {
								coinEnabled = false;
							} else {
								coinEnabled = true;
							}							
							
							if(hasKey(subObject, "SN")) {
								subObject.get("SN").getAsString();
							}
							
							if(hasKey(subObject, "VER")) {
								subObject.get("VER").getAsString();
							}
							
							if(hasKey(subObject, "TYPE")) {
								subObject.get("TYPE").getAsString();
							}

						}
					}
				}
				
				
				if(hasKey(jsonObject, "BILL")) {
					JsonArray ja = jsonObject.get("BILL").getAsJsonArray();
					if(ja != null && ja.size() > 0) {
						for (int k = 0; k < ja.size(); k++) {
							JsonElement je = ja.get(k);
							JsonObject subObject = je.getAsJsonObject();

							int billSta = -1;
							
							if(hasKey(subObject, "STA")) {
								billSta = subObject.get("STA").getAsInt();
							}
							
							if(billSta == 255) {
								billEnabled = false;
							} else {
								billEnabled = true;
							}							
							
							if(hasKey(subObject, "SN")) {
								subObject.get("SN").getAsString();
							}
							
							if(hasKey(subObject, "VER")) {
								subObject.get("VER").getAsString();
							}
							
							if(hasKey(subObject, "TYPE")) {
								subObject.get("TYPE").getAsString();
							}

						}
					}
				}				
				
				if(hasKey(jsonObject, "CASHLESS")) {
					JsonArray ja = jsonObject.get("CASHLESS").getAsJsonArray();
					if(ja != null && ja.size() > 0) {
						for (int k = 0; k < ja.size(); k++) {
							JsonElement je = ja.get(k);
							JsonObject subObject = je.getAsJsonObject();

							int cashlessSta = -1;
							
							if(hasKey(subObject, "STA")) {
								cashlessSta = subObject.get("STA").getAsInt();
							}
							
							if(cashlessSta == 255) {
								cashlessEnabled = false;
							} else {
								cashlessEnabled = true;
							}							
								
							if(hasKey(subObject, "VER")) {
								subObject.get("VER").getAsString();
							}

						}
					}
				}					
				
			} catch (Exception e) {
				
			}
			
		} else if (cmd.equals("81")) {
			// "81" answers ship (4) and card (16) requests and their status queries (5215, 5216).
			driveState.setBusy(false);
			
			LogUtil.getInstance().debug("Stand5inchDriveCmdBase", "commondAnalyse 81 cmdType: " + msgType + " m_iQueryStatus: " + queryStatus + " bIsRepeatCmd: " + bIsRepeatCmd);
			
			if(bIsRepeatCmd) return;
			
			// When the ship request comes back with queryStatus 1, the code switches to querying
			// and polls the result after 3 s. Otherwise the request is marked failed at once with
			// shipStatus 3.
			if (msgType == 4) {
				if(queryStatus == 1){
					queryStatus = 2;
					reqShipStatusDelay(true, 3000, bfmsg.getTradeNo());
					
				} else {
					shipStatus = 3;	
					sendNotify(5215, bfmsg.getSlotNo(), 3, bfmsg);
					
				}
			} else if (msgType == 16) {
				if(queryStatus == 1){
					reqCardStatusDelay(true, 3000, bfmsg.getTradeNo());
				} else {
					cardPayStatus = 3;
					sendNotify(5216, bfmsg.getSlotNo(), 3, bfmsg);
					
				}
			} else {
				
				if(hasKey(jsonObject, "CMDSON")) {
					try {
						Integer.parseInt(jsonObject.get("CMDSON").getAsString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(hasKey(jsonObject, "ORDER")) {
					jsonObject.get("ORDER").getAsString();
				}
				
				int slotNo = -1;
				
				if(hasKey(jsonObject, "SLNUM")) {
					try {
						slotNo = Integer.parseInt(jsonObject.get("SLNUM").getAsString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(hasKey(jsonObject, "ERRCODE")) {
					try {
						bfmsg.setErrCode(Integer.parseInt(jsonObject.get("ERRCODE").getAsString()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(hasKey(jsonObject, "RESULT")) {
					int result = -1;
					try {
						result = Integer.parseInt(jsonObject.get("RESULT").getAsString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// RESULT 0 means success, and a RESULT that failed to parse (still -1) takes
					// the same branch. 255 leaves the poll scheduled so it asks again. Anything
					// else is a failure. A notification goes out only when the stored status
					// actually changes, so repeated polls do not duplicate it.
					if(msgType == 5215) {
						if(result == 0 || result == -1) {
							cancelShipStatusDelay();
							if(shipStatus != 2) {
								shipStatus = 2;
								sendNotify(5215, slotNo, 2, bfmsg);
							}
						} else if(result != 255) {
							cancelShipStatusDelay();
							if(shipStatus != 3) {
								shipStatus = 3;
								sendNotify(5215, slotNo, 3, bfmsg);
							}
						}
					} else if(msgType == 5216) {
						if(result == 0 || result == -1) {
							cancelCardStatusDelay();
							if(cardPayStatus != 2) {
								cardPayStatus = 2;
								sendNotify(5216, slotNo, 2, bfmsg);
							}
						} else if(result != 255) {
							cancelCardStatusDelay();
							if(cardPayStatus != 3) {
								cardPayStatus = 3;
								sendNotify(5216, slotNo, 3, bfmsg);
							}
						}
					}
				}
			}
				
		} else if (cmd.equals("82")) {
			
			// "82" answers payout requests (CMDSON 1) and payout queries (CMDSON 0). A reply
			// without CMDSON is handled only for command 150.
			driveState.setBusy(false);
			
			LogUtil.getInstance().trace("Stand5inchDriveCmdBase", "commondAnalyse 82 jsonObject: " + jsonObject + " status: " + status + " cmdType: " + msgType + " bIsRepeatCmd: " + bIsRepeatCmd);
			
			
			if(bIsRepeatCmd) return;
			
			// In the no-CMDSON case, status 5 keeps the payout pending and polls after 1 s, 251
			// ends it silently, and any other nonzero status ends it with notification 150 (param
			// 1). Status 0 changes nothing.
			if(!hasKey(jsonObject, "CMDSON")) {
				if(150 == msgType) {
					if(status != 0) {
						if(status == 5) {
							payingOut = true;			
							queryStatus = 2;
							reqPayoutStatusDelay(true, 1000, payoutOrder);
						} else if(status == 251) {
							payingOut = false;
						} else {
							payingOut = false;
							sendNotify(150, 1, -1, payBalance.toString());								
						}
					}					
				}					
				return;
			}
			
			int payoutCmdSon = jsonObject.get("CMDSON").getAsInt();
			
			if(payoutCmdSon == 0) {
				String order = null;
				String chAmt = null;
				String chCoin = null;
				String chBill = null;
				String remain = null;
				String preChamt = null;
				
				if(hasKey(jsonObject, "ORDER")) {
					order = jsonObject.get("ORDER").getAsString();
				}					
				
				if(hasKey(jsonObject, "CHAMT")) {
					try {
						chAmt = jsonObject.get("CHAMT").getAsString();	
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
				
				if(hasKey(jsonObject, "CHCOIN")) {
					try {
						chCoin = jsonObject.get("CHCOIN").getAsString();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
				
				if(hasKey(jsonObject, "CHBILL")) {
					try {
						chBill = jsonObject.get("CHBILL").getAsString();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}					
				
				if(hasKey(jsonObject, "REMAIN")) {
					try {
						remain = jsonObject.get("REMAIN").getAsString();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}					
				
				if(hasKey(jsonObject, "PRECHAMT")) {
					try {
						preChamt = jsonObject.get("PRECHAMT").getAsString();
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}					
				
				
				// Only replies to the payout query 151 are evaluated. Statuses 0 and 252-255 end
				// the pending payout, and any other status keeps it pending.
				if(151 == msgType) {	
					
					if(status == 0) {
						payingOut = false;
					} else if(status == 252) {
						payingOut = false;
					} else if(status == 253) {
						payingOut = false;
					} else if(status == 254) {
						payingOut = false;
					} else if(status == 255) {
						payingOut = false;
					}			
							
					
					LogUtil.getInstance().info("Stand5inchDriveCmdBase", "commondAnalyse 82 status: " + status + " order: " + order + " chamt: " + chAmt + " refundCoin: " + chCoin + " refundBill: " + chBill + " remain: " + remain + " m_dPayBalance: " + payBalance);
					
					if(status == 0) {
						cancelPayoutStatusDelay();
						if(ByteUtils.isDigits(chAmt) || ByteUtils.isDecimal(chAmt)) {
							// Restores the balance saved before the payout deduction, then
							// subtracts only what the board reports as actually returned.
							payBalance = payBalanceTemp;
							
							chAmt = trimDecimalPlaces(chAmt);
							BigDecimal refundAmount = new BigDecimal(chAmt);
							
							// With a positive PRECHAMT, CHAMT is deducted and 150 reports
							// "CHAMT|PRECHAMT|difference". From 10 with CHAMT 6 and PRECHAMT 8,
							// the balance becomes 4 and the report is "6|8|2".
							if(ByteUtils.isDigits(preChamt) || ByteUtils.isDecimal(preChamt)) {
								BigDecimal preRefundAmount = new BigDecimal(preChamt);		
								if(preRefundAmount.compareTo(BigDecimal.ZERO) > 0) {
									payBalance = payBalance.subtract(refundAmount);
									payBalance = roundPayBalance(payBalance);

									LogUtil.getInstance().info("Stand5inchDriveCmdBase", "commondAnalyse 82 status: " + status + " order: " + order + " preChamtBig: " + preRefundAmount + " m_dPayBalance: " + payBalance);
									
									
									sendNotify(151, -1, -1, refundAmount.toString());
									//实退金额|待退金额|剩余金额
									BigDecimal remainAmount = preRefundAmount.subtract(refundAmount);
									remainAmount = roundPayBalance(remainAmount);

									sendNotify(150, 1, 0, new StringBuffer().append(refundAmount.toString()).append("|").append(preRefundAmount.toString()).append("|").append(remainAmount.toString()).toString());
									return;
									
								} 
								
							}
									
							// With a numeric REMAIN, only CHAMT minus REMAIN is deducted. From 10
							// with CHAMT 6 and REMAIN 1, the balance becomes 5 and the report is
							// "5|6|1". If CHAMT is not above REMAIN, nothing is deducted or
							// reported.
							if(ByteUtils.isDigits(remain) || ByteUtils.isDecimal(remain)) {

								remain = trimDecimalPlaces(remain);
								BigDecimal remainAmount = new BigDecimal(remain);
								
								if(refundAmount.compareTo(remainAmount) > 0) {
									BigDecimal amount = refundAmount.subtract(remainAmount);
									amount = roundPayBalance(amount);
									payBalance = payBalance.subtract(amount);
									payBalance = roundPayBalance(payBalance);

									LogUtil.getInstance().info("Stand5inchDriveCmdBase", "commondAnalyse 82 status: " + status + " order: " + order + " subAmount: " + amount + " m_dPayBalance: " + payBalance);
									
									
									sendNotify(151, -1, -1, amount.toString());
									
									sendNotify(150, 1, 0, new StringBuffer().append(amount.toString()).append("|").append(refundAmount.toString()).append("|").append(remainAmount.toString()).toString());
								}	
								
							} else {

								// With no REMAIN, the amount returned is CHCOIN plus CHBILL. CHAMT
								// 6, CHCOIN 2 and CHBILL 3 deduct 5 and report "5|6|1".
								BigDecimal real = new BigDecimal("0");
								if(ByteUtils.isDigits(chCoin) || ByteUtils.isDecimal(chCoin)) {
									real = real.add(new BigDecimal(chCoin));
								}
								
								if(ByteUtils.isDigits(chBill) || ByteUtils.isDecimal(chBill)) {
									real = real.add(new BigDecimal(chBill));
								}
								
								real = roundPayBalance(real);
								
								payBalance = payBalance.subtract(real);

								payBalance = roundPayBalance(payBalance);
								
								sendNotify(151, -1, -1, real.toString());
								//实退金额|待退金额|剩余金额
								BigDecimal remainAmount = refundAmount.subtract(real);
								remainAmount = roundPayBalance(remainAmount);

								sendNotify(150, 1, 0, new StringBuffer().append(real.toString()).append("|").append(refundAmount.toString()).append("|").append(remainAmount.toString()).toString());
							}

						}					
					}
					
				}
			} else if(payoutCmdSon == 1) {
				// Status 0 accepts the payout (150 with param 0) and polls after 1 s. Status 5
				// polls without notifying. 251 ends it silently, and anything else ends it with
				// 150 param 1.
				payoutSendCount = 0;
				
				if(status == 0) { 
					sendNotify(150, 0, -1, payBalance.toString());
					payingOut = true;			
					queryStatus = 2;
					reqPayoutStatusDelay(true, 1000, payoutOrder);
				} else if(status == 5) { 
					payingOut = true;			
					queryStatus = 2;
					reqPayoutStatusDelay(true, 1000, payoutOrder);
				} else if(status == 251) {
					payingOut = false;
				} else {
					payingOut = false;
					sendNotify(150, 1, -1, payBalance.toString());								
				}				
			}
			

		} else if (cmd.equals("83")) {
			// "83" returns settings in groups. Each group's values default to -1 and are posted
			// only when at least one was present and non-negative.
			driveState.setBusy(false);
			
			if(bIsRepeatCmd) return;
			
			int tempMode = -1;
			int tempTarget = -1;
			int tempFrost = -1;
			int tempTwork = -1;			
			
			if(hasKey(jsonObject, "TMODE")) {
				try {
					tempMode = Integer.parseInt(jsonObject.get("TMODE").getAsString());
				} catch (Exception e) {
					e.printStackTrace();	
				}
			}		
			if(hasKey(jsonObject, "TARGET")) {
				try {
					tempTarget = Integer.parseInt(jsonObject.get("TARGET").getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			
			if(hasKey(jsonObject, "FROST")) {
				try {
					tempFrost = Integer.parseInt(jsonObject.get("FROST").getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
			
			if(hasKey(jsonObject, "TWORK")) {
				try {
					tempTwork = Integer.parseInt(jsonObject.get("TWORK").getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
			
			if(tempMode >= 0 || tempTarget >= 0 || tempFrost >= 0 || tempTwork >= 0)
				EventBus.getDefault().post(new MessageFromDrive(52, 0, 10, tempMode, tempTarget, tempFrost, tempTwork, false, null, "CHTP", null, null, null, null));			
			
			
			int tempLedl = -1;
			int tempLpower = -1;
			
			if(hasKey(jsonObject, "LEDL")) {
				try {
					tempLedl = Integer.parseInt(jsonObject.get("LEDL").getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}												

			if(hasKey(jsonObject, "LPOWER")) {
				try {
					tempLpower = Integer.parseInt(jsonObject.get("LPOWER").getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}				
			
			if(tempLedl >= 0 || tempLpower >= 0)
				EventBus.getDefault().post(new MessageFromDrive(52, 0, 10, tempLedl, tempLpower, -1, -1L, false, null, "CHLEDP", null, null, null, null));			
			

			int tempGlhl = -1;
			int tempGpower = -1;			
			
			if(hasKey(jsonObject, "GLHL")) {
				try {
					tempGlhl = Integer.parseInt(jsonObject.get("GLHL").getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			
			if(hasKey(jsonObject, "GPOWER")) {
				try {
					tempGpower = Integer.parseInt(jsonObject.get("GPOWER").getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}					
			
			if(tempGlhl >= 0 || tempGpower >= 0)
				EventBus.getDefault().post(new MessageFromDrive(52, 0, 10, tempGlhl, tempGpower, -1, -1L, false, null, "CHGLP", null, null, null, null));			
			
			// Here COIN, BILL and CASHLESS are JSON objects encoded as strings, unlike the arrays
			// in "80". BILL, CASHLESS and ALIMIT are read only inside this COIN block.
			if(hasKey(jsonObject, "COIN")) {
				int coinEnable = -1;
				int coinChange = -1;	
				String jsonStr = null;
				
				if(jsonObject.has("COIN")) {
					jsonStr = jsonObject.get("COIN").getAsString();
					JsonParser parser = new JsonParser();
					JsonObject coinInforObject = parser.parse(jsonStr).getAsJsonObject();

					if(hasKey(coinInforObject, "ENABLE")) {
						
						try {
							coinEnable = Integer.parseInt(coinInforObject.get("ENABLE").getAsString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
					
					if(coinInforObject.has("CHANGE")) {
						
						try {
							coinChange = Integer.parseInt(coinInforObject.get("CHANGE").getAsString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
					
				}
					
				int billEnable = -1;
				int billChange = -1;
				int billEcrow = -1;	
				int billCHTYPE = -1;	
				
				if(hasKey(jsonObject, "BILL")) {
					jsonStr = jsonObject.get("BILL").getAsString();
					JsonParser parser = new JsonParser();
					JsonObject billInforObject = parser.parse(jsonStr).getAsJsonObject();

					if(hasKey(billInforObject, "ENABLE")) {
						
						try {
							billEnable = Integer.parseInt(billInforObject.get("ENABLE").getAsString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
					
					if(hasKey(billInforObject, "CHANGE")) {
						
						try {
							billChange = Integer.parseInt(billInforObject.get("CHANGE").getAsString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
					
					if(hasKey(billInforObject, "ECROW")) {
						
						try {
							billEcrow = Integer.parseInt(billInforObject.get("ECROW").getAsString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
					
					if(hasKey(billInforObject, "CHTYPE")) {
						
						try {
							billCHTYPE = Integer.parseInt(billInforObject.get("CHTYPE").getAsString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}						
					
				}
				
				int cashlessEnable = -1;
				
				if(hasKey(jsonObject, "CASHLESS")) {
					jsonStr = jsonObject.get("CASHLESS").getAsString();
					JsonParser parser = new JsonParser();
					JsonObject cashlessInforObject = parser.parse(jsonStr).getAsJsonObject();

					if(hasKey(cashlessInforObject, "ENABLE")) {
						
						try {
							cashlessEnable = Integer.parseInt(cashlessInforObject.get("ENABLE").getAsString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
					
				}

				int alimit = -1;
				
				if(hasKey(jsonObject, "ALIMIT")) {
					try {
						alimit = Integer.parseInt(jsonObject.get("ALIMIT").getAsString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	
				
				// When any value is set, all eight keys are posted, and the missing ones carry -1.
				if(coinEnable >= 0 || coinChange >= 0 || billEnable >= 0 || billChange >= 0 || billEcrow >= 0 || billCHTYPE >= 0 || cashlessEnable >= 0 || alimit >= 0) {
					JsonObject infoObject = new JsonObject();
					infoObject.addProperty("coinEnable", coinEnable);
					infoObject.addProperty("coinChange", coinChange);
					infoObject.addProperty("billEnable", billEnable);
					infoObject.addProperty("billChange", billChange);
					infoObject.addProperty("billEcrow", billEcrow);
					infoObject.addProperty("billCHTYPE", billCHTYPE);
					infoObject.addProperty("chashlessEnanle", cashlessEnable);
					infoObject.addProperty("alimit", alimit);

					EventBus.getDefault().post(new MessageFromDrive(52, 0, 10, -1, -1, -1, -1L, false, null, "CHMDBP", null, null, null, infoObject));
				}	
				
			}
			
			int array = -1;
			int shake = -1;
			int drive = -1;
			int comb = -1;			
			
			if(hasKey(jsonObject, "ARRAY")) {
				try {
					array = Integer.parseInt(jsonObject.get("ARRAY").getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			
			if(hasKey(jsonObject, "SHAKE")) {
				try {
					shake = Integer.parseInt(jsonObject.get("SHAKE").getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			
			if(hasKey(jsonObject, "DRIVE")) {
				try {
					drive = Integer.parseInt(jsonObject.get("DRIVE").getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
			
			if(hasKey(jsonObject, "COMB")) {
				try {
					comb = Integer.parseInt(jsonObject.get("COMB").getAsString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
			
			
			if(array >= 0 || shake >= 0 || drive >= 0 || comb >= 0)
				EventBus.getDefault().post(new MessageFromDrive(52, 0, 10, array, shake, drive, comb, false, null, "CHSLP", null, null, null, null));			
			
		} else if (cmd.equals("84")) {
			// Posts kind 11 with 0 for status 0 and 1 for any other status.
			driveState.setBusy(false);
			
			if(bIsRepeatCmd) return;			
			
			if(status == 0) {
				EventBus.getDefault().post(new MessageFromDrive(52, 0, 11, 0, -1, -1, -1L, false, null, null, null, null, null, null));
			} else {
				EventBus.getDefault().post(new MessageFromDrive(52, 0, 11, 0x01, -1, -1, -1L, false, null, null, null, null, null, null));
			}					
		} else if (cmd.equals("85")) {

			driveState.setBusy(false);
			
			if(bIsRepeatCmd) return;
			LogUtil.getInstance().info("Stand5inchDriveCmdBase", "commondAnalyse 85 cmdType: " + msgType + " status: " + status); 
			
			// Stamped before the OPT checks, so every non-repeated "85" reply refreshes the window
			// used by isOptTimeRecent.
			optTime = System.currentTimeMillis();	
			
			if(!hasKey(jsonObject, "OPT")) {
				if(msgType == 190) {
					cardBusy = false;
				}					
				return;
			}
			
			if(hasKey(jsonObject, "OPT")) {
				
				// OPTSTA is only acted on for OPT 4. With OPTSTA 0, command 189 records the
				// pending message's slot as the card payment slot and resets swipeStatus and
				// statusReceived. OPTSTA 1 and 2 are raised as 189 notifications.
				int optCode = jsonObject.get("OPT").getAsInt();
				if(hasKey(jsonObject, "OPTSTA") && optCode == 4) {
					int optStatus = jsonObject.get("OPTSTA").getAsInt();
					
					if(msgType == 190) {
						cardBusy = false;
						if(optStatus == 0) {
							cardPaySlotNo = -1;
						}
						
					} else if(msgType == 189) {
						if(optStatus == 0) {
							swipeStatus = 0;
							cardPaySlotNo = bfmsg.getSlotNo();
							
							statusReceived = false;
							
						} else if(optStatus == 1) {							
							sendNotify(189, 1, -1, null);
							
						} else if(optStatus == 2) {	
							sendNotify(189, 2, -1, null);							
						} 						
					} else if(msgType == 195) {
						optBusy = false;
					} else if(msgType == 196) {
						optBusy = false;
					}

				}

			}

			if(status == 0) {
				EventBus.getDefault().post(new MessageFromDrive(52, 0, 13, 0, -1, -1, -1L, false, null, null, null, null, null, null));
			} else {
				EventBus.getDefault().post(new MessageFromDrive(52, 0, 13, 0x01, -1, -1, -1L, false, null, null, null, null, null, null));
			}			

		} else if(cmd.equals("8A")) {

			// "8A" has no repeat check, and the drive is freed only after the notifications are
			// sent.
			if(163 == msgType) {
				ack163 = true;
			} else if(165 == msgType) {
				ack165 = true;
			} else if(162 == msgType) {
				slotMode = bfmsg.getParam1();
				if(2 == bfmsg.getParam1()) {
					if(status == 0)
					ack162 = true;
				} else {
					bfmsg.getParam1();
				}
			}
 
			sendNotify(msgType, bfmsg.getParam1(), -1, null);	
			if(status == 0) {
				EventBus.getDefault().post(new MessageFromDrive(52, 0, 14, 0, -1, -1, -1L, false, null, null, null, null, null, null));
			} else {
				EventBus.getDefault().post(new MessageFromDrive(52, 0, 14, 0x01, -1, -1, -1L, false, null, null, null, null, null, null));
			}
			
			driveState.setBusy(false);
		} else if(cmd.equals("90")) {
			// "90" acknowledges one record of a CmdRecordStore transfer. The acknowledged index is
			// read from hex characters 2 to 5, so "0003" means record 3.
			driveState.setBusy(false);
			
			if(bIsRepeatCmd) return;			
			
			String strIndex = hex.substring(2, 2 + 4);
			int currentCount = Integer.parseInt(strIndex, 16);
			
			LogUtil.getInstance().info("Stand5inchDriveCmdBase", "commondAnalyse 90 iCurrentCount: " + currentCount + " status: " + status);
			
			// A success on the last record ends the transfer, raises 3686 with 0 and schedules
			// command 3601 after 5 s. Otherwise the next record is sent, or the transfer stops
			// with 3686 and -1 if that record is empty.
			if(status == 0) {
				RETRYTIME = 0;
				if(currentCount == CmdRecordStore.getInstance().getCount()) {
					bGetDatafromGbContinue = false;
					sendNotify(3686, 0, -1, null);
					sendDelayCmd(3601, -1, -1, 5000L, null);
				} else {

					CmdRecordStore cmdRecordStore = CmdRecordStore.getInstance();
					int iNextCmdIndex = currentCount + 1;
					String nextCmd = cmdRecordStore.getCmd(iNextCmdIndex);

					if(TextUtils.isEmpty(nextCmd)) {
						bGetDatafromGbContinue = false;
						sendNotify(3686, -1, -1, null);
					} else {
						sendNotify(3685, 0, CmdRecordStore.getInstance().getProgress(currentCount), null);

						sendPaddedCmd(3623, iNextCmdIndex, CmdRecordStore.getInstance().getCount(), ByteUtils.hexToBytes(nextCmd));
					}					
				}
			} else {
				// A failed record is resent while RETRYTIME is 0 to 10, which allows 11 resends.
				// The twelfth consecutive failure stops the transfer, and any success resets the
				// count.
				if(RETRYTIME > 10) {
					bGetDatafromGbContinue = false;
					sendNotify(3686, -1, -1, null);
				} else {
					RETRYTIME++;
					String sCurrentCmd = CmdRecordStore.getInstance().getCmd(currentCount);
					if(TextUtils.isEmpty(sCurrentCmd)) {
						bGetDatafromGbContinue = false;
						sendNotify(3686, -1, -1, null);
					} else{
						sendPaddedCmd(3623, currentCount, CmdRecordStore.getInstance().getCount(), ByteUtils.hexToBytes(sCurrentCmd));
					}
				}				
			}
					
		} else if(cmd.equals("93")) {
			// "93" and unlisted reply codes only free the drive.
			driveState.setBusy(false);

			if(bIsRepeatCmd) return;			
			
		} else {
			driveState.setBusy(false);
		}
	}

	/**
	 * Sequences run from 1 to 255 and skip 0 on wrap. 254 gives 255, and 255 gives 1.
	 */
	private int nextSeq(int data) {
		int result = data + 1;
		if (result > 0x00FF) result = 0x01;
		return result;
	}	
	
}
