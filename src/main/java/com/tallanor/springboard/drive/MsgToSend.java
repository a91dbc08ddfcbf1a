/*
 * Mutable holder for one command's parameters: port type, command type, slot and address numbers,
 * counts, board group, timing values, payment and trade strings, raw bytes and shipping settings.
 * Each constructor and its matching update method fills a different subset of fields, so which
 * fields carry real values depends on how the instance was built or last refilled. The update
 * methods let one instance be refilled in place instead of allocating a new one. The copy
 * constructor makes a second instance; such copies are what SerialWriteThread posts to its handler
 * when a send with a reply fails or times out.
 */
package com.tallanor.springboard.drive;

import java.util.Arrays;
import java.util.List;

public class MsgToSend {

    /**
     * Most int fields start at -1 and keep it until a constructor, update method or setter writes
     * them; currentCount, maxCount, back and remainCount start at 0 instead, so a test for "not
     * set" must use the field's own default.
     */
    private int serialPortType = -1;
    private int cmdType = -1;
    private int slotNo = -1;
    private int addrNum = -1;
    private int param1 = -1;
    private int param2 = -1;
    private int errCode = -1;
    private int currentCount = 0;
    private int maxCount = 0;
    private int heatTime = -1;

    /**
     * Apart from the copy constructor, only the longest constructor and updateFull write these,
     * taking iShipSpeed into shipMode and the next six arguments into shipData1 to shipData6 in
     * order; every other way of building the object leaves them at -1.
     */
    private int shipMode = -1;
    private int shipData1 = -1;
    private int shipData2 = -1;
    private int shipData3 = -1;
    private int shipData4 = -1;
    private int shipData5 = -1;
    private int shipData6 = -1;

    private int row = -1;
    private int column = -1;

    private int back = 0;
    private int boardType = -1;
    private int keyNum = -1;
    private int index = -1;
    private int remainCount = 0;
    private byte boardGrp = -1;

    /**
     * Both are stored as given and only read back through getters and toString; nothing in this
     * class compares them with the clock.
     */
    private long cmdTime = 0;
    private long cmdOverTimeSpan = 0;

    /**
     * All three start false: useLightCheck is set by the payment-method constructors and updates,
     * control by the bPla argument of the address-only constructor and updateWithTextsAndParams,
     * and valueFlag only through its setter.
     */
    private boolean useLightCheck = false;
    private boolean control = false;
    private boolean valueFlag = false;
    private String payMethod = null;
    private String valueText = null;
    private String tradeNo = null;
    private String amount = null;
    private int data = -1;
    /**
     * Held by reference: the constructor, setBData and getBData pass the same array through, so
     * bytes a caller changes after handing the array in show up here and in every copy.
     */
    private byte[] bData = null;

    /**
     * Read only through its getter, toString and the copy constructor, which shares the same list
     * object with the source.
     */
    private List<Object> shipSlotInfoList = null;

    private int value = -1;
    private int[] datas = null;

    /**
     * Leaves every field at its declared default; the update methods or setters can then fill it.
     */
    public MsgToSend() {
        super();
    }

    /**
     * Sets slotNo, data, valueText and bData alongside the common port, command, count,
     * board-group and time fields; addrNum, param1, param2, errCode and payMethod stay at their
     * defaults.
     */
    public MsgToSend(int iSerialPortType, int iCmdType, int iSlotNum, int iCurrentCount, int iMaxCount, byte btBoardGrp,
                     long lCmdTime, long lCmdOverTimeSpan, int data, String strValue, byte[] bData) {
        super();
        this.serialPortType = iSerialPortType;
        this.cmdType = iCmdType;
        this.slotNo = iSlotNum;
        this.currentCount = iCurrentCount;
        this.maxCount = iMaxCount;
        this.boardGrp = btBoardGrp;
        this.cmdTime = lCmdTime;
        this.cmdOverTimeSpan = lCmdOverTimeSpan;
        this.data = data;
        this.valueText = strValue;
        this.bData = bData;
    }

    /**
     * 不带支付方式的构造函数
     */
    public MsgToSend(int iSerialPortType, int iCmdType, int iCurrentCount, int iMaxCount, int iGoodsNum, int iAddrNum,
                     byte btBoardGrp, long lCmdTime, long lCmdOverTimeSpan) {
        // Here iGoodsNum goes into param1 and iAddrNum into param2, not into slotNo and addrNum as
        // in the payment-method forms, so readers of this form must use getParam1 and getParam2;
        // updateParams fills the same fields.
        super();
        this.serialPortType = iSerialPortType;
        this.cmdType = iCmdType;
        this.currentCount = iCurrentCount;
        this.maxCount = iMaxCount;
        this.param1 = iGoodsNum;
        this.param2 = iAddrNum;
        this.boardGrp = btBoardGrp;
        this.cmdTime = lCmdTime;
        this.cmdOverTimeSpan = lCmdOverTimeSpan;
    }

