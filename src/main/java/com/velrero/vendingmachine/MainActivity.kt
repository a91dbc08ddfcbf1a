/*
 * Runs the machine's main screen: it starts the vend service, reports machine and slot state to
 * the server, and keeps a folder of background audio in step with a server list while playing it
 * in a loop. Timed work goes through mHandler; onResume schedules it, and onPause and onDestroy
 * clear it, so each resume starts the timers over. Audio moves from requestVideoList through
 * getDownloadVideoUrl and downloadUrl to downloadListener, which renames each finished download
 * into the video folder where startLooper and playNext look for files. The video folder, the
 * playback index and the shouldNotification flag are shared between the download path and the
 * player. A bottom sheet shows the cart and passes cart changes on to the market fragment.
 */
package com.velrero.vendingmachine

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.flipboard.bottomsheet.BottomSheetLayout
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Progress
import com.lzy.okserver.OkDownload
import com.lzy.okserver.download.DownloadListener
import com.velrero.vendingmachine.adapter.ShopCarListAdapter
import com.velrero.vendingmachine.fragment.SuperMarketFragment
import com.velrero.vendingmachine.model.BaseResponse
import com.velrero.vendingmachine.model.MusicInfo
import com.velrero.vendingmachine.model.OrderingPersonBean
import com.velrero.vendingmachine.net.Api
import com.velrero.vendingmachine.net.HttpUtils
import com.velrero.vendingmachine.utils.SaveCommodityUtils
import com.velrero.vendingmachine.utils.ShipmentUtil
import com.velrero.vendingmachine.utils.ToastUtil
import com.velrero.vendingmachine.utils.md5
import com.velrero.vendingmachine.utils.toIntValue
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tallanor.springboard.control.TcnShareUseData
import com.tallanor.springboard.control.TcnVendIF
import com.tencent.bugly.crashreport.CrashReport
import controller.VendService
import io.reactivex.FlowableSubscriber
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.reactivestreams.Subscription

