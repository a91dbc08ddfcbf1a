/*
 * Response envelope whose error and message GsonConvertForRx checks before handing back data.
 */
package com.velrero.vendingmachine.model;

/**
 * 接口返回的外层数据：error 为 0 时成功
 */
public class BaseResponse<T> {
    public int error;
    public String message;
    public T data;
}