    /**
     * 带支付方式的构造函数
     */
    public MsgToSend(int iSerialPortType, int iCmdType, int iGoodsNum, int iAddrNum, int iCurrentCount, int iMaxCount,
                     int iErrCode, boolean useLightCheck, byte btBoardGrp, long lCmdTime, long lCmdOverTimeSpan,
                     String strPayMethod) {
        // Fills slotNo from iGoodsNum and addrNum from iAddrNum, plus errCode, useLightCheck and
        // payMethod; param1, param2 and tradeNo keep their defaults, and updateWithPayMethod
        // writes exactly this set.
        super();
        this.serialPortType = iSerialPortType;
        this.cmdType = iCmdType;
        this.slotNo = iGoodsNum;
        this.addrNum = iAddrNum;
        this.currentCount = iCurrentCount;
        this.maxCount = iMaxCount;
        this.errCode = iErrCode;
        this.useLightCheck = useLightCheck;
        this.boardGrp = btBoardGrp;
        this.cmdTime = lCmdTime;
        this.cmdOverTimeSpan = lCmdOverTimeSpan;
        this.payMethod = strPayMethod;
    }

    /**
     * 增加交易号
     */
    public MsgToSend(int iSerialPortType, int iCmdType, int iGoodsNum, int iAddrNum, int iCurrentCount, int iMaxCount,
                     int iErrCode, boolean useLightCheck, byte btBoardGrp, long lCmdTime, long lCmdOverTimeSpan,
                     String strPayMethod, String strTradeNo) {
        // Same assignments as the payment-method constructor plus tradeNo; updateWithTexts is the
        // in-place counterpart.
        super();
        this.serialPortType = iSerialPortType;
        this.cmdType = iCmdType;
        this.slotNo = iGoodsNum;
        this.addrNum = iAddrNum;
        this.currentCount = iCurrentCount;
        this.maxCount = iMaxCount;
        this.errCode = iErrCode;
        this.useLightCheck = useLightCheck;
        this.boardGrp = btBoardGrp;
        this.cmdTime = lCmdTime;
        this.cmdOverTimeSpan = lCmdOverTimeSpan;
        this.payMethod = strPayMethod;
        this.tradeNo = strTradeNo;
    }

    /**
     * Extends the trade-number form with shipping values: iHeatSwitch is stored in heatTime,
     * iShipSpeed in shipMode, and iSlowSpeed through is24Ratio0ICG in shipData1 to shipData6 in
     * argument order; updateFull mirrors it.
     */
    public MsgToSend(int iSerialPortType, int iCmdType, int iGoodsNum, int iAddrNum, int iCurrentCount, int iMaxCount,
                     int iErrCode, boolean useLightCheck, byte btBoardGrp, long lCmdTime, long lCmdOverTimeSpan,
                     String strPayMethod, String strTradeNo, int iHeatSwitch, int iShipSpeed, int iSlowSpeed,
                     int iSlowRatio, int i12Ratio0RPM, int i12Ratio0ICG, int i24Ratio0RPM, int is24Ratio0ICG) {
        super();
        this.serialPortType = iSerialPortType;
        this.cmdType = iCmdType;
        this.slotNo = iGoodsNum;
        this.addrNum = iAddrNum;
        this.currentCount = iCurrentCount;
        this.maxCount = iMaxCount;
        this.errCode = iErrCode;
        this.useLightCheck = useLightCheck;
        this.boardGrp = btBoardGrp;
        this.cmdTime = lCmdTime;
        this.cmdOverTimeSpan = lCmdOverTimeSpan;
        this.payMethod = strPayMethod;
        this.tradeNo = strTradeNo;

        this.heatTime = iHeatSwitch;
        this.shipMode = iShipSpeed;
        this.shipData1 = iSlowSpeed;
        this.shipData2 = iSlowRatio;
        this.shipData3 = i12Ratio0RPM;
        this.shipData4 = i12Ratio0ICG;
        this.shipData5 = i24Ratio0RPM;
        this.shipData6 = is24Ratio0ICG;
    }

