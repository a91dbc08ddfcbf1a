/*
 * Routes vending-machine commands from the app to the slot boards and the payment board, and
 * relays their replies back to a caller-supplied UI Handler. initialize stores that handler,
 * creates the private ControlHandler, loads board groups into GroupManager, starts DriveControl
 * for board type 5 and DriveControlLattice for type 6, and then opens the serial ports and
 * requests slot info. Each command turns a slot number or group id into a serial group, a
 * normalized slot address and a board-group byte through GroupManager, then calls the driver that
 * matches the group's board type. Serial packets, driver results and timers come back as messages
 * to ControlHandler. It hex-encodes packets for the drivers, renumbers results into UI message
 * codes, and advances the multi-step queues one reply at a time. Volatile flags shared by commands
 * and replies track shipping, and time limits are applied to them when they are read.
 */
package com.tallanor.springboard.drive;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import android_serialport_api.SerialPortController;

import com.tallanor.springboard.BoardConfig;
import com.tallanor.springboard.ByteUtils;
import com.tallanor.springboard.control.GroupInfo;
import com.tallanor.springboard.control.TcnDriveType;
import com.tallanor.springboard.control.TcnShareUseData;
import com.tallanor.springboard.control.TcnVendIF;
import com.tallanor.springboard.drive2.Stand5inchDrive;
import com.tallanor.springboard.log.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance, obtained through getInstance; all state lives in instance fields, so every caller
 * and ControlHandler share one set of flags and queues.
 */
public class VendProtoControl{
    /**
     * True from a shipment command until a result clears it. shipSlotInfo and computeShipResult
     * set it. Results and no-data commands 4 and 16 clear it, and isShipping clears it once more
     * than 60 s have passed since m_ShipmentTimer, so a lost reply leaves it set for at most that
     * long as seen through isShipping.
     */
    private volatile boolean m_bShiping = false;
    /**
     * Set together with m_bShiping when a shipment is sent. isShipPending exposes it only for
     * type-5 groups and drops it 25 s after m_ShipmentTimer; messages 14 and 109 with arg2 0 also
     * clear it.
     */
    private volatile boolean m_bShiPending = false;
    /**
     * True while a test-ship run started by dispatchSlot or dispatchSlotList is in progress.
     * ControlHandler case 16 advances m_HuoDArr only while it is true, while case 108 advances
     * without checking it. clearSlotQueue and an emptied list reset it.
     */
    private volatile boolean m_bShipTest = false;
    /**
     * Gate read by requestSlotInfo, shipSlotInfo and querySlotExists, which send nothing while it
     * is false. Only setUnlocked changes it.
     */
    private volatile boolean m_bIsUnlock = false;
    
    /**
     * The ControlHandler built in initialize. It is registered with SerialPortController for each
     * port that is set up and handed to both drivers, so inbound traffic is handled on its Looper
     * thread.
     */
    private volatile Handler m_SerialHandler = null; 
    /**
     * The caller's handler and the target of every sendUiMessage; it is also what
     * Stand5inchDrive.init receives, not the ControlHandler.
     */
    private volatile Handler m_UiHandler = null;

    /**
     * Interval in seconds. It is passed as is to the lattice driver's slot-check scheduling, and
     * case 115 multiplies it by 1000 to compare against milliseconds, so 120 gives 120000 ms.
     */
    private volatile int m_BoardCheckTime = 120;
    private volatile int m_ShipHuoD = -1;
    private volatile long m_CurrentTimer = 0;
    /**
     * Wall-clock milliseconds of the last shipSlotInfo call, used as the reference for the 60 s
     * limit in isShipping and the 25 s limit in isShipPending. While it is still 0 both limits are
     * already exceeded, so the flags read as cleared.
     */
    private volatile long m_ShipmentTimer = 0;
    
    // Latest info string reported by each serial port
    private volatile String sRequestType0 = null;
    private volatile String sRequestType1 = null;
    private volatile String sRequestType2 = null;
    
    /**
     * Slot numbers of the current test-ship run; the head is the slot under test. dispatchSlotList
     * stores the caller's list itself, so clearSlotQueue and the per-reply removals also change
     * the list object the caller passed in.
     */
    private CopyOnWriteArrayList<Integer> m_HuoDArr = null;
    /**
     * Consecutive slot numbers built by queueSlotRange or queueLatticeRange. Each reply in case
     * 105 or 106 removes the finished slot and sends the next head. Both methods share this list,
     * so starting one range replaces a range still in progress.
     */
    private CopyOnWriteArrayList<Integer> m_MultiSlot = null;
    /**
     * When non-empty, case 113 sends a cabinet-off command for its head after each reply. Cases
     * 113 and 115 hold back the m_MultiCab retries while it has slots, and case 114 schedules a
     * later check instead of acting at once.
     */
    private CopyOnWriteArrayList<Integer> m_MultiTemp = null;
    /**
     * Type-6 slots that reported status 0 while DriveControlLattice is enabled, with no
     * duplicates. A slot leaves only when case 113 reports arg2 1 for it; until then, cases 113
     * and 115 resend a cabinet-off command for the head.
     */
    private CopyOnWriteArrayList<Integer> m_MultiCab = null;
    
    /**
     * When set, notifyPayListener hands every decoded serial packet to it, and the board drivers
     * then never see that packet.
     */
    private VendProtoControl.PayCallback m_PayListener = null;
    /**
     * When set, openSerialPorts reports ports B, C and D to it and does not open them itself.
     */
    private VendProtoControl.SlotCallback m_SlotListener = null;
    
    /**
     * Created lazily by getInstance and kept for the life of the class.
     */
    private static VendProtoControl sdkControl = null;

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public synchronized static VendProtoControl getInstance() {
        if (sdkControl == null) {
        	sdkControl = new VendProtoControl();
        }
        return sdkControl;
    }
    
    /**
     * Each of the four board strings is compared against BoardConfig.BOARD_TYPES[1] and [2], and
     * the matching driver's init runs for every match. A driver can therefore be initialised once
     * per board that names it, and a board string matching neither starts no driver. GroupManager
     * is filled first because openSerialPorts and requestSlotInfo, run at the end through
     * initSlots, read its groups.
     */
    public void initialize(String sBoard1, String sBoard2, String sBoard3, String sBoard4, 
                           String groupIds1, String groupIds2, String groupIds3, String groupIds4, 
                           Handler controlHandler) {
        LogUtil.getInstance().debug("VendProtoControl", "initialize board1: " + sBoard1 + " board2: " + sBoard2 + " board3: " + sBoard3 + " board4: " + sBoard4  + " group1: " + groupIds1 + " group2: " + groupIds2 + " group3: " + groupIds3 + " group4: " + groupIds4);
        
        m_UiHandler = controlHandler;
        
        // The no-argument Handler constructor binds to the calling thread's Looper. initialize
        // must therefore run on a thread that has one, since the constructor throws otherwise, and
        // all serial replies are then handled on that thread.
        m_SerialHandler = new ControlHandler();
        
        // Must come before the driver and port setup below, because the serial-group board types
        // and slot queries come from these groups.
        GroupManager.getInstance().initGroups(sBoard1, sBoard2, sBoard3, sBoard4, 
                                              groupIds1, groupIds2, groupIds3, groupIds4);
        
        // Index 1 starts DriveControl and index 2 starts DriveControlLattice; the same check
        // repeats for each of the four boards, always with the one ControlHandler.
        if(BoardConfig.BOARD_TYPES[1].equals(sBoard1)) {
            DriveControl.getInstance().init(m_SerialHandler);
        }else if(BoardConfig.BOARD_TYPES[2].equals(sBoard1)) {
            DriveControlLattice.getInstance().init(m_SerialHandler);
        }
        
        if(BoardConfig.BOARD_TYPES[1].equals(sBoard2)) {
            DriveControl.getInstance().init(m_SerialHandler);
        }else if(BoardConfig.BOARD_TYPES[2].equals(sBoard2)) {
            DriveControlLattice.getInstance().init(m_SerialHandler);
        }
        
        if(BoardConfig.BOARD_TYPES[1].equals(sBoard3)) {
            DriveControl.getInstance().init(m_SerialHandler);
        }else if(BoardConfig.BOARD_TYPES[2].equals(sBoard3)) {
            DriveControlLattice.getInstance().init(m_SerialHandler);
        }
        
        if(BoardConfig.BOARD_TYPES[1].equals(sBoard4)) {
            DriveControl.getInstance().init(m_SerialHandler);
        }else if(BoardConfig.BOARD_TYPES[2].equals(sBoard4)) {
            DriveControlLattice.getInstance().init(m_SerialHandler);
        }
        
        //初始化支付板。
        if(TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
        	// The payment board is started only when the stored MDB board type is
        	// MACHINE_TYPE_5INCH. Most payment methods below forward to Stand5inchDrive without
        	// repeating this check.
        	Stand5inchDrive.getInstance().init(m_UiHandler);
        }
        
        //初始化串口设备。
        initSlots();
    }
    
    /**
     * Drops every pending message and posted callback on both handlers, including a delayed
     * case-42 retry. The handlers stay in place, so later traffic is still delivered.
     */
    public void clearHandlers() {
    	if (m_SerialHandler != null) {
    		m_SerialHandler.removeCallbacksAndMessages(null);
    	}
    	
    	if (m_UiHandler != null) {
    		m_UiHandler.removeCallbacksAndMessages(null);
    	}
    }

    /**
     * From here to isNo5InchBoard, each method forwards straight to the Stand5inchDrive singleton
     * with its arguments unchanged and no board-type check.
     */
    public void setPayBalanceMinus(int sendType, String amount, String orderNo) {
        Stand5inchDrive.getInstance().setPayBalanceMinus(sendType, amount, orderNo);
    }

    public void setPayBalancePlus(int cType, String amount) {
        Stand5inchDrive.getInstance().setPayBalancePlus(cType, amount);
    }
    
    public void payOutCashBalance() {
        Stand5inchDrive.getInstance().payOutCashBalance();
    }

    public void payOutCashBalanceSlot(int sendType, String orderNumber) {
    	Stand5inchDrive.getInstance().payOutCashBalanceSlot(sendType, orderNumber);
    }
    
    public void removePendingPayment(int sendType, String orderNo) {
        Stand5inchDrive.getInstance().removePendingPayment(sendType, orderNo);
    }
    
    public boolean isPayingOut() {
        return Stand5inchDrive.getInstance().isPayingOut();
    }

    public void reqCardPay(int slotNo, String amount) {
    	Stand5inchDrive.getInstance().reqCardPay(slotNo, amount);
    }
    
    public void reqCardPayCancel() {
    	Stand5inchDrive.getInstance().reqCardPayCancel();
    }
   
    public void reqUploadMDBCardPay(boolean isSuccess, int slotNo, String amount, String sInfoNo) {
    	Stand5inchDrive.getInstance().reqUploadMDBCardPay(isSuccess, slotNo, amount, sInfoNo);
    }
    
    public void reqUploadMDBCashPay(boolean isSuccess, int slotNo, String amount, String sOrderNo) {
    	 Stand5inchDrive.getInstance().reqUploadMDBCashPay(isSuccess, slotNo, amount, sOrderNo);
    }
    
