/*
 * Shows the first-run introduction as six AppIntro slides and asks for permissions along the way.
 * Leaving the second slide requests external storage permissions on API 23 and later, and leaving
 * the third runs su so the root prompt appears. Done or skip stores the current version code under
 * FirstRun, the value HomeActivity compares to decide whether to show the guide again. On API 23
 * and later, done or skip first opens the overlay permission settings when that permission is
 * missing.
 */
package com.bradaza.flow20.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.bradaza.flow20.R;
import com.bradaza.flow20.actions.AppVersion;
import com.github.paolorotolo.appintro.AppIntroFragment;

import java.io.IOException;

public class UserGuide extends com.github.paolorotolo.appintro.AppIntro {
private SharedPreferences prefs;

    static {
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

 @Override
    public void onSlideChanged(android.support.v4.app.Fragment oldFragment, android.support.v4.app.Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        // indexOf gives the position of the slide being left: index 2 is the third slide and index
        // 1 the second.
        if(fragments.indexOf(oldFragment)==2){
            try {
                // No command follows: closing its input ends the shell once root is answered
                Runtime.getRuntime().exec("su").getOutputStream().close();
            } catch (IOException e) {
                // Reached when su cannot be started; the guide carries on.
                e.printStackTrace();
            }
        }else if(fragments.indexOf(oldFragment)==1){
            // Runtime permission requests exist only from API 23; earlier versions grant
            // permissions at install.
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Asks for write and read access in one request, with request code 3.
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                            3);
                }
            }
        }
    }

    @Override
    public void onDonePressed(android.support.v4.app.Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        if (Build.VERSION.SDK_INT >= 23) {
            // Settings.canDrawOverlays exists only from API 23, so the call is guarded here.
            requestOverlayPermission();
        }
        // HomeActivity compares this value with the version code to decide whether to show the
        // guide again.
        prefs.edit().putInt("FirstRun", AppVersion.getVersionCode(this)).apply();
        finish();
    }

    @Override
    public void onSkipPressed(android.support.v4.app.Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        if (Build.VERSION.SDK_INT >= 23) {
            requestOverlayPermission();
        }
        prefs.edit().putInt("FirstRun", AppVersion.getVersionCode(this)).apply();
        finish();
    }


    /**
     * When the overlay permission is missing, opens this app's overlay settings page with request
     * code 233; otherwise finishes.
     */
    public void requestOverlayPermission(){
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 233);
            }else{
                finish();
            }
        }

    @Override
    protected void onActivityResult(int requestcode,int resultcode,Intent data) {
            // Finishes only when the user comes back with the overlay permission granted.
            if (requestcode == 233) {
                if(Settings.canDrawOverlays(this)){
                    finish();
                }
            }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs=getSharedPreferences("FlowOpinion", MODE_PRIVATE);
        if(Build.VERSION.SDK_INT>=23){
            // Dark status bar icons over a status bar colored like the slide background, so the
            // icons stay visible.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.argb(0xff,0xf0,0xf0,0xe6));
        }
        // Intro slides
        addSlide(AppIntroFragment.newInstance("欢迎使用Flow",
                "接下来我们会介绍Flow的特性和使用方式.推荐首次不要跳过(相信我除了引导页其他地方不是这个画风)",
                R.drawable.guide1, Color.argb(0xff,0xf0,0xf0,0xe6), Color.BLACK, Color.BLACK));
        addSlide(AppIntroFragment.newInstance("更多的自定义方案","Flow2.0增加了个性化图案,更多的动画,并且未来将拥有更多",R.drawable.guide4, Color.argb(0xff,0xf0,0xf0,0xe6), Color.BLACK, Color.BLACK));
        addSlide(AppIntroFragment.newInstance("设置权限","Flow需要一些权限才能正常地运行:\n悬浮窗权限:Flow运行必需.\nROOT权限:用于模拟按键.\n辅助功能:用于无ROOT模拟按键及应用黑名单",R.drawable.guide2,Color.argb(0xff,0xf0,0xf0,0xe6), Color.BLACK, Color.BLACK));
        addSlide(AppIntroFragment.newInstance("拖动方式","Flow2.0默认拖动方法类似双击或是Android单手缩放手势,点击后,快速按下flow并拖动到合适的位置",R.drawable.guide3, Color.argb(0xff,0xf0,0xf0,0xe6),Color.BLACK, Color.BLACK));
        addSlide(AppIntroFragment.newInstance("默认操作","默认操作方案需要ROOT权限,可以在功能中修改,默认单击回到主页,上划模拟电源键,下划模拟返回,左划菜单键,右划最近任务键", R.drawable.guide6,Color.argb(0xff,0xf0,0xf0,0xe6),Color.BLACK, Color.BLACK));
        addSlide(AppIntroFragment.newInstance("构建中","作者能力有限,Flow2的进步需要你们的帮助~~如果有意见或建议欢迎致信feedback@mail.example或酷市场评论或加群聊天:QQ群号:100000000",R.drawable.guide5, Color.argb(0xff,0xf0,0xf0,0xe6), Color.BLACK, Color.BLACK));
        // Fade transitions between slides, with the skip button hidden.
        setFadeAnimation();
        showSkipButton(false);
    }
}