    /**
     * Here iAddrNum lands in param1, not addrNum, and bPla sets control; slotNo, addrNum and
     * param2 keep their defaults, and updateWithTextsAndParams writes the same set.
     */
    public MsgToSend(int iSerialPortType, int iCmdType, int iCurrentCount, int iMaxCount, int iAddrNum, boolean bPla,
                     byte btBoardGrp, long lCmdTime, long lCmdOverTimeSpan) {
        super();
        this.serialPortType = iSerialPortType;
        this.cmdType = iCmdType;
        this.currentCount = iCurrentCount;
        this.maxCount = iMaxCount;
        this.param1 = iAddrNum;
        this.control = bPla;
        this.boardGrp = btBoardGrp;
        this.cmdTime = lCmdTime;
        this.cmdOverTimeSpan = lCmdOverTimeSpan;
    }

    /**
     * 拷贝构造
     */
    public MsgToSend(MsgToSend msgToSend) {
        // Copies through the source's getters: primitives and strings end up independent, but
        // bData and shipSlotInfoList refer to the same array and list as the source, so changing
        // either is seen by both; a null source throws NullPointerException at the first getter.
        super();
        this.serialPortType = msgToSend.getSerialPortType();
        this.cmdType = msgToSend.getCmdType();
        this.slotNo = msgToSend.getSlotNo();
        this.addrNum = msgToSend.getAddrNum();
        this.param1 = msgToSend.getParam1();
        this.param2 = msgToSend.getParam2();
        this.errCode = msgToSend.getErrCode();
        this.currentCount = msgToSend.getCurrentCount();
        this.maxCount = msgToSend.getMaxCount();
        this.heatTime = msgToSend.getHeatTime();
        this.shipMode = msgToSend.getShipMode();
        this.shipData1 = msgToSend.getShipData1();
        this.shipData2 = msgToSend.getShipData2();
        this.shipData3 = msgToSend.getShipData3();
        this.shipData4 = msgToSend.getShipData4();
        this.shipData5 = msgToSend.getShipData5();
        this.shipData6 = msgToSend.getShipData6();
        this.row = msgToSend.getRow();
        this.column = msgToSend.getColumn();
        this.back = msgToSend.getBack();
        this.boardType = msgToSend.getBoardType();
        this.keyNum = msgToSend.getKeyNum();
        this.index = msgToSend.getIndex();
        this.remainCount = msgToSend.getRemainCount();
        this.boardGrp = msgToSend.getBoardGrp();
        this.cmdTime = msgToSend.getCmdTime();
        this.cmdOverTimeSpan = msgToSend.getCmdOverTimeSpan();
        this.useLightCheck = msgToSend.isUseLightCheck();
        this.control = msgToSend.isControl();
        this.valueFlag = msgToSend.isValueFlag();
        this.payMethod = msgToSend.getPayMethod();
        this.valueText = msgToSend.getValueText();
        this.tradeNo = msgToSend.getTradeNo();
        this.amount = msgToSend.getAmount();
        this.data = msgToSend.getData();
        this.bData = msgToSend.getBData();
        this.shipSlotInfoList = msgToSend.getShipSlotInfoList();
        this.value = msgToSend.getValue();
    }

    public void setData(int data) {
        this.data = data;
    }

    /**
     * Overwrites only the fields named in its parameters; every other field keeps what an earlier
     * constructor or update left, so refilling an instance for a different command can carry over
     * stale param1, param2, tradeNo, data or shipping values.
     */
    public void updateWithPayMethod(int iSerialPortType,
                                    int iCmdType,
                                    int iGoodsNum,
                                    int iAddrNum,
                                    int iCurrentCount,
                                    int iMaxCount,
                                    int iErrCode,
                                    boolean useLightCheck,
                                    byte btBoardGrp,
                                    long lCmdTime,
                                    long lCmdOverTimeSpan,
                                    String strPayMethod) {

        this.serialPortType = iSerialPortType;
        this.cmdType = iCmdType;
        this.slotNo = iGoodsNum;
        this.addrNum = iAddrNum;
        this.currentCount = iCurrentCount;
        this.maxCount = iMaxCount;
        this.errCode = iErrCode;
        this.useLightCheck = useLightCheck;
        this.boardGrp = btBoardGrp;
        this.cmdTime = lCmdTime;
        this.cmdOverTimeSpan = lCmdOverTimeSpan;
        this.payMethod = strPayMethod;
    }

