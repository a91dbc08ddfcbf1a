/*
 * Builds and queries an ordered list of board groups for up to four serial groups. initGroups
 * clears the list, then for each serial group in turn reads a board type (5 or 6, matched against
 * BoardConfig.BOARD_TYPES) and a "|"-separated list of board digits, appending one GroupInfo per
 * digit with a running ID and a max slot number. Each new serial group reads the last ID and last
 * max slot from the list, so slot numbers keep rising across serial groups; the order of appends
 * is therefore the order of slot ranges. The other methods only read this shared list to map slot
 * numbers, IDs, board types and "next group" steps back to a GroupInfo.
 */
package com.tallanor.springboard.drive;

import android.util.Log;

import com.tallanor.springboard.BoardConfig;
import com.tallanor.springboard.ByteUtils;
import com.tallanor.springboard.control.GroupInfo;
import com.tallanor.springboard.control.TcnVendIF;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 板组管理类，用于管理驱动板分组信息
 */
public class GroupManager {
    private static final String[] DIGITS = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    private static final String[] NON_ZERO_DIGITS = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    /**
     * Lazily created by getInstance; the synchronized accessor keeps two threads from creating
     * separate managers.
     */
    private static GroupManager instance = null;
    /**
     * Shared list in append order; its last element supplies the ID and slot offset for the next
     * serial group.
     */
    private volatile List<GroupInfo> groupInfos = new ArrayList<>();

    /**
     * Every caller gets the same manager and therefore the same group list.
     */
    public static synchronized GroupManager getInstance() {
        if (instance == null) {
            instance = new GroupManager();
        }
        return instance;
    }

