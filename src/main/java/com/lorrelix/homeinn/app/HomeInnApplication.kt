/*
 * Sets up the whole app process: the base-context attach and onCreate are each bracketed by NBS
 * begin/end instrumentation calls, and between them onCreate reconciles the stored version,
 * configures logging, city data, analytics, push, sharing, crash and upgrade reporting, anti-fraud
 * and DNS, and opens the database. Process-name lookup decides which steps run per process, giving
 * the WebView data suffix to non-main processes and anti-fraud to the main one. Push clicks go
 * through one handler object that tracks the click, brings the app's task forward, then routes any
 * "url" extra. The trailing properties hold app-wide state for older screens.
 */
package com.lorrelix.homeinn.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.support.multidex.MultiDexApplication
import android.support.v7.app.AppCompatDelegate
import android.util.Log
import android.webkit.WebView
import com.growingio.android.sdk.collection.Configuration
import com.growingio.android.sdk.collection.GrowingIO
import com.ishumei.smantifraud.SmAntiFraud
import com.networkbench.agent.impl.NBSAppAgent
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import com.umeng.socialize.PlatformConfig
import com.umeng.socialize.UMShareAPI
import com.lorrelix.homeinn.Analytics
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.UrlRouter
import com.lorrelix.homeinn.activity.MainActivity
import com.lorrelix.homeinn.data.PreferenceManager
import com.lorrelix.homeinn.util.Utils
import com.lorrelix.homeinn.db.CityHelper
import com.lorrelix.homeinn.db.DbHelper
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.xiaomi.MiPushRegistar

class HomeInnApplication : MultiDexApplication() {
    var wxPayStatus: Int? = null
    /**
     * Assigned once in onCreate; null before that.
     */
    private var database: DbHelper? = null