    public boolean isCashPayOpen() {
        return Stand5inchDrive.getInstance().isCashPayOpen();
    }
    
    public boolean isPaying() {
        return Stand5inchDrive.getInstance().isPaying();
    }
    

    public boolean isCardPayPending() {
        return Stand5inchDrive.getInstance().isCardPayPending();
    }
    
    public boolean isCardPayCancel() {
        return Stand5inchDrive.getInstance().isCardPayCancel();
    }
    
    public boolean isNotBusy() {
        return Stand5inchDrive.getInstance().isNotBusy();
    }
    
    public boolean isPayOutFlag() {
        return Stand5inchDrive.getInstance().isPayOutFlag();
    }
    public boolean isNo5InchBoard() {
    	return Stand5inchDrive.getInstance().isNo5InchBoard();
    }
    
    /**
     * Returns "0" unless the payment board type is MACHINE_TYPE_5INCH. Otherwise it returns the
     * driver's balance object converted with toString.
     */
    public String getPayBalance() {
        String sBoardInfo = "0";
        
        if(TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
        	sBoardInfo = Stand5inchDrive.getInstance().getPayBalance().toString();
        }
        return sBoardInfo;
    }
    
    public int getCardPaySlotNo() {
        return Stand5inchDrive.getInstance().getCardPaySlotNo();
    }
    
    /**
     * Does nothing unless the payment board type is MACHINE_TYPE_5INCH; sendShowPageCmdBalance
     * below follows the same rule.
     */
    public void sendCardStatusIfIdle(String sOrderNo) {
    	if(TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
    		Stand5inchDrive.getInstance().sendCardStatusIfIdle(sOrderNo);
    	}
    }
    
    public void sendShowPageCmdBalance(int page, String sSlotNo, String sOrderNo) {
    	if(TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
    		Stand5inchDrive.getInstance().sendShowPageCmdBalance(page, sSlotNo, sOrderNo);
    	}
    }
    
    public void setUnlocked(boolean bFlag){
        m_bIsUnlock = bFlag;
    }
    
    public boolean isUnlocked() {
        return m_bIsUnlock;
    }
    
    /**
     * Clears the flag as a side effect once more than 60000 ms separate now from m_ShipmentTimer;
     * Math.abs makes a clock set backwards count too. Example: with the timer at 1000 and now at
     * 62000, the difference is 61000, so the flag is cleared and false is returned.
     */
    public boolean isShipping() {
        if (Math.abs(System.currentTimeMillis() - m_ShipmentTimer) > 60000) {
            LogUtil.getInstance().debug("VendProtoControl", "isShiping m_bShiping: " + m_bShiping);
            m_bShiping = false;
        }
        return m_bShiping;
    }
    
    /**
     * Answers false when the slot has no group or its group is not board type 5, whatever the flag
     * holds. For a type-5 group, the flag is cleared once 25000 ms have passed since
     * m_ShipmentTimer, so a shipment sent 30 s ago reads as not pending.
     */
    public boolean isShipPending(int slotNo) {
    	boolean blnShipPending = false;
    	GroupInfo objGrpTmp = GroupManager.getInstance().findGroupBySlot(slotNo);
    	
    	if (objGrpTmp == null) {
    		return blnShipPending;
    	}
    	
    	if(5 == objGrpTmp.getBoardType()) {
    		if (Math.abs(System.currentTimeMillis() - this.m_ShipmentTimer) > 25000) {
    			m_bShiPending = false;
    		}	
    		blnShipPending = this.m_bShiPending;
    	}
    	return blnShipPending;
    }
    
    /**
     * Port A is always opened, using the first serial group's board type. Ports B, C and D are set
     * up only when GroupManager has a group for them. Each port gets m_SerialHandler before its
     * open call, even when the slot listener then takes that port over.
     */
    private void openSerialPorts() {
        //可控串口A
        SerialPortController.getInstance().setHandler(m_SerialHandler);
        int iFirstType = GroupManager.getInstance().getSerGroup1BoardType(); // get first type
        
        LogUtil.getInstance().debug("VendProtoControl", "openSerialPort: " + TcnShareUseData.getInstance().getBoardSerPortFirst());
        
        // The board type tells the controller which board is on port A. Ports B to D use their own
        // device name with the same baud-rate name.
        SerialPortController.getInstance().openSerialPort(iFirstType, "MAINDEVICE", "MAINBAUDRATE");

        //可控串口B
        if(GroupManager.getInstance().hasSerGroup2()){
            SerialPortController.getInstance().setHandlerNew(m_SerialHandler);
            int iSecondType = GroupManager.getInstance().getSerGroup2BoardType(); // get second type
            
            // notifySlotListener returns true when a listener exists, and the port is then left
            // for the listener to open. The index is 1 here, and 2 and 3 for ports C and D.
            if (!notifySlotListener(1, iSecondType)) {
	            LogUtil.getInstance().debug("VendProtoControl", "getBoardSerPortSecond: " + TcnShareUseData.getInstance().getBoardSerPortSecond() + " iSecondType: " + iSecondType);
	            SerialPortController.getInstance().openSerialPortNew(iSecondType, "SERVERDEVICE", "MAINBAUDRATE");
            }
        }
        
        //可控串口C
        if(GroupManager.getInstance().hasSerGroup3()){
            SerialPortController.getInstance().setHandlerThird(m_SerialHandler);
            int iThirdType = GroupManager.getInstance().getSerGroup3BoardType(); // get third type
            
            if (!notifySlotListener(2, iThirdType)) {
            	SerialPortController.getInstance().openSerialPortThird(iThirdType, "DEVICETHIRD", "MAINBAUDRATE");
            }
        }
        
        //可控串口D
        if(GroupManager.getInstance().hasSerGroup4()){
            SerialPortController.getInstance().setHandlerFourth(m_SerialHandler);
            int iFourthType = GroupManager.getInstance().getSerGroup4BoardType(); // get fourth type
            
            if (!notifySlotListener(3, iFourthType)) {
            	SerialPortController.getInstance().openSerialPortFourth(iFourthType, "DEVICEFOURTH", "MAINBAUDRATE");
            }
        }
    }
    
    /**
     * 请求货道信息
     */
    public void requestSlotInfo() {
        // Does nothing while locked. When any type-5 group exists, only its query is sent, even if
        // type-6 groups exist too; the type-6 query runs only when there are no type-5 groups.
        // Each query starts at the first slot of that board type, and ControlHandler cases 0 and
        // 102 then walk on to the following groups as replies arrive.
        LogUtil.getInstance().debug("VendProtoControl", "reqSlotNoInfo m_bIsUnlock: " + m_bIsUnlock);
        
        if(!m_bIsUnlock) {
            return;
        }
        
        if(GroupManager.getInstance().hasBoardType5()) {
            GroupInfo objGrpTmp = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
            
            // A group with a negative id is treated as missing, the same as null.
            if (objGrpTmp == null || objGrpTmp.getID() < 0) {
                LogUtil.getInstance().error("VendProtoControl", "reqSlotNoInfo mGroupInfo: " + objGrpTmp);
                return;
            }
            
            int iStartSlotNo = GroupManager.getInstance().getFirstSlotByBoardType(5);
            int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(iStartSlotNo);
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(objGrpTmp.getBoardGrpNo());
            
            LogUtil.getInstance().debug("VendProtoControl", "reqSlotNoInfo Spr iStartSlotNo: " + iStartSlotNo + " addrSlotNo: " + addrSlotNo + " SerGrpNo: " + objGrpTmp.getSerGrpNo());
            
            // Sent with false here, while cases 0 and 102 pass true when continuing to a later
            // group.
            DriveControl.getInstance().sendQueryCmd(false, objGrpTmp.getSerGrpNo(), iStartSlotNo, addrSlotNo, bBoardGrpNo);
        }
        else {
            if(GroupManager.getInstance().hasBoardType6()) {
	            GroupInfo objGrpTmp = GroupManager.getInstance().findGroupByBoardType(6); //search group by board type
                
                if (objGrpTmp == null || objGrpTmp.getID() < 0) {
                    // With no usable type-6 group, the lattice driver is still asked to query,
                    // with the first flag true and fixed arguments of 1 for the serial group,
                    // start slot, address and board group.
                    DriveControlLattice.getInstance().scheduleQuery(true, false, 1, 1, 1, (byte) 1);
                    return;
                }
                
                int iStartSlotNo = GroupManager.getInstance().getFirstSlotByBoardType(6);
                int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(iStartSlotNo);
                byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(objGrpTmp.getBoardGrpNo());
                
                LogUtil.getInstance().debug("VendProtoControl", "reqSlotNoInfo Lac iStartSlotNo: " + iStartSlotNo + " addrSlotNo: " + addrSlotNo + " SerGrpNo: " + objGrpTmp.getSerGrpNo());
                
                DriveControlLattice.getInstance().scheduleQuery(false, false, objGrpTmp.getSerGrpNo(), iStartSlotNo, addrSlotNo, bBoardGrpNo);
            }
        }
    }
    
    /**
     * Same query as the type-6 branch of requestSlotInfo, but with no unlock check and no
     * fallback. ControlHandler runs it right after case 100 or 111 adds a type-6 group.
     */
    private void requestLatticeSlotInfo() {
        GroupInfo objGrpTmp = GroupManager.getInstance().findGroupByBoardType(6); //search group by board type
        
        if (objGrpTmp == null || objGrpTmp.getID() < 0) {
            return;
        }
        
        int iStartSlotNo = GroupManager.getInstance().getFirstSlotByBoardType(6);
        int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(iStartSlotNo);
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(objGrpTmp.getBoardGrpNo());
        
        LogUtil.getInstance().debug("VendProtoControl", "reqSlotNoInfoLattice Lac iStartSlotNo: " + iStartSlotNo + " addrSlotNo: " + addrSlotNo + " SerGrpNo: " + objGrpTmp.getSerGrpNo());
        
        DriveControlLattice.getInstance().scheduleQuery(false, false, objGrpTmp.getSerGrpNo(), iStartSlotNo, addrSlotNo, bBoardGrpNo);
    }
    
    /**
     * Opens the ports before asking for slot info. When locked, requestSlotInfo returns at once,
     * so the ports open but nothing is queried.
     */
    public void initSlots() {
        openSerialPorts();
        requestSlotInfo();
    }
    
    /**
     * Asks DriveControl only when port A's first group is board type 5; any other type answers
     * false.
     */
    public boolean isDoorStatusKnown() {
        int iFirstType = GroupManager.getInstance().getSerGroup1BoardType(); // get first type
        
        if(5 == iFirstType) {
            return DriveControl.getInstance().isDoorStatusKnown();
        }
        
        return false;
    }
    
    /**
     * A non-empty list takes priority and option is ignored; dispatchSlotList does not read the -1
     * arguments. With no list and option above 0, the old queue is emptied and option is tested as
     * a single slot number. An option of 0 or less with an empty or null list does nothing.
     */
    public void queueSlots(int option, CopyOnWriteArrayList<Integer> slots) {
       
        if (slots != null && slots.size() >= 1) {
            dispatchSlotList(-1, -1, -1, -1, slots);
        }
        else {
            if (option > 0) {
                if (m_HuoDArr != null) {
                    m_HuoDArr.clear();
                }
                dispatchSlot(option);
            }
        }
    }
    
