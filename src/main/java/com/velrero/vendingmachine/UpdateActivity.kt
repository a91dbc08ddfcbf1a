/*
 * Shows a password keypad that gates a software update check and closes itself after a 240-second
 * countdown. Keypad taps edit the password text, and the take button posts it with the shop and
 * machine ids. Any non-null reply stops the countdown, sets Api.canExit and asks the server for
 * version info. If the server's version code is above the installed one, a dialog offers to
 * download the package to external storage behind a progress bar and then hand it to the system
 * installer. countDownDisposable and requestSubscription hold the running timer and the latest
 * request so onDestroy can stop them.
 */
package com.velrero.vendingmachine

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.helper.widget.Layer
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider

import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.FileCallback
import com.lzy.okgo.model.Progress
import com.lzy.okgo.model.Response
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.LoginInfo
import com.velrero.vendingmachine.model.UpdateInfo
import com.velrero.vendingmachine.net.Api
import com.velrero.vendingmachine.net.GsonConvertForRx
import com.velrero.vendingmachine.net.HttpUtils
import com.velrero.vendingmachine.utils.ToastUtil
import com.velrero.vendingmachine.utils.toDoubleValue
import com.tencent.bugly.crashreport.CrashReport

import io.reactivex.FlowableSubscriber
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.TimeUnit

import org.json.JSONObject
import org.reactivestreams.Subscription

class UpdateActivity : AppCompatActivity() {

    /**
     * Handle of the countdown started in initCountDown. Disposing it, after a verified password or
     * in onDestroy, stops the timer before onComplete can call finish.
     */
    private var countDownDisposable: Disposable? = null
    /**
     * Holds the subscription of whichever request started last. checkUpdateInfo overwrites the one
     * stored by checkPassword, so onDestroy cancels only the most recent request.
     */
    private var requestSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flag and the no-title feature are set before super.onCreate and
        // setContentView, because window features must be requested before any content is added.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)

        hideNavigation()

        findViewById<TextView>(R.id.tvTake).setOnClickListener {
            checkPassword()
        }

        findViewById<Layer>(R.id.layerBack).setOnClickListener {
            finish()
        }

        // One listener serves every keypad child. Delete drops the last character and does nothing
        // on empty text, reset clears the field, and flow clicks are ignored. Any other view is
        // cast to TextView and its text appended, so "12" plus key "3" gives "123".
        val listener = View.OnClickListener {
            when (it.id) {
                R.id.tv_delete -> {
                    var result = findViewById<TextView>(R.id.etPassword).text.toString()
                    if (result.isNotEmpty()) {
                        result = result.substring(0, result.length - 1)
                    }
                    findViewById<TextView>(R.id.etPassword).text = result
                }
                R.id.flow -> {
                }
                R.id.tv_reset -> {
                    findViewById<TextView>(R.id.etPassword).text = ""
                }
                else -> {
                    findViewById<TextView>(R.id.etPassword).text =
                        findViewById<TextView>(R.id.etPassword).text.toString() + (it as TextView).text.toString()
                }
            }
        }