    /**
     * Parameters pair up by position: boardN selects the type for serial group N and groupIdsN
     * lists its board digits. A board string matching neither type adds nothing for that serial
     * group.
     */
    public void initGroups(
            String board1, String board2, String board3, String board4,
            String groupIds1, String groupIds2, String groupIds3, String groupIds4
    ) {
        // Clearing first means earlier addGroup results are discarded as well.
        groupInfos.clear();
        //type 5
        if (BoardConfig.BOARD_TYPES[1].equals(board1)) {
            // IDs in serial group 1 start at 0, and the offset is 0, so digit d gets max slot
            // 100*(d+1) for type 5. Example: "0|1" gives max slots 100 and 200.
            List<Integer> digits = this.parseGroupNumbers(groupIds1);
            for (int i = 0; i < digits.size(); i++) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setID(i);
                groupInfo.setSerGrpNo(1);
                groupInfo.setBoardGrpNo(digits.get(i));
                groupInfo.setBoardType(5);
                // Type 6 uses 100*d instead, so "0" gives 0, because computeSlotBase subtracts 100
                // for type 6.
                groupInfo.setMaxSlotNo(computeSlotBase(5, digits.get(i), 0));
                groupInfos.add(groupInfo);
            }
        }
        //type 6
        else if (BoardConfig.BOARD_TYPES[2].equals(board1)) {
            List<Integer> digits = this.parseGroupNumbers(groupIds1);
            for (int i = 0; i < digits.size(); i++) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setID(i);
                groupInfo.setSerGrpNo(1);
                groupInfo.setBoardGrpNo(digits.get(i));
                groupInfo.setBoardType(6);
                groupInfo.setMaxSlotNo(computeSlotBase(6, digits.get(i), 0));
                groupInfos.add(groupInfo);
            }
        }

        // ID and slot offset are read once per serial group, so every digit in one serial group
        // gets the same offset.
        int mGroupID = this.getLastGroupId();
        int mMaxSlot = this.getLastGroupMaxSlot();
        //type 5
        if (BoardConfig.BOARD_TYPES[1].equals(board2)) {
            List<Integer> digits = this.parseGroupNumbers(groupIds2);
            for (int i = 0; i < digits.size(); i++) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setID(mGroupID + 1 + i);
                groupInfo.setSerGrpNo(2);
                groupInfo.setBoardGrpNo(digits.get(i));
                groupInfo.setBoardType(5);
                // Example: with a previous max of 200, type 5 digits "0|1" give 300 and 400; type
                // 6 digit "0" would give 0 + 200 = 200.
                groupInfo.setMaxSlotNo(computeSlotBase(5, digits.get(i), mMaxSlot));
                groupInfos.add(groupInfo);
            }
        }
        //type 6
        else if (BoardConfig.BOARD_TYPES[2].equals(board2)) {
            List<Integer> digits = this.parseGroupNumbers(groupIds2);
            for (int i = 0; i < digits.size(); i++) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setID(mGroupID + 1 + i);
                groupInfo.setSerGrpNo(2);
                groupInfo.setBoardGrpNo(digits.get(i));
                groupInfo.setBoardType(6);
                groupInfo.setMaxSlotNo(computeSlotBase(6, digits.get(i), mMaxSlot));
                groupInfos.add(groupInfo);
            }
        }

        mGroupID = this.getLastGroupId();
        mMaxSlot = this.getLastGroupMaxSlot();
        //type 5
        if (BoardConfig.BOARD_TYPES[1].equals(board3)) {
            List<Integer> digits = this.parseGroupNumbers(groupIds3);
            for (int i = 0; i < digits.size(); i++) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setID(mGroupID + 1 + i);
                groupInfo.setSerGrpNo(3);
                groupInfo.setBoardGrpNo(digits.get(i));
                groupInfo.setBoardType(5);
                groupInfo.setMaxSlotNo(computeSlotBase(5, digits.get(i), mMaxSlot));
                groupInfos.add(groupInfo);
            }
        }
        //type 6
        else if (BoardConfig.BOARD_TYPES[2].equals(board3)) {
            List<Integer> digits = this.parseGroupNumbers(groupIds3);
            for (int i = 0; i < digits.size(); i++) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setID(mGroupID + 1 + i);
                groupInfo.setSerGrpNo(3);
                groupInfo.setBoardGrpNo(digits.get(i));
                groupInfo.setBoardType(6);
                groupInfo.setMaxSlotNo(computeSlotBase(6, digits.get(i), mMaxSlot));
                groupInfos.add(groupInfo);
            }
        }

        mGroupID = this.getLastGroupId();
        mMaxSlot = this.getLastGroupMaxSlot();
        //type 5
        if (BoardConfig.BOARD_TYPES[1].equals(board4)) {
            List<Integer> digits = this.parseGroupNumbers(groupIds4);
            for (int i = 0; i < digits.size(); i++) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setID(mGroupID + 1 + i);
                groupInfo.setSerGrpNo(4);
                groupInfo.setBoardGrpNo(digits.get(i));
                groupInfo.setBoardType(5);
                groupInfo.setMaxSlotNo(computeSlotBase(5, digits.get(i), mMaxSlot));
                groupInfos.add(groupInfo);
            }
        }
        //type 6
        else if (BoardConfig.BOARD_TYPES[2].equals(board4)) {
            List<Integer> digits = this.parseGroupNumbers(groupIds4);
            for (int i = 0; i < digits.size(); i++) {
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setID(mGroupID + 1 + i);
                groupInfo.setSerGrpNo(4);
                groupInfo.setBoardGrpNo(digits.get(i));
                groupInfo.setBoardType(6);
                groupInfo.setMaxSlotNo(computeSlotBase(6, digits.get(i), mMaxSlot));
                groupInfos.add(groupInfo);
            }
        }
    }

    /**
     * Appends one serial group after whatever is already in the list, using the same ID and offset
     * rules as initGroups. On an empty list IDs start at 1, because getLastGroupId returns 0.
     */
    public void addGroup(int serGrpNo, int type, List<Integer> digits) {
        int mGroupID = this.getLastGroupId();
        int mMaxSlot = this.getLastGroupMaxSlot();
        for (int i = 0; i < digits.size(); i++) {
            GroupInfo groupInfo = new GroupInfo();
            groupInfo.setID(mGroupID + 1 + i);
            groupInfo.setSerGrpNo(serGrpNo);
            groupInfo.setBoardGrpNo(digits.get(i));
            groupInfo.setBoardType(type);
            groupInfo.setMaxSlotNo(computeSlotBase(type, digits.get(i), mMaxSlot));
            groupInfos.add(groupInfo);
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by callers change the manager's state.
     */
    public List<GroupInfo> getGroupInfos() {
        return groupInfos;
    }

    /**
     * Builds a new list of type 5 groups in their stored order.
     */
    public List<GroupInfo> getType5Groups() {
        List<GroupInfo> list = new ArrayList<>();
        for (GroupInfo gi : groupInfos) {
            if (gi.getBoardType() == 5) {
                list.add(gi);
            }
        }
        return list;
    }

    public List<GroupInfo> getType6Groups() {
        List<GroupInfo> list = new ArrayList<GroupInfo>();
        for (GroupInfo gi : groupInfos) {
            if (gi.getBoardType() == 6) {
                list.add(gi);
            }
        }
        return list;
    }

    /**
     * Logs every ID it passes while scanning; returns the first match or null.
     */
    public GroupInfo findGroupById(int groupId) {
        GroupInfo tem = null;
        for (GroupInfo gi : groupInfos) {
            Log.e("print", "info = " + gi.getID());
            if (gi.getID() == groupId) {
                tem = gi;
                break;
            }
        }
        return tem;
    }

    /**
     * Returns the first group in list order whose range holds the slot, or null.
     */
    public GroupInfo findGroupBySlot(int slotNo) {
        GroupInfo mGroupInfo = null;
        for (GroupInfo info : groupInfos) {
            TcnVendIF.getInstance().LoggerDebug("print", " info === " + info.toString());
            // A group matches slots from max-99 through max-1. Example: with max 200, slots
            // 101–199 match; slot 200 matches only a later group whose max is between 201 and 299.
            if (slotNo < info.getMaxSlotNo()) {
                if ((info.getMaxSlotNo() - slotNo) < 100) {
                    mGroupInfo = info;
                    break;
                }
            }

        }
        if (mGroupInfo != null) {
            TcnVendIF.getInstance().LoggerDebug(GroupManager.class.getSimpleName(), " mGroupInfo === " + mGroupInfo.toString());
        } else {
            TcnVendIF.getInstance().LoggerDebug(GroupManager.class.getSimpleName(), " mGroupInfo === is null");
        }
        return mGroupInfo;
    }

    /**
     * Keeps the last two decimal digits, for example 215 gives 15 and 200 gives 0; values under
     * 100 pass through.
     */
    public int normalizeSlotNo(int slotNo) {
        if (slotNo < 100) {
            return slotNo;
        } else {
            return slotNo % 100;
        }
    }

    /**
     * First slot of the first group of this type, computed as max - 99, or -1 when no group has
     * that type.
     */
    public int getFirstSlotByBoardType(int boardType) {
        int slotNo = -1;
        GroupInfo mGroupInfo = null;
        for (GroupInfo info : groupInfos) {
            if (info.getBoardType() == boardType) {
                mGroupInfo = info;
                break;
            }
        }
        if (mGroupInfo != null) {
            slotNo = mGroupInfo.getMaxSlotNo() - 100 + 1;
        }
        return slotNo;
    }

    /**
     * Example: a group with max 200 starts at 101; a null group gives -1.
     */
    public int getFirstSlotNo(GroupInfo groupInfo) {
        if (groupInfo == null) {
            return -1;
        } else {
            return groupInfo.getMaxSlotNo() - 100 + 1;
        }

    }


    /**
     * First group of the given type in list order, or null.
     */
    public GroupInfo findGroupByBoardType(int boardType) {
        for (GroupInfo info : groupInfos) {
            if (info.getBoardType() == boardType) {
                return info;
            }
        }
        return null;
    }

    /**
     * Null on an empty list instead of throwing.
     */
    public GroupInfo getFirstGroup() {
        if (groupInfos.size() < 1) {
            return null;
        }
        return groupInfos.get(0);
    }

    /**
     * Looks up the first group in this serial group whose board digit equals lastGroupNo, then
     * returns the element after it in the list. That element may belong to the next serial group,
     * and null is returned if there is no match or no later element.
     */
    public GroupInfo findNextGroup(int serGrpNo, byte lastGroupNo) {
        int index = -1;
        for (GroupInfo gi : groupInfos) {
            // digitValue maps bytes 0–9 to themselves and anything else to -1, and parsed digits
            // are never negative, so other bytes never match.
            if (gi.getSerGrpNo() == serGrpNo && gi.getBoardGrpNo() == digitValue(lastGroupNo)) {
                index = groupInfos.indexOf(gi);
                break;
            }
        }
        if (index < 0) {
            return null;
        }
        return groupInfos.size() > (index + 1) ? groupInfos.get(index + 1) : null;
    }

    /**
     * Same search as findNextGroup, except that a failed match falls back to the first group.
     */
    public GroupInfo findNextGroupOrFirst(int serGrpNo, byte lastGroupNo) {
        int index = -1;
        for (GroupInfo gi : groupInfos) {
            if (gi.getSerGrpNo() == serGrpNo && gi.getBoardGrpNo() == digitValue(lastGroupNo)) {
                index = groupInfos.indexOf(gi);
                break;
            }
        }
        if (index < 0) {
            // The fallback applies only when nothing matched; a match on the last element still
            // returns null.
            return groupInfos.size() > 0 ? groupInfos.get(0) : null;
        }
        return groupInfos.size() > (index + 1) ? groupInfos.get(index + 1) : null;
    }

    /**
     * 0 on an empty list, which is the base both initGroups and addGroup build IDs on.
     */
    private int getLastGroupId() {
        if (groupInfos.size() < 1) {
            return 0;
        }
        GroupInfo gi = groupInfos.get(groupInfos.size() - 1);
        return gi != null ? gi.getID() : 0;
    }

    /**
     * 0 on an empty list, which makes computeSlotBase add no offset.
     */
    private int getLastGroupMaxSlot() {
        if (groupInfos.size() < 1) {
            return 0;
        }
        GroupInfo gi = groupInfos.get(groupInfos.size() - 1);
        return gi != null ? gi.getMaxSlotNo() : 0;
    }

    /**
     * Returns an empty list for null; pieces that are not all digits are dropped silently.
     */
    private List<Integer> parseGroupNumbers(String groups) {
        List<Integer> list = new ArrayList<>();
        if (groups == null) {
            return list;
        }
        List<Integer> temList = new ArrayList<>();
        // Example: "0|x|2" gives [0, 2]; without a "|" the whole string must be digits to yield
        // one entry.
        if (groups.contains("|")) {
            String[] arr = groups.split("\\|");
            for (String s : arr) {
                if (ByteUtils.isDigits(s)) {
                    temList.add(Integer.valueOf(s));
                }
            }
        } else {
            if (ByteUtils.isDigits(groups)) {
                temList.add(Integer.valueOf(groups));
            }
        }
        return temList;
    }

    /**
     * True if any group carries serial group 2; hasSerGroup3 and hasSerGroup4 follow the same
     * pattern.
     */
    public boolean hasSerGroup2() {
        for (GroupInfo gi : groupInfos) {
            if (gi.getSerGrpNo() == 2) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSerGroup3() {
        for (GroupInfo gi : groupInfos) {
            if (gi.getSerGrpNo() == 3) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSerGroup4() {
        for (GroupInfo gi : groupInfos) {
            if (gi.getSerGrpNo() == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Board type of the first group in serial group 1, or -1 if there is none; the next three
     * methods do the same for groups 2–4.
     */
    public int getSerGroup1BoardType() {
        for (GroupInfo gi : groupInfos) {
            if (gi.getSerGrpNo() == 1) {
                return gi.getBoardType();
            }
        }
        return -1;
    }

    public int getSerGroup2BoardType() {
        for (GroupInfo gi : groupInfos) {
            if (gi.getSerGrpNo() == 2) {
                return gi.getBoardType();
            }
        }
        return -1;
    }

    public int getSerGroup3BoardType() {
        for (GroupInfo gi : groupInfos) {
            if (gi.getSerGrpNo() == 3) {
                return gi.getBoardType();
            }
        }
        return -1;
    }

    public int getSerGroup4BoardType() {
        for (GroupInfo gi : groupInfos) {
            if (gi.getSerGrpNo() == 4) {
                return gi.getBoardType();
            }
        }
        return -1;
    }

    /**
     * True when at least one group has this board type; the type 5 and type 6 variants below
     * delegate here.
     */
    public boolean hasBoardType(int type) {
        for (GroupInfo gi : groupInfos) {
            if (gi.getBoardType() == type) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBoardType5() {
        return hasBoardType(5);
    }

    public boolean hasBoardType6() {
        return hasBoardType(6);
    }

    /**
     * Maps bytes 0–9 to the same int value and any other byte to -1.
     */
    private int digitValue(byte digit) {
        int value = -1;
        if (digit == 0) {
            value = 0;
        } else if (digit == 1) {
            value = 1;
        } else if (digit == 2) {
            value = 2;
        } else if (digit == 3) {
            value = 3;
        } else if (digit == 4) {
            value = 4;
        } else if (digit == 5) {
            value = 5;
        } else if (digit == 6) {
            value = 6;
        } else if (digit == 7) {
            value = 7;
        } else if (digit == 8) {
            value = 8;
        } else if (digit == 9) {
            value = 9;
        }
        return value;
    }

    /**
     * Digit d in 0–9 gives base 100*(d+1); any other digit, including multi-digit values such as
     * 12, gives base 0.
     */
    private int computeSlotBase(int boardType, int digit, int maxSlot) {
        int base = 0;
        if (0 == digit) {
            base = 100;
        } else if (1 == digit) {
            base = 200;
        } else if (2 == digit) {
            base = 300;
        } else if (3 == digit) {
            base = 400;
        } else if (4 == digit) {
            base = 500;
        } else if (5 == digit) {
            base = 600;
        } else if (6 == digit) {
            base = 700;
        } else if (7 == digit) {
            base = 800;
        } else if (8 == digit) {
            base = 900;
        } else if (9 == digit) {
            base = 1000;
        }
        //板子类型为6时,基数减100
        if (boardType == 6) {
            // The base != 0 check keeps an out-of-range digit at 0 instead of going negative.
            if (base != 0) {
                base -= 100;
            }
        }
        // A positive maxSlot is added as the offset of earlier serial groups. Example: type 6,
        // digit 2, offset 400 gives 300 - 100 + 400 = 600.
        return maxSlot > 0 ? base + maxSlot : base;
    }

    /**
     * Inverse of digitValue: ints 0–9 become the same byte value and anything else becomes -1.
     */
    public byte intToByteDigit(int i) {
        byte val = -1;
        if (i == 0) {
            val = 0;
        } else if (i == 1) {
            val = 1;
        } else if (i == 2) {
            val = 2;
        } else if (i == 3) {
            val = 3;
        } else if (i == 4) {
            val = 4;
        } else if (i == 5) {
            val = 5;
        } else if (i == 6) {
            val = 6;
        } else if (i == 7) {
            val = 7;
        } else if (i == 8) {
            val = 8;
        } else if (i == 9) {
            val = 9;
        }
        return val;
    }
}
