/*
 * Encodes price-display commands into 10-byte frames and parses the display's 7-byte replies from
 * a stream of hex text. requestDisplay turns a slot number and a decimal price string into a frame
 * and hands it to a SerialWriteThread. The writer's busy flag blocks new requests until onReceive
 * sees a reply and clears it. analyseData accumulates hex characters across reads and
 * resynchronises one byte at a time on a bad head, length or checksum. It passes each verified
 * reply to onReceive, which posts it to the handler from setHandler along with the last request's
 * slot and price. setHandler must be called before requestDisplay, which uses the writer it
 * creates.
 */
package com.tallanor.springboard.digital;

import android.os.Handler;
import android.os.Message;

import com.tallanor.springboard.ByteUtils;
import com.tallanor.springboard.drive.SerialWriteThread;
import com.tallanor.springboard.log.LogUtil;

import java.math.BigDecimal;

/////////////////////////////////////////////////////////////////////////////////////////
////////////// 商品价格显示 - 协议层处理 ////////////////////////////////////////////////////////////////////////////

/* 发送包结构（10 byte）
*    0x02 0x06 0xA0 小数位 货道号 价格高 价格低 BCC 0x03 XOR
*/

/* BCC校验：第 3 到第 7 个字节逐字节累加和
 * 异或校验 XOR：第 1 到第 9 个字节逐字节异或
 * */

/**
 * 商品价格字符显示
 * 
 *
 */
@SuppressWarnings("rawtypes")
public class DigitalProtocol {

	/**
	 * Command type of the last frame sent, used as the what of A1 reply messages; only 0 is passed
	 * to sendCommand in this class.
	 */
	private volatile int pendingCmdType = -1;
	/**
	 * Slot and price of the last accepted request, echoed as arg2 and obj in every A0 reply
	 * message.
	 */
	private volatile int slotNo = -1;
	private volatile String price = "";

	/**
	 * Hex text, two characters per byte, carried over between analyseData calls until a whole
	 * frame is present.
	 */
	private volatile StringBuffer readBuffer = new StringBuffer();

	private Handler handler = null;
	private SerialWriteThread sender = null;

	private static DigitalProtocol instance = null;

	public static synchronized DigitalProtocol getInstance() {
		if (instance == null) {
			instance = new DigitalProtocol();
		}

		return instance;
	}

	public void setHandler(Handler newHandler) {
		// 写线程只建一次，再设 handler 时沿用
		if (null == sender) {
			sender = new SerialWriteThread();
		}
		sender.setHandler(newHandler);
		// 复写次数
		sender.setRetryCount(2);
		sender.setPaused(true);
		// The writer is started only if it has never run, so repeated calls just point the same
		// thread at the new handler.
		if (Thread.State.NEW == sender.getState()) {
			sender.startWriter();
		}

		this.handler = newHandler;
	}

