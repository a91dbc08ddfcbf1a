/*
 * Holder for the is_end flag and the next log entry, whose toString shows its log id and huodao.
 */
package com.velrero.vendingmachine.model;

/**
 * 申领出货：is_end "1" 全部完成，"2" 失败，其它时 log 为下一个要出货的记录
 */
public class LogData {
    public String is_end;
    public LogBean log;

    public static class LogBean {
        public String log_id;
        public String huodao;

        @Override
        public String toString() {
            return "LogBean{log_id=" + log_id + ", huodao=" + huodao + "}";
        }
    }
}