    /**
     * Same as updateWithPayMethod plus tradeNo; param1, param2, data and the shipping fields are
     * left as they were.
     */
    public void updateWithTexts(int iSerialPortType, int iCmdType, int iGoodsNum, int iAddrNum,
                                int iCurrentCount, int iMaxCount, int iErrCode, boolean useLightCheck, byte btBoardGrp,
                                long lCmdTime, long lCmdOverTimeSpan, String strPayMethod, String strTradeNo) {

        this.serialPortType = iSerialPortType;
        this.cmdType = iCmdType;
        this.slotNo = iGoodsNum;
        this.addrNum = iAddrNum;
        this.currentCount = iCurrentCount;
        this.maxCount = iMaxCount;
        this.errCode = iErrCode;
        this.useLightCheck = useLightCheck;
        this.boardGrp = btBoardGrp;
        this.cmdTime = lCmdTime;
        this.cmdOverTimeSpan = lCmdOverTimeSpan;
        this.payMethod = strPayMethod;
        this.tradeNo = strTradeNo;
    }

    /**
     * Writes the same set as the longest constructor; fields outside it, such as param1, param2,
     * data, valueText and bData, keep their previous values.
     */
    public void updateFull(int iSerialPortType, int iCmdType, int iGoodsNum, int iAddrNum, int iCurrentCount,
                           int iMaxCount, int iErrCode, boolean useLightCheck, byte btBoardGrp, long lCmdTime, long lCmdOverTimeSpan,
                           String strPayMethod, String strTradeNo, int iHeatSwitch, int iShipSpeed, int iSlowSpeed,
                           int iSlowRatio, int i12Ratio0RPM, int i12Ratio0ICG, int i24Ratio0RPM, int is24Ratio0ICG) {

        this.serialPortType = iSerialPortType;
        this.cmdType = iCmdType;
        this.slotNo = iGoodsNum;
        this.addrNum = iAddrNum;
        this.currentCount = iCurrentCount;
        this.maxCount = iMaxCount;
        this.errCode = iErrCode;
        this.useLightCheck = useLightCheck;
        this.boardGrp = btBoardGrp;
        this.cmdTime = lCmdTime;
        this.cmdOverTimeSpan = lCmdOverTimeSpan;
        this.payMethod = strPayMethod;
        this.tradeNo = strTradeNo;

        this.heatTime = iHeatSwitch;
        this.shipMode = iShipSpeed;
        this.shipData1 = iSlowSpeed;
        this.shipData2 = iSlowRatio;
        this.shipData3 = i12Ratio0RPM;
        this.shipData4 = i12Ratio0ICG;
        this.shipData5 = i24Ratio0RPM;
        this.shipData6 = is24Ratio0ICG;
    }

    /**
     * iAddrNum goes to param1 here, matching the address-only constructor, while slotNo, addrNum
     * and param2 are not touched.
     */
    public void updateWithTextsAndParams(int iSerialPortType, int iCmdType, int iCurrentCount, int iMaxCount,
                                         int iAddrNum, boolean bPla, byte btBoardGrp, long lCmdTime, long lCmdOverTimeSpan) {

        this.serialPortType = iSerialPortType;
        this.cmdType = iCmdType;
        this.currentCount = iCurrentCount;
        this.maxCount = iMaxCount;
        this.param1 = iAddrNum;
        this.control = bPla;
        this.boardGrp = btBoardGrp;
        this.cmdTime = lCmdTime;
        this.cmdOverTimeSpan = lCmdOverTimeSpan;
    }

    /**
     * Parameter order differs from updateWithPayMethod: the counts come before the goods and
     * address numbers, which land in param1 and param2 rather than slotNo and addrNum.
     */
    public void updateParams(int iSerialPortType, int iCmdType, int iCurrentCount, int iMaxCount, int iGoodsNum,
                             int iAddrNum, byte btBoardGrp, long lCmdTime, long lCmdOverTimeSpan) {

        this.serialPortType = iSerialPortType;
        this.cmdType = iCmdType;
        this.currentCount = iCurrentCount;
        this.maxCount = iMaxCount;
        this.param1 = iGoodsNum;
        this.param2 = iAddrNum;
        this.boardGrp = btBoardGrp;
        this.cmdTime = lCmdTime;
        this.cmdOverTimeSpan = lCmdOverTimeSpan;
    }

    public int getSerialPortType() {
        return serialPortType;
    }

    public void setCmdType(int iCmdType) {
        this.cmdType = iCmdType;
    }

    public int getCmdType() {
        return cmdType;
    }

    public void setSlotNo(int iSlotNo) {
        this.slotNo = iSlotNo;
    }

    public int getSlotNo() {
        return slotNo;
    }

    public void setAddrNum(int iAddrNum) {
        this.addrNum = iAddrNum;
    }

    public int getAddrNum() {
        return addrNum;
    }

