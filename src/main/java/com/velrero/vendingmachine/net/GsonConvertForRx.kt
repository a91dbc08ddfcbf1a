/*
 * RxJava function that parses a json string into T and throws ServerErrorException when error is
 * not 0, so the failure travels down the stream as an error.
 */
package com.velrero.vendingmachine.net

import com.google.gson.Gson
import com.velrero.vendingmachine.model.BaseResponse
import io.reactivex.functions.Function
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 把接口返回的 json 解析成子类声明的类型 T；error 不为 0 时抛出 ServerErrorException
 */
abstract class GsonConvertForRx<T : BaseResponse<*>> : Function<String, T> {
    /**
     * Reads T from the subclass's declared superclass, so this must be used through a subclass
     * with a concrete type argument, such as an anonymous object :
     * GsonConvertForRx<BaseResponse<HomeData>>().
     */
    private val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

    override fun apply(json: String): T {
        val response: T = gson.fromJson(json, type)
        // error is an Int, so a response without that field parses as 0 and passes.
        if (response.error != 0) {
            throw ServerErrorException(response.message)
        }
        return response
    }

    /** 服务端返回的错误，message 为服务端的提示 */
    class ServerErrorException(message: String?) : RuntimeException(message)

    private companion object {
        /**
         * One Gson instance is shared by all converters.
         */
        val gson = Gson()
    }
}