    /**
     * Runs at construction, before attachBaseContext and onCreate, so the vector-resource flag is
     * on before any activity inflates layouts.
     */
    init {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun attachBaseContext(base: Context) {
        // The begin and end calls surround super so the agent measures the base-context attach
        // itself.
        NBSAppInstrumentation.attachBaseContextBeginIns(base)
        super.attachBaseContext(base)
        NBSAppInstrumentation.attachBaseContextEndIns()
    }

    override fun onCreate() {
        // Paired with applicationCreateEndIns as the last statement, so every setup step between
        // them falls inside the measured span.
        NBSAppInstrumentation.applicationCreateBeginIns()
        super.onCreate()
        val preference = PreferenceManager(this)
        // Only rewrites a version that is already stored and differs: stored "130" becomes "131"
        // and is saved, while an empty stored value is left empty.
        if (!preference.storedVersion.isEmpty() && preference.storedVersion != 131.toString()) {
            preference.storedVersion = 131.toString()
            preference.save(true)
        }
        // Runs before any SDK below gets a chance to create a WebView, since the platform rejects
        // setDataDirectorySuffix once WebView has been used in the process.
        initWebViewDataSuffix()

        // Every Logger call after this goes through this adapter, tagged "homeinns" and without
        // thread info.
        val config = PrettyFormatStrategy.newBuilder().showThreadInfo(false).tag("homeinns").build()
        Logger.addLogAdapter(AndroidLogAdapter(config))

        CityHelper.init(this)

        com.jaldelin.gofun.gofunsdk.b.a(this)

        UMConfigure.init(this, "YOUR_UMENG_APPKEY",
            Utils.getMetaData(this, "UMENG_CHANNEL"), UMConfigure.DEVICE_TYPE_PHONE,
            "YOUR_UMENG_MESSAGE_SECRET")
        UMConfigure.setLogEnabled(false)
        initPlaceholder()

        //升级代码
        Beta.autoCheckUpgrade = false

        // Upgrade prompts may appear only on MainActivity.
        Beta.canShowUpgradeActs.add(MainActivity::class.java)

        //延迟自动初始化SDK的时间
        Beta.initDelay = 10000

        // These Beta settings are assigned before Bugly.init below so the init sees them.
        Beta.upgradeDialogLayoutId = R.layout.dialog_update
        Beta.upgradeCheckPeriod = 10000

        Bugly.init(applicationContext, "YOUR_BUGLY_APP_ID", false)
        val mPushAgent = PushAgent.getInstance(this)
        // Success stores the token, or an empty string when it is null; failure stores an empty
        // string. Each callback builds its own PreferenceManager.
        mPushAgent.register(object : IUmengRegisterCallback {
            override fun onSuccess(deviceToken: String?) {
                Log.d("upsilon", "mPushAgent.onSuccess > " + deviceToken)
                PreferenceManager(this@HomeInnApplication).setPushToken(deviceToken ?: "")
            }

            override fun onFailure(s: String?, s1: String?) {
                Log.d("upsilon", "mPushAgent.onFailure > " + s + " ; " + s1)
                PreferenceManager(this@HomeInnApplication).setPushToken("")
            }
        })
        // notificationClickHandler is a property declared further down; property initializers run
        // at construction, long before onCreate, so it is already set here.
        mPushAgent.setNotificationClickHandler(notificationClickHandler)
        //open database
        database = DbHelper(this)

        //友盟分享相关的
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY")
        // The WeChat key comes from manifest meta-data "WECHAT_KEY".
        PlatformConfig.setWeixin(Utils.getMetaData(this, "WECHAT_KEY"), "YOUR_WECHAT_APP_SECRET")
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_APP_SECRET",
            "http://sns.whalecloud.com/sina2/callback")
        UMShareAPI.get(this)

        val application: Application = this
        MiPushRegistar.register(this, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY")
        HuaWeiRegister.register(application)

        // Tracks all fragments, with debug and test modes off.
        GrowingIO.startWithConfiguration(application,
            Configuration()
                .trackAllFragments()
                .setDebugMode(false)
                .setTestMode(false)
        )

        NBSAppAgent.setLicenseKey("YOUR_TINGYUN_LICENSE_KEY").withLocationServiceEnabled(
            true).startInApplication(
            this)

        // App key, channel and message secret are read from manifest meta-data through
        // Utils.getMetaData.
        UMConfigure.init(this,
            Utils.getMetaData(this, "UMENG_APPKEY"),
            Utils.getMetaData(this, "UMENG_CHANNEL"),
            UMConfigure.DEVICE_TYPE_PHONE,
            Utils.getMetaData(this, "UMENG_MESSAGE_SECRET")
        );
        UMConfigure.setLogEnabled(true);


        // Does nothing outside the main process; see initAntiFraud.
        initAntiFraud()

        initDns()
        NBSAppInstrumentation.applicationCreateEndIns()
    }

    /**
     * JvmName gives the JVM method a name apart from the getProcessName that Application itself
     * declares on newer API levels. Scans the running app processes for this pid and returns the
     * last matching name, or null when no entry matches.
     */
    @JvmName("currentProcessName")
    private fun getProcessName(): String? {
        val pid = Process.myPid()
        val manager = this.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var processName: String? = null
        for (process in manager.runningAppProcesses) {
            if (process.pid == pid) {
                processName = process.processName
            }
        }
        return processName
    }

    private fun initAntiFraud() {
        // The main process is named after the package, so a secondary process such as
        // "<package>:push" fails this check and skips setup.
        if (getProcessName() == packageName) {
            // 仅在主进程中初始化
            val option = SmAntiFraud.SmOption()
            option.organization = "YOUR_SHUMEI_ORGANIZATION"
            option.channel = Utils.getMetaData(this, "UMENG_CHANNEL")
            SmAntiFraud.create(this, option)
        }
    }

    private fun initDns() {
        val config = com.tencent.msdk.dns.a_2.a_3()
            .a(6)
            .a("YOUR_DNS_APP_ID")
            .a()
            .b("YOUR_DNS_ID")
            .c("YOUR_DNS_KEY")
            .b(1000)
            .d()

        com.tencent.msdk.dns.b.a(applicationContext, config)
    }

    private fun initWebViewDataSuffix() {
        // Only on API 28 and up, where the suffix call exists. A null process name also differs
        // from packageName, so it gets the suffix too, keeping the main process's WebView data
        // directory apart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName()
            if (processName != packageName) {
                WebView.setDataDirectorySuffix("homeinns_c")
            }
        }
    }

    private fun initPlaceholder() {

    }

