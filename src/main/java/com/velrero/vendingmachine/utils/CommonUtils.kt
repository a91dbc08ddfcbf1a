/*
 * Small helpers for md5 text, lenient number parsing, dp conversion, money formatting and Glide
 * image loading, several with extension forms.
 */
package com.velrero.vendingmachine.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import java.security.MessageDigest

/** 小写十六进制的 md5 */
fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** 不是数字时为 0 */
fun String?.toIntValue(): Int = this?.trim()?.toDoubleOrNull()?.toInt() ?: 0

/** 不是数字时为 0 */
fun String?.toDoubleValue(): Double = this?.trim()?.toDoubleOrNull() ?: 0.0

/**
 * Multiplies by the screen density, so 10 dp at density 2.0 gives 20.0 px.
 */
fun dp2px(dp: Int, context: Context): Float = dp * context.resources.displayMetrics.density

/**
 * The top-level and extension versions would compile to the same static method, so each extension
 * gets its own JVM name.
 */
@JvmName("dp2pxOf")
fun Int.dp2px(context: Context): Float = dp2px(this, context)

/** 金额，如 ¥12.50 */
fun moneyFormat(money: Double): String = NumberFormatUtils.getInstance().format(money)

fun moneyFormat(money: String?): String = moneyFormat(money.toDoubleValue())

@JvmName("moneyFormatOf")
fun Double.moneyFormat(): String = moneyFormat(this)

@JvmName("moneyFormatOf")
fun String?.moneyFormat(): String = moneyFormat(this)

fun loadImage(imageView: ImageView, url: String?) {
    Glide.with(imageView).load(url).into(imageView)
}

@JvmName("loadImageOf")
fun ImageView.loadImage(url: String?) = loadImage(this, url)

fun ImageView.loadRoundImage(url: String?) {
    // RoundedCorners takes its radius in pixels, so corners stay 10 px at any density.
    Glide.with(this).load(url).apply(RequestOptions.bitmapTransform(RoundedCorners(10))).into(this)
}
