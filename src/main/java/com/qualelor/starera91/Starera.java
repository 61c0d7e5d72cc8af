/*
 * Hosts a Cocos2d-x game in an Android activity and gives native code Java services: a WebView
 * overlay with a close button, video playback, device and network queries, NdCommplatform login,
 * account switching, payment and exit, and room voice chat through TaldelorAPI. Native code calls
 * the public methods, and results go back through native callbacks such as
 * nativeWebViewEndCallBack, playCompletion, login91, EnableVoiceBtn and AddVoiceMsgInClient. The
 * static mInstance, set in onCreate, is the handle both sides share. Voice chat runs in order:
 * LoginRoom, then onLogin enters the room, then onEnterRoom registers chat listeners and clears
 * msgList, then RecordBegin and SendVoice record and send, and sent and received clips are stored
 * in msgList for PlayVoiceMsg.
 */
package com.qualelor.starera91;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorChatListener;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.api.TaldelorProgressListener;
import com.taldelor.api.TaldelorRoomListener;
import com.taldelor.api.TaldelorStreamPlayListener;
import com.taldelor.api.TaldelorUserListener;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTargetable;
import com.taldelor.api.bean.TaldelorUser;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.media.WhineMode;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.nd.commplatform.NdCommplatform;
import com.nd.commplatform.NdMiscCallbackListener;
import com.nd.commplatform.NdPageCallbackListener;
import com.nd.commplatform.OnInitCompleteListener;
import com.nd.commplatform.entry.NdAppInfo;
import com.nd.commplatform.entry.NdBuyInfo;
import com.nd.commplatform.gc.widget.NdToolBar;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Starera extends Cocos2dxActivity implements TaldelorChatListener,
		TaldelorRoomListener, TaldelorLoginListener, TaldelorUserListener {
	
	/**
	 * Runs once when the class is initialised, so the native library is bound before any native
	 * method declared below is called; a native call made without it throws UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("game");
	}
	
	 /**
	  * Null until onCreate runs. The Runnables and listeners below use it as their Context, so
	  * they must not run before the activity is created.
	  */
	 public static Starera mInstance = null;
	 
	 /**
	  * Stays null until LoginRoom runs. The recording, playback and download methods dereference
	  * it without a check, so they need a prior login.
	  */
	 public TaldelorAPI api;
	 
	 /**
	  * Cleared by onStop when the process has left the foreground, and read and reset by onResume
	  * to show the platform pause page once per return.
	  */
	 private boolean isAppForeground = true;	
	 private Handler handler = new Handler();
	 
	 public static native void playCompletion();
	 
	 private static int curPlayPos = -1;

	 private ImageButton mBackButton;
	 private WebView mWebView;
	 private RelativeLayout mWebLayout;
	 
	 public static native void nativeWebViewEndCallBack();
	 
	 public native void EnableVoiceBtn(boolean bEnable);
	 
	 private String curMessageID;
	 private TaldelorRequestFuture loadHistoryFu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		 this.initSDK();	
	}

	

	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Starera should create stencil buffer
		glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 24, 8);
		return glSurfaceView;
	}
	
	/**
	 * Returns null if called before onCreate has run.
	 */
	public static Object getInstance()
	{ 
	  	return mInstance;
	}
	
	

	/**
	 * Margins and size are used as raw pixels. The work runs on the UI thread because views may
	 * only be built there. The WebView fills the given rectangle, and a 52dp back button sits at
	 * its top right, 10dp below its top edge. The fields are overwritten on each call, and
	 * removeWebView acts on the latest ones.
	 */
	public void displayWebView(final String aURL, final int x, final int y, final int width, final  int height)
	  {
	    runOnUiThread(new Runnable() {
	      public void run() {
	        // Each call adds a new full-screen layout over the content.
	        Starera.this.mWebLayout = new RelativeLayout(Starera.mInstance);
	        Starera.mInstance.addContentView(Starera.this.mWebLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	        
	        Starera.this.mWebView = new WebView(Starera.mInstance);
	        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        lParams.leftMargin = x;
	        lParams.topMargin = y;
	        lParams.width = width;
	        lParams.height = height;
	        Starera.this.mWebLayout.addView(Starera.this.mWebView, lParams);
	        Starera.this.mWebView.setBackgroundColor(Color.TRANSPARENT);
	        Starera.this.mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	        Starera.this.mWebView.getSettings().setAppCacheEnabled(false);
	        
	        WebSettings webSettings = Starera.this.mWebView.getSettings();
	        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
	        webSettings.setUseWideViewPort(true);
	        webSettings.setLoadWithOverviewMode(true);
	        webSettings.setJavaScriptEnabled(true);

	        Starera.this.mWebView.setWebViewClient(new WebViewClient()
	        {
	          public boolean shouldOverrideUrlLoading(WebView view, String url)
	          {
	            // Returning false keeps link navigation inside this WebView instead of handing
	            // URLs to another app.
	            return false;
	          }
	        });
	        Starera.this.mWebView.loadUrl(aURL);

	        Starera.this.mBackButton = new ImageButton(Starera.mInstance);
	        Starera.this.mBackButton.setBackgroundResource(R.drawable.back_button);

	        Starera.this.mBackButton.setOnClickListener(new View.OnClickListener()
	        {
	          public void onClick(View view)
	          {
	            Starera.this.removeWebView();
	          }
	        });
	        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    // Right-aligns the button inside the web area. At density 1.5 and x=0, width=800,
			    // the button is 78px, so its left margin is 800-78=722.
			    buttonParams.leftMargin = (lParams.leftMargin + lParams.width - Starera.convertDipOrPx(Starera.mInstance, 52));
			    buttonParams.topMargin = (lParams.topMargin + Starera.convertDipOrPx(Starera.mInstance, 10));
			    buttonParams.width = Starera.convertDipOrPx(Starera.mInstance, 52);
			    buttonParams.height = Starera.convertDipOrPx(Starera.mInstance, 52);
	        Starera.this.mWebLayout.addView(Starera.this.mBackButton, buttonParams);
	      }
	    });
	  }
	  
	  /**
	   * Needs displayWebView to have run first, because it dereferences the three fields without a
	   * null check. It detaches both views, then the layout, and destroys the WebView before
	   * telling native code the overlay is gone.
	   */
	  public void removeWebView()
	  {
	    runOnUiThread(new Runnable()
	    {
	      public void run()
	      {
	        Starera.this.mWebLayout.removeView(Starera.this.mWebView);
	        Starera.this.mWebLayout.removeView(Starera.this.mBackButton);
	        ((ViewGroup) Starera.this.mWebLayout.getParent()).removeView(Starera.this.mWebLayout);
	        Starera.this.mWebView.destroy();
	        // The native callback is queued on the GL thread, where the engine runs, not called
	        // from the UI thread.
	        Starera.this.runOnGLThread(new Runnable()
	        {
	          public void run()
	          {
	            Starera.nativeWebViewEndCallBack();
	          }
	        });
	      }
	    });
	  }
	  
	  /**
	   * Converts dp to px and rounds half away from zero by adding ±0.5 before truncating. For
	   * example, 52dp at density 1.5 gives 78+0.5=78.5, truncated to 78. For -3dp the result is
	   * -4.5-0.5=-5.0, which gives -5.
	   */
	  public static int convertDipOrPx(Context aContext, int aSourSize)
	  {
	    float scale = aContext.getResources().getDisplayMetrics().density;
	    return (int)(0.5F * (aSourSize >= 0 ? 1 : -1) + aSourSize * scale);
	  }
	  
	  /**
	   * Inverse of convertDipOrPx, rounding the same way: 78px at density 1.5 gives 52+0.5,
	   * truncated to 52.
	   */
	  public static int convertPxOrDip(Context aContext, int aSourSize)
	  {
	    float scale = aContext.getResources().getDisplayMetrics().density;
	    return (int)(0.5F * (aSourSize >= 0 ? 1 : -1) + aSourSize / scale);
	  }
	  
	  /**
	   * Request code 1 must match the case in onActivityResult, which tells native code the video
	   * has finished.
	   */
	  public void playVideo(final String videoFileName)
	  {
	    Intent videoIntent = new Intent(this, VideoActivity.class);
	    videoIntent.putExtra("video_file_name", videoFileName);
	    mInstance.startActivityForResult(videoIntent, 1);
	  }
	  
	  /**
	   * Always posts to the UI thread, so it can be called from the GL thread. The ok button only
	   * dismisses the dialog.
	   */
	  @Override
	  public void showDialog(final String title, final String message)
	  {
	    runOnUiThread(new Runnable() {
	      public void run()
	      {
	        new AlertDialog.Builder(Starera.mInstance).setTitle(title).setMessage(message).setPositiveButton("ok", null).show();
	      }
	    });
	  }
	
	  public void enableMultiTouches(final boolean enable)
	  {
	  }
	 
	 /**
	  * Reads the telephony device id, which needs the phone-state permission and can be null on
	  * devices without telephony.
	  */
	 public String getDeviceId_2()
	 {
		 TelephonyManager tm = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		 return tm.getDeviceId();
	 }
	 
	 public String getModel()
	 { 
		 return Build.MODEL;
	 }
	 
	 /**
	  * isLayoutSizeAtLeast is reached by reflection and only on Honeycomb or later. Only the
	  * XLARGE screen-layout bucket counts as a pad. On older releases, or if the reflective call
	  * throws, the method returns false.
	  */
	 public boolean ispad() 
	 { 
	 boolean isPad = false; 
	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	 { 
	  Configuration config = getResources().getConfiguration(); 
	  Method isLayoutSizeAtLeast = null; 

	try
	{   isLayoutSizeAtLeast = config.getClass().getMethod("isLayoutSizeAtLeast", int.class); 
	  isPad = (Boolean) isLayoutSizeAtLeast.invoke(config, Configuration.SCREENLAYOUT_SIZE_XLARGE);
	 } 
	 catch (Exception x) 
	 { 
	 x.printStackTrace(); 
	 } 

	}
	return isPad; 
	 } 
	 
	 
	 public int getOSVersion()
	 { 
		 return android.os.Build.VERSION.SDK_INT;
	 }
	 
	 /**
	  * Returns versionCode as a decimal string, for example 12 gives "12". It returns the literal
	  * text "null" if the package lookup fails.
	  */
	 public String getAppVersion()
	 { 
		 PackageManager pm = this.getPackageManager();
	  	 PackageInfo pi=null;
		 try {
			 pi = pm.getPackageInfo(this.getPackageName(),0);	
	 } catch (Exception e1) {
			e1.printStackTrace();
		}
		 String res="null";
		 
		 if(pi!=null)
		 {res=pi.versionCode+"";}
		 
		 return res;		 
	 }
	 
	 /**
	  * True only when the active network is mobile, its subtype is exactly UMTS, the phone is not
	  * roaming and the network is connected. Other mobile subtypes such as HSDPA give false.
	  */
	 public boolean  get3G(){ 
			boolean r = false;
			ConnectivityManager mConnectivity = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
			TelephonyManager mTelephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

			NetworkInfo info = mConnectivity.getActiveNetworkInfo();
			if (info != null) {
				int netType = info.getType();
				int netSubtype = info.getSubtype();
				if (netType == ConnectivityManager.TYPE_MOBILE
						&& netSubtype == TelephonyManager.NETWORK_TYPE_UMTS
						&& !mTelephony.isNetworkRoaming()) {
					r = info.isConnected();
				}
			}
			return r;

		}
	 
	 /**
	  * False when there is no active network or the active one is not Wi-Fi.
	  */
	 public boolean getWIFI() {
			ConnectivityManager mConnectivity = (ConnectivityManager) this
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			return info.isConnected();
		}
		return false;
	}
	 
	 /**
	  * Takes a package name, not a URL, and starts that app's launch activity on the UI thread. If
	  * the package has no launch intent, the intent is null and nothing happens.
	  */
	 public void openURL(final String packageName)
	 { 
        runOnUiThread(new Runnable() {
         public void run()
         {
	 PackageManager manager = getPackageManager();
	 //启动一个应用程序
	  Intent  intent = new Intent();
	 try {
		intent = manager.getLaunchIntentForPackage(packageName);
	} catch (Exception e) {
		e.printStackTrace();
	} 	
	if (intent != null) {
		startActivity(intent);
	}
         }
	});
	}
	 
	/**
	 * Hands exit to the NdCommplatform exit page. When that page completes, a toast says the game
	 * is exiting and System.exit(0) ends the process.
	 */
	public void onExit() {
		//游戏退出
		NdCommplatform.getInstance().ndExit(new NdPageCallbackListener.OnExitCompleteListener(this) {
			@Override
			public void onComplete()
			{
				Toast.makeText(mInstance, "退出游戏", Toast.LENGTH_LONG).show();
				System.exit(0);
			}
		});
	}
	
	/**
	 * Builds the dialog on the calling thread, so it must be called on the UI thread. Confirm ends
	 * the process at once, and cancel only dismisses.
	 */
	public void showExit() {
		AlertDialog.Builder builder_exit = new AlertDialog.Builder(this);  
		builder_exit.setTitle("确定退出游戏?");
		builder_exit.setPositiveButton("确定",  
		new DialogInterface.OnClickListener() {  
		public void onClick(  
		DialogInterface dialog, int which) {
			System.exit(0);    
			}
		});  
		builder_exit.setNegativeButton("取消", 
		new DialogInterface.OnClickListener() {   
		public void onClick(  
		DialogInterface dialog, int which) {	    
			}
		});
		
		builder_exit.show();
	 
	}
	
	/**
	 * Only the key-down half of a back press calls onExit, so the key-up does not open the exit
	 * flow a second time. The event is still passed to super.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {

        	onExit();
        }
        return super.dispatchKeyEvent(event);
    }
	
	/**
	 * Code 1 comes from playVideo; other codes and the result code are ignored. The 100ms delay on
	 * mHandler defers the notice, and queueEvent runs playCompletion on the GL thread, where
	 * native code expects it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
	   switch (requestCode)
	   {
	   case 1:
	     this.mHandler.postDelayed(new Runnable()
	     {
	       public void run()
	       {
	         Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
	         {
	           public void run()
	           {
	             Starera.playCompletion();
	           }
	         });
	       }
	     }
	     , 100L);
	     break;
	   }
	 }
	
	/**
	 * When the process is no longer foreground, for example after Home, onResume will show the
	 * platform pause page.
	 */
	@Override
    protected void onStop() {
        super.onStop();
     // 判断当前activity是否在前台运行
        if (!isAppOnForeground()) {
            isAppForeground = false;
        } 
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isAppForeground) {//非正常退出时，将进入用户暂停页面
        	
        	NdCommplatform.getInstance().ndPause(new NdPageCallbackListener.OnPauseCompleteListener(this) {
                // 返回至游戏界面
                @Override
                public void onComplete() {
                	Toast.makeText(mInstance, "退出暂停页", Toast.LENGTH_LONG).show();
                }
            });
        	
            isAppForeground = true;
        }
        MobclickAgent.onResume(this);
    }
	 
    /**
     * 判断应用是否在前台运行
     */
    public boolean isAppOnForeground() {
        // Scans running processes for one named after this package with foreground importance. It
        // returns false if none matches or the list is null.
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
                return true;
            }
        }
        return false;
    }
	 
	 /**
	  * Runs from onCreate. It sets the platform screen orientation, then initialises the SDK with
	  * this activity's app info. The init-complete flag is ignored, so initialisation failure is
	  * not handled here.
	  */
	 private void initSDK() {
	        NdCommplatform.getInstance().ndSetScreenOrientation(4);// 设置窗口方向
	        OnInitCompleteListener mOnInitCompleteListener = new OnInitCompleteListener() {
	            protected void onComplete(int ndFlag) {
	                switch (ndFlag) {
	                default:
	                    break;
	                }
	            }
	        };
	        NdAppInfo appInfo = new NdAppInfo();
	        appInfo.setCtx(this);
			appInfo.setAppId(0);
			appInfo.setAppKey("YOUR_APP_KEY");
	        // 91 版本检测开关
	        appInfo.setNdVersionCheckStatus(0);
	        NdCommplatform.getInstance().ndInit(this, appInfo,mOnInitCompleteListener);
		}
	 /**
	     * 进入91帐号管理，切换账号。
	     */
	    public void change() {
	        runOnUiThread(new Runnable() {
	            public void run() {
	                NdCommplatform.getInstance().ndEnterAccountManage(mInstance, new NdMiscCallbackListener.OnLoginProcessListener() {

	                    public void finishLoginProcess(int code) {
	                    	String tip;
	                    	// On code 0 the platform's current uin and session id go to native
	                    	// login91, but only when the uin is non-null. Code -12 only shows a
	                    	// toast, and any other code finishes the activity.
	                    	if (code == 0) {
	                            tip ="账号切换成功";
								 String Uid =  NdCommplatform.getInstance().getLoginUin();
								 String Sid = NdCommplatform.getInstance().getSessionId();
							     if(Uid != null) {	
							    	 login91(Uid, Sid);
							     }
	                        }else if(code == -12) // -12用户取消操作
	                        {
	                        	tip = "取消账号切换";
	                        }else {
	                        	 finish();
	                        	 tip = "账号切换失败";
	                        }
	                    	Toast.makeText(mInstance, tip, Toast.LENGTH_SHORT).show();
	                    }
	                });
	            }
	        });
	    }

	    /**
	     * Shows the platform login on the UI thread. The result code is not checked: a non-null
	     * login uin after the flow counts as success. In that case it notifies native code and
	     * creates and shows a new toolbar, stored in toolBar.
	     */
	    public void startLogin()
	    {
	        runOnUiThread(new Runnable() {
	            public void run() {
        NdCommplatform.getInstance().ndLogin(mInstance,new NdMiscCallbackListener.OnLoginProcessListener(){
			@Override
			public void finishLoginProcess(int code) {  // 登录后续操作在本方法中处理
								 String Uid =  NdCommplatform.getInstance().getLoginUin();
								 String Sid = NdCommplatform.getInstance().getSessionId();
							     if(Uid != null) {
							    	 login91(Uid, Sid);
							    	 toolBar = NdToolBar.create(Starera.mInstance, 4);
							    	 toolBar.show();
							     }
			}
         });  
	            }
	        });
	    }
	private NdToolBar  toolBar ;
	
    public static native void login91(String uid, String sid);
    
    /**
     * Created with the activity on the main thread, so delayed Runnables posted to it run on the
     * UI thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    
	    /**
	     * Runs each passed Runnable in order on one background thread. A null array is skipped.
	     */
	    private class AsyTask extends AsyncTask<Runnable, Void, Void> {
	        private final Activity mActivity;
	        
	        public AsyTask(Activity activity)
	        {
	            super();
	            this.mActivity = activity;
	        }

	        @Override
	        protected void onPreExecute() {

	        }
	        
	        @Override
            protected Void doInBackground(Runnable... actions) {
	            
                if (actions != null) {
                    for (int i = 0; i < actions.length; i++) {
                        actions[i].run();
                    }
                }
	            
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
    
	    }
	    
    /**
     * Each call gets a fresh random serial, so repeated purchases are distinct orders. The count
     * only appears in the product name (for example 10 gives "10钻石"), while the buy count is fixed
     * at 1, and price serves as both current and original price. A nonzero return from
     * ndUniPayAsyn means the request was not submitted and shows a toast. The pay result callback
     * ignores its code.
     */
    public void doSdkPay(final String orderID, final int price, int count)
    {
        final NdBuyInfo buyInfo = new NdBuyInfo();
        buyInfo.setSerial(UUID.randomUUID().toString());
        buyInfo.setProductId(orderID);
        buyInfo.setProductName("" + count + "钻石");
        buyInfo.setProductPrice(price);
        buyInfo.setProductOrginalPrice(price);
        buyInfo.setCount(1);
        buyInfo.setPayDescription("gamezoon1");

        runOnUiThread(new Runnable() {
            public void run()
            {
                int error = NdCommplatform.getInstance().ndUniPayAsyn(buyInfo, mInstance,new NdMiscCallbackListener.OnPayProcessListener() {
                    public void finishPayProcess(int actionCode) {
                        switch (actionCode) {
                        default:
                            break;
                        }
                    }
                });
                if(error != 0)
                {
                    Toast.makeText(mInstance, "您输入参数有错，无法提交购买请求", Toast.LENGTH_SHORT).show();
                }
            }
        });
     }
	    
	    /*****************************************游戏房间*************************************************************/
		
		TaldelorRoom room = new TaldelorRoom(13170);
		/**
		 * Set by RecordBegin and attached to the clip in onSendMessage. A second RecordBegin
		 * before the send result arrives replaces it.
		 */
		private String curSpeaker= "";
		/**
		 * Static and keyed by record id, so it is shared by every instance and outlives the
		 * activity. It holds both sent and received clips and is cleared each time the room is
		 * entered.
		 */
		private static HashMap<String, VoiceMsg> msgList;
		static {
			msgList = new HashMap<String, VoiceMsg>();
		}
		
		/**
		 * Needs api from LoginRoom. Recording stops through SendVoice or inside the library, and
		 * the outcome arrives in onStopTalkTo.
		 */
		public void RecordBegin(String aSpeaker)
		{ 			
			curSpeaker = aSpeaker;	
			api.startTalkTo(room, WhineMode.DEFAULT, false, 60000);
		}
		
		/**
		 * Only stops recording. The clip is sent later by onStopTalkTo, and only if it passes the
		 * length check.
		 */
		public void SendVoice()
		{ 
			api.stopTalk();
		}
		
		/**
		 * An unknown id is ignored. A stored clip whose data is null only stops current playback.
		 */
		public void PlayVoiceMsg(String aMsgID)
		{   
			VoiceMsg m;
			if(msgList.get(aMsgID)!=null)
			{	
				m=msgList.get(aMsgID);
				playVoice(m.GetVoiceData());
			}
			
		}
		
		public native void AddVoiceMsgInClient(String aMessageID, String aSpeaker);
		
		/**
		 * Logs out any existing session before logging in again, so the old api stops sending
		 * callbacks here. The login result continues in onLogin.
		 */
		public void LoginRoom(String ausername)
		{  
			System.out.println("login room ing1.........");
			if(api != null) {
				TaldelorService.logout(this);
			}
			
			System.out.println("username:"+ausername);
			api = TaldelorService.login(this, ausername);
			api.addLoginListener(this);
			
			System.out.println("login room ing2.........");
		}

		/**
		 * Stops the current stream first, so a new clip never overlaps an old one. Null data only
		 * stops playback. The play listener ignores all events.
		 */
		private void playVoice(byte[] data) {
			if (data == null) {
				api.stopPlayStream();
			} else {
				api.stopPlayStream();
				api.startPlayStream(new ByteArrayInputStream(data),
						new TaldelorStreamPlayListener() {
							@Override
							public void onPlaying(float progress) {
							}

							@Override
							public void onPlayStop() {		
							}

							@Override
							public void onPlayStart() {
							}
						});
			}
		}

		// 接受到新消息
		@Override
		public void onReceiveMessage(String appKey, String userName,
				TaldelorMessage msg) {
			// Only messages addressed to this activity's room are downloaded.
			if (room.equals(msg.getTarget())) {
				downloadVoice(msg);	
			}
		}
		
		/**
		 * Non-voice messages are ignored. Each download gets its own listener, so chunks gather in
		 * that listener's buffer. On code 0 the bytes are saved as a received VoiceMsg, stored in
		 * msgList and reported to native code. A failed save only prints a message, and a nonzero
		 * download code drops the clip silently.
		 */
		private void downloadVoice(TaldelorMessage message) {
			if (message instanceof TaldelorVoiceMessage) {
				
				final TaldelorVoiceMessage voice = (TaldelorVoiceMessage) message;
				try {
					api.downloadRes(voice.getDownloadUrl(), null, new TaldelorProgressListener() {
								ByteArrayOutputStream bout = new ByteArrayOutputStream();

								@Override
								public void onProgressUpdate(String appKey,
										String msgId, String url,
										String localPath, long fileSize,
										long downloadedSize, byte[] data,
										int offset, int size) {
									bout.write(data, offset, size);
								}

								@Override
								public void onDownloadRes(String appKey,
										String msgId, String url,
										String localPath, int code) {
									if (code == 0) {
										voice.setVoiceData(bout);	
										VoiceMsg m = new VoiceMsg(false);
										m.SetMsgID(voice.getRecordID());
										m.SetSpeaker(voice.getSender().getUsername());
										boolean bSuccess = false;
										try
										{
											bSuccess = m.SaveVoiceData(voice.getVoiceData().toByteArray());
										}
										catch(Exception e)
										{
											e.printStackTrace();				
										}
										
										if(bSuccess)
										{
											msgList.put(voice.getRecordID(), m); 
											AddVoiceMsgInClient(voice.getRecordID(),voice.getSender().getUsername());
											
										}
										else
										{
											System.out.print("保存数据失败！");
										}
									}
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// 被禁言
		@Override
		public void onGagged(String appKey, String userName,
				TaldelorUser opUser, boolean isGag, TaldelorRoom room, long gagTime) {
		}

		@Override
		public void onGetUser(String appKey, String userName,
				TaldelorUser user, int code) {
		}

		@Override
		public void onModifyUser(String appKey, String userName,
				TaldelorUser user, int code) {
		}

		@Override
		public void onReport(String appKey, String userName,
				TaldelorUser user, int code) {
		}


		// 发出去后返回结果
		@Override
		public void onSendMessage(String appKey, String userName,
				TaldelorMessage message, int code) {
			// On success the sent clip is stored as an outgoing VoiceMsg under its record id with
			// curSpeaker, then reported to native code. The cast assumes every sent message is a
			// voice message.
			if (code == 0) {
				
				VoiceMsg m = new VoiceMsg(true);
				m.SetMsgID(message.getRecordID());
				m.SetSpeaker(curSpeaker);
				boolean bSuccess = false;
				try
				{
					bSuccess = m.SaveVoiceData(((TaldelorVoiceMessage)message).getVoiceData().toByteArray());
				}
				catch(Exception e)
				{
					e.printStackTrace();				
				}
				
				if(bSuccess)
				{
					msgList.put(message.getRecordID(), m); 
					AddVoiceMsgInClient(message.getRecordID(),curSpeaker);
				}
				else
				{
					Toast.makeText(this, "保存数据失败", Toast.LENGTH_SHORT).show();
				}
			
			} else {
				Toast.makeText(this, "发送失败" + code, Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * Cancels any pending history request, stops playback, leaves the room and removes all
		 * four listeners. It then deletes the files directly inside the send and receive voice
		 * folders; subfolders are not recursed, and a missing folder gives null and is skipped.
		 */
		@Override
		protected void onDestroy() {
			super.onDestroy();
			
			if (loadHistoryFu != null)
				loadHistoryFu.cancel(true);

			if (api != null) {
				api.stopPlayStream();
				api.leaveRoom(room);

				api.removeChatListener(this);
				api.removeLoginListener(this);
				api.removeRoomListener(this);
				api.removeUserListener(this);
			}
			
			//--清空录音目录
			int i=0;
			 File dir=new File("/sdcard/taldelor/sendvoices/");
			 File fs[]=dir.listFiles();
			 if(fs!=null){
				 for(i=0;i<fs.length;i++){
					 fs[i].delete();
				 }
			 }
			 
			 File dir2=new File("/sdcard/taldelor/recvvoices/");
			 File fs2[]=dir2.listFiles();
			 if(fs2!=null){
				 for(i=0;i<fs2.length;i++){
					 fs2[i].delete();
				 }
			 }
		}
		
		
		/**
		 * An empty string returns true and null throws. Digits are tested with Character.isDigit,
		 * so signs and decimal points return false.
		 */
		public boolean isNumeric(String str) {
			for (int i = 0; i < str.length(); i++) {
				if (!Character.isDigit(str.charAt(i))) {
					return false;
				}
			}
			return true;
		}

		/*
		 * called after logining result 登录回调
		 */
		@Override
		public void onLogin(String appKey, String userName, int code) {
			// On success the room listener is added before enterRoom, so the onEnterRoom callback
			// is received.
			if (code == 0) {		
				EnableVoiceBtn(true);
				api.addRoomListener(this);
				enterRoom(room);
			} else {
				EnableVoiceBtn(false);
			}		
		}


		// 登出回调
		@Override
		public void onLogout(String appkey, String user, int code) {
		}

		/**
		 * Keeps the voice button disabled until onEnterRoom reports the result.
		 */
		private void enterRoom(TaldelorRoom room) {
			EnableVoiceBtn(false);
			api.enterRoom(room);
		}
		
		// call back after entering room 
		@Override
		public void onEnterRoom(String appKey, String userName,
				TaldelorRoom room, String note, int code) {
			// Callbacks for other rooms are ignored. Chat and user listeners are added only after
			// a successful entry, so messages arrive only while in the room. msgList is cleared so
			// clips from an earlier session are not replayed.
			if (Starera.this.room.equals(room)) {
				
				if (code == 0) {
					EnableVoiceBtn(true);
					api.addUserListener(this);
					api.addChatListener(this);
					if(msgList!=null)
					{
						msgList.clear();
					}
		
				} else {
					EnableVoiceBtn(false);
					
				}
			}

		}


		// broadcast 获得房间列表
		@Override
		public void onGetRoomList(String appKey, String userName,
				int pageIndex, List<TaldelorRoom> list, int code) {
		}

		// broadcast 获得房间人员列表
		@Override
		public void onGetRoomUserList(String appKey, String userName,
				TaldelorRoom room, int status, List<TaldelorUser> list, int code) {

		}

		// broadcast 离开房间
		@Override
		public void onLeaveRoom(String appKey, String userName,
				TaldelorRoom room, int code) {
		}

		@Override
		public void onGetHistoryMessages(String appKey, String userName,
				TaldelorTargetable target, String lastMessageId,
				List<TaldelorMessage> messages, boolean hasMore, int code) {

		}

		
		@Override
		public void onReceiveVoiceMessage(String appKey, String userName,
				TaldelorTargetable sender, TaldelorTargetable target) {
			
		}

		@Override
		public void onStartTalkTo(String appKey, String userName,
				TaldelorTargetable target, WhineMode whineMode,
				boolean sendWithFile) {
			
		}

		/**
		 * State 504 shows a time-up toast. For non-file sends, state 0 or 504 with a non-null
		 * message is accepted. A clip under 1000ms is rejected as too short; for example, 800ms
		 * only shows a toast, while 1500ms with state 504 shows the time-up toast and is then
		 * sent. Any other state shows a recording-error toast.
		 */
		@Override
		public void onStopTalkTo(String appKey, String userName,
				TaldelorTargetable target, WhineMode whineMode,
				boolean sendWithFile, TaldelorVoiceMessage message,
				long recordTime, int recordState) {
			if (target.equals(target)) {				
				Log.d("", "stop talk" + recordTime);
				if(recordState==504)
				{
					Toast.makeText(this, "录音时间到", Toast.LENGTH_SHORT).show();
				}
				if (sendWithFile == false) {
					if ((recordState == 0 || recordState==504) && message != null) {
						if(recordTime<1000)
						{
							Toast.makeText(this, "录音时间过短", Toast.LENGTH_SHORT).show();
						}
						else
						{
							api.sendMessageToTarget(message);
							Log.d("", "send voice successful");
						}
					} else {
						Toast.makeText(this, "录音错误", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		@Override
		public void onVoiceMessageEnd(String appKey, String userName,
				TaldelorTargetable sender, TaldelorTargetable target) {
			
		}
		
}