	/**
	 * 请求显示
	 * 
	 * @param slotNo
	 *            商品货道号
	 * @param price
	 *            价格
	 */
	public void requestDisplay(int slotNo, String price) {
		// 忙状态不处理
		if (sender.isBusy()) {
			LogUtil.getInstance().logError("DigitalProtocol", "reqCmdDisplay() isBusy slotNo: " + slotNo + " price: " + price);
			return;
		}
		
		// Negative slots and prices that are neither plain digits nor a decimal are rejected
		// before any state is stored.
		if (slotNo < 0 || (!ByteUtils.isDigits(price) && !ByteUtils.isDecimal(price))) {
			// 价格和商品号码错误
			LogUtil.getInstance().logError("DigitalProtocol", "reqCmdDisplay() slotNo: " + slotNo + " price: " + price);
			return;
		}

		// 商品号码用一个字节表示
		final byte slotNoByte = Integer.valueOf(slotNo).byteValue();

		// 商品乘积转换
		// 小数点位置和商品价格转换
		int posDecimal = price.indexOf(".");
		int priceLength = price.length();
		int pointCount = 0;
		// pointCount is the number of characters after the dot: "12.5" gives 1, while "3" and
		// "12." give 0.
		if (posDecimal > -1) {
			// 含小数
			pointCount = price.substring(posDecimal + 1, priceLength).length();
		}

		// Only 0, 1 or 2 decimals map to a multiplier; 3 or more leave -1, and the request is
		// rejected below.
		int pointMutiply = -1;
		if (pointCount == 0) {
			// 不含小数点
			pointMutiply = 1;
		} else if (pointCount == 1) {
			// 含一位小数
			pointMutiply = 10;
		} else if (pointCount == 2) {
			// 含两位小数
			pointMutiply = 100;
		}

		if(pointMutiply < 1) {
			// 小数位数超过两位
			LogUtil.getInstance().logError("DigitalProtocol", "reqCmdDisplay() pointCount: " + pointCount);
			return;
		}

		BigDecimal bigMutiply = new BigDecimal(String.valueOf(pointMutiply));
		// Scales the price to an integer in its smallest unit: "12.5" times 10 gives 125 (0x7D).
		String hexData = ByteUtils.toHexString(new BigDecimal(price).multiply(bigMutiply).longValue());

		// 高字节在前，低字节在后
		if (null == hexData || hexData.length() < 1) {
			LogUtil.getInstance().logError("DigitalProtocol", "reqCmdDisplay() hexData: " + hexData);
			return;
		}

		// 最多4个十六进制字符，转rawdata后 最多2字节
		final int iHexPriceLength = hexData.length();
		// More than four hex digits means a scaled price above 65535 (0xFFFF); "700.00" gives
		// 70000, which does not fit in the two price bytes.
		if (iHexPriceLength > 4) {
			LogUtil.getInstance().logError("DigitalProtocol", "reqCmdDisplay() iHexPriceLength: " + iHexPriceLength);
			return;
		}
		
		// 补全长度为4
		for(int i=0; i< 4 - iHexPriceLength; i++) {
			// Left-pads to four digits so hexToBytes yields exactly two bytes, high byte first:
			// 125 becomes "007D", giving 0x00 0x7D.
			hexData = "0" + hexData;
		}

		// Stored only after every check passes, so replies report the slot that was actually sent.
		this.slotNo = slotNo;
		this.price = price;

		byte[] rawData = ByteUtils.hexToBytes(hexData);

		byte[] packData = buildFrame(pointCount, slotNoByte, rawData);
		// Type 0 is also the what of the A0 reply message, which the control handler uses to send
		// the next queued slot.
		sendCommand(0, slotNo, packData);
	}

	private void sendMessage(boolean isFlush, int paramWhat, int paramArg1, int paramArg2, Object paramObj) {
		if (null == handler) {
			return;
		}

		if (isFlush) {
			// Every caller here passes false, so replies are posted without removing earlier ones.
			handler.removeMessages(paramWhat);
		}

		Message msg = handler.obtainMessage();
		msg.what = paramWhat;
		msg.arg1 = paramArg1;
		msg.arg2 = paramArg2;
		msg.obj = paramObj;

		handler.sendMessage(msg);
	}

	/**
	 * 取和校验
	 */
	private String sumChecksum(String hexSrc) {
		byte[] packData = ByteUtils.hexToBytes(hexSrc);
		return sumChecksum(packData);
	}

	/**
	 * 获取累加和校验
	 */
	private String sumChecksum(byte[] packData) {
		if (packData == null || packData.length < 1) {
			return "";
		}

		final int length = packData.length;
		if (length < 1) {
			return "";
		}

		// The sum wraps at one byte, so its low 8 bits are returned as two hex characters.
		byte byteDst = sumBytes(packData);

		// 资料转换
		String strDst = ByteUtils.byteToHex(byteDst);
		return strDst;
	}

	/**
	 * 累加和
	 */
	private byte sumBytes(byte... packData) {
		if (packData == null) {
			return 0;
		}

		final int length = packData.length;
		if (length < 1) {
			return 0;
		}

		byte byteDst = packData[0];
		// The sum starts from 0, not from the first byte, and byte addition wraps modulo 256.
		byteDst = 0;

		for (byte bySrc : packData) {
			byteDst += bySrc;
		}

		return byteDst;
	}

