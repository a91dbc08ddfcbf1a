/*
 * Process-wide singleton holding the driver settings as plain fields: serial port names, the group
 * map and board type for each of two ports, drop-sensor checking, failure counts and the payment
 * board type. It is built when the class loads, so getInstance never returns null, but each String
 * field starts null and each int at 0 until its setter runs. TcnVendIF.init reads both board types
 * and both group maps from here, so they must be set before that call.
 */
package com.tallanor.springboard.control;

/**
 * 驱动层设置：串口、板类型、板组映射与出货策略。
 * 应用每次启动(MyApplication)与登录(LoginActivity)时都会重新设置，故只保存在内存中。
 */
public class TcnShareUseData {
    /**
     * Created once at class load; the field is final, so every caller shares this one object.
     */
    private static final TcnShareUseData instance = new TcnShareUseData();

    private String boardSerPortFirst;
    private String boardSerPortSecond;
    private String boardSerPortDgtDsp;
    private String serPortGroupMapFirst;
    private String serPortGroupMapSecond;
    private String boardType;
    private String boardTypeSecond;
    private boolean dropSensorCheck;
    /**
     * Both failure counts start at 0; this class only stores them and applies no limit itself.
     */
    private int shipFailCountLock;
    private int shipContinFailCount;
    private int mdbBoardType;
    /**
     * Starts at 120, that is two minutes, and only a getter is offered.
     */
    private int payTime = 120;

    public static TcnShareUseData getInstance() {
        return instance;
    }

    public String getBoardSerPortFirst() { return boardSerPortFirst; }
    public void setBoardSerPortFirst(String boardSerPortFirst) { this.boardSerPortFirst = boardSerPortFirst; }
    public String getBoardSerPortSecond() { return boardSerPortSecond; }
    public void setBoardSerPortSecond(String boardSerPortSecond) { this.boardSerPortSecond = boardSerPortSecond; }
    public String getBoardSerPortDgtDsp() { return boardSerPortDgtDsp; }
    public String getSerPortGroupMapFirst() { return serPortGroupMapFirst; }
    public void setSerPortGroupMapFirst(String serPortGroupMapFirst) { this.serPortGroupMapFirst = serPortGroupMapFirst; }
    public String getSerPortGroupMapSecond() { return serPortGroupMapSecond; }
    public void setSerPortGroupMapSecond(String serPortGroupMapSecond) { this.serPortGroupMapSecond = serPortGroupMapSecond; }
    public String getBoardType() { return boardType; }
    public void setBoardType(String boardType) { this.boardType = boardType; }
    public String getBoardTypeSecond() { return boardTypeSecond; }
    public void setBoardTypeSecond(String boardTypeSecond) { this.boardTypeSecond = boardTypeSecond; }
    public boolean isDropSensorCheck() { return dropSensorCheck; }
    public void setDropSensorCheck(boolean dropSensorCheck) { this.dropSensorCheck = dropSensorCheck; }
    public int getShipFailCountLock() { return shipFailCountLock; }
    public void setShipFailCountLock(int shipFailCountLock) { this.shipFailCountLock = shipFailCountLock; }
    public int getShipContinFailCount() { return shipContinFailCount; }
    public void setShipContinFailCount(int shipContinFailCount) { this.shipContinFailCount = shipContinFailCount; }
    /** 256 为5寸屏支付板；本机没有 */
    public int getMdbBoardType() { return mdbBoardType; }
    public void setMdbBoardType(int mdbBoardType) { this.mdbBoardType = mdbBoardType; }
    /** 支付等待时间(秒) */
    public int getPayTime() { return payTime; }
}
