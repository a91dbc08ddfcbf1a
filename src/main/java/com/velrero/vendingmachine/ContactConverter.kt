/*
 * Fixes GsonConvertForRx's type parameter to BaseResponse<ContactInfo>; the class adds no members
 * of its own.
 */
package com.velrero.vendingmachine

import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.ContactInfo
import com.velrero.vendingmachine.net.GsonConvertForRx

class ContactConverter : GsonConvertForRx<BaseResponse<ContactInfo>>()
