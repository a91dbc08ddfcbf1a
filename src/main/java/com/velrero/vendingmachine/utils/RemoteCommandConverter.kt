package com.velrero.vendingmachine.utils

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.CommandInfo
import com.velrero.vendingmachine.net.GsonConvertForRx

/**
 * 远程指令
 */
class RemoteCommandConverter internal constructor() : GsonConvertForRx<BaseResponse<CommandInfo>>()
