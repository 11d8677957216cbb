/*
 * Shows a full-screen splash that ends by opening MainActivity. On first run a privacy agreement
 * dialog must be accepted before third-party SDKs start and the splash flow continues; later runs
 * continue at once. The flow then either runs a short half-splash countdown or polls a handler
 * until a forced jump, while the splash ad callbacks can also request the jump. Every path goes
 * through jumpWhenCanClick, which normally holds the jump until the activity is resumed, and all
 * timers share one handler that onDestroy clears.
 */
package com.miribex.controler.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.dotools.dtcommon.privacy.AgreementDialog;
import com.dotools.switchmodel.SMHolder;
import com.dotools.switchmodel.splash.SMSplashCallBack;
import com.dotools.switchmodel.splash.SplashViewBuilder;
import com.dotools.umlibrary.UMPostUtils;
import com.miribex.controler.ADVConstant;
import com.miribex.controler.R;
import com.miribex.controler.utils.PreferencesUtil;
import com.miribex.controler.utils.Utils;
import com.tools.permissions.library.DOPermissions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends FragmentActivity
        implements DOPermissions.DOPermissionsCallbacks {
    private FrameLayout mContainer;
    private SplashViewBuilder builder;
    private boolean isIcon=true;
    /**
     * Countdown ticks for the half-splash: starting at 2, the first tick decrements to 1 and the
     * next tick jumps, about one second after the first post.
     */
    private int time = 2;
    private Runnable runnableHalfSplash = null;
    /**
     * Sent to MainActivity as the isShowHalfSplash extra; becomes true once the half-splash
     * countdown starts.
     */
    private boolean isShowHalfSplash = false;

    /**
     * 是否可立即跳转
     */
    public boolean canJumpImmediately = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        mContainer = findViewById(R.id.container);
        // Must run before showsp, because it builds the polling runnable that showsp posts; it
        // also starts the splash ad view in mContainer.
        create();
        if(getIntent()!=null){
            // A missing extra counts as an icon launch; the value only chooses the analytics
            // label.
            isIcon=getIntent().getBooleanExtra("isIcon",true);
            Map<String,String> map=new HashMap<>();
            if(isIcon){
                map.put("splash","isIcon");
            }else{
                map.put("splash","noIcon");
            }
            UMPostUtils.INSTANCE.onEventMap(this,"flash_show_in_app",map);
            UMPostUtils.INSTANCE.onEvent(this,"splash_activity_create");
        }
        // Defaults to true, so a fresh install always gets the dialog; only the OK button stores
        // false.
        if(PreferencesUtil.INSTANCE.getBoolean("isFirstAgreement",true)){
            AgreementDialog agreementDialog=new AgreementDialog(this,"1.友盟SDK(com.umeng):将收集您的设备信息：（电话权限/Mac地址/IMEI/Android ID/IDFA/OPENUDID/GUID/SIM卡IMSI/ICCID/IP/粗略位置）以及应用安装列表和运行中进程，用于进行统计分析服务，提供基础反作弊能力。\n" +
                    "2.穿山甲SDK（com.bykv,com.bytedance）、优量汇SDK：将收集您的设备信息：（电话权限/IMEI/Android ID/OAID/IMSI/ICCID/GAID/MEID/MAC/BSSID/SSID/传感器信息(矢量、加速度、陀螺仪)）以及应用安装列表和运行中进程信息，提升广告效果及监测归因，反作弊能力并提供可靠稳定的服务以及提升广告效果。\n" +
                    "3.App使用情况访问权限：为了检测儿童使用其他应用情况，请开启App使用情况访问权限。\n" +
                    "4.存储权限(含SD卡及通过uri获取相册)：为了部分信息能被可以正常读取，我们会申请存储权限。将部分信息存储在手机中。\n" +
                    "5.悬浮窗权限：为了锁屏功能可以正常使用，我们会申请悬浮窗权限。\n" +
                    "6.开机自启动权限：为了锁屏功能不被破解，我们会申请开机自启动权限。\n" +
                    "7.网络访问权限：用于获取当前网络状态。\n" +
                    "8.获取WiFi状态：用于获取WiFi状态判断网络质量。\n" +
                    "9.陀螺仪传感器：穿山甲SDK和优汇量SDK需要该权限提升广告效果。\n" +
                    "10.加速度传感器：穿山甲SDK和优汇量SDK需要该权限提升广告效果。\n" +
                    "11.线性加速度传感器：穿山甲SDK和优汇量SDK需要该权限提升广告效果。\n" +
                    "12.应用程序列表信息：穿山甲SDK和优汇量SDK需要该权限提升广告效果。\n");
            agreementDialog.setOkClick(new AgreementDialog.OnBtnClickListener() {
                @Override public void onOkClick() {
                    PreferencesUtil.INSTANCE.saveValue("isFirstAgreement",false);
                    // Third-party SDKs are initialised only after consent, and only then does the
                    // splash flow continue.
                    Utils.initThirdSdk(SplashActivity.this);
                    UMPostUtils.INSTANCE.submitPolicyGrant(SplashActivity.this,true);
                    showsp();
                }

                @Override public void onUnOKClick() {
                    // Declining stores true again and does not call showsp, so nothing is
                    // scheduled from here and the dialog returns on the next launch.
                    PreferencesUtil.INSTANCE.saveValue("isFirstAgreement",true);
                    UMPostUtils.INSTANCE.submitPolicyGrant(SplashActivity.this,false);
                }
            });
            agreementDialog.show();
        }
        else{
            showsp();
        }

    }

    // 半插屏倒计时，结束后跳转
    private void showHalfSplashImg() {
        try {
            isShowHalfSplash = true;
            runnableHalfSplash = new Runnable() {
                @Override public void run() {
                    if (time == 1) {
                        handler.removeCallbacks(runnableHalfSplash);
                        jumpWhenCanClick();
                    } else {
                        time--;
                        handler.postDelayed(runnableHalfSplash, 1000);
                    }
                }
            };
            // The first tick runs immediately rather than after a delay.
            handler.post(runnableHalfSplash);
        } catch (Exception e) {
            e.printStackTrace();
            jumpWhenCanClick();
        }

    }
    private void create(){
        initRunnable();
        // Every ad outcome except onShow (VIP click, success, failure, click) calls
        // jumpWhenCanClick, so the ad alone can end the splash.
        builder=new SplashViewBuilder(this)
                .setViewGroup(mContainer)
                .setTtNativePosID("YOUR_TT_SPLASH_POS_ID")
                .setCountDownDuration(3)
                .setIsShowVip(false)
                .setCallBack(new SMSplashCallBack() {
                    @Override public void onVipClick() {
                        jumpWhenCanClick();
                    }
                    @Override public void onShow() {

                    }
                    @Override public void onSuccess() {
                        jumpWhenCanClick();
                    }

                    @Override public void onFailed() {
                        jumpWhenCanClick();
                    }

                    @Override public void onClick() {
                        jumpWhenCanClick();
                    }
                });
        SMHolder.Companion.getInstance().getSplash().createSplashView(builder);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super, so the base activity's handling of the back key in
        // onKeyDown is skipped.
        if (event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Two-step handshake with onResume and onPause: when resumed the flag is true and a request
     * jumps at once; while paused the flag is false, so a request only sets it and the jump waits
     * for onResume.
     */
    private void jumpWhenCanClick() {
        if (this.canJumpImmediately) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("isSplash", true);
            i.putExtra("isShowHalfSplash", isShowHalfSplash);
            startActivity(i);
            finish();
            // Reset after finish, so a late callback on this instance only sets the flag again
            // instead of starting MainActivity a second time.
            this.canJumpImmediately = false;
        } else {
            this.canJumpImmediately = true;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // A jump requested while paused is carried out on return; otherwise the flag is set so the
        // next request jumps at once.
        if (this.canJumpImmediately) {
            jumpWhenCanClick();
        }
        this.canJumpImmediately = true;
        UMPostUtils.INSTANCE.onActivityResume(this);
    }

    @Override protected void onPause() {
        super.onPause();
        this.canJumpImmediately = false;
        UMPostUtils.INSTANCE.onActivityPause(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Removes every pending tick of both the countdown and the poller, so neither can start
        // MainActivity after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to DOPermissions, which reports back through onPermissionsGranted or
        // onPermissionsDenied.
        DOPermissions.getInstance()
                .setRequestPermission(this, requestCode, permissions, grantResults);
    }

    @Override public void onPermissionsGranted(int requestCode, List<String> list) {
        // Granted or denied, the splash flow continues the same way.
        showsp();
    }

    @Override public void onPermissionsDenied(int requestCode, List<String> list) {
        showsp();
    }

    private int count=0;

    private Handler handler = new Handler();
    /**
     * Lets repeated showsp calls, from the dialog or the permission callbacks, post the poller
     * only once.
     */
    private boolean isShowed=false;
    private void showsp(){
        // The remote switch picks the path: the half-splash countdown, or the poller started after
        // 300 ms.
        if(ADVConstant.INSTANCE.getMainInteractionOpen(SplashActivity.this)){
            showHalfSplashImg();
        }else{
            if(!isShowed){
                isShowed=true;
                handler.postDelayed(runnable,300);
            }
        }

    }
    private Runnable runnable = null;

    // 每 500ms 轮询一次，超过 5 次后强制跳转
    private void initRunnable() {
        // Keeps the first runnable so a repeated call cannot replace one already posted.
        if (runnable == null) {
            runnable = () -> {
                // Tracing from count 0, the ticks come at 300, 800, 1300, 1800 and 2300 ms,
                // raising count to 5, and the tick at 2800 ms jumps.
                if (count >= 5) {
                    // Forcing the flag makes the call below start MainActivity even while the
                    // activity is paused.
                    canJumpImmediately = true;
                    jumpWhenCanClick();
                    return;
                }
                count++;
                handler.postDelayed(runnable, 500);
            };
        }
    }
}
