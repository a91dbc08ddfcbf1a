/*
 * Binds GsonConvertForRx to BaseResponse<LoginInfo> so that LoginActivity's map step yields typed
 * login responses.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.LoginInfo
import com.velrero.vendingmachine.net.GsonConvertForRx

class LoginRequestConverter : GsonConvertForRx<BaseResponse<LoginInfo>>() {
}