    /**
     * Ends a test-ship run by resetting the flag and emptying the queue. When the queue came from
     * queueSlots, that queue is the caller's own list object.
     */
    private void clearSlotQueue() {
        this.m_bShipTest = false;
        
        if (this.m_HuoDArr != null) {
            this.m_HuoDArr.clear();
        }
    }
    
    /**
     * Tests one slot: sets m_bShipTest first, then routes the test to the driver for the slot's
     * board type. No unlock check is made, and board types other than 5 or 6 send nothing.
     */
    private void dispatchSlot(int slotNo) {
        this.m_bShipTest = true;
        
        GroupInfo objGrpTmp = GroupManager.getInstance().findGroupBySlot(slotNo);
        
        if (objGrpTmp == null) {
            return;
        }
        int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(slotNo);
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(objGrpTmp.getBoardGrpNo());
        
        TcnVendIF.getInstance().LoggerDebug("VendProtoControl", "addrSlotNo = " + addrSlotNo + " bBoardGrpNo " + bBoardGrpNo);
        
        if (objGrpTmp.getBoardType() == 5) {
            DriveControl.getInstance().sendShipTest(TcnShareUseData.getInstance().isDropSensorCheck(), objGrpTmp.getSerGrpNo(), 
                                                    slotNo, addrSlotNo, bBoardGrpNo);
        }
        else if (objGrpTmp.getBoardType() == 6) {
            DriveControlLattice.getInstance().sendVendTest(objGrpTmp.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);
        }
    }
    
    /**
     * Test-ship a list of slots, starting with the first one
     */
    private void dispatchSlotList(int iBoardType, int iStartSlotNo, int iQuantity, int iSerPortId, CopyOnWriteArrayList<Integer> slotNo) {
        // Only the list is read. It becomes m_HuoDArr and its first slot is sent; cases 16 and 108
        // remove each reported slot and send the new head. Example: [3, 7] sends 3; a result for 3
        // leaves [7] and sends 7; a result for 7 empties the list and ends the run.
        GroupInfo objGrpTmp = null;
        
        if (slotNo != null && slotNo.size() >= 1) {
            this.m_HuoDArr = slotNo;
            this.m_bShipTest = true;
            
            objGrpTmp = GroupManager.getInstance().findGroupBySlot(slotNo.get(0));
            
            if (objGrpTmp == null) {
                return;
            }
            int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(slotNo.get(0));
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(objGrpTmp.getBoardGrpNo());
            
            if (objGrpTmp.getBoardType() == 5) {
                DriveControl.getInstance().sendShipTest(TcnShareUseData.getInstance().isDropSensorCheck(),
                                                objGrpTmp.getSerGrpNo(), slotNo.get(0), addrSlotNo, bBoardGrpNo);
            }
            else if (objGrpTmp.getBoardType() == 6) {
                DriveControlLattice.getInstance().sendVendTest(objGrpTmp.getSerGrpNo(), slotNo.get(0), addrSlotNo, bBoardGrpNo);
            }
        }
    }
    
    /**
     * Sends a slot-select command to the slot's board without checking the unlock gate. Unknown
     * slots and board types other than 5 or 6 are ignored.
     */
    public void requestSelectSlot(int slotNo) {
        GroupInfo objGrpTmp = GroupManager.getInstance().findGroupBySlot(slotNo);
        
        if (objGrpTmp == null) {
            return;
        }
        int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(slotNo);
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(objGrpTmp.getBoardGrpNo());
        
        LogUtil.getInstance().debug("VendProtoControl", "reqSelectSlotNo() slotNo: " + slotNo + " addrSlotNo: " + addrSlotNo + " bBoardGrpNo: " + bBoardGrpNo + " serGrpNo: " + objGrpTmp.getSerGrpNo());
        
        if(objGrpTmp.getBoardType() == 5) {
            DriveControl.getInstance().sendSlotSelect(objGrpTmp.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);
        }else if(objGrpTmp.getBoardType() == 6) {
            DriveControlLattice.getInstance().selectSlot(objGrpTmp.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);
        }
    }
    
    //获取所有板子组信息。
    public List<GroupInfo> getGroupInfos() {
    	return GroupManager.getInstance().getGroupInfos();
    }
    
    // Groups of board type 5
    public List<GroupInfo> getType5Groups() {
    	return GroupManager.getInstance().getType5Groups();
    }
    
    // Groups of board type 6
    public List<GroupInfo> getType6Groups() {
    	return GroupManager.getInstance().getType6Groups();
    }
   
    /**
     * Applies only to DriveControl; the lattice driver's timing is not changed here.
     */
    public void setCommandTimeout(int timeVal) {
        DriveControl.getInstance().setCommandTimeout(timeVal);
    }  
      
    /**
     * Slot numbers below 1 are dropped with no report. A slot with no group gets a failure report
     * instead of a command, so the UI still receives a result for that order.
     */
    public void shipSlot(int slotNo, String payMethod, String orderNo, String amount) {
    	if (slotNo < 1) {
    		return;
    	}
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupBySlot(slotNo);
        if (mGroupInfo == null) {
            // no group for this slot: report the shipment as failed
        	reportShipFail(slotNo, payMethod, orderNo);
            return;
        }
        shipSlotInfo(slotNo, mGroupInfo, payMethod, orderNo, amount);
    }

    /**
     * Stamps the shipping state and m_ShipmentTimer first, ends any test-ship run, and only then
     * checks the unlock gate. The slot is sent as its normalized address plus the board-group
     * byte, and m_bShiPending is set just before the commands go out.
     */
    private void shipSlotInfo(int slotNo, GroupInfo mGroupInfo, String payMethod, String orderNo, String amount) {
        m_bShiping = true;
        
        m_ShipmentTimer = System.currentTimeMillis();
        
        if (mGroupInfo == null) {
            return;
        }
        clearSlotQueue();
        
        if(!m_bIsUnlock) {
            return;
        }
        //select slot
        int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(slotNo);
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        LogUtil.getInstance().debug("VendProtoControl", "ship slotNo: " + slotNo + " getBoardType: " + mGroupInfo.getBoardType() + " tradeNo: " + orderNo + " bBoardGrpNo: " + bBoardGrpNo + " amount: " + amount + " payMedthod: " + payMethod);
        
        this.m_bShiPending = true;
        
        // For pay method "0" on a MACHINE_TYPE_5INCH payment board, the payment board is told
        // about the shipment before the slot board's command is sent.
        if ("0".equals(payMethod)) {
            if (TcnShareUseData.getInstance().getMdbBoardType() == TcnDriveType.MACHINE_TYPE_5INCH) {
                Stand5inchDrive.getInstance().sendShipPayment(slotNo, amount, orderNo, payMethod);
            }
        }
        
        // Type-5 boards get the drop-sensor setting and the amount with the command. Type-6 boards
        // get the pay method and order number but no amount.
        if(mGroupInfo.getBoardType() == 5) {
            DriveControl.getInstance().sendShipWithCheck(TcnShareUseData.getInstance().isDropSensorCheck(), mGroupInfo.getSerGrpNo(), 
                                                            slotNo, addrSlotNo, bBoardGrpNo, payMethod, orderNo, amount);
        }else if(mGroupInfo.getBoardType() == 6) {
            DriveControlLattice.getInstance().sendVend(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo, payMethod, orderNo);
        }
    }
    
    /**
     * Sends nothing for an unknown slot, while locked, or when the normalized address is 0 or
     * less. Type 5 asks DriveControl and type 6 asks DriveControlLattice.
     */
    public void querySlotExists(int slotNo) {
       
        GroupInfo mGroupInfo = GroupManager.getInstance().findGroupBySlot(slotNo); //search group by num
        
        if (mGroupInfo == null) {
            LogUtil.getInstance().debug("VendProtoControl", "reqQuerySlotExists mGroupInfo is null " + slotNo);
            return;
        }
        if(!m_bIsUnlock) {
            return;
        }
        int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(slotNo);
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        LogUtil.getInstance().debug("VendProtoControl", "reqQuerySlotExists addrSlotNo: " + addrSlotNo + " bBoardGrpNo: " + bBoardGrpNo + " BoardType: " + mGroupInfo.getBoardType() + " slotNo: " + slotNo);
        
        if(mGroupInfo.getBoardType() == 5 && addrSlotNo > 0) {
            DriveControl.getInstance().sendReqQuerySlotExists(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);
        }else if(mGroupInfo.getBoardType() == 6 && addrSlotNo > 0) {
            DriveControlLattice.getInstance().queryCabinetNo(mGroupInfo.getSerGrpNo(), slotNo, addrSlotNo, bBoardGrpNo);
        }
    }