class MainActivity : AppCompatActivity() {
    /**
     * Playback position. It only grows and is reduced modulo the current file count in playNext,
     * so files added or deleted between tracks shift which file plays next.
     */
    private var index = 0
    private val TAG = "MainActivity"
    internal val mHandler = Handler(Looper.getMainLooper())
    /**
     * Slot numbers held as strings. checkNextSlot starts from the first entry, and an empty list
     * makes updateSlotStatus and onResume fetch it again.
     */
    internal val mSlotList = ArrayList<String>()
    /**
     * Status text for each slot. updateSlotStatus treats any value other than "正常" as a fault.
     */
    internal val slotStatus = HashMap<String, String>()
    /**
     * Delays for mHandler in milliseconds: 15 s before the first slot query and 5 min before the
     * status report.
     */
    internal val checkSlotDuration = 15000L
    internal val uploadMachineStatusDuration = 300000L
    internal var loadDataResult = false
    private lateinit var rxPermission: RxPermissions
    internal var lastUpdateTime = 0L
    private var shopCarView: View? = null
    /**
     * Set by downloadUrl when the video folder has no mp3 yet. The next finished download then
     * starts playback once and clears the flag.
     */
    private var shouldNotification = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flag and no-title feature are set before super.onCreate and
        // setContentView, because a window feature can no longer be requested once content is set.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        hideNavigation()
        super.onCreate(savedInstanceState)
        // Starts VendService only when TcnVendIF reports it is not running, so a recreated
        // activity does not start it twice.
        if (TcnVendIF.getInstance().isServiceRunning) {
            ToastUtil.show("服务已启动")
        } else {
            startService(Intent(application, VendService::class.java))
        }
        initPlayer()
        rxPermission = RxPermissions(this)
        // Restored downloads are resumed only once storage and phone-state permissions are
        // granted, because the download folder is on external storage.
        rxPermission.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_PRECISE_PHONE_STATE", Manifest.permission.READ_PHONE_STATE)
                .subscribe { b ->
                    if (b) {
                        initOkDownload()
                    }
                }
        ShipmentUtil.register()
        setContentView(R.layout.activity_main)
        findViewById<ImageView>(R.id.ivBuy).setOnClickListener {
            startActivity(Intent(this, ShopActivity::class.java))
        }
        TcnShareUseData.getInstance().setDropSensorCheck(true)
        TcnShareUseData.getInstance().setShipFailCountLock(9)
        // Slot status callbacks go to SlotStatusListener, which holds this activity.
        ShipmentUtil.onSlotStatusListener = SlotStatusListener(this)
        requestShopDetail()
    }

    private fun initOkDownload() {
        try {
            // Restored tasks get the shared downloadListener before startAll, so resumed downloads
            // are renamed to .mp3 just like new ones.
            val file = File(Environment.getExternalStorageDirectory(), "video")
            OkDownload.getInstance().setFolder(file.absolutePath);
            OkDownload.getInstance().taskMap?.values?.forEach {
                it?.register(downloadListener)
            }
            OkDownload.getInstance().startAll()
            Log.e(TAG, "taskCount-> ${OkDownload.getInstance().taskMap?.size}")
        } catch (e: Exception) {
            e.printStackTrace()
            CrashReport.postCatchedException(e)
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears any earlier timers first, so repeated resumes do not stack duplicate reports or
        // slot checks.
        mHandler.removeCallbacksAndMessages(null)
        mHandler.postDelayed({
            requestMachineStatus()
        }, uploadMachineStatusDuration)
        if (mSlotList.isEmpty()) {
            requestSlotList()
        } else {
            mHandler.postDelayed({
                // Passing null makes checkNextSlot begin with the first slot in mSlotList.
                checkNextSlot(null)
            }, checkSlotDuration)
        }
        rxPermission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe { b ->
                    if (b) {
                        // Restarts playback from the first file on every resume, after onPause
                        // stopped it.
                        startLooper()
                    }
                }
        requestVideoList()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        mHandler.removeCallbacksAndMessages(null)
        // Playback is paused here, and onResume starts again from index 0 rather than resuming.
        mediaPlayer.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        ShipmentUtil.unregister()
        mHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
        try {
            OkDownload.getInstance().taskMap?.values?.forEach {
                it?.listeners?.apply {
                    clear()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 隐藏底部导航栏
     */
    private fun hideNavigation() {
        val decorView = window.decorView
        val state = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = state
        decorView.setOnSystemUiVisibilityChangeListener(HideNavigationListener(decorView, state))
    }

    internal fun checkNextSlot(slot: String?) {
        // Uses the given slot, otherwise the first listed slot; with no slot given and an empty
        // list nothing is queried.
        val next = slot ?: mSlotList.takeIf { it.isNotEmpty() }?.get(0) ?: return
        TcnVendIF.getInstance().reqQuerySlotStatus(next.toIntValue())
    }

    internal fun updateSlotStatus() {
        if (mSlotList.isEmpty()) {
            requestSlotList()
            return
        }
        // freight_way is 0 if any stored status differs from "正常", otherwise 1. For example, {"1":
        // "正常", "2": anything else} sends 0, and an empty map sends 1.
        val errorSlot = slotStatus.values.firstOrNull { it != "正常" }
        HttpUtils.postWithObserver("client/machine/index/freight", JSONObject()
                .put("freight_way", if (errorSlot != null) 0 else 1)
                .put("machine_id", Api.machineId)
                .put("shop_id", Api.shopId).toString())
                .map(SlotStatusConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SlotStatusSubscriber(this))

    }

    private fun requestVideoList() {
        HttpUtils.postWithObserver("client/machine/index/musics", JSONObject()
                .put("shop_id", Api.shopId)
                .put("machine_id", Api.machineId)
                .toString())
                .map(MusicListConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : FlowableSubscriber<BaseResponse<MusicInfo>?> {
                    override fun onSubscribe(s: Subscription) {
                        // Asks for all items at once so the single response is delivered without
                        // backpressure.
                        s.request(Long.MAX_VALUE)
                    }

                    override fun onNext(t: BaseResponse<MusicInfo>?) {
                        t?.data?.items?.let {
                            // Only URLs not yet on disk or in the queue are downloaded; if none
                            // are left, playback starts at once from the files already present.
                            val urlStr = getDownloadVideoUrl(it)
                            if (urlStr.isNotEmpty()) {
                                downloadUrl(urlStr)
                            } else {
                                startLooper()
                            }
                        }
                    }

                    override fun onError(t: Throwable?) {
                        t?.printStackTrace()
                        t?.let { CrashReport.postCatchedException(it) }
                    }

                    override fun onComplete() {

                    }
                })
    }

    internal var mediaPlayer = MediaPlayer()

    private fun initPlayer() {
        // prepareAsync returns before the source is ready, so playback starts here.
        mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                try {
                    mediaPlayer.start()
                } catch (e: Exception) {
                    CrashReport.postCatchedException(e)
                }
            }
        })
        mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mp: MediaPlayer?) {
                index++
                playNext()
            }
        })
        mediaPlayer.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                // Returning true marks the error as handled, so the completion listener is not
                // called as well and index moves on only once.
                index++
                playNext()
                return true
            }
        })
    }

    private fun playNext() {
        try {
            // File.listFiles has no guaranteed order, so the file each index maps to can change
            // between calls.
            val list = File(Environment.getExternalStorageDirectory().absolutePath, "video").listFiles()?.toMutableList()?.filter {
                it.absolutePath.endsWith(".mp3")
            }?.toList() ?: return
            if (list.isEmpty()) {
                return
            }
            // Wraps around the list: with 3 files and index 5, list[2] plays.
            playAudio(list[index % list.size])
        } catch (e: Exception) {
            e.printStackTrace()
            CrashReport.postCatchedException(e)
        }
    }

    private fun playAudio(file: File?) {
        if (file == null)
            return
        Log.e(TAG, "playAudio: ")
        try {
            // reset is required before setDataSource on a player that has already played or
            // failed.
            mediaPlayer.reset()
            mediaPlayer.setDataSource(file.path)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            CrashReport.postCatchedException(e)
        }
    }

    private fun startLooper() {
        try {
            // Always starts from the first mp3 found, and does nothing when the folder is missing
            // or has no mp3.
            index = 0
            val list = File(Environment.getExternalStorageDirectory().absolutePath, "video").listFiles()?.toMutableList()?.filter {
                it.absolutePath.endsWith(".mp3")
            }?.toList()
            if (!list.isNullOrEmpty()) {
                playAudio(list[0])
            }
        } catch (e: Exception) {
            e.printStackTrace()
            CrashReport.postCatchedException(e)
        }
    }

    /**
     * Returns the URLs that still need downloading and deletes any mp3 in the folder whose name is
     * not the md5 of a listed URL. With unmounted storage it returns an empty list and deletes
     * nothing.
     */
    private fun getDownloadVideoUrl(videoList: List<String>?): List<String> {
        val list = mutableListOf<String>()
        try {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                return list
            }
            //检查文件夹是否存在，不存在就新建
            val set = mutableSetOf<String>()
            val file = File(Environment.getExternalStorageDirectory().absolutePath, "video")
            if (!file.exists()) {
                file.mkdirs()
            }
            videoList?.forEach {
                try {
                    val md5 = md5(it)
                    // The name is added to the keep set before the skip checks, so files that are
                    // already downloaded or queued survive the cleanup below.
                    set.add("$md5.mp3")
                    if (it.isEmpty() || OkDownload.getInstance().hasTask(md5) || File(file, "$md5.mp3").exists()) {
                        return@forEach
                    }
                    list.add(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                    CrashReport.postCatchedException(e)
                }
            }
            file.listFiles()?.forEach {
                try {
                    // Only mp3 files are removed, so downloads still in progress under a bare md5
                    // name are left alone.
                    if (it.name.endsWith(".mp3") && !set.contains(it.name)) {
                        it.delete()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    CrashReport.postCatchedException(e)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            CrashReport.postCatchedException(e)
        }
        return list
    }

    private val client: OkHttpClient by lazy(DownloadClientFactory)

    private val downloadListener = object : DownloadListener("tag") {
        override fun onStart(progress: Progress?) {
        }

        override fun onProgress(progress: Progress?) {
            Log.e(TAG, "fileName:${progress?.fileName},progress:${progress?.fraction}")
        }

        override fun onError(progress: Progress?) {
        }

        // Downloads are saved under the bare md5 tag. Renaming to "<md5>.mp3" gives the name that
        // getDownloadVideoUrl and the player look for.
        override fun onFinish(t: File?, progress: Progress?) {
            try {
                t?.let {
                    val file = File(Environment.getExternalStorageDirectory().absolutePath, "video")
                    it.renameTo(File(file, "${t.name}.mp3"))
                    if (shouldNotification) {
                        shouldNotification = false
                        startLooper()
                    }
                } ?: let {
                    // A finish with no file restarts the same task instead of removing it.
                    OkDownload.getInstance()?.getTask(progress?.tag)?.save()?.restart()
                }
                if (t != null) progress?.apply {
                    // Removing the finished task clears hasTask for this md5; after that, the
                    // renamed file alone stops a second download.
                    OkDownload.getInstance().removeTask(progress.tag)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                CrashReport.postCatchedException(e)
            }
        }

        override fun onRemove(progress: Progress?) {
        }
    }

    private val downloadVideoUrl = mutableListOf<String>()

    private fun downloadUrl(list: List<String>?) {
        Log.e(TAG, "downloadUrl: ${list?.size}")
        if (list.isNullOrEmpty()) {
            return
        }
        val mutableList = File(Environment.getExternalStorageDirectory().absolutePath, "video").listFiles()?.filter {
            it.name.endsWith(".mp3")
        }?.toList()
        if (mutableList.isNullOrEmpty()) {
            // Marks that nothing is playable yet, so the first finished download starts playback.
            shouldNotification = true
        }
        list.forEach {
            val md5 = md5(it)
            // The task tag and file name are both the URL's md5, so a URL already queued is
            // skipped and the finished file maps back to its URL.
            if (OkDownload.getInstance().hasTask(md5)) return@forEach
            val tag = md5
            val request = OkDownload.request(tag, OkGo.get<File>(it).client(client))
            request?.fileName(tag)
            request?.register(downloadListener)
            request?.save()
            request?.start()
        }
    }

    internal fun requestSlotList() {
        HttpUtils.postWithObserver("client/machine/index/huodao", JSONObject()
                .put("shop_id", Api.shopId)
                .put("machine_id", Api.machineId).toString())
                .map(SlotListConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SlotListSubscriber(this))
    }

    internal fun requestMachineStatus() {
        // Falls back to an empty version string if the package info cannot be read.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        // network, drop_check, freight_way and month_flow are sent as fixed values; only the door
        // state, temperature and version change from report to report.
        val json = JSONObject()
                .put("network", "1")
                .put("door", if (Api.isDoorOpen) 1 else 0)
                .put("temperature", Api.temperature)
                .put("drop_check", 1)
                .put("freight_way", 1)
                .put("machine_id", Api.machineId)
                .put("shop_id", Api.shopId)
                .put("month_flow", -1L)
                .put("version", version)
                .toString()
        HttpUtils.postWithObserver("client/machine/index/report", json)
                .map(MachineStatusConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(MachineStatusSubscriber(this))
    }

    internal fun requestShopDetail() {
        HttpUtils.postWithObserver("client/waimai/shop/detail", JSONObject()
                .put("shop_id", Api.shopId)
                .put("machine_id", Api.machineId)
                .toString())
                .map(ShopDetailConverter())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ShopDetailSubscriber(this))
    }


    fun showShopCar() {
        // Acts as a toggle: a sheet in any state other than HIDDEN is dismissed instead of shown.
        if (findViewById<BottomSheetLayout>(R.id.bottom).state != BottomSheetLayout.State.HIDDEN) {
            findViewById<BottomSheetLayout>(R.id.bottom).dismissSheet()
            return
        }
        // The sheet view is built once and reused, so the adapter and click listeners are set only
        // once.
        if (shopCarView == null) {
            shopCarView = createShopCarView()
        }
        findViewById<BottomSheetLayout>(R.id.bottom).showWithSheetView(shopCarView)
    }

    val shopCarAdapter by lazy {
        ShopCarListAdapter(this, OrderingPersonBean())
    }

    private fun createShopCarView(): View {
        val selectCart = LayoutInflater.from(this).inflate(R.layout.layout_shopcart_sheet, findViewById<BottomSheetLayout>(R.id.bottom), false)
        val selectRecyclerView = selectCart.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.selectRecyclerView)
        selectCart.findViewById<View>(R.id.clear).setOnClickListener {
            // Clearing the cart also refreshes the market fragment before the sheet closes.
            SaveCommodityUtils.clearAllShopCart()
            updateShopCar()
            findViewById<BottomSheetLayout>(R.id.bottom).dismissSheet()
        }
        selectRecyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        shopCarAdapter.setRefreshListener {
            updateShopCar()
        }
        selectRecyclerView.adapter = shopCarAdapter
        return selectCart
    }

    private fun updateShopCar() {
        (supportFragmentManager.findFragmentById(R.id.fgMarket) as? SuperMarketFragment)?.apply {
            updateShopCar()
        }
    }
}