        // Only children with a positive id are wired. Flow helpers get no listener because the
        // else branch would cast them to TextView. Text sizes are in raw pixels, so they don't
        // scale with density or the user's font setting.
        val keyBoard = findViewById<ConstraintLayout>(R.id.keyBoard)
        val keys = keyBoard.childCount
        for (i in 0 until keys) {
            val view = keyBoard.getChildAt(i)
            if (view.id > 0) {
                if (view !is Flow) {
                    view.setOnClickListener(listener)
                }

                if (view is TextView) {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42f)
                }
            }
        }

        initCountDown()

        findViewById<TextView>(R.id.tvBack).setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
        findViewById<TextView>(R.id.tvTakeText).setTextSize(TypedValue.COMPLEX_UNIT_PX, 56f)
        findViewById<TextView>(R.id.etPassword).setTextSize(TypedValue.COMPLEX_UNIT_PX, 56f)
        findViewById<TextView>(R.id.tv_tag_1).setTextSize(TypedValue.COMPLEX_UNIT_PX, 73f)
    }

    /**
     * interval emits 0, 1, 2 and so on every second, starting at once. take(241) with map 240 - it
     * yields 240 down to 0, so the label runs from "240s" to "0s" before onComplete finishes the
     * activity. Ticks arrive on the main thread, so the label can be set directly.
     */
    private fun initCountDown() {
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(240 + 1)
            .map { 240 - it }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    countDownDisposable = d
                }

                override fun onNext(t: Long) {
                    findViewById<TextView>(R.id.tvBack).text = "返回(${t}s)"
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }

                override fun onComplete() {
                    finish()
                }
            })
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. The listener reapplies the
     * flags whenever the reported visibility lacks the fullscreen bit, for example after a swipe
     * reveals the bars.
     */
    private fun hideNavigation() {
        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions

        decorView.setOnSystemUiVisibilityChangeListener { i ->
            //全屏标志被清除时，重新隐藏系统栏。
            Log.e("TAG", "hideNavigation: ")
            if (i and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                decorView.systemUiVisibility = uiOptions
            }
        }
    }

    /**
     * On every focus change, copies tvTakeText's current pixel size to the password field so the
     * two always match.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        findViewById<TextView>(R.id.etPassword).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            findViewById<TextView>(R.id.tvTakeText).textSize
        )
    }

    /**
     * Stops the countdown and cancels the latest request so that neither calls back into the
     * destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownDisposable?.dispose()
        requestSubscription?.cancel()
    }

    /**
     * An empty password only shows a toast and sends nothing. Otherwise the JSON body carries
     * shop_id, machine_id and passwd, and GsonConvertForRx maps the reply to
     * BaseResponse<LoginInfo>.
     */
    private fun checkPassword() {
        val password = findViewById<TextView>(R.id.etPassword).text.toString()
        if (password.isEmpty()) {
            ToastUtil.show(R.string.请输入密码)
            return
        }
        HttpUtils.postWithObserver(
            "client/machine/index/check_update",
            JSONObject()
                .put("shop_id", Api.shopId)
                .put("machine_id", Api.machineId)
                .put("passwd", password)
                .toString()
        )
            .map(object : GsonConvertForRx<BaseResponse<LoginInfo>>() {})
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<LoginInfo>> {
                // Requests Long.MAX_VALUE so the reply is delivered without any further demand
                // calls.
                override fun onSubscribe(s: Subscription) {
                    requestSubscription = s
                    s.request(Long.MAX_VALUE)
                }

                // Any non-null reply counts as verified: exit is allowed, the version check
                // starts, and the countdown is disposed so the activity stays open. The back label
                // then loses its seconds.
                override fun onNext(t: BaseResponse<LoginInfo>?) {
                    if (t != null) {
                        Api.canExit = true
                        ToastUtil.show("验证成功")
                        checkUpdateInfo()
                        countDownDisposable?.dispose()
                        findViewById<TextView>(R.id.tvBack).text = "返回"
                    }
                }

                // Every error is printed and reported to the crash reporter. A
                // ServerErrorException shows its own message, and any other failure shows a
                // generic network-error toast.
                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    t?.let { CrashReport.postCatchedException(it) }
                    if (t is GsonConvertForRx.ServerErrorException) {
                        t.message?.let { message -> ToastUtil.show(message) }
                    } else {
                        ToastUtil.show("网络出错，请稍后再试")
                    }
                }

                override fun onComplete() {
                }
            })
    }

    /**
     * Requests the latest version for this machine and shop. A reply whose data is null shows
     * nothing at all, and errors are handled the same way as in checkPassword.
     */
    private fun checkUpdateInfo() {
        HttpUtils.postWithObserver(
            "client/machine/index/version",
            JSONObject()
                .put("machine_id", Api.machineId)
                .put("shop_id", Api.shopId)
                .toString()
        )
            .map(object : GsonConvertForRx<BaseResponse<UpdateInfo>>() {})
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : FlowableSubscriber<BaseResponse<UpdateInfo>> {
                override fun onSubscribe(s: Subscription) {
                    requestSubscription = s
                    s.request(Long.MAX_VALUE)
                }

                override fun onNext(t: BaseResponse<UpdateInfo>?) {
                    if (t != null) {
                        t.data?.let { info ->
                            showUpdateInfo(info)
                        }
                    }
                }

                override fun onError(t: Throwable?) {
                    t?.printStackTrace()
                    t?.let { CrashReport.postCatchedException(it) }
                    if (t is GsonConvertForRx.ServerErrorException) {
                        t.message?.let { message -> ToastUtil.show(message) }
                    } else {
                        ToastUtil.show("网络出错，请稍后再试")
                    }
                }

                override fun onComplete() {
                }
            })
    }

    private fun showUpdateInfo(updateInfo: UpdateInfo) {
        var needUpdate = false
        try {
            val info = packageManager.getPackageInfo(packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                info.versionCode.toLong()
            }

            if (versionCode < updateInfo.version_code.toDoubleValue()) {
                needUpdate = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (!needUpdate) {
            ToastUtil.show("当前已经是最新版本！")
        } else {
            // The dialog shows version_name and intro. The positive button starts the download
            // from download_url, and the negative button only dismisses.
            AlertDialog.Builder(this)
                .setTitle(R.string.温馨提示)
                .setMessage("有新的版本：${updateInfo.version_name}\n${updateInfo.intro}")
                .setNegativeButton(R.string.暂不升级) { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.立即升级) { dialog, _ ->
                    downloadApk(updateInfo.download_url)
                    dialog.dismiss()
                }
                .show()
        }
    }

    private fun downloadApk(url: String) {
        // Below API 23, storage permission is granted at install time, so only newer systems check
        // at runtime. When the permission is missing, it is requested and a toast asks for it, and
        // nothing is downloaded on this tap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // If external storage isn't mounted, nothing happens and no message appears.
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                // 首先下载apk
                val progressDialog = ProgressDialog(this)
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                progressDialog.setCancelable(false)
                progressDialog.setMessage("正在下载更新")
                progressDialog.setCanceledOnTouchOutside(false)
                progressDialog.max = 100
                progressDialog.show()
                // The file is saved as update.apk in the external storage root. The progress
                // fraction is scaled to the dialog's 0 to 100 range, so 0.375 shows 37. onSuccess
                // dismisses the dialog and installs, and onFinish also dismisses it, which covers
                // downloads that end without onSuccess.
                OkGo.get<File>(url).execute(object :
                    FileCallback(Environment.getExternalStorageDirectory().absolutePath, "update.apk") {
                    override fun onSuccess(response: Response<File>?) {
                        progressDialog.dismiss()
                        response?.body()?.let { installApk(this@UpdateActivity,it) }
                    }

                    override fun downloadProgress(progress: Progress) {
                        super.downloadProgress(progress)
                        progressDialog.progress = (progress.fraction * 100).toInt()
                    }
                    override fun onFinish() {
                        super.onFinish()
                        progressDialog.dismiss()
                    }
                })
            }
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
            ToastUtil.show("请允许存储权限后再升级")
        }
    }

    fun installApk(context: Context, file: File) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            //参数2 共享的authorities
            val uri: Uri =
                FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    file
                )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(
                uri,
                "application/vnd.android.package-archive"
            )
        } else {
            intent.setDataAndType(
                Uri.fromFile(file),
                "application/vnd.android.package-archive"
            )
        }
        context.startActivity(intent)
    }
}
