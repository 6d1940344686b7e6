/*
 * Hosts a WebView from the com.tencent.smtt SDK that shows a page whose address comes from the
 * launching intent's "gofun_url" extra, under a title bar whose back button walks the page history
 * and whose exit button closes the screen. onCreate builds the views, configures the WebView and
 * loads the page, asking first for location and camera permissions on API 23 and up. File uploads
 * from the page are answered with a camera photo: the chooser callback is parked in a field,
 * openCamera starts the capture, and onActivityResult hands the photo's Uri back. A JavaScript
 * object named "gofunBridge" returns the device location only while the current page's host equals
 * the starting address's host, and geolocation prompts are granted on the same host rule.
 */
package com.jaldelin.gofun.gofunsdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;

public class WebFragmentActivity extends FragmentActivity {

    public NBSTraceUnit _nbs_trace;
    protected ImageButton backButton;
    protected TextView titleView;
    protected ImageButton exitButton;
    private String url;
    /**
     * Host of the page that last started loading, written on the UI thread by onPageStarted and
     * read by LocationJsBridge, whose methods the WebView calls on its own background thread,
     * hence volatile.
     */
    private volatile String pageHost;
    private WebView webView;
    private LinearLayout rootLayout;
    /**
     * Pending upload callbacks: fileCallback comes from the single-file openFileChooser path and
     * multiFileCallback from onShowFileChooser; each is answered once, in onActivityResult or in
     * openCamera's failure branch, then set to null so it is never answered twice.
     */
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> multiFileCallback;
    /**
     * Path of the file the camera was told to write, kept for onActivityResult when the result
     * intent carries no data Uri.
     */
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        // An empty VmPolicy replaces the current one, so no VM checks run, including the file Uri
        // exposure check that openCamera's Uri.fromFile would trip on API 24 and up.
        if(Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder =  new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        setContentView(R.layout.activity_gofun_web);

        findViewById();

        Intent intent = getIntent();
        if(intent != null)
            url = intent.getStringExtra("gofun_url");
        else
            url = UrlConfig.defaultUrl;

        // Must follow findViewById, which creates the WebView that setupWebView configures and
        // loads; initListener then wires buttons that also use that WebView.
        setupWebView();

        initListener();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    public void initListener(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                VdsAgent.onClick(this, v);
                // Back steps through the WebView history first and only closes the screen once
                // there is no earlier page.
                if(webView.canGoBack())
                    webView.goBack();
                else
                    finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                VdsAgent.onClick(this, view);
                finish();
                webView.removeAllViews();
                webView.destroyDrawingCache();
                webView.destroy();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The WebView is built in code rather than inflated and inserted at index 1 of the root
     * layout, directly after the child at index 0, filling the remaining space.
     */
    public void findViewById() {
        backButton = (ImageButton)findViewById(R.id.back);
        exitButton = (ImageButton)findViewById(R.id.imb_exit_web);
        titleView = (TextView)findViewById(R.id.web_title);
        rootLayout = (LinearLayout)findViewById(R.id.lin_root);
        webView = new WebView(this,null);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(webView,1);
    }

    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        //设置自适应屏幕，两者合用
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //两者合用
        webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        webSettings.setDisplayZoomControls(false);//隐藏缩放控件
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setGeolocationEnabled(true);
        String appCachePath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachePath);
        //不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //缓存文件最大值
        webSettings.setAppCacheMaxSize(1024*1024*10);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String s, Bitmap bitmap) {
                super.onPageStarted(view, s, bitmap);
                pageHost = Uri.parse(s).getHost();
                LocationJsBridge locationJsBridge = new LocationJsBridge();
                webView.addJavascriptInterface(locationJsBridge, "gofunBridge");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else if (url.startsWith("alipays://") || url.startsWith("baidumap") || url.startsWith("androidamap")) {
                    try {
                        // URI_INTENT_SCHEME turns an intent-style link into an Intent; the
                        // BROWSABLE category and cleared component limit it to activities that
                        // accept links from a browser, and any failure, such as no app to handle
                        // it, is ignored so the page stays.
                        Intent intent = Intent.parseUri(url,
                                Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                } else {
                    // Loading through loadUrl rather than returning false lets the analytics hook
                    // see each in-page navigation.
                    webView.loadUrl(url);
                    VdsAgent.loadUrl((View) webView, url);
                }
                return true;
            }
        });
        WebChromeClient chromeClient = new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
                if (!TextUtils.isEmpty(s)&&!s.contains("https://"))
                    titleView.setText(s);
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(String s, GeolocationPermissionsCallback callback) {
                // Location is granted only when the requesting origin's host matches the starting
                // address's host, and the false last argument stops the WebView from remembering
                // the choice.
                callback.invoke(s, TextUtils.equals(Uri.parse(s).getHost(), Uri.parse(url).getHost()), false);
                super.onGeolocationPermissionsShowPrompt(s, callback);
            }
            //上传文件
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                // Legacy single-file path: the callback is stored before openCamera so
                // onActivityResult can answer it.
                Log.i("UPFILE","in openFile Uri Callback has accept Type"+acceptType +"has capture"+capture);
                fileCallback = uploadFile;
                openCamera();
            }
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath,
                                             FileChooserParams fileChooserParams) {
                // Returning true tells the WebView this activity will call filePath itself, which
                // onActivityResult or openCamera's failure branch does.
                multiFileCallback = filePath;
                openCamera();
                Log.i("UPFILE","file chooser params："+fileChooserParams.toString());
                return true;
            }
            @Override
            public void onProgressChanged(WebView view, int progress) {
                VdsAgent.onProgressChangedStart(view, progress);
                super.onProgressChanged(view, progress);
                VdsAgent.onProgressChangedEnd(view, progress);
            }
        };
        webView.setWebChromeClient(chromeClient);
        VdsAgent.setWebChromeClient(webView, chromeClient);
        // Before API 23 permissions are granted at install, so the page loads at once; otherwise
        // it loads here only if fine location and camera are both held, and
        // onRequestPermissionsResult with code 1 loads it after the dialog.
        if(Build.VERSION.SDK_INT >= 23) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                webView.loadUrl(url);
                VdsAgent.loadUrl((View) webView, url);
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION
                        ,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }else {
            webView.loadUrl(url);
            VdsAgent.loadUrl((View) webView, url);
        }
        // Registered and JavaScript enabled after loadUrl is issued, on the UI thread before the
        // load runs, so the first page already sees the bridge.
        LocationJsBridge locationJsBridge = new LocationJsBridge();
        webView.addJavascriptInterface(locationJsBridge, "gofunBridge");
        webSettings.setJavaScriptEnabled(true);
    }


    /**
     * Request code 2 is used for the camera permission so onRequestPermissionsResult can tell it
     * from the startup request and call back in here once granted.
     */
    private void openCamera(){
        if(ContextCompat.checkSelfPermission(WebFragmentActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(WebFragmentActivity.this,new String[]{Manifest.permission.CAMERA},2);
        }else{
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // The photo file is named by the current time in milliseconds plus ".jpg"
                    // inside the app's external cache directory, and its path is kept for
                    // onActivityResult.
                    File photoFile = new File(getExternalCacheDir(),System.currentTimeMillis()+".jpg");
                    photoPath = photoFile.getPath();
                    i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(i, 1);
                }else{
                    File photoFile = new File(getExternalCacheDir(),System.currentTimeMillis()+".jpg");
                    photoPath = photoFile.getPath();
                    i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(i, 1);
                }
            } catch (Exception e) {
                // If the capture cannot start, pending callbacks get null so the page's chooser is
                // released instead of waiting for a result that never comes.
                if(multiFileCallback != null){
                    multiFileCallback.onReceiveValue(null);
                    multiFileCallback = null;
                }
                if(fileCallback != null){
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                }
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving with no pending upload are ignored.
        if(fileCallback == null && multiFileCallback == null) return;
        // A cancelled or failed capture answers with null and clears both callbacks so the page
        // can open the chooser again.
        if (resultCode != RESULT_OK) {
            if(multiFileCallback != null){
                multiFileCallback.onReceiveValue(null);
                multiFileCallback = null;
            }
            if(fileCallback != null){
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
            return;
        }
        if(requestCode == 1){
            // With EXTRA_OUTPUT set the camera usually returns no data Uri, so the file at
            // photoPath is used when it exists; if neither is available uri stays null and the
            // page receives {null} or null.
            Uri uri = data != null && data.getData() != null ? data.getData() : null;
            if ( uri==null && hasFile(photoPath)) uri=Uri.fromFile( new File(photoPath));
            if(multiFileCallback != null){
                multiFileCallback.onReceiveValue(new Uri[]{uri});
                multiFileCallback = null;
            } else if(fileCallback != null){
                fileCallback.onReceiveValue(uri);
                fileCallback = null;
            }
        }
    }

    /**
     * A null path makes new File throw a NullPointerException, which is caught, so hasFile(null)
     * returns false rather than failing.
     */
    public static boolean hasFile(String photoPath) {
        try {
            File file = new File(photoPath);
            if (file.exists()) {
                return true;
            }
            return false;
        } catch (Exception e) {

            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the startup request; the page loads whatever the user chose, and location or
        // camera features then depend on the grants.
        if(requestCode == 1) {
            webView.loadUrl(url);
            VdsAgent.loadUrl((View) webView, url);
        }
        // Code 2 is the camera request from openCamera, retried only when the camera permission is
        // now held.
        if(requestCode == 2){
            if(ContextCompat.checkSelfPermission(WebFragmentActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                openCamera();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from the layout and stopped before destroy, then both fields are
        // dropped so the destroyed view is no longer referenced.
        rootLayout.removeAllViews();
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroyDrawingCache();
        webView.destroy();
        webView = null;
        rootLayout = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key press for tracing, then leaves handling, including the hardware back
        // key, to the default behaviour.
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
        return super.onKeyDown(keyCode,event);
    }

    /**
     * Exposed to page JavaScript as "gofunBridge"; getLocation compares the latest page host with
     * the starting address's host and returns an empty string on any mismatch.
     */
    public class LocationJsBridge {
        @JavascriptInterface
        public String getLocation(){
            // Only a page of the site this screen was opened on may read the location.
            return TextUtils.equals(pageHost, Uri.parse(url).getHost()) ? LocationHelper.locate(WebFragmentActivity.this) : "";
        }

    }

    @Override
    protected void onRestart() {
        // These lifecycle overrides only bracket the super calls with tracing markers and change
        // no behaviour of the activity.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
