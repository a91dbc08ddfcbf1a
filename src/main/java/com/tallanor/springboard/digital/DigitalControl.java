/*
 * Drives a price display on its own serial port through a HandlerThread whose Handler receives
 * serial bytes, display replies and timer ticks, and pushes slot prices out through
 * DigitalProtocol. updateCoilInfos fills two lists, both limited to slot ids below 200, and sends
 * the head of the first at once. The first list is a queue of slots whose price must be sent, and
 * the second is a rotation of all displayable slots. Each display reply (what 0) drops the
 * answered slot from the queue and sends the new head, so queued prices go out one per reply. A
 * tick (what 8) refills the queue from the rotation and shows the next rotation slot.
 * restartThread must run first, because the handler and the protocol's writer are only set up once
 * its looper is ready.
 */
package com.tallanor.springboard.digital;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.ByteUtils;
import com.tallanor.springboard.control.Coil_info;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.log.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/////////////////////////////////////////////////////////////////////////////////////////
////////////// 商品价格字符显示控制 ///////////

/**
 * 商品价格字符显示
 * 
 *
 */
@SuppressWarnings("rawtypes")
public class DigitalControl {

	/**
	 * Created on the control thread in onLooperPrepared; until then sendDelayed does nothing, so
	 * no tick or message can be posted.
	 */
	private volatile Handler handler = null;
	/**
	 * Queue of slots whose price still has to be sent; the head is sent next, and nextModifyInfo
	 * removes an entry once its reply arrives.
	 */
	private volatile CopyOnWriteArrayList<Coil_info> m_modify_infos = null;
	/**
	 * Every displayable slot with id below 200, in order; nextDisplayInfo walks it round-robin.
	 */
	private volatile CopyOnWriteArrayList<Coil_info> m_all_infos = null;

	private static DigitalControl instance = null;

	public static synchronized DigitalControl getInstance() {
		if (instance == null) {
			instance = new DigitalControl();
		}

		return instance;
	}

	/**
	 * Static and shared by restartThread calls, so at most one control thread is kept referenced
	 * at a time.
	 */
	private static ControlThread controlThread = null;

	/**
	 * Quitting the old thread also clears its handler's pending messages, so no tick from the old
	 * looper survives; the new thread replaces the handler field in onLooperPrepared.
	 */
	public void restartThread() {
		if (null != DigitalControl.controlThread) {
			DigitalControl.controlThread.quit();
			DigitalControl.controlThread = null;
		}

		DigitalControl.controlThread = new ControlThread("ThreadDigital");
		DigitalControl.controlThread.start();
	}

	public class ControlThread extends HandlerThread {

		public ControlThread(String name) {
			super(name);
		}

		@Override
		protected void onLooperPrepared() {
			LogUtil.getInstance().logInfo("DigitalControl", "onLooperPrepared()");
			// Built here so it binds to this thread's looper; the serial port and protocol below
			// both receive it, so it must exist first.
			handler = new ControlHandler();

			// 打开串口
			openSerialPort();

			// 打开后设置
			DigitalProtocol.getInstance().setHandler(handler);

			// The first rotation tick comes two minutes after start, and later ticks reschedule
			// themselves every 60 seconds. arg1 -1 matches no slot, so the rotation starts at its
			// first entry.
			sendDelayed(true, 8, -1, -1, 2 * 60 * 1000, null);

			super.onLooperPrepared();
		}

		@Override
		public void run() {
			LogUtil.getInstance().logInfo("DigitalControl", "run()");

			super.run();
		}

		@Override
		public boolean quit() {
			LogUtil.getInstance().logInfo("DigitalControl", "quit()");
			if (null != handler) {
				// Drops pending ticks and replies so the stopped thread leaves no timer behind.
				handler.removeCallbacksAndMessages(null);
			}

			return super.quit();
		}
	}

	@SuppressLint("HandlerLeak")
	private class ControlHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			// 定时轮流显示商品价格
			case 8: {
				// Refills the queue with every rotation slot plus older queued slots not among
				// them, so the replies that follow walk the whole list again.
				synchronized (DigitalControl.this) {
					m_modify_infos = mergeModifyInfos(m_all_infos);
				}

				if (null != m_modify_infos && m_modify_infos.size() > 0) {
					// arg1 holds the slot shown by the previous tick; with rotation [3,5,7] and
					// arg1 7 this wraps to 3.
					Coil_info info = nextDisplayInfo(msg.arg1);
					if (null != info && info.getCoil_id() > 0) {
						DigitalProtocol.getInstance().requestDisplay(info.getCoil_id(), info.getPar_price());

						// Passes the shown slot as arg1 so the next tick continues after it; the
						// flush keeps only one tick pending.
						sendDelayed(true, 8, info.getCoil_id(), -1, 60000, info.getPar_price());
					} else {
						sendDelayed(true, 8, -1, -1, 60000, null);
					}
				} else {
					sendDelayed(true, 8, -1, -1, 60000, null);
				}
			}
				break;

			case 81: {

				// arg1 is used as the byte count of the data in obj.
				onSerialData(msg.arg1, (byte[]) msg.obj);
			}
				break;