    /**
     * type is read as a group id. A negative value targets the first type-5 group; an unknown id,
     * or a group that is not type 5, sends nothing. resetBoard, setAllSlotsSpring,
     * setAllSlotsBelt, setAllSlotsSingle, testMode, setGlassHeat, setLight, setBuzzer,
     * queryBoardVersion and setTemp follow the same pattern, each with its own DriveControl call.
     */
    public void selfCheck(int type) {
        
        if (type < 0) {
            selfCheckDefault();
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(type); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendSelfCheck(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    /**
     * Re-checks the board type after findGroupByBoardType(5), so a lookup result of another type
     * still sends nothing; the other default methods do the same.
     */
    public void selfCheckDefault() {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        if (mGroupInfo != null) {
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendSelfCheck(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void resetBoard(int type) {
        
        if (type < 0) {
            resetDefaultBoard();
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(type); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendReset(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void resetDefaultBoard() {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        
        if (mGroupInfo == null) {
            return;
        }
        
        if (mGroupInfo != null) {
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendReset(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    /**
     * Despite its name, type is a slot number here: the group comes from findGroupBySlot, and both
     * the slot and its normalized address are sent. Only type-5 groups are acted on. setSlotBelt,
     * setSlotSingle and setSlotDouble work the same way.
     */
    public void setSlotSpring(int type) {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupBySlot(type); //search group by num
        
        if (mGroupInfo == null) {
            return;
        }
        
        int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(type);
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if(mGroupInfo.getBoardType() == 5) {
            DriveControl.getInstance().sendSetSpring(mGroupInfo.getSerGrpNo(), type, addrSlotNo, bBoardGrpNo);
        }
    }
    
    public void setSlotBelt(int type) {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupBySlot(type); //search group by num
        
        if (mGroupInfo == null) {
            return;
        }
        
        int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(type);
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if(mGroupInfo.getBoardType() == 5) {
            DriveControl.getInstance().sendSetBelt(mGroupInfo.getSerGrpNo(), type, addrSlotNo, bBoardGrpNo);
        }
    }
    
    public void setAllSlotsSpring(int type) {
        
        if (type < 0) {
            setDefaultAllSlotsSpring();
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(type); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendSetAllSpring(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void setDefaultAllSlotsSpring() {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        if (mGroupInfo != null) {
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendSetAllSpring(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void setAllSlotsBelt(int type) {
        
        if (type < 0) {
            setDefaultAllSlotsBelt();
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(type); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendSetAllBelt(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void setDefaultAllSlotsBelt() {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        if (mGroupInfo != null) {
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendSetAllBelt(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void setSlotSingle(int type) {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupBySlot(type); //search group by num
        
        if (mGroupInfo == null) {
            return;
        }
        
        int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(type);
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if(mGroupInfo.getBoardType() == 5) {
            DriveControl.getInstance().sendSetSingle(mGroupInfo.getSerGrpNo(), type, addrSlotNo, bBoardGrpNo);
        }
    }
    
    public void setSlotDouble(int type) {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupBySlot(type); // search group by num
        
        if (mGroupInfo == null) {
            return;
        }
        
        int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(type);
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if(mGroupInfo.getBoardType() == 5) {
            DriveControl.getInstance().sendSetDouble(mGroupInfo.getSerGrpNo(), type, addrSlotNo, bBoardGrpNo);
        }
    }
    
    public void setAllSlotsSingle(int type) {
        
        if (type < 0) {
            setDefaultAllSlotsSingle();
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(type); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendSetAllSingle(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void setDefaultAllSlotsSingle() {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        if (mGroupInfo != null) {
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendSetAllSingle(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void testModeDefault() {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        
        if (mGroupInfo == null) {
            return;
        }
        
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if(mGroupInfo.getBoardType() == 5) {
            DriveControl.getInstance().sendTestMode(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }
    
    public void testMode(int type) {
        
        if (type < 0) {
            testModeDefault();
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(type); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendTestMode(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    /**
     * onSwitch picks the open or close command; setLight and setBuzzer choose their commands the
     * same way.
     */
    public void setGlassHeat(int type, boolean onSwitch) {
        
        if (type < 0) {
            setDefaultGlassHeat(onSwitch);
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(type); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                if (onSwitch) {
                    DriveControl.getInstance().setGlassHeatOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
                }
                else {
                    DriveControl.getInstance().setGlassHeatClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
                }
            }
        }
    }
    
    public void setDefaultGlassHeat(boolean onSwitch) {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        if (mGroupInfo != null) {
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                if (onSwitch) {
                    DriveControl.getInstance().setGlassHeatOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
                }
                else {
                    DriveControl.getInstance().setGlassHeatClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
                }
            }
        }
    }
    
    public void setLight(int type, boolean onSwitch) {
        
        if (type < 0) {
            setDefaultLight(onSwitch);
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(type); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                if (onSwitch) {
                    DriveControl.getInstance().setLightOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
                }
                else {
                    DriveControl.getInstance().setLightClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
                }
            }
        }
    }
    
    public void setDefaultLight(boolean onSwitch) {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        
        if (mGroupInfo == null) {
            return;
        }
        
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if(mGroupInfo.getBoardType() == 5) {
            if (onSwitch) {
                DriveControl.getInstance().setLightOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
            else {
                DriveControl.getInstance().setLightClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void setBuzzer(int type, boolean onSwitch) {
        
        if (type < 0) {
            setDefaultBuzzer(onSwitch);
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(type); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                if (onSwitch) {
                    DriveControl.getInstance().setBuzzerOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
                }
                else {
                    DriveControl.getInstance().setBuzzerClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
                }
            }
        }
    }
    
    public void setDefaultBuzzer(boolean onSwitch) {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        
        if (mGroupInfo == null) {
            return;
        }
        
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if(mGroupInfo.getBoardType() == 5) {
            if (onSwitch) {
                DriveControl.getInstance().setBuzzerOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
            else {
                DriveControl.getInstance().setBuzzerClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void queryBoardVersion(int type) {
        
        if (type < 0) {
            queryDefaultBoardVersion();
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(type); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if(mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().sendVersionQuery(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void queryDefaultBoardVersion() {
        
    	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        
        if (mGroupInfo == null) {
            return;
        }
        
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if(mGroupInfo.getBoardType() == 5) {
            DriveControl.getInstance().sendVersionQuery(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }
    
    /**
     * The group is looked up before grpId is checked, but a negative grpId always takes the
     * default path. Only type-5 groups are acted on, and the trailing false is passed to
     * DriveControl as is.
     */
    public void openCool(int grpId, int boardType, int temp) {
        GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(grpId); //search group by num
        
        if (grpId < 0) {
            coolDefaultOpen(boardType, temp);
            return;
        }
        
        if (mGroupInfo == null) {
            return;
        }
        
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if (mGroupInfo.getBoardType() == 5) {
            DriveControl.getInstance().setCoolOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo, temp, false);
        }
    }
    
    /**
     * A negative grpId uses heatDefaultOpen with the given board type; otherwise the group must
     * exist and be type 5.
     */
    public void openHeat(int grpId, int type, int temp) {
        LogUtil.getInstance().debug("VendProtoControl", "reqHeatOpen() grpId: " + grpId + " boardType: " + type + " temp: " + temp);
        
        if (grpId < 0) {
            heatDefaultOpen(type, temp);
            return;
        }
        
        GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(grpId); //search group by num
        
        if (mGroupInfo == null) {
            return;
        }
        
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if (mGroupInfo.getBoardType() == 5) {
            DriveControl.getInstance().setHeatOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo, temp, false);
        }
    }
    
    /**
     * Finds a group only when type is 5, so any other type leaves mGroupInfo null and sends
     * nothing. A group with a negative id is also skipped. heatDefaultOpen and
     * closeCoolHeatDefault behave the same way.
     */
    private void coolDefaultOpen(int type, int temp) {
        
        GroupInfo mGroupInfo = null;
        
        if (type == 5) {
            mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        }
        
        if (mGroupInfo != null && mGroupInfo.getID() >= 0) {
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if (mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().setCoolOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo, temp, false);
            }
        }
    }
    
    public void heatDefaultOpen(int type, int temp) {
        
        GroupInfo mGroupInfo = null;
        
        if (type == 5) {
            mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        }
        
        if (mGroupInfo != null && mGroupInfo.getID() >= 0) {
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if (mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().setHeatOpen(mGroupInfo.getSerGrpNo(), bBoardGrpNo, temp, false);
            }
        }
    }
    
    /**
     * Same routing as openHeat, sending the temperature-control close command instead.
     */
    public void closeCoolHeat(int grpId, int boardType) {
        LogUtil.getInstance().debug("VendProtoControl", "reqCoolAndHeatClose() grpId: " + grpId + " boardType: " + boardType);
        
        if (grpId < 0) {
            closeCoolHeatDefault(boardType);
            return;
        }
        
        GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(grpId); //search group by num
        
        if (mGroupInfo == null) {
            return;
        }
        
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if (mGroupInfo.getBoardType() == 5) {
            DriveControl.getInstance().setTempControlClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo, false);
        }
    }
    
    public void closeCoolHeatDefault(int boardType) {
        
        GroupInfo mGroupInfo = null;
        
        if (boardType == 5) {
            mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        }
        
        if (mGroupInfo != null && mGroupInfo.getID() >= 0) {
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if (mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().setTempControlClose(mGroupInfo.getSerGrpNo(), bBoardGrpNo, false);
            }
        }
    }
    
    /**
     * setValue is passed first and unchanged to DriveControl.setTemp; no range check is made here.
     */
    public void setTemp(int grpId, int setValue) {
        
        if (grpId < 0) {
            setDefaultTemp(setValue);
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(grpId); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if (mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().setTemp(setValue, mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    public void setDefaultTemp(int setValue) {
        
        GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search group by board type
        if (mGroupInfo != null) {
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if (mGroupInfo.getBoardType() == 5) {
                DriveControl.getInstance().setTemp(setValue, mGroupInfo.getSerGrpNo(), bBoardGrpNo);
            }
        }
    }
    
    /**
     * Only type-6 groups are queried, and the command carries just the serial group and the board
     * group, not the slot.
     */
    public void queryLatticeAddress(int slotNo) {
        GroupInfo mGroupInfo = GroupManager.getInstance().findGroupBySlot(slotNo); //search group by num
        
        if (mGroupInfo == null) {
            return;
        }
        GroupManager.getInstance().normalizeSlotNo(slotNo);
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if (mGroupInfo.getBoardType() == 6) {
            DriveControlLattice.getInstance().queryAddress(mGroupInfo.getSerGrpNo(), bBoardGrpNo);
        }
    }
    
    /**
     * type is a group id, and a negative value uses the first type-6 group. iBoardType and
     * setVlaue go unchanged to setSlotParams, and only type-6 groups receive the command.
     */
    public void setLatticeTemp(int type, int iBoardType, int setVlaue) {
        
        if (type < 0) {
            setDefaultLatticeTemp(iBoardType, setVlaue);
        }
        else {
        	GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(type); //search group by num
            
            if (mGroupInfo == null) {
                return;
            }
            
            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
            
            if (mGroupInfo.getBoardType() == 6) {
                DriveControlLattice.getInstance().setSlotParams(mGroupInfo.getSerGrpNo(), iBoardType, setVlaue, bBoardGrpNo);
            }
        }
    }
    
    public void setDefaultLatticeTemp(int iBoardType, int setVlaue) {
        
        GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(6); //search group by board type
        
        if (mGroupInfo == null) {
            return;
        }
        
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if (mGroupInfo.getBoardType() == 6) {
            DriveControlLattice.getInstance().setSlotParams(mGroupInfo.getSerGrpNo(), iBoardType, setVlaue, bBoardGrpNo);
        }
    }
    
    /**
     * iQuantity is used as the last slot number of an inclusive range, not as a count. When the
     * start exceeds it, the range shrinks to the start slot alone: 3 and 5 give [3, 4, 5], while 3
     * and 2 give [3]. Only the head is sent now, through setSlotConfig; case 105 sends each later
     * slot, using the group id and board type taken from the reply.
     */
    public void queueSlotRange(int type, int iBoardType, int iStartSlotNo, int iQuantity) {
        
        if (this.m_MultiSlot == null) {
            // Created on first use and then reused; clear below discards whatever range was still
            // pending.
            this.m_MultiSlot = new CopyOnWriteArrayList<Integer>();
        }
        this.m_MultiSlot.clear();
        
        if (iStartSlotNo > iQuantity) {
            iQuantity = iStartSlotNo;
        }
        for (int i = iStartSlotNo; i <= iQuantity; i++) {
            this.m_MultiSlot.add(i);
        }
        // After the adjustment above, the start is never past the end, so the list holds at least
        // one slot when its head is read.
        dispatchLattice(false, type, iBoardType, (this.m_MultiSlot.get(0)).intValue());
    }
    
    /**
     * Same range rule as queueSlotRange, but each slot is sent with setSlotOption, and case 106
     * advances the range.
     */
    public void queueLatticeRange(int type, int iBoardType, int iStartSlotNo, int iQuantity) {
        
        if (this.m_MultiSlot == null) {
            this.m_MultiSlot = new CopyOnWriteArrayList<Integer>();
        }
        m_MultiSlot.clear();
        
        if (iStartSlotNo > iQuantity) {
            iQuantity = iStartSlotNo;
        }
        for (int i = iStartSlotNo; i <= iQuantity; i++) {
            this.m_MultiSlot.add(i);
        }
        dispatchLattice(true, type, iBoardType, (this.m_MultiSlot.get(0)).intValue());
    }
    
    /**
     * A negative grpId uses the first type-6 group; otherwise the group must exist and be type 6.
     * isCabinet selects setSlotOption over setSlotConfig.
     */
    private void dispatchLattice(boolean isCabinet, int grpId, int iBoardType, int iStartSlotNo) {
        
        if (grpId < 0) {
            dispatchLatticeDefault(isCabinet, iBoardType, iStartSlotNo);
            return;
        }
        
        GroupInfo mGroupInfo = GroupManager.getInstance().findGroupById(grpId); //search group by num
        
        if (mGroupInfo == null) {
            return;
        }
        
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if (mGroupInfo.getBoardType() == 6) {
            if (isCabinet) {
                DriveControlLattice.getInstance().setSlotOption(mGroupInfo.getSerGrpNo(), iBoardType, iStartSlotNo, bBoardGrpNo);
            }
            else {
                DriveControlLattice.getInstance().setSlotConfig(mGroupInfo.getSerGrpNo(), iBoardType, iStartSlotNo, bBoardGrpNo);
            }
        }
    }
    
    private void dispatchLatticeDefault(boolean isCabinet, int iBoardType, int iStartSlotNo) {
        GroupInfo mGroupInfo = GroupManager.getInstance().findGroupByBoardType(6); //search group by board type
        
        if (mGroupInfo == null) {
            return;
        }
        
        int serGrpNo = mGroupInfo.getSerGrpNo();
        byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
        
        if (mGroupInfo.getBoardType() == 6) {
            if (isCabinet) {
                DriveControlLattice.getInstance().setSlotOption(serGrpNo, iBoardType, iStartSlotNo, bBoardGrpNo);
            }
            else {
                DriveControlLattice.getInstance().setSlotConfig(serGrpNo, iBoardType, iStartSlotNo, bBoardGrpNo);
            }
        }
    }
    
    /**
     * Empties m_MultiTemp in place; case 113 calls it when the head belongs to a board that is not
     * type 6.
     */
    private void clearHeatQueue() {
        if (this.m_MultiTemp != null) {
            this.m_MultiTemp.clear();
        }
    }
    
    /**
     * Handles port A data. Null or empty packets are dropped. The packet is hex-encoded using the
     * length from the message; other board types are dropped after encoding.
     */
    private void handleSerialPacket(int dataLen, int boardType, byte[] packet) {
        
        if (packet == null || (packet != null && packet.length < 1)) {
            return;
        }
        
        // dataLen comes from arg1 of message 70, as posted to m_SerialHandler.
        String letter = ByteUtils.bytesToHex(packet, dataLen); 
        
        // A registered pay listener takes every packet, and the board drivers are then skipped
        // entirely.
        if (notifyPayListener(boardType, letter)) { 
        	return;
        }
        
        if (boardType == 5) { 
        	//spring
	    	DriveControl.getInstance().protocolAnalyse(letter);
	    } 
        else if (boardType == 6) { 
        	//lattice
	    	DriveControlLattice.getInstance().onDataReceived(letter);
	    }
    }
    
    /**
     * Same handling as handleSerialPacket for port B data (message 74); handleSerialPacketC and
     * handleSerialPacketD do the same for ports C and D (messages 75 and 76).
     */
    private void handleSerialPacketB(int dataLen, int boardType, byte[] packet) {
        if (packet == null || (packet != null && packet.length < 1)) {
            return;
        }
        
        String letter = ByteUtils.bytesToHex(packet, dataLen); //byte data to hex string
        
        if (notifyPayListener(boardType, letter)) {
        	return;
        }
        
        if (boardType == 5) { 
        	//spring
	    	DriveControl.getInstance().protocolAnalyse(letter);
	    } else if (boardType == 6) { 
	    	//lattice
	    	DriveControlLattice.getInstance().onDataReceived(letter);
	    }
    }
    
    private void handleSerialPacketC(int dataLen, int boardType, byte[] packet) {
        if (packet == null || (packet != null && packet.length < 1)) {
            return;
        }
        
        String letter = ByteUtils.bytesToHex(packet, dataLen); //byte data to hex string
        
        if (notifyPayListener(boardType, letter)) { 
        	return;
        }
        
        if (boardType == 5) { 
        	//spring
	    	DriveControl.getInstance().protocolAnalyse(letter);
	    } else if (boardType == 6) { 
	    	//lattice
	    	DriveControlLattice.getInstance().onDataReceived(letter);
	    }
    }
    
    private void handleSerialPacketD(int dataLen, int boardType, byte[] packet) {
        if (packet == null || (packet != null && packet.length < 1)) {
            return;
        }
        
        String letter = ByteUtils.bytesToHex(packet, dataLen); //byte data to hex string
        
        if (notifyPayListener(boardType, letter)) {
        	return;
        }
        
        if (boardType == 5) {
        	//spring
	    	DriveControl.getInstance().protocolAnalyse(letter);
	    } else if (boardType == 6) {
	    	//lattice
	    	DriveControlLattice.getInstance().onDataReceived(letter);
	    } 
    }

  /**
   * Maps a numeric pay-type string to a UI message code. Any string that ByteUtils.isDigits
   * rejects, or any number outside the listed ones, gives 130. Examples: "0" gives 120, "11" gives
   * 121, "3" gives 130. handleShipData and reportShipFail use the result as Message.what.
   */
  public int parsePayMethod(String cType) {
    
	  int iPayMethod = 130;
	  
        if (ByteUtils.isDigits(cType)) {
            int iCType = Integer.valueOf(cType);
               
            if (0 == iCType) {
                iPayMethod = 120;
            }else if (2 == iCType) {
                    iPayMethod = 126;
            }else if (4 == iCType) {
                    iPayMethod = 129;
            }else if (5 == iCType) {
                    iPayMethod = 127;
            }else if (11 == iCType) {
                    iPayMethod = 121;
            }else if (13 == iCType) {
                    iPayMethod = 122;
            }else if (15 == iCType) {
                    iPayMethod = 123;
            }else if (16 == iCType) {
                iPayMethod = 124;
            }else if (17 == iCType) {
                    iPayMethod = 125;
            }
        }
        return iPayMethod;
  }
    
    /**
     * Updates the shipping flags from a board result and maps it to a ship status
     * (1 running, 2 or 3 finished, -1 unknown).
     */
    private int computeShipResult(int iSer, int iRet) {
        
        // Stays -1 for a type-5 result other than 1, 2 or 3, where the flags are still cleared,
        // and for any board type other than 5 or 6, where the flags are untouched. Type 6 uses its
        // own codes: -1 means running, 0 becomes 2, and every other value becomes 3.
        int iShipStatus = -1;
        
        if (5 == iSer) {
            if (1 == iRet) {
                m_bShiping = true;
                m_bShiPending = true;
                iShipStatus = 1;
            }
            else {
                m_bShiping = false;
                m_bShiPending = false;
                if (2 == iRet) {
                    iShipStatus = 2;
                }
                else if (3 == iRet) {
                    iShipStatus = 3;
                }
            }
        }
        else if (6 == iSer) {
            if (-1 == iRet) {
                m_bShiping = true;
                m_bShiPending = true;
                iShipStatus = 1;
            }
            else if (0 == iRet) {
                m_bShiping = false;
                m_bShiPending = false;
                iShipStatus = 2;
            }
            else {
                m_bShiping = false;
                m_bShiPending = false;
                iShipStatus = 3;
            }
        }
        
        return iShipStatus;
    }
    
    /**
     * Handle test prompts
     */
    private void handleTestShip(int boardType, int slotNo, int status, MsgToSend sendMsg) {
        // A null message ends the handling with a warning and no UI message.
        if (sendMsg == null) {
            LogUtil.getInstance().warn("VendProtoControl", "shipForTestSlot msgToSend is null");
            return;
        }
        
        LogUtil.getInstance().debug("VendProtoControl", "shipForTestSlot() boardType: " + boardType + " slotNo: " + slotNo + " shipStatus: " + status + " getErrCode: " + sendMsg.getErrCode());
        
        int iErrCode = sendMsg.getErrCode();
        
        // Every prompt is UI message 182, carrying the slot, the error code, and a status of 1, 2
        // or 3 boxed as the object. Type-5 statuses pass through unchanged. Type-6 statuses are
        // mapped -1 to 1, 0 to 2 and 1 to 3, and any other status sends nothing.
        if (5 == boardType) {
            if (1 == status) {
                sendUiMessage(182, slotNo, iErrCode, Integer.valueOf(1));
            }
            else if (2 == status) {
                sendUiMessage(182, slotNo, iErrCode, Integer.valueOf(2));
            }
            else if (3 == status) {
                sendUiMessage(182, slotNo, iErrCode, Integer.valueOf(3));
            }
        }
        else if (6 == boardType) {
            if (-1 == status) {
                sendUiMessage(182, slotNo, iErrCode, Integer.valueOf(1));
            }
            else if (0 == status) {
                // A type-6 status 0 also records the slot in m_MultiCab, once only, and asks the
                // lattice driver to recheck it after m_BoardCheckTime. This happens only while
                // DriveControlLattice reports itself enabled.
                sendUiMessage(182, slotNo, iErrCode, Integer.valueOf(2));
                // schedule the query - so cab does not stop forever
                if (DriveControlLattice.getInstance().isEnabled()) {
                	if (m_MultiCab == null) {
                		m_MultiCab = new CopyOnWriteArrayList<Integer>();
                	}
                	if (!m_MultiCab.contains(slotNo)) {
                		m_MultiCab.add(Integer.valueOf(slotNo));
                	}
                // The recheck uses the port, slot, address and board group carried in the reply
                // rather than a fresh GroupManager lookup.
                DriveControlLattice.getInstance().scheduleSlotCheck(sendMsg.getSerialPortType(), sendMsg.getSlotNo(), sendMsg.getAddrNum(), sendMsg.getBoardGrp(), m_BoardCheckTime);
                }
            }
            else if (1 == status) {
                sendUiMessage(182, slotNo, iErrCode, Integer.valueOf(3));
            }
        }
    }
    
    /**
     * Reports a failed shipment for a slot that has no group.
     */
    private void reportShipFail(int slotNo, String payMethod, String orderNo) {
        // Builds a MsgToSend holding just the slot, pay method and order number, and posts it
        // under the parsePayMethod code with status 3, the value that handleShipData counts as a
        // failure.
        LogUtil.getInstance().debug("VendProtoControl", "shipFail slotNo: " + slotNo + " payMethod: " + payMethod + " tradeNo: " + orderNo);
        
        int vmcPayMethod = parsePayMethod(payMethod);
        MsgToSend sendMsg = new MsgToSend();
        sendMsg.setSlotNo(slotNo);
        sendMsg.setPayMethod(payMethod);
        sendMsg.setTradeNo(orderNo);
        sendUiMessage(vmcPayMethod, slotNo, 3, sendMsg);
    }
    
    /**
     * Handles a shipment result reported by a board.
     */
    private void handleShipData(int boardType, int slotNo, int shipStatus, MsgToSend sendMsg) {
        
        // Null messages are dropped with a warning. The board type is written into the message
        // before the message goes to the UI.
        if (sendMsg == null) {
            LogUtil.getInstance().warn("VendProtoControl", "handShipData msgToSend is null");
            return;
        }
        
        if (5 == boardType) {
        	sendMsg.setBoardType(5);
        }
        else if (6 == boardType) {
        	sendMsg.setBoardType(6);
        }
        
        LogUtil.getInstance().debug("VendProtoControl", "handShipData slotNo: " + slotNo + " shipStatus: " + shipStatus + " errCode: " + sendMsg.getErrCode() + " payMethod: " + sendMsg.getPayMethod());
        
        int iPayMethod = parsePayMethod(sendMsg.getPayMethod());
        // computeShipResult updates the shipping flags as well as giving the status; the message
        // then goes out under the pay-method code, with that status as arg2 and the reply as its
        // object.
        int iShipStatus = computeShipResult(boardType, shipStatus);
        int iErrCode = sendMsg.getErrCode();
        sendUiMessage(iPayMethod, slotNo, iShipStatus, sendMsg);
        
        if (5 == boardType) {
            // Error 4, or any error above 16, also raises UI message 292; for example, 17 does and
            // 16 does not.
            if (4 == iErrCode || iErrCode > 16) {
                sendUiMessage(292, slotNo, iErrCode, null);
            }
                
            // A successful type-5 shipment (status 2) resets the consecutive-failure count to 0. A
            // failure (status 3) adds 1 only while the fail-count lock is below 9.
            if (2 == iShipStatus) {
                TcnShareUseData.getInstance().setShipContinFailCount(0);
            }
            else if (3 == iShipStatus && TcnShareUseData.getInstance().getShipFailCountLock() < 9) {
                int iFailCount = TcnShareUseData.getInstance().getShipContinFailCount();
                TcnShareUseData.getInstance().setShipContinFailCount(iFailCount + 1);
            }
        }
        else if (6 == boardType) {
            // Type-6 results also raise the same 182 prompts as handleTestShip, with the same
            // m_MultiCab bookkeeping on status 0.
            if (-1 == shipStatus) {
                sendUiMessage(182, slotNo, iErrCode, Integer.valueOf(1));
            }
            else if (0 == shipStatus) {
                sendUiMessage(182, slotNo, iErrCode, Integer.valueOf(2));
                // schedule the query - so cab does not stop forever
                if (DriveControlLattice.getInstance().isEnabled()) {
                	if (m_MultiCab == null) {
                		m_MultiCab = new CopyOnWriteArrayList<Integer>();
                	}
                	if (!m_MultiCab.contains(slotNo)) {
                		m_MultiCab.add(Integer.valueOf(slotNo));
                	}
                DriveControlLattice.getInstance().scheduleSlotCheck(sendMsg.getSerialPortType(), sendMsg.getSlotNo(), sendMsg.getAddrNum(), sendMsg.getBoardGrp(), m_BoardCheckTime);                
                }
            }
            else if (1 == shipStatus) {
                sendUiMessage(182, slotNo, iErrCode, Integer.valueOf(3));
            }
        }
        else {
            // Board types other than 5 and 6 raise 292 for any positive error code.
            if (iErrCode > 0) {
                sendUiMessage(292, slotNo, iErrCode, null);
            }
        }
    }
    
    /**
     * Messages are dropped without error when no UI handler is set, as is the case before
     * initialize. obtainMessage takes a message from the shared pool, so every field is set before
     * sending.
     */
    private void sendUiMessage(int iType, int arg1, int arg2, Object obj) {
        if (m_UiHandler == null) {
            return;
        }
        
        Message newMsg = m_UiHandler.obtainMessage();
        
        newMsg.what = iType;
        newMsg.arg1 = arg1;
        newMsg.arg2 = arg2;
        newMsg.obj = obj;
        
        m_UiHandler.sendMessage(newMsg);
    }
    
    /**
     * Same as sendUiMessage but for any handler, posted after timmer milliseconds; case 42 uses it
     * to retry itself.
     */
    private void sendDelayedMessage(Handler h, int iType, int arg1, int arg2, long timmer, Object obj) {
        if (h == null) {
            return;
        }
        Message newMsg = h.obtainMessage();
        
        newMsg.what = iType;
        newMsg.arg1 = arg1;
        newMsg.arg2 = arg2;
        newMsg.obj = obj;
        h.sendMessageDelayed(newMsg, timmer);
    }

    /**
     * Commands 37, 23, 22, 21, 20 and 26 are ignored outright, before the 4 and 16 check. Command
     * 0 reports 500 with arg2 0 when DriveControl's select state is 1, and -1 otherwise. Commands
     * 33 and 34 hand the message back to DriveControl, and any other command reports 500 with -1.
     */
    private void handleNoDataCmd(int iCmd, int iSourceType, MsgToSend sendMsg) {
        LogUtil.getInstance().debug("VendProtoControl", "sendNoDataCmd cmdType: " + iCmd + " arg2: " + iSourceType);
        
        if (37 == iCmd || 23 == iCmd || 22 == iCmd || 21 == iCmd || 20 == iCmd || 26 == iCmd) {
            return;
        }
        
        if (0 == iCmd) {
            if (DriveControl.getInstance().getSelectState() == 1) {
                sendUiMessage(500, iCmd, 0, Integer.valueOf(-1));
            }
            else {
                sendUiMessage(500, iCmd, -1, Integer.valueOf(-1));
            }
        }else if (33 == iCmd) {
            DriveControl.getInstance().onNoDataShipFail(sendMsg);
        }else if (34 == iCmd) {
            DriveControl.getInstance().onNoDataShipFail(sendMsg);
        }else {
            sendUiMessage(500, iCmd, -1, Integer.valueOf(-1));
        }
        // Commands 4 and 16 additionally clear both shipping flags and raise 505 after the 500
        // message; for example, command 4 posts 500 and then 505.
        if (4 == iCmd || 16 == iCmd) {
            this.m_bShiPending = false;
            this.m_bShiping = false;
            sendUiMessage(505, iCmd, -1, Integer.valueOf(-1));
        }
    }
    
    /**
     * Runs on the Looper of the thread that called initialize. Each case takes a driver or
     * serial-port code in what, and either forwards arg1 and arg2 under a UI code or performs the
     * next step of a query or queue. Codes with no case are ignored.
     */
    private class ControlHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            long timmer = 0;
            GroupInfo mGroupInfo = null;
            
            switch (msg.what) {
                // slot exists query 
                case 0: { 
                    // Case 0 drives the slot-exists scan across groups. While DriveControl is
                    // still querying, the UI gets 144 false, and a reply flagged by isValueFlag
                    // gives 145 true. Otherwise the group after DriveControl's current serial type
                    // and board group is looked up. Finding none, a negative id, or arg1 of 0 or
                    // less ends the scan with 144 true; otherwise 144 false is sent and that
                    // group's first slot is queried through its driver.
                    if (DriveControl.getInstance().isQueryRunning()) {
                        sendUiMessage(144, msg.arg1, msg.arg2, Boolean.valueOf(false));
                    }
                    else if ((msg.obj != null) ? ((MsgToSend) msg.obj).isValueFlag() : false) {
                        sendUiMessage(145, msg.arg1, msg.arg2, Boolean.valueOf(true));
                    }
                    else {
                        
                        // The next group can be of either board type, so a scan that starts on
                        // DriveControl can continue on DriveControlLattice.
                        mGroupInfo = GroupManager.getInstance().findNextGroup(DriveControl.getInstance().getCurrentSerialType(), 
                                        DriveControl.getInstance().getCurrentBoardGrp());
                        
                        if (mGroupInfo == null || mGroupInfo.getID() < 0 || msg.arg1 <= 0) {
                            sendUiMessage(144, msg.arg1, msg.arg2, Boolean.valueOf(true));
                        }
                        else {
                            sendUiMessage(144, msg.arg1, msg.arg2, Boolean.valueOf(false));
                            
                            int startSlotNo = GroupManager.getInstance().getFirstSlotNo(mGroupInfo);
                            int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(startSlotNo);
                            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
                            
                            LogUtil.getInstance().debug("VendProtoControl", "CMD_QUERY_SLOTNO_EXISTS SerGrpNo: " + mGroupInfo.getSerGrpNo() + 
                                                                            " startSlotNo: " + startSlotNo + " addrSlotNo: " + addrSlotNo + " BoardGrpNo: " + mGroupInfo.getBoardGrpNo());
                            
                            if (5 == mGroupInfo.getBoardType()) {
                                DriveControl.getInstance().sendQueryCmd(true, mGroupInfo.getSerGrpNo(), startSlotNo, addrSlotNo, bBoardGrpNo);
                            }
                            else if (6 == mGroupInfo.getBoardType()) {
                                DriveControlLattice.getInstance().scheduleQuery(false, true, mGroupInfo.getSerGrpNo(), startSlotNo, addrSlotNo, bBoardGrpNo);
                            }
                        }
                    }
                    break;
                }
                // Cases 1 and 103 report the same pair of messages and differ only in the board
                // type, 5 or 6, sent with 191.
                case 1: {
                    sendUiMessage(145, msg.arg1, msg.arg2, Boolean.valueOf(true));
                    sendUiMessage(191, msg.arg1, msg.arg2, Integer.valueOf(5));
                    break;
                }
                // Cases 2, 3, 7 to 13, 20 to 25, 27 to 30, 37, 101 and 104 only forward arg1 and
                // arg2 under a different UI code, with no object.
                case 2: {
                    sendUiMessage(195, msg.arg1, msg.arg2, null);
                    break;
                }
                case 3: {
                    sendUiMessage(197, msg.arg1, msg.arg2, null);
                    break;
                }
                case 4: {
                    handleShipData(5, msg.arg1, msg.arg2, (MsgToSend) msg.obj);
                    break;
                }
                case 35: {
                    DriveControl.getInstance().selfCheckToShip((MsgToSend) msg.obj);
                    break;
                }
                case 37: {
                    sendUiMessage(238, msg.arg1, msg.arg2, null);
                    break;
                }
                // Case 60 is the only plain forward that passes the message object on.
                case 60: {
                    sendUiMessage(3000, msg.arg1, msg.arg2, msg.obj);
                    break;
                }
                // arg1 carries the command and arg2 its source type.
                case 84: {
                    handleNoDataCmd(msg.arg1, msg.arg2, (MsgToSend) msg.obj);
                    break;
                }
                case 7: {
                    sendUiMessage(199, msg.arg1, msg.arg2, null);
                    break;
                }
                case 8: {
                    sendUiMessage(201, msg.arg1, msg.arg2, null);
                    break;
                }
                case 9: {
                    sendUiMessage(203, msg.arg1, msg.arg2, null);
                    break;
                }
                case 10: {
                    sendUiMessage(205, msg.arg1, msg.arg2, null);
                    break;
                }
                case 11: {
                    sendUiMessage(207, msg.arg1, msg.arg2, null);
                    break;
                }
                case 12: {
                    sendUiMessage(209, msg.arg1, msg.arg2, null);
                    break;
                }
                case 13: {
                    sendUiMessage(211, msg.arg1, msg.arg2, null);
                    break;
                }
                // An arg2 of 0 is success: pending is cleared and 150 is sent. Any other value
                // sends 151. In both cases the original arg2 is replaced by -1.
                case 14:
                case 109: {
                    if (msg.arg2 == 0) {
                        m_bShiPending = false;
                        sendUiMessage(150, msg.arg1, -1, null);
                    }
                    else {
                        sendUiMessage(151, msg.arg1, -1, null);
                    }
                    break;
                }
                // An arg2 of 0 or more returns the command object to DriveControl to be
                // dispatched. A negative arg2 raises 180 unless arg1 is one of 37, 23, 22, 21, 20,
                // 26 or 31.
                case 15: {
                    if (msg.arg2 >= 0) {
                        DriveControl.getInstance().dispatchCmd((MsgToSend) msg.obj);
                    }
                    else {
                        if (37 != msg.arg1 && 23 != msg.arg1 && 22 != msg.arg1 && 21 != msg.arg1 &&
                            20 != msg.arg1 && 26 != msg.arg1 && 31 != msg.arg1) {
                            sendUiMessage(180, msg.arg1, msg.arg2, null);
                        }
                    }
                    break;
                }
                // Case 16 is a type-5 test-ship result. After the prompt, the run advances only
                // while m_bShipTest is true and the status is not 1, the running status.
                case 16: { 
                    handleTestShip(5, msg.arg1, msg.arg2, (MsgToSend) msg.obj);
                    
                    // A null queue ends the run without sending anything.
                    if (m_bShipTest && msg.arg2 != 1) {
                        if (m_HuoDArr != null) {
                        	
                            if (m_HuoDArr.contains(msg.arg1)) {
                                // Boxing selects remove(Object), so the slot is removed by value;
                                // remove(msg.arg1) would treat it as an index.
                                m_HuoDArr.remove(Integer.valueOf(msg.arg1));
                            }
                            
                            if (m_HuoDArr.size() > 0) {
                                
                                mGroupInfo = GroupManager.getInstance().findGroupBySlot(m_HuoDArr.get(0));
                                
                                if (mGroupInfo != null) {
                                    
                                    int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(m_HuoDArr.get(0));
                                    
                                    byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
                                    
                                    // Here the next slot is sent only to a type-5 board; if it
                                    // belongs to any other type, the whole run is cleared. A next
                                    // slot with no group sends nothing.
                                    if (5 == mGroupInfo.getBoardType()) {
                                        DriveControl.getInstance().sendShipTest(TcnShareUseData.getInstance().isDropSensorCheck(),
                                        										mGroupInfo.getSerGrpNo(), 
                                        										m_HuoDArr.get(0), addrSlotNo, bBoardGrpNo);
                                    } else {
                                        clearSlotQueue();
                                    }
                                }
                            }
                            else {
                                //All done outbound
                                m_bShipTest = false;
                            }
                        }
                        else {
                            m_bShipTest = false;
                        }
                    }
                    break;
                }
                case 20: {
                    sendUiMessage(216, msg.arg1, msg.arg2, null);
                    break;
                }
                case 21: {
                    sendUiMessage(218, msg.arg1, msg.arg2, null);
                    break;
                }
                case 22: {
                    sendUiMessage(220, msg.arg1, msg.arg2, null);
                    break;
                }
                case 23: {
                    sendUiMessage(222, msg.arg1, msg.arg2, null);
                    break;
                }
                case 24: {
                    sendUiMessage(224, msg.arg1, msg.arg2, null);
                    break;
                }
                case 25: {
                    sendUiMessage(226, msg.arg1, msg.arg2, null);
                    break;
                }
                // Case 26 keeps the latest string for port indexes 0, 1 and 2, and any other index
                // overwrites index 0. The non-empty strings are joined with "|": "A", empty and
                // "C" give "A|C", and an empty first entry gives a leading "|". The joined text
                // goes out as 147 and the raw string as 228.
                case 26: {
                    StringBuffer buffer = new StringBuffer();
                    
                    if (msg.arg1 == 0) {
                        sRequestType0 = (String) msg.obj;
                    }
                    else if (1 == msg.arg1) {
                        sRequestType1 = (String) msg.obj;
                    }
                    else if (2 == msg.arg1) {
                        sRequestType2 = (String) msg.obj;
                    }
                    else {
                        sRequestType0 = (String) msg.obj;
                    }
                    
                    if (!TextUtils.isEmpty(sRequestType0)) {
                        buffer.append(sRequestType0);
                    }
                    if (!TextUtils.isEmpty(sRequestType1)) {
                        buffer.append("|");
                        buffer.append(sRequestType1);
                    }
                    if (!TextUtils.isEmpty(sRequestType2)) {
                        buffer.append("|");
                        buffer.append(sRequestType2);
                    }
                    sendUiMessage(147, msg.arg1, msg.arg2, buffer.toString());
                    sendUiMessage(228, msg.arg1, msg.arg2, msg.obj);
                    break;
                }
                case 27: {
                    sendUiMessage(230, msg.arg1, msg.arg2, null);
                    break;
                }
                case 28: {
                    sendUiMessage(232, msg.arg1, msg.arg2, null);
                    break;
                }
                case 29: {
                    sendUiMessage(234, msg.arg1, msg.arg2, null);
                    break;
                }
                case 30: {
                    sendUiMessage(236, msg.arg1, msg.arg2, null);
                    break;
                }
                case 31: {
                    // arg1 is reduced to 1 or 0 before it reaches the UI.
                    if (1 == msg.arg1) {
                        sendUiMessage(240, 1, msg.arg2, null);
                    }
                    else {
                        sendUiMessage(240, 0, msg.arg2, null);
                    }
                    break;
                }
                // Case 40 picks the group after DriveControl's current query address, wrapping to
                // the first group. If that lookup fails or the group is not type 5, the first
                // type-5 group is used instead. byteValue keeps only the low eight bits of the
                // board group.
                case 40: { 
                    mGroupInfo = GroupManager.getInstance().findNextGroupOrFirst(DriveControl.getInstance().getQueryAddr(), 
                                    Integer.valueOf(DriveControl.getInstance().getQueryBoardGrp()).byteValue()); // search next group info
                    
                    if (mGroupInfo == null || mGroupInfo.getID() < 0) {
                        mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search first by type
                    }
                    else if (5 != mGroupInfo.getBoardType()) {
                        mGroupInfo = GroupManager.getInstance().findGroupByBoardType(5); //search first by type
                    }
                    // arg1 goes on to scheduleQueryTimer together with the chosen group's serial
                    // group, board group and id.
                    if (mGroupInfo != null && mGroupInfo.getID() >= 0) {
                        DriveControl.getInstance().scheduleQueryTimer(mGroupInfo.getSerGrpNo(), 
                                        mGroupInfo.getBoardGrpNo(), mGroupInfo.getID(), msg.arg1);
                    }
                    break;
                }
                // Case 41 uses only the first group, and only when that group is type 5.
                case 41: { 
                    mGroupInfo = GroupManager.getInstance().getFirstGroup();
                    
                    if (mGroupInfo != null && mGroupInfo.getID() >= 0 && 5 == mGroupInfo.getBoardType()) {
                        DriveControl.getInstance().scheduleQueryStatus(mGroupInfo.getSerGrpNo(), mGroupInfo.getBoardGrpNo(), msg.arg1);
                    }
                    break;
                }
                // Case 42 waits for DriveControl to finish shipping: while it is busy, the same
                // message is posted again 1000 ms later. Once it is free, the data command is
                // sent.
                case 42: { 
                    if (DriveControl.getInstance().isShipping()) {
                        
                        // Removing any other queued 42 messages first leaves just one retry
                        // pending.
                        m_SerialHandler.removeMessages(42);
                        
                        timmer = 1000; // 1 second delay
                        sendDelayedMessage(m_SerialHandler, 42, msg.arg1, msg.arg2, timmer, msg.obj);
                    }
                    else {
                        DriveControl.getInstance().sendGetDataCmd((MsgToSend) msg.obj);
                    }
                    break;
                }
                // arg1 carries the packet length and arg2 the board type; messages 74, 75 and 76
                // carry the same for ports B, C and D.
                case 70: {
                    handleSerialPacket(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                }
                // Cases 71, 72 and 73 turn serial-port errors into UI messages 102, 103 and 104.
                case 71: {
                    LogUtil.getInstance().debug("VendProtoControl", "SERIAL_PORT_CONFIG_ERROR");
                    sendUiMessage(102, msg.arg1, msg.arg2, null);
                    break;
                }
                case 72: {
                    LogUtil.getInstance().debug("VendProtoControl", "SERIAL_PORT_SECURITY_ERROR");
                    sendUiMessage(103, msg.arg1, msg.arg2, null);
                    break;
                }
                case 73: {
                    LogUtil.getInstance().debug("VendProtoControl", "SERIAL_PORT_UNKNOWN_ERROR");
                    sendUiMessage(104, msg.arg1, msg.arg2, null);
                    break;
                }
                case 74: { 
                    handleSerialPacketB(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                }
                case 75: {
                    handleSerialPacketC(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                }
                case 76: {
                    handleSerialPacketD(msg.arg1, msg.arg2, (byte[]) msg.obj);
                    break;
                }
                // With arg2 of 9 or more, a type-6 group is registered from arg1 and the list
                // object, and the lattice slots are queried at once; smaller values are ignored.
                case 100:
                case 111: {
                    if (msg.arg2 >= 9) {
                        // The group must be added before requestLatticeSlotInfo, which looks it up
                        // by board type 6.
                        GroupManager.getInstance().addGroup(msg.arg1, 6, (List) msg.obj);
                        requestLatticeSlotInfo();
                    }
                    break;
                }
                case 101: {
                    sendUiMessage(351, msg.arg1, msg.arg2, null);
                    break;
                }
                // Case 102 is the lattice counterpart of case 0 and takes the current position
                // from DriveControlLattice. The next group may be type 5, in which case the scan
                // continues through DriveControl.
                case 102: { 
                    if (DriveControlLattice.getInstance().isQueryingAllSlots()) {
                        sendUiMessage(144, msg.arg1, msg.arg2, Boolean.valueOf(false));
                    }
                    else if ((msg.obj != null) ? ((MsgToSend) msg.obj).isValueFlag() : false) {
                        sendUiMessage(145, msg.arg1, msg.arg2, Boolean.valueOf(true));
                    }
                    else {
                        mGroupInfo = GroupManager.getInstance().findNextGroup(DriveControlLattice.getInstance().getCurrentType(), 
                                        DriveControlLattice.getInstance().getCurrentBoardGroup()); 
                        
                        // Unlike case 0, no 144 false is sent before the next query; only the end
                        // of the scan is reported, with 144 true.
                        if (mGroupInfo != null && mGroupInfo.getID() >= 0 && msg.arg1 > 0) {
                            
                            int startSlotNo = GroupManager.getInstance().getFirstSlotNo(mGroupInfo);
                            int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(startSlotNo);
                            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
                            
                            LogUtil.getInstance().debug("VendProtoControl", "CMD_QUERY_CABINET SerGrpNo: " + mGroupInfo.getSerGrpNo() + 
                                    " BoardGrpNo: " +  mGroupInfo.getBoardGrpNo() + " BoardType: " + mGroupInfo.getBoardType());
                            
                            if (5 == mGroupInfo.getBoardType()) {
                                DriveControl.getInstance().sendQueryCmd(true, mGroupInfo.getSerGrpNo(), startSlotNo, addrSlotNo, bBoardGrpNo);
                            }
                            else if (6 == mGroupInfo.getBoardType()) {
                                DriveControlLattice.getInstance().scheduleQuery(false, true, mGroupInfo.getSerGrpNo(), startSlotNo, addrSlotNo, bBoardGrpNo);
                            }
                        }
                        else {
                            sendUiMessage(144, msg.arg1, msg.arg2, Boolean.valueOf(true));
                        }
                    }
                    break;
                }
                case 103: {
                    sendUiMessage(145, msg.arg1, msg.arg2, Boolean.valueOf(true));
                    sendUiMessage(191, msg.arg1, msg.arg2, Integer.valueOf(6));
                    break;
                }
                case 104: {
                    sendUiMessage(353, msg.arg1, msg.arg2, null);
                    break;
                }
                // Case 105 removes the finished slot (arg2) by value and sends the new head, using
                // group id arg1 and the board type carried as an Integer in the object. 355 is
                // sent whether or not the range continues.
                case 105: {
                    if (m_MultiSlot != null && m_MultiSlot.size() > 0) {
                        m_MultiSlot.remove(Integer.valueOf(msg.arg2));
                        if (m_MultiSlot.size() > 0) {
                            dispatchLattice(false, msg.arg1, ((Integer) msg.obj).intValue(), m_MultiSlot.get(0).intValue());
                        }
                    }
                    sendUiMessage(355, msg.arg1, msg.arg2, msg.obj);
                    break;
                }
                // Same as case 105 for cabinet ranges: it continues through setSlotOption and
                // reports 357.
                case 106: {
                    if (m_MultiSlot != null && m_MultiSlot.size() > 0) {
                        m_MultiSlot.remove(Integer.valueOf(msg.arg2));
                        if (m_MultiSlot.size() > 0) {
                            dispatchLattice(true, msg.arg1, ((Integer) msg.obj).intValue(), m_MultiSlot.get(0).intValue());
                        }
                    }
                    sendUiMessage(357, msg.arg1, msg.arg2, msg.obj);
                    break;
                }
                // Case 107 is the type-6 counterpart of case 4.
                case 107: { 
                    handleShipData(6, msg.arg1, msg.arg2, (MsgToSend) msg.obj);
                    break;
                }
                // Case 108 is a type-6 test-ship result. The run advances on any status except -1
                // (running), without checking m_bShipTest, and the next slot may be on a type-5 or
                // type-6 board.
                case 108: { 
                    handleTestShip(6, msg.arg1, msg.arg2, (MsgToSend) msg.obj);
                    
                    if (msg.arg2 != -1) {
                        if (m_HuoDArr != null) {
                            if (m_HuoDArr.contains(msg.arg1)) {
                                m_HuoDArr.remove(Integer.valueOf(msg.arg1));
                            }
                            
                            if (m_HuoDArr.size() > 0) {
                                
                                mGroupInfo = GroupManager.getInstance().findGroupBySlot(m_HuoDArr.get(0));
                                
                                if (mGroupInfo != null) {
                                    // slot no
                                    int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(m_HuoDArr.get(0));
                                    // grp no
                                    byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
                                    
                                    // Any board type other than 6 or 5 clears the run.
                                    if (6 == mGroupInfo.getBoardType()) {
                                        DriveControlLattice.getInstance().sendVendTest(mGroupInfo.getSerGrpNo(), 
                                                                            m_HuoDArr.get(0), addrSlotNo, bBoardGrpNo);
                                    }
                                    else if (5 == mGroupInfo.getBoardType()) {
                                        DriveControl.getInstance().sendShipTest(TcnShareUseData.getInstance().isDropSensorCheck(),
                                        										mGroupInfo.getSerGrpNo(),
                                        										m_HuoDArr.get(0), 
                                        										addrSlotNo, 
                                        										bBoardGrpNo);
                                    }
                                    else {
                                        clearSlotQueue();
                                    }
                                }
                            }
                            else {
                                m_bShipTest = false;
                            }
                        }
                        else {
                            m_bShipTest = false;
                        }
                    }
                    break;
                }
                // Case 110 is the lattice counterpart of case 15, with no excluded commands on the
                // negative path.
                case 110: {
                    if(msg.arg2 >= 0) {
                        DriveControlLattice.getInstance().handleBusyMessage((MsgToSend) msg.obj);
                    }
                    else {
                        sendUiMessage(180, msg.arg1, msg.arg2, null);
                    }
                    break;
                }
                case 112: {
                    DriveControlLattice.getInstance().sendQuery((MsgToSend) msg.obj);
                    break;
                }
                // Case 113 is a cabinet result. The UI gets 359, with arg2 reduced to -1, 1 or 0
                // placed in arg1 and the slot placed in arg2. Unless the result is -1, m_MultiTemp
                // is advanced first.
                case 113: {
                    if (-1 == msg.arg2) {
                        sendUiMessage(359, -1, msg.arg1, msg.obj);
                    }
                    else if (1 == msg.arg2) {
                        sendUiMessage(359, 1, msg.arg1, msg.obj);
                    }
                    else {
                        sendUiMessage(359, 0, msg.arg1, msg.obj);
                    }
                    
                    if (-1 != msg.arg2) {
                        if (m_MultiTemp != null) {
                            if (m_MultiTemp.contains(msg.arg1)) {
                                m_MultiTemp.remove(Integer.valueOf(msg.arg1));
                            }
                            if (m_MultiTemp.size() > 0) {
                                mGroupInfo = GroupManager.getInstance().findGroupBySlot(m_MultiTemp.get(0)); //search group by num
                                
                                if (mGroupInfo != null) {
                                    
                                    int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(m_MultiTemp.get(0));
                                    
                                    byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
                                    
                                    if (6 == mGroupInfo.getBoardType()) {
                                        DriveControlLattice.getInstance().sendCabinetOff(mGroupInfo.getSerGrpNo(), m_MultiTemp.get(0), addrSlotNo, bBoardGrpNo);
                                    }
                                    else {
                                        clearHeatQueue();
                                    }
                                }
                            }
                        }
                        
                        // On a result of 1, the slot also leaves m_MultiCab, and the next
                        // m_MultiCab slot is sent only once m_MultiTemp is empty, so m_MultiTemp
                        // always drains first.
                        if (1 == msg.arg2 && m_MultiCab != null && m_MultiCab.size() > 0) {
                            m_MultiCab.remove(Integer.valueOf(msg.arg1));
                            
                            if ((m_MultiTemp == null || 
                                                            (m_MultiTemp != null && m_MultiTemp.size() < 1)) && 
                                                                m_MultiCab != null && m_MultiCab.size() > 0) {
                                
                                // The head is read without being removed; it stays queued until
                                // its own result of 1 arrives.
                                int iStartSlotNo = m_MultiCab.get(0);
                                
                                mGroupInfo = GroupManager.getInstance().findGroupBySlot(iStartSlotNo); //search group by num
                                
                                if (mGroupInfo != null && 6 == mGroupInfo.getBoardType()) {
                                    int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(iStartSlotNo);
                                    byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
                                    
                                    DriveControlLattice.getInstance().sendCabinetOff(mGroupInfo.getSerGrpNo(), iStartSlotNo, addrSlotNo, bBoardGrpNo);
                                }
                            }
                        }
                    }
                    break;
                }
                // Case 114: while m_MultiTemp has slots, the reply is rescheduled for a later
                // check. Otherwise the cabinet-off command is sent at once, using the reply's own
                // addressing.
                case 114: {
                    if (m_MultiTemp != null && m_MultiTemp.size() > 0) {
                        DriveControlLattice.getInstance().scheduleSlotCheckForCmd((MsgToSend) msg.obj, m_BoardCheckTime);
                    }
                    else {
                        MsgToSend sendMsg = (MsgToSend) msg.obj;
                        DriveControlLattice.getInstance().sendCabinetOff(sendMsg.getSerialPortType(), sendMsg.getSlotNo(), sendMsg.getAddrNum(), sendMsg.getBoardGrp());
                    }
                    break;
                }
                case 115: {
                    // retry the first pending cabinet once the check interval has passed
                    if (Math.abs(System.currentTimeMillis() - DriveControlLattice.getInstance().getLastActionTime()) > m_BoardCheckTime * 1000
                            && m_MultiCab != null && m_MultiCab.size() > 0
                            && (m_MultiTemp == null || m_MultiTemp.size() < 1)) {
                        // The slot is not removed here; it stays at the head until case 113
                        // reports 1 for it. With the default of 120, the interval compared above
                        // is 120000 ms.
                        mGroupInfo = GroupManager.getInstance().findGroupBySlot(m_MultiCab.get(0));
                        
                        if (mGroupInfo != null && 6 == mGroupInfo.getBoardType()) {
                            int addrSlotNo = GroupManager.getInstance().normalizeSlotNo(m_MultiCab.get(0));
                            byte bBoardGrpNo = GroupManager.getInstance().intToByteDigit(mGroupInfo.getBoardGrpNo());
                            
                            DriveControlLattice.getInstance().sendCabinetOff(mGroupInfo.getSerGrpNo(), m_MultiCab.get(0), addrSlotNo, bBoardGrpNo);
                        }
                    }
                    // Sent on every case-115 message, whether or not a retry went out.
                    sendUiMessage(146, msg.arg1, msg.arg2, null);
                    break;
                }
                default:
                    break;
			}
		}
	}

    /**
     * Receives the board type and hex text of every serial packet while it is registered.
     */
    public interface PayCallback {
        void onPayEvent(int type, String letter);
    }

    /**
     * A result of true means the packet was consumed and must not reach the drivers.
     */
    public boolean notifyPayListener(int type, String letter) {
       
        if (m_PayListener != null) {
            m_PayListener.onPayEvent(type, letter);
            return true;
        }
       
        return false;
    }

    /**
     * Receives the port index, 1 to 3, and that port's board type in place of this class opening
     * ports B to D.
     */
    public interface SlotCallback {
        // type: serial port index
        void onSlotEvent(int type, int iBoardType);
    }
    /**
     * A result of true means a listener took the event, so openSerialPorts does not open that port
     * itself.
     */
    public boolean notifySlotListener(int type, int iBoardType) {
        
        if (m_SlotListener != null) {
            m_SlotListener.onSlotEvent(type, iBoardType);
            return true;
        }
        return false;
    }
}
