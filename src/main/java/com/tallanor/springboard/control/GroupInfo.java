/*
 * Mutable record of one board group: serial port group number, board group number, board type,
 * highest slot number and an ID, each with a plain getter and setter.
 */
package com.tallanor.springboard.control;

/**
 * 板组信息：串口号、板组号、板类型(5 弹簧机 / 6 格子机)、该组的最大货道号
 */
public class GroupInfo {
    private int ID;
    private int serGrpNo;
    private int boardGrpNo;
    private int boardType;
    private int maxSlotNo;

    public int getID() { return ID; }
    public void setID(int ID) { this.ID = ID; }
    public int getSerGrpNo() { return serGrpNo; }
    public void setSerGrpNo(int serGrpNo) { this.serGrpNo = serGrpNo; }
    public int getBoardGrpNo() { return boardGrpNo; }
    public void setBoardGrpNo(int boardGrpNo) { this.boardGrpNo = boardGrpNo; }
    public int getBoardType() { return boardType; }
    public void setBoardType(int boardType) { this.boardType = boardType; }
    public int getMaxSlotNo() { return maxSlotNo; }
    public void setMaxSlotNo(int maxSlotNo) { this.maxSlotNo = maxSlotNo; }

    @Override
    public String toString() {
        // Lists all five fields in declaration order.
        return "GroupInfo{ID=" + ID + ", serGrpNo=" + serGrpNo + ", boardGrpNo=" + boardGrpNo
                + ", boardType=" + boardType + ", maxSlotNo=" + maxSlotNo + "}";
    }
}
