/*
 * Holder for a command flag and its command, whose toString shows the log id and huodao.
 */
package com.velrero.vendingmachine.model;

/**
 * 远程出货命令：has_command 为 "1" 时 command 是要出货的货道
 */
public class CommandInfo {
    public String has_command;
    public CommandBean command;

    public static class CommandBean {
        public String log_id;
        public String huodao;

        @Override
        public String toString() {
            return "CommandBean{log_id=" + log_id + ", huodao=" + huodao + "}";
        }
    }
}
