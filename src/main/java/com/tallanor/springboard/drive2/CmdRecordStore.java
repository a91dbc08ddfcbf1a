/*
 * Singleton list of command packets, read by 1-based packet number, with progress given as a whole
 * percentage of the list size.
 */
package com.tallanor.springboard.drive2;

import java.util.ArrayList;
import java.util.List;

/**
 * 分包下发的指令记录：按序号取出每一包的指令(十六进制)与进度
 */
public class CmdRecordStore {
    private static final CmdRecordStore instance = new CmdRecordStore();
    private final List<String> cmds = new ArrayList<>();

    public static CmdRecordStore getInstance() {
        return instance;
    }

    public int getCount() {
        return cmds.size();
    }

    /** 包号从 1 开始 */
    public String getCmd(int index) {
        // Packet numbers outside 1 to count, including 0, give null.
        return (index >= 1 && index <= cmds.size()) ? cmds.get(index - 1) : null;
    }

    public int getProgress(int index) {
        // Integer percentage of index over count: packet 3 of 8 gives 37, and an empty list gives
        // 100.
        return cmds.isEmpty() ? 100 : (index * 100 / cmds.size());
    }
}
