/*
 * Signs a vending machine in, either by reusing shop, machine, serial-port group and port values
 * saved in Hawk or by posting phone, password and machine code to the login endpoint. onCreate
 * checks the saved values first. If all four are non-empty, it copies them into the Api fields and
 * TcnShareUseData and goes straight to MainActivity without showing the form. Otherwise the form
 * stays up. A good login response then writes the same values to Api, TcnShareUseData and Hawk, so
 * the next start skips the form. The Hawk keys written in onNext must match the keys read in
 * onCreate.
 */
package com.velrero.vendingmachine

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.orhanobut.hawk.Hawk
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.LoginInfo
import com.velrero.vendingmachine.net.Api
import com.velrero.vendingmachine.net.GsonConvertForRx
import com.velrero.vendingmachine.net.HttpUtils
import com.velrero.vendingmachine.utils.ToastUtil
import com.tallanor.springboard.control.TcnShareUseData
import com.tencent.bugly.crashreport.CrashReport

import io.reactivex.FlowableSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers


import org.json.JSONObject
import org.reactivestreams.Subscription

class LoginActivity : AppCompatActivity() {
    /**
     * Each view accessor calls findViewById on every access, so it only works after setContentView
     * has run in onCreate.
     */
    private val iv_express: android.view.View get() = findViewById(R.id.iv_express)
    private val cet_passwd: android.widget.EditText get() = findViewById(R.id.cet_passwd)
    private val btn_login: android.view.View get() = findViewById(R.id.btn_login)
    private val cet_phone: android.widget.EditText get() = findViewById(R.id.cet_phone)
    private val cet_machine: android.widget.EditText get() = findViewById(R.id.cet_machine)
    /**
     * Tracks whether the password is shown in plain text; it starts false to match the masked
     * input type.
     */
    private var isExpress: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flag and the no-title feature are set before super.onCreate and
        // setContentView, because window features must be requested before content is added.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initView()

        // The form is skipped only when shop_id, machine_id, group_id and port are all stored and
        // non-empty; if any one is missing or empty, the login screen stays. machine_code and
        // mobile are optional and fall back to empty strings.
        Hawk.get<String>("shop_id")?.let { shopId ->
            if (shopId.isNotEmpty()) {
                Hawk.get<String>("machine_id")?.let { machineId ->
                    if (machineId.isNotEmpty()) {
                        Hawk.get<String>("group_id")?.let { groupId ->
                            if (groupId.isNotEmpty()) {
                                Hawk.get<String>("port")?.let { port ->
                                    if (port.isNotEmpty()) {
                                        Api.shopId = shopId
                                        Api.machineId = machineId
                                        Api.machineCode = Hawk.get<String>("machine_code") ?: ""
                                        Api.mobile = Hawk.get<String>("mobile") ?: ""

                                        // The saved group and port are handed to the serial board
                                        // settings before MainActivity starts.
                                        val shareData = TcnShareUseData.getInstance()
                                        shareData.setSerPortGroupMapSecond(groupId)
                                        shareData.setBoardSerPortSecond(port)

                                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                        // finish removes this screen so that pressing back from
                                        // MainActivity does not return to it.
                                        finish()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun initView() {
        // toggles whether the password is shown in plain text
        iv_express.setOnClickListener {
            // Each tap flips isExpress, the icon's selected state and the input type together,
            // switching between masked and visible password so the three stay in step.
            if (isExpress) {
                iv_express.isSelected = false
                cet_passwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                isExpress = false
            } else {
                iv_express.isSelected = true
                isExpress = true
                cet_passwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            }
        }

        btn_login.setOnClickListener {
            requestLogin()
        }
    }

    private fun requestLogin() {
        val mobile = cet_phone.text.toString()
        val passwd = cet_passwd.text.toString()
        val code = cet_machine.text.toString()

        // All three fields must be non-empty; otherwise a prompt toast is shown and no request is
        // sent.
        if (mobile.isNotEmpty() && passwd.isNotEmpty() && code.isNotEmpty())
            // LoginRequestConverter turns the raw reply into BaseResponse<LoginInfo>. The request
            // runs on the io scheduler, and the callbacks run on the main thread so they can show
            // toasts and start activities.
            HttpUtils.postWithObserver("client/machine/index/login", JSONObject()
                .put("mobile", mobile)
                .put("passwd", passwd)
                .put("code", code).toString())
                .map(LoginRequestConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : FlowableSubscriber<BaseResponse<LoginInfo>>{
                    override fun onComplete() {
                    }

                    override fun onSubscribe(s: Subscription) {
                        // Requests an unbounded number of items so every emitted response is
                        // delivered.
                        s.request(Long.MAX_VALUE)
                    }

                    override fun onNext(t: BaseResponse<LoginInfo>?) {
                        t?.let {
                            // The response is used only if shop_id, machine_id, sata and port are
                            // all non-empty; any other reply is dropped with no toast, and the
                            // form stays. sata is saved under the group_id key that onCreate
                            // reads.
                            if (!t.data.shop_id.isNullOrEmpty() && !t.data.machine_id.isNullOrEmpty()
                                    &&!t.data.sata.isNullOrEmpty() && !t.data.port.isNullOrEmpty()) {
                                Api.shopId = t.data.shop_id
                                Api.machineId = t.data.machine_id
                                Api.machineCode = t.data.machine_code
                                Api.mobile = t.data.mobile

                                val shareData = TcnShareUseData.getInstance()
                                shareData.setSerPortGroupMapSecond(t.data.sata)
                                shareData.setBoardSerPortSecond(t.data.port)

                                // Storing these values lets the next onCreate skip the form.
                                Hawk.put("shop_id", t.data.shop_id)
                                Hawk.put("group_id", t.data.sata)
                                Hawk.put("port", t.data.port)
                                Hawk.put("machine_id", t.data.machine_id)
                                Hawk.put("machine_code", t.data.machine_code)
                                Hawk.put("mobile", t.data.mobile)
                                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                                finish()
                            }
                        }
                    }

                    override fun onError(t: Throwable?) {
                        t?.printStackTrace()
                        // Errors are printed and reported to Bugly. A ServerErrorException's own
                        // message is shown as is, while any other failure shows a fixed
                        // network-error toast.
                        t?.let { CrashReport.postCatchedException(t) }
                        if (t is GsonConvertForRx.ServerErrorException) {
                            t.message?.let { ToastUtil.show(it) }
                        }
                        else {
                            ToastUtil.show("网络出错，请稍后再试")
                        }
                    }

                })
        else
            ToastUtil.show("请输入")
    }
}
