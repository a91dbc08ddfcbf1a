/*
 * Mutable event record handed to TcnVendIF listeners; the constructor fills the first five fields
 * and leaves m_lParam5 null.
 */
package com.tallanor.springboard.control;

/**
 * 驱动事件：m_iEventID 见 TcnVendIF，m_lParam1 为货道号(门事件为门状态)，m_lParam4 为状态文字
 */
public class VendEventInfo {
    public int m_iEventID;
    public int m_lParam1;
    public int m_lParam2;
    public Object m_lParam3;
    public String m_lParam4;
    public Object m_lParam5;

    public VendEventInfo(int eventId, int param1, int param2, Object param3, String param4) {
        m_iEventID = eventId;
        m_lParam1 = param1;
        m_lParam2 = param2;
        m_lParam3 = param3;
        m_lParam4 = param4;
    }
}