			case 84: {
				LogUtil.getInstance().logInfo("DigitalControl", "handleMessage SERIAL_PORT_RECEIVE_NO_DATA() msg.arg1: " + msg.arg1);
				// With arg1 0 the slot in arg2 leaves the queue and the next one is sent, the same
				// as after a reply; other values are only logged.
				if (0 == msg.arg1) {
					Coil_info info = nextModifyInfo(msg.arg2);
					if (null != info && info.getCoil_id() > 0) {
						DigitalProtocol.getInstance().requestDisplay(info.getCoil_id(), info.getPar_price());
					} else {
						LogUtil.getInstance().logInfo("DigitalControl", "handleMessage SERIAL_PORT_RECEIVE_NO_DATA() info: " + info);
					}
				}
			}
				break;

			// 显示指令应答，继续下发下一条待更新价格
			case 0: {
				// Posted by DigitalProtocol.onReceive for both success (arg1 0) and error (arg1
				// -1). In either case arg2, the slot just sent, leaves the queue and the new head
				// is sent.
				Coil_info info = nextModifyInfo(msg.arg2);
				if (null != info && info.getCoil_id() > 0) {
					DigitalProtocol.getInstance().requestDisplay(info.getCoil_id(), info.getPar_price());
				} else {
					LogUtil.getInstance().logInfo("DigitalControl", "handleMessage CMD_TYPE_DISP() info: " + info);
				}

				// Pushes the next tick to 60 seconds after the last reply and continues the
				// rotation after the answered slot.
				sendDelayed(true, 8, msg.arg2, -1, 60000, null);
			}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 自定义命令发送
	 */
	private void sendDelayed(boolean isFlush, int paramWhat, int paramArg1, int paramArg2, long paramDelay, Object paramObj) {
		// Before the control thread is ready there is no handler, so the call is dropped silently.
		if (null == handler) {
			return;
		}

		if (isFlush) {
			// Removing earlier messages with the same what keeps at most one of them pending.
			handler.removeMessages(paramWhat);
		}

		Message msg = handler.obtainMessage();
		msg.what = paramWhat;
		msg.arg1 = paramArg1;
		msg.arg2 = paramArg2;
		msg.obj = paramObj;

		handler.sendMessageDelayed(msg, paramDelay);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// //////// 商品价格信息缓存更新/取得 ///////////////////

	/**
	 * 更新商品价格信息
	 * 
	 * @param modifyInfoList
	 *            所需要更新的商品
	 * @param allInfoList
	 *            全部可显示的商品信息
	 */
	public void updateCoilInfos(List<Coil_info> modifyInfoList, List<Coil_info> allInfoList) {
		// Both lists are replaced under the object lock, which the tick and nextModifyInfo also
		// take, so neither sees a half-updated pair.
		synchronized (this) {
			this.m_modify_infos = mergeModifyInfos(modifyInfoList);
			this.m_all_infos = filterAllInfos(allInfoList);
		}

		if (null != m_modify_infos && m_modify_infos.size() >= 1) {
			// Only the head is sent here; the rest follow one per display reply through case 0.
			Coil_info info = m_modify_infos.get(0);
			if (null != info && info.getCoil_id() >= 1) {
				DigitalProtocol.getInstance().requestDisplay(info.getCoil_id(), info.getPar_price());
			} else {
				LogUtil.getInstance().logDebug("DigitalControl", "reqModifyDisplay() info");
			}
		} else {
			LogUtil.getInstance().logDebug("DigitalControl", "reqModifyDisplay() m_modifyInfo");
		}

	}

	// 在待更新列表中查找货道
	private Coil_info findModifyInfo(int coilNo) {
		// Returns the first entry with a matching id, or null when the queue is null, empty or
		// lacks that id.
		Coil_info findInfo = null;
		if (null == m_modify_infos) {
			return findInfo;
		}
		if (m_modify_infos.size() < 1) {
			return findInfo;
		}

		// 查找对应的 slotNo
		for (Coil_info modifyInfo : m_modify_infos) {
			if (modifyInfo.getCoil_id() == coilNo) {
				findInfo = modifyInfo;

				break;
			}
		}

		return findInfo;
	}

	/**
	 * 获取下一件待处理更新信息
	 */
	private synchronized Coil_info nextModifyInfo(int coilNo) {
		Coil_info nextInfo = null;
		if (null == m_modify_infos) {
			return nextInfo;
		}

		if (m_modify_infos.size() > 0) {
			// Removes the entry for the slot just answered; with queue [3,5,7] and coilNo 3 the
			// queue becomes [5,7] and 5 is returned. An unknown slot leaves the queue unchanged
			// and its head is returned.
			Coil_info lastInfo = findModifyInfo(coilNo);
			if (m_modify_infos.contains(lastInfo)) {
				m_modify_infos.remove(lastInfo);
			} else {
				LogUtil.getInstance().logInfo("DigitalControl", "getNextModifyDisplayInfo() not contains m_modifyInfo: " + m_modify_infos.size());
			}

			if (m_modify_infos.size() > 0) {
				nextInfo = m_modify_infos.get(0);
			}
		}

		return nextInfo;
	}

	/**
	 * Same first-match lookup as findModifyInfo, over the rotation list.
	 */
	private Coil_info findAllInfo(int coilNo) {
		Coil_info findInfo = null;
		if (null == m_all_infos) {
			return findInfo;
		}
		if (m_all_infos.size() < 1) {
			return findInfo;
		}

		// 查找对应的 slotNo
		for (Coil_info modifyInfo : m_all_infos) {
			if (modifyInfo.getCoil_id() == coilNo) {
				findInfo = modifyInfo;

				break;
			}
		}

		return findInfo;
	}

	/**
	 * 获取下一件待更新显示信息
	 */
	private Coil_info nextDisplayInfo(int coilNo) {
		Coil_info nextInfo = null;
		if (null == m_all_infos || m_all_infos.size() < 1) {
			LogUtil.getInstance().logDebug("DigitalControl", "getNextDisplayInfo() m_allInfo");
			return nextInfo;
		}

		Coil_info lastInfo = findAllInfo(coilNo);
		// A slot not in the list, such as -1 from the first tick, restarts at index 0; the last
		// entry wraps to index 0 as well.
		if (!m_all_infos.contains(lastInfo)) {
			nextInfo = m_all_infos.get(0);
		} else {
			int lastIndex = m_all_infos.indexOf(lastInfo);
			if (lastIndex < m_all_infos.size() - 1) {
				nextInfo = m_all_infos.get(lastIndex + 1);
			} else {
				nextInfo = m_all_infos.get(0);
			}
		}

		return nextInfo;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// //////// 更新商品价格信息集合 ///////////////////

	// 合并
	private CopyOnWriteArrayList<Coil_info> mergeModifyInfos(List<Coil_info> modifyInfoList) {
		CopyOnWriteArrayList<Coil_info> data;
		if (null != modifyInfoList && modifyInfoList.size() >= 1) {
			data = new CopyOnWriteArrayList<Coil_info>();
		} else {
			// Null or empty input keeps the current queue rather than clearing it.
			return m_modify_infos;
		}

		// ///////////////////////////////////////////////////////////
		// 只添加控制范围内的商品
		for (Coil_info info : modifyInfoList) {
			// Slot ids of 200 and above are dropped here, so they never reach the display.
			if (info.getCoil_id() < 200) {
				data.add(info);
			}
		}

		// Older queued slots not named in the new list are appended after it, so pending sends
		// survive an update: new [5,9] with old [5,3] gives [5,9,3]. Duplicates inside the new
		// list itself are kept.
		if (null != m_modify_infos && m_modify_infos.size() >= 1) {
			boolean contains = false;

			for (Coil_info info0 : m_modify_infos) {
				if (info0.getCoil_id() < 200) {
					contains = false;

					for (Coil_info info1 : data) {
						if (info1.getCoil_id() < 200) {
							if (info1.getCoil_id() == info0.getCoil_id()) {
								contains = true;

								break;
							}
						}
					}

					if (!contains) {
						data.add(info0);
					}
				}
			}
		}

		return data;
	}

	// 只保存控制范围内的价格信息
	private CopyOnWriteArrayList<Coil_info> filterAllInfos(List<Coil_info> allInfoList) {
		CopyOnWriteArrayList<Coil_info> data;

		if (null != allInfoList && allInfoList.size() >= 1) {
			data = new CopyOnWriteArrayList<Coil_info>();
		} else {
			// Null or empty input keeps the current rotation list.
			return m_all_infos;
		}

		for (Coil_info info : allInfoList) {
			if (info.getCoil_id() < 200) {
				data.add(info);
			}
		}

		return data;
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// //////// 商品价格显示 ///////////////////

	private void openSerialPort() {
		// The handler is registered before the port opens so incoming data reaches this thread;
		// the device path comes from shared settings and the port runs at 38400 baud.
		SerialPortController.getInstance().setHandlerDgtDsp(handler);
		String dev_Dgt_Dsp = TcnShareUseData.getInstance().getBoardSerPortDgtDsp();
		LogUtil.getInstance().logWarn("DigitalControl", "openSerialPort() dgtDsp: " + dev_Dgt_Dsp);
		SerialPortController.getInstance().openSerialPortDgtDsp(dev_Dgt_Dsp, 38400);
	}

	/**
	 * 显示价格
	 * 
	 * @param slotNo
	 * @param price
	 */
	public void showPrice(int slotNo, String price) {
		// Skips both lists, so the slot is not queued; its reply only removes it from the queue if
		// it was already queued.
		DigitalProtocol.getInstance().requestDisplay(slotNo, price);
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	// //////// 商品价格串口数据回调 ///////////////////

	private void onSerialData(int Len, byte[] arrByte) {
		// Empty reads are ignored; the rest goes to the protocol parser as hex text, and that
		// parser buffers partial frames itself.
		if (null == arrByte || arrByte.length <= 0) {
			return;
		}

		final String strData = ByteUtils.bytesToHex(arrByte, Len);
		DigitalProtocol.getInstance().analyseData(strData);
	}

}
