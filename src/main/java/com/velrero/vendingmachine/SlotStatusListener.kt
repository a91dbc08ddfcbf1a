/*
 * Stores each slot's reported status. While reports are 正常, it moves on to the next slot with no
 * entry yet. Once all slots have one, or any report is not 正常, it uploads the set and clears it.
 */
package com.velrero.vendingmachine

class SlotStatusListener internal constructor(val activity: MainActivity) : Function2<Int, String, Unit> {
    override fun invoke(slotIndex: Int, status: String) {
        activity.slotStatus[slotIndex.toString()] = status

        if ("正常" == status) {
            // With mSlotList ["1","2","3"] and slot 1 just reported, the first slot without an
            // entry is "2", so checkNextSlot("2") is posted after checkSlotDuration.
            val slotNum = activity.mSlotList.firstOrNull { !activity.slotStatus.containsKey(it) }
            if (slotNum == null) {
                activity.updateSlotStatus()
                activity.slotStatus.clear()
            } else {
                activity.mHandler.postDelayed({ activity.checkNextSlot(slotNum) }, activity.checkSlotDuration)
            }
        } else {
            // Any other status ends the round early, so only the statuses gathered so far are
            // uploaded.
            activity.updateSlotStatus()
            activity.slotStatus.clear()
        }
    }
}