    public void setParam1(int iParam1) {
        this.param1 = iParam1;
    }

    public int getParam1() {
        return param1;
    }

    public void setParam2(int iParam2) {
        this.param2 = iParam2;
    }

    public int getParam2() {
        return param2;
    }

    public void setErrCode(int iErrCode) {
        this.errCode = iErrCode;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setCurrentCount(int iCurrentCount) {
        this.currentCount = iCurrentCount;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getHeatTime() {
        return heatTime;
    }

    public int getShipMode() {
        return shipMode;
    }

    public int getShipData1() {
        return shipData1;
    }

    public int getShipData2() {
        return shipData2;
    }

    public int getShipData3() {
        return shipData3;
    }

    public int getShipData4() {
        return shipData4;
    }

    public int getShipData5() {
        return shipData5;
    }

    public int getShipData6() {
        return shipData6;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getBack() {
        return back;
    }

    public int getKeyNum() {
        return keyNum;
    }

    public int getIndex() {
        return index;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public byte getBoardGrp() {
        return boardGrp;
    }

    public long getCmdTime() {
        return cmdTime;
    }

    public long getCmdOverTimeSpan() {
        return cmdOverTimeSpan;
    }

    public boolean isUseLightCheck() {
        return useLightCheck;
    }

    public void setUseLightCheck(boolean useLightCheck) {
        this.useLightCheck = useLightCheck;
    }

    public void setControl(boolean control) {
        this.control = control;
    }

    public boolean isControl() {
        return control;
    }

    public void setPayMethod(String s) {
        this.payMethod = s;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public void setValueFlag(boolean valueFlag) {
        this.valueFlag = valueFlag;
    }

    public boolean isValueFlag() {
        return valueFlag;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
    }

    public String getValueText() {
        return valueText;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setBoardType(int boardType) {
        this.boardType = boardType;
    }

    public int getBoardType() {
        return boardType;
    }

    public int getData() {
        return data;
    }

    public void setBData(byte[] bData) {
        this.bData = bData;
    }

    /**
     * Returns the stored array itself, not a copy, so writing through the result changes this
     * message and any copy sharing it.
     */
    public byte[] getBData() {
        return bData;
    }

    /**
     * Returns the shared list object, which the copy constructor also hands to copies.
     */
    public List<Object> getShipSlotInfoList() {
        return shipSlotInfoList;
    }

    @Override
    public String toString() {
        // Labels use m_-prefixed names that differ from the field names, for example valueFlag
        // prints as m_bValue, valueText as m_strValue and value as m_iValue; Arrays.toString
        // prints "null" for a null array.
        return "MsgToSend{" +
                "m_iSerialPortType=" + serialPortType +
                ", m_iCmdType=" + cmdType +
                ", m_iSlotNo=" + slotNo +
                ", m_iAddrNum=" + addrNum +
                ", m_iParam1=" + param1 +
                ", m_iParam2=" + param2 +
                ", m_iErrCode=" + errCode +
                ", m_iCurrentCount=" + currentCount +
                ", m_iMaxCount=" + maxCount +
                ", m_iHeatTime=" + heatTime +
                ", m_iShipMode=" + shipMode +
                ", m_iShipData1=" + shipData1 +
                ", m_iShipData2=" + shipData2 +
                ", m_iShipData3=" + shipData3 +
                ", m_iShipData4=" + shipData4 +
                ", m_iShipData5=" + shipData5 +
                ", m_iShipData6=" + shipData6 +
                ", m_iRow=" + row +
                ", m_iColumn=" + column +
                ", m_iBack=" + back +
                ", m_iBoardType=" + boardType +
                ", m_iKeyNum=" + keyNum +
                ", m_iIndex=" + index +
                ", m_iRemainCount=" + remainCount +
                ", m_iBoardGrp=" + boardGrp +
                ", m_lCmdTime=" + cmdTime +
                ", m_lCmdOverTimeSpan=" + cmdOverTimeSpan +
                ", m_bUseLightCheck=" + useLightCheck +
                ", m_bControl=" + control +
                ", m_bValue=" + valueFlag +
                ", m_strPayMethod='" + payMethod + '\'' +
                ", m_strValue='" + valueText + '\'' +
                ", m_strTradeNo='" + tradeNo + '\'' +
                ", m_strAmount='" + amount + '\'' +
                ", m_iData=" + data +
                ", m_bData=" + Arrays.toString(bData) +
                ", shipSlotInfoList=" + shipSlotInfoList +
                ", m_iValue=" + value +
                ", m_iDatas=" + Arrays.toString(datas) +
                '}';
    }
}