	/**
	 * 取异或校验
	 */
	private String xorChecksum(String hexSrc) {
		byte[] packData = ByteUtils.hexToBytes(hexSrc);
		return xorChecksum(packData);
	}

	/**
	 * 获取异或校验
	 */
	private String xorChecksum(byte[] packData) {
		if (packData == null || packData.length < 1) {
			return "";
		}
		final int length = packData.length;
		if (length < 1) {
			return "";
		}

		byte byteDst = xorBytes(packData);

		// 资料转换
		String strDst = ByteUtils.byteToHex(byteDst);
		return strDst;
	}

	/**
	 * 异或校验
	 */
	private byte xorBytes(byte... packData) {
		if (packData == null) {
			return 0;
		}

		final int length = packData.length;
		if (length < 1) {
			return 0;
		}

		byte byteDst = 0x00;
		// Starts from the first byte and XORs in the rest, giving the XOR of all bytes; a single
		// byte is returned as is.
		byteDst = packData[0];

		// 逐字节异或
		for (int i = 1; i < packData.length; i++) {
			byteDst = (byte) (byteDst ^ packData[i]);
		}

		return byteDst;
	}

	private void sendCommand(int cmdType, int commandNo, byte[] packData) {
		this.pendingCmdType = cmdType;
		// The slot number goes to the writer as the command number; the other arguments are passed
		// as given.
		sender.sendWithSlot(7, cmdType, commandNo, 400L, packData);
	}

	/**
	 * 组包
	 * 
	 * @param posDecimal
	 *            小数位数
	 * @param commandNo
	 *            货道号
	 * @param rawData
	 *            价格（2字节，高字节在前）
	 * @return
	 */
	private byte[] buildFrame(int posDecimal, byte commandNo, byte[] rawData) {
		final int length = 10;
		byte[] arrData = new byte[length];
		arrData[0] = 0x02;
		arrData[1] = (byte) 0x06;
		arrData[2] = (byte) 0xa0;
		// Byte 3 holds the decimal count as 0x10 or 0x20, and any other count gives 0x00.
		if (1 == posDecimal) {
			// 1位小数
			arrData[3] = (byte) (0x10);
		} else if (2 == posDecimal) {
			// 2位小数
			arrData[3] = (byte) (0x20);
		} else {
			arrData[3] = 0x00;
		}
		arrData[4] = commandNo;
		arrData[5] = (byte) (rawData[0]);
		arrData[6] = (byte) (rawData[1]);

		// Byte sum of bytes 2 to 6, modulo 256. For slot 3 at "12.5": A0+10+03+00+7D = 0x130, so
		// 0x30.
		arrData[7] = sumBytes(arrData[2], arrData[3], arrData[4], arrData[5], arrData[6]);

		// 结束符
		arrData[8] = (byte) (0x03);

		// XOR of bytes 0 to 8; the same example frame 02 06 A0 10 03 00 7D 30 03 gives 0xF9.
		arrData[9] = xorBytes(arrData[0], arrData[1], arrData[2], arrData[3], arrData[4], arrData[5], arrData[6], arrData[7], arrData[8]);

		return arrData;
	}

	private boolean isFrameHead(String data) {
		if (data == null || data.length() < 2)
			return false;
		return data.startsWith("02");
	}

	/**
	 * 检查校验
	 * 
	 * @param strData
	 * @return
	 */
	private boolean verifyFrame(String strData) {
		// Works on hex text. The last two characters must equal the XOR of everything before them,
		// and the two characters at iLength-6 must equal the sum over characters 4 to iLength-6.
		// For a 14-character reply this checks byte 4 against the sum of bytes 2 and 3.
		if (null == strData || strData.length() < 10) {
			return false;
		}

		boolean isValid = false;
		// 最后一个字节是异或校验
		final int iLength = strData.length();
		if (strData.substring(iLength - 2, iLength).equalsIgnoreCase(xorChecksum(strData.substring(0, iLength - 2)))) {
			// 倒数第三个字节是和校验
			String strSumCheckSum = strData.substring(iLength - 6, iLength - 4);
			String checkSum = sumChecksum(strData.substring(4, iLength - 6));
			if (strSumCheckSum.equalsIgnoreCase(checkSum)) {
				isValid = true;
			}
		}

		return isValid;
	}

