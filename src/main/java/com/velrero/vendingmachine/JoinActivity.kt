/*
 * Shows a full-screen page with an image loaded from a URL passed in the intent, and a back
 * control that closes it. buildIntent puts the URL under the same "url" key that onCreate reads.
 * onCreate also starts a 240-second countdown that shows the seconds left on tvBack and closes the
 * activity when it ends. The countdown's handle is kept in countDownDisposable and released in
 * onDestroy. System bars are hidden at creation, whenever the status bar comes back, and on each
 * focus change.
 */
package com.velrero.vendingmachine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.helper.widget.Layer
import com.velrero.vendingmachine.utils.loadImage
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class JoinActivity : AppCompatActivity() {
    /**
     * Set in onSubscribe and stays null until the countdown has subscribed.
     */
    private var countDownDisposable: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join)
        initCountDown()
        val url = intent.getStringExtra("url")
        // Without a url extra, the image view keeps whatever the layout gives it.
        if (url != null) {
            loadImage(findViewById(R.id.ivImage), url)
        }
        findViewById<Layer>(R.id.layerBottomBack).setOnClickListener { finish() }
        hideNavigation()
        findViewById<TextView>(R.id.tvBack).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            28f
        )
    }

    private fun hideNavigation() {
        window.decorView.apply {
            val uiOption =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            systemUiVisibility = uiOption
            setOnSystemUiVisibilityChangeListener { visibility ->
                Log.e("TAG", "hideNavigation: ")
                // Reapplies the flags only when the fullscreen bit has been cleared, meaning the
                // status bar has reappeared.
                if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) {
                    systemUiVisibility = uiOption

                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        window.decorView.apply {
            systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so that no later tick or onComplete runs against a destroyed activity.
        countDownDisposable?.dispose()
    }

    private fun initCountDown() {
        // interval emits 0, 1, 2… once a second, starting at once. take(241) keeps 0..240, and map
        // turns them into 240 down to 0, so the label shows 240s immediately and 0s after 240
        // seconds, just before onComplete.
        Observable.interval(0, 1, TimeUnit.SECONDS).take(241).map { 240 - it }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onComplete() {
                    finish()
                }

                override fun onSubscribe(d: Disposable) {
                    countDownDisposable = d
                }

                // observeOn puts this on the main thread, so updating the view here is allowed.
                override fun onNext(t: Long) {
                    findViewById<TextView>(R.id.tvBack).text = "返回(${t}s)"
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                }
            })
    }

    companion object {
        fun buildIntent(context: Context, url: String): Intent =
            Intent(context, JoinActivity::class.java).putExtra("url", url)
    }
}
