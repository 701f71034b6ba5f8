/*
 * Runs a single cloud scan of installed apps when the activity opens and lets the user uninstall
 * the apps it flags. onCreate sets up the window, update checks and views, then calls startScan
 * only if the network is connected. startScan records a day count, starts the needle animation and
 * asks the scan engine to check apps. On success a worker thread walks the results one per second,
 * posting each package name to progressHandler and finally posting to mHandler, which gathers
 * level-2 results into shaList and shows either the threat state or the healthy state. curBtn
 * carries that state to the button: 1 sends each listed package to the system uninstall screen and
 * then resets through healthyHandler, and 0 closes the activity.
 */
package com.lorsatro.virusesavira;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anguanjia.sdks.cloudscan.AgjScanEngine;
import com.lorsatro.virusesavira.utlis.NetWorkSpeedInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity {

	ProgressDialog mProgressDialog;
	/**
	 * Set in onScanOver, then read by the worker thread and by mHandler once that thread finishes.
	 */
	AgjScanEngine.ResultItem[] mResult;

	// 扫描引擎的uid和key
	private String APP_UID = "YOUR_APP_UID";
	private String APP_KEY = "YOUR_APP_KEY";
	Button antivirus;
	TextView antivirusing;// 显示扫描文字
	private AgjScanEngine mAgjScanEngine;
	OutputStream out = null;
	InputStream in = null;
	Process process = null;
	private SharedPreferences sharedPref;// SharedPreferences用于保存轻量少量数据
	private PackageManager packmanager;
	private List<AgjScanEngine.ResultItem> arrList;
	/**
	 * 1 while flagged packages are shown, 0 otherwise, including while the scan is still running,
	 * so a click before results arrive closes the activity.
	 */
	private int curBtn = 0;
	private ImageView im_sao_bg;// 扫描背景
	private ImageView im_zhen;// 扫描针
	private StringBuffer sb;// 字符串的追加！！！
	private ImageView sdGood;// 电视很健康
	private ImageView sdClear;// 立即清理
	/**
	 * Level-2 results that may be uninstalled; created in startScan and cleared by healthyHandler.
	 */
	private List<AgjScanEngine.ResultItem> shaList;

	/**
	 * Counts level-2 results for the "found N" message; packages skipped at 127 are still counted.
	 */
	private int anum = 0;
	/**
	 * Returns the screen to the healthy state after the uninstall requests are sent, and sets
	 * curBtn to 0 so the next click closes the activity.
	 */
	private Handler healthyHandler = new Handler() {
		
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				curBtn = 0;
				sdClear.setVisibility(View.GONE);
				im_zhen.setVisibility(View.GONE);
				im_sao_bg.setVisibility(View.GONE);
				sdGood.setVisibility(View.VISIBLE);
				stopScanAnimation();
				antivirusing.setText("扫描完毕！您的电视很健康哦~");
				antivirus.setBackgroundResource(R.drawable.sd_good);
				shaList.clear();

			}
		};

	};
	
	private String curName;
	private int curI;
	private Handler progressHandler=new Handler(){
		public void handleMessage(Message msg){
			if(msg.what==1){
				try{
					// curName is written by the worker thread just before the message is sent; if
					// the package can't be resolved, the exception is swallowed and the previous
					// text stays.
					PackageInfo  pckinfo=packmanager.getPackageInfo(curName, 0);
					ApplicationInfo appinfo=pckinfo.applicationInfo;
					name= (String) packmanager.getApplicationLabel(appinfo);
					antivirusing.setText("正在快速扫描软件:"+name);
				}catch(Exception e){}
			}
		}
	};
	private Date date1;

	private Date date2;

	private long dateCha;

	private String name;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// An empty result array leaves sb null, so the healthy branch below is taken.
				if (mResult != null && mResult.length > 0) {
					sb = new StringBuffer();

					for (int i = 0; i < mResult.length; i++) {
						if (mResult[i].level == 2) {// 发现病毒！只发现病毒！！！
							anum += 1;
							sb.append("==========发现病毒============");
							sb.append(mResult[i].pkgName + "/n");
							sb.append("level=" + mResult[i].level + " des=="
									+ mResult[i].des + "\n");
							sb.append("=========病毒扫描完成=======/n");
							antivirusing.setText("快速扫描完毕");
							// Packages on this fixed list count as found but are never offered for
							// uninstall.
							if(!(mResult[i].pkgName).equals("com.ijiatv.phoneassistant")
									&&!(mResult[i].pkgName).equals("tv.tv9ikan.app")
									&&!(mResult[i].pkgName).equals("com.gq.ani")
									&&!(mResult[i].pkgName).equals("me.gall.totalpay.android.example") ){
								shaList.add(mResult[i]);
							}
						}
					}
				}
				// sb is non-empty exactly when this pass saw at least one level-2 result, even if
				// shaList stayed empty.
				if (sb != null && sb.length() > 0) {// 判断是否发现结果
					sdClear.setVisibility(View.VISIBLE);
					im_zhen.setVisibility(View.GONE);
					im_sao_bg.setVisibility(View.GONE);
					sdGood.setVisibility(View.GONE);
					stopScanAnimation();
					antivirusing.setText("发现" + anum + "个危险文件！，建议您立即处理");
					antivirus.setBackgroundResource(R.drawable.sd_clear);
					curBtn = 1;

				} else {//病毒好没有找到
					
					sdClear.setVisibility(View.GONE);
					im_zhen.setVisibility(View.GONE);
					im_sao_bg.setVisibility(View.GONE);
					sdGood.setVisibility(View.VISIBLE);
					stopScanAnimation();
					antivirusing.setText("扫描完毕！您的电视很健康哦~");
					 antivirus.setBackgroundResource(R.drawable.sd_good);
				}

				break;

			// Sent when the engine reports failure; nothing is done, so the scan view stays as it
			// was.
			case 2:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private RotateAnimation animation;// 声明动画

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noTitleFullScreen();

		UMENG();

		setContentView(R.layout.activity_main);

		initViews();// 实例化控件
		// Without a network connection startScan never runs, so there is no scan, no animation and
		// no click listener on the button.
		if (!NetWorkSpeedInfo.isConnected(this)) {
			// 判断网络是否连接
			Toast.makeText(getApplicationContext(), "你的网络不稳定，检测网络后在使用该工具",
					Toast.LENGTH_SHORT).show();
		} else {
			// 网络正常
			startScan();

		}

	}

	private void startScan() {
		packmanager = this.getPackageManager();// 返回一个正在运行的package manager实例对象
		sharedPref = getSharedPreferences(
				"date", MODE_PRIVATE);// 产生或获得文件名的文本文件的地址,没有则自动生成
		arrList = new ArrayList<AgjScanEngine.ResultItem>();// ResultItem是通过杀毒SDK返回的数据，保存到该数据集合中
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 实例化
																	// 日期元素
		if (sharedPref.getAll().isEmpty()) {// 判断该文件是否存在，不存在则创建
			sharedPref.edit().putString("date", df.format(new Date())).commit();
			// 将日期存进本地文件中
			dateCha = 1;
		} else {
			String date = sharedPref.getString("date", null);
			// 将本地文件获取的日期存放到date里面
			try {
				date1 = new SimpleDateFormat("yyyy-MM-dd").parse(date);
				// Formatting today and parsing it back drops the time of day, so both dates are
				// midnights and the difference is a whole number of days.
				date2 = new SimpleDateFormat("yyyy-MM-dd").parse(df
						.format(new Date()));
				dateCha = (date1.getTime() - date2.getTime()) / (1000 * 60 * 60
						* 24) > 0 ? (date1.getTime() - date2.getTime())
						/ (1000 * 60 * 60 * 24) : (date2.getTime() - date1
						.getTime()) / (1000 * 60 * 60 * 24);
				dateCha = dateCha + 1;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		mAgjScanEngine = AgjScanEngine.getInstance(this, APP_UID, APP_KEY);
		startScanAnimation();// 显示动画

		mAgjScanEngine.StartCheckApps(new AgjScanEngine.AgjScanListener() {

			@Override
			public void onScanOver(int ret, AgjScanEngine.ResultItem[] result) {
				if (ret != 0) {// 扫描失败
					Log.e("agjcloud", "check app failed:" + ret);
					mHandler.sendEmptyMessage(2);
				} else {

					mResult = result;
					// Paces the progress text at one result per second; for 5 results mHandler
					// gets its message after about 5 seconds.
					new Thread() {
						public void run() {
							super.run();
							for (int i = 0; i < mResult.length; i++) {
								try {
									sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								curI=i;
								curName=mResult[i].pkgName;
								progressHandler.sendEmptyMessage(1);
								// Clearing at every multiple of 7 keeps at most the last 7
								// results; with 10 results arrList ends holding indices 7, 8 and
								// 9.
								if((i%7)==0){
									arrList.clear();
								}
								arrList.add(mResult[i]);
							}
							mHandler.sendEmptyMessage(1);
						};
					}.start();

				}
			}
		});
		// mHandler handles its message on the main thread only after startScan returns, so shaList
		// exists before case 1 adds to it.
		shaList=new ArrayList<AgjScanEngine.ResultItem>();
		antivirus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (curBtn == 1) {// 点击按钮1时
					// Every level-2 package may be one that is left out: nothing to uninstall.
					if (shaList.isEmpty()) {
						healthyHandler.sendEmptyMessage(1);
					}
					for (int i = 0; i < shaList.size(); i++) {

						uninstallApp(shaList.get(i).pkgName);
						// healthyHandler fires after the last request.
						if (i == shaList.size() - 1) {// 最后一个卸载请求发出后，还原按钮的背景和状态
							healthyHandler.sendEmptyMessage(1);

						} 
					}

				} else if (curBtn == 0) {
					MainActivity.this.finish();// 点击按钮2时，退出当前activity。
				}
			}
		});

	}

	private void UMENG() {
		// update is called again after the Wi-Fi and popup settings so that a check runs with them
		// applied.
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.update(this);
		// Keeps the screen on while the scan runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	private void initViews() {
		antivirus = (Button) findViewById(R.id.bt_antivirus);
		antivirusing = (TextView) findViewById(R.id.antivirus_ing);
		im_zhen = (ImageView) findViewById(R.id.im_zhen);
		im_sao_bg = (ImageView) findViewById(R.id.im_sao_bg);
		sdGood = (ImageView) findViewById(R.id.sdGood);
		sdClear = (ImageView) findViewById(R.id.sdClear);
	}

	/**
	 * Each call immediately opens the system uninstall screen for the package; it does not wait
	 * for the user to confirm.
	 */
	private void uninstallApp(String pkgName) {// 卸载应用程序
		Intent i = new Intent(Intent.ACTION_DELETE);
		Uri uri = Uri.fromParts("package", pkgName, null);
		i.setData(uri);
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so the analytics SDK can time each session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 扫描动画开始
	private void startScanAnimation() {
		// Pivots at half the view's width and height, that is, around its centre.
		animation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
				.5f);
		animation.setDuration(3000);// 设置动画持续时间

		// Spins the needle 360° every 3000 ms around its centre until stopScanAnimation cancels it.
		animation.setRepeatCount(Animation.INFINITE);
		im_zhen.startAnimation(animation);// 开始动画

	}

	// 停止动画
	public void stopScanAnimation() {
		// animation is only created in startScanAnimation, which runs only from startScan after the
		// network check.
		animation.cancel();

	}

	// 隐藏标题栏
	public void noTitleFullScreen() {
		// 隐藏状态栏，全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 需要在setContentView之前调用
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

}