	/**
	 * 接收解析：
	 * 
	 * @param currData
	 */
	public void analyseData(final String currData) {
		if (null == currData || currData.length() <= 0) {
			LogUtil.getInstance().logError("DigitalProtocol", "protocolAnalyse() hexCmdData: " + currData + " m_read_sbuff: " + readBuffer);
			return;
		}

		readBuffer.append(currData);

		// Two hex characters per byte; every length below counts characters.
		int skipCharNum = 2;
		// 至少4个字节才开始解析
		if (readBuffer.length() < 4 * skipCharNum) {
			return;
		}

		try {
			String checkHead;
			int frameLen;
			int midLen;
			String totalFrame;
			String hexCommand;

			// 缓存中至少有6个字节时循环解析
			while (readBuffer.length() >= 6 * skipCharNum) {
				// 如果该帧不是以 02开始，丢弃一个字节（2个十六进制字符）
				checkHead = readBuffer.toString();
				if (!isFrameHead(checkHead)) {
					// Drops one byte at a time until the buffer starts with 02, so noise before a
					// frame is skipped.
					readBuffer.delete(0, skipCharNum);
					continue;
				}

				// 帧长度 = LEN * 2 + 8 个字符，应答帧为 7个字节
				frameLen = 8 + Integer.parseInt(readBuffer.substring(skipCharNum, 2 * skipCharNum), 16) * skipCharNum;

				if (frameLen != 7 * skipCharNum) {
					readBuffer.delete(0, skipCharNum);
					continue;
				}

				// 数据不足一帧，等待剩余数据
				midLen = frameLen;
				if (readBuffer.length() < midLen) {
					// A partial frame stays buffered for the next call.
					break;
				}

				totalFrame = readBuffer.substring(0, midLen);
				hexCommand = totalFrame;

				if (!verifyFrame(hexCommand)) {
					// Only the leading byte is dropped on a bad checksum, so a real frame starting
					// inside the rejected bytes can still be found.
					readBuffer.delete(0, skipCharNum);
					continue;
				}

				// 删除已解析的帧数据
				readBuffer.delete(0, midLen);

				// 处理指令
				onReceive(hexCommand);

			}

		} catch (Exception ex) {
			ex.printStackTrace();

			// Any parse error, such as non-hex text in the length byte, clears the whole buffer so
			// the next call starts fresh.
			readBuffer.delete(0, readBuffer.length());
			LogUtil.getInstance().logError("DigitalProtocol", "protocolAnalyse() Exception e: " + ex);
		}
	}

	/**
	 * 有效指令
	 * 
	 * @param hexnumber
	 */
	private void onReceive(String hexnumber) {
		if (hexnumber == null || hexnumber.length() < 6 * 2) {
			return;
		}

		// Any verified reply frees the writer, so requestDisplay accepts the next request.
		sender.setBusy(false);

		// Byte 2 selects the reply kind and byte 3 is the result, with 00 meaning success.
		String getCheck = hexnumber.substring(4, 6);
		if (getCheck.equalsIgnoreCase("A0")) {

			// 接收系统反馈信息
			String strResult = hexnumber.substring(6, 8);
			// Success and error both post what 0 with the last slot and price and differ only in
			// arg1 (0 or -1); the control handler moves on to the next queued slot in both cases.
			if (strResult.equals("00")) {
				// 成功，
				sendMessage(false, 0, 0, slotNo, price);
			} else {
				// 错误
				sendMessage(false, 0, -1, slotNo, price);
			}

		} else if (getCheck.equalsIgnoreCase("A1")) {

			// 接收系统反馈信息
			String strResult = hexnumber.substring(6, 8);
			// A1 replies post under the pending command type with no slot or price attached.
			if (strResult.equals("00")) {
				// 处理成功
				sendMessage(false, pendingCmdType, 0, -1, null);
			} else {
				// 错误
				sendMessage(false, pendingCmdType, -1, -1, null);
			}
		}
	}

}