    /**
     * Both overrides run the same sequence, so a change to one needs mirroring in the other.
     */
    private val notificationClickHandler: UmengNotificationClickHandler = object : UmengNotificationClickHandler() {
        // If msg is non-null, logs a "tuisongClck" event with title, text and a yes/no flag for a
        // "url" extra, and sets two evars. Then it brings the app's task forward if found, and
        // opens the url either directly or through MainActivity.
        override fun handleMessage(context: Context?, msg: UMessage?) {
            Log.d("upsilon", "UmengNotificationClickHandler handleMessage")
            var isOnTop = false
            if (msg != null) {
                Analytics.eventLogger.track("tuisongClck", mapOf(
                    "tuisontype_var" to "广播",
                    "tuisoname_var" to msg!!.title,
                    "tuisozhuti_var" to msg!!.text,
                    "iftuisongld_var" to if (msg!!.extra.containsKey("url")) "是" else "否"
                ))
                Analytics.eventLogger.setEvar("tuisongName_evar", msg!!.title)
                Analytics.eventLogger.setEvar("tuisongtype_evar", "广播")
            }
            val custom = msg!!.custom
            val am = context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Looks at no more than 20 tasks; a matching task beyond that leaves isOnTop false.
            val taskInfoList = am.getRunningTasks(20)
            for (taskInfo in taskInfoList) {
                // Matches the base activity's package against a literal, not packageName, and
                // takes the first hit.
                if (taskInfo.baseActivity.packageName == "com.lorrelix.homeinn") {
                    isOnTop = true
                    am.moveTaskToFront(taskInfo.id, 0)
                    break
                }
            }
            Utils.logMessage("notification click custom = $custom")
            // Without a "url" extra the click only tracks and brings the task forward. With one:
            // task found, UrlRouter opens it; task not found, MainActivity starts with "to_act"
            // true and "push_url".
            if (msg.extra.containsKey("url")) {
                if (isOnTop) {
                    val url: String? = msg.extra.get("url")
                    if (url != null) {
                        UrlRouter.openUrl(this@HomeInnApplication, url, ".activity.MessageActivity")
                    }
                } else {
                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("to_act", true)
                    intent.putExtra("push_url", msg.extra.get("url"))
                    // NEW_TASK is required because startActivity here runs on the application
                    // context, not an activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
        }

        // Lets the superclass handle the custom action first, then repeats handleMessage's
        // tracking, task lookup and routing.
        override fun dealWithCustomAction(context: Context?, msg: UMessage?) {
            super.dealWithCustomAction(context, msg)
            Log.d("upsilon", "dealWithCustomAction handleMessage")
            var isOnTop = false
            if (msg != null) {
                Analytics.eventLogger.track("tuisongClck", mapOf(
                    "tuisontype_var" to "广播",
                    "tuisoname_var" to msg!!.title,
                    "tuisozhuti_var" to msg!!.text,
                    "iftuisongld_var" to if (msg!!.extra.containsKey("url")) "是" else "否"
                ))
                Analytics.eventLogger.setEvar("tuisongName_evar", msg!!.title)
                Analytics.eventLogger.setEvar("tuisongtype_evar", "广播")
            }
            val custom = msg!!.custom
            val am = context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val taskInfoList = am.getRunningTasks(20)
            for (taskInfo in taskInfoList) {
                if (taskInfo.baseActivity.packageName == "com.lorrelix.homeinn") {
                    isOnTop = true
                    am.moveTaskToFront(taskInfo.id, 0)
                    break
                }
            }
            Utils.logMessage("notification click custom = $custom")
            if (msg.extra.containsKey("url")) {
                if (isOnTop) {
                    val url: String? = msg.extra.get("url")
                    if (url != null) {
                        UrlRouter.openUrl(this@HomeInnApplication, url, ".activity.MessageActivity")
                    }
                } else {
                    val intent = Intent(context, MainActivity::class.java)
                    intent.putExtra("to_act", true)
                    intent.putExtra("push_url", msg.extra.get("url"))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
        }
    }

    // --- Members the older Java screens call (getAccessor(), getAQuery(), getLocation()...) ---
    /** The old API's client, made once. */
    val accessor: com.lorrelix.homeinn.server.manager.ServiceAccessor by lazy {
        // Built on first access; Kotlin's default lazy is synchronized, so concurrent first reads
        // share one instance.
        com.lorrelix.homeinn.server.manager.ServiceAccessor(this)
    }
    /** One AQuery over the application, made once. */
    val aQuery: com.androidquery.AQuery by lazy { com.androidquery.AQuery(this) }
    /** The last location fix. */
    var location: com.baidu.location.BDLocation? = null
    /** The city chosen on the activity and promotion screens (null: the selected city). */
    var actCity: com.lorrelix.homeinn.db.City? = null
    var promCity: com.lorrelix.homeinn.db.City? = null
    /** When the last reset-password code and sign-up code were sent (ms). */
    var codeTime: Long = 0
    var vaildTime: Long = 0
    /** The selected city, as the older city row. */
    val selCity: com.lorrelix.homeinn.db.City?
        get() = com.lorrelix.homeinn.data.DataManager(this).currentCity?.let {
            com.lorrelix.homeinn.db.City().apply {
                city_code = it.code
                city_name = it.name
                city_pinyin = it.pinyin
                lat = it.gaode_lat
                lng = it.gaode_lng
            }
        }
}
