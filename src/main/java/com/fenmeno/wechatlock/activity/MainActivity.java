/*
 * Main screen: a navigation drawer plus one toggle that flips the IS_NEED_LOCKED flag in the
 * shared settings file and shows the locked or unlocked state. Each onResume starts the protect
 * and clear services and, while IS_SETTED_PASSWORD is false, opens PhotoLockActivity with request
 * code 10. onActivityResult keeps this screen only when that request returns result code -10 and
 * finishes it in every other case. Drawer items open the lock-type screen, open the photo or
 * number password screen in modify mode according to LOCK_TYPE, or show the app version. Back
 * closes an open drawer first, and otherwise needs a second press within two seconds to exit.
 */
package com.fenmeno.wechatlock.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeno.wechatlock.R;
import com.fenmeno.wechatlock.aidl.IClearService;
import com.fenmeno.wechatlock.aidl.IProtectService;
import com.fenmeno.wechatlock.constvalue.ConstValue;
import com.fenmeno.wechatlock.log.Logger;
import com.fenmeno.wechatlock.util.AppUtil;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends AppCompatActivity 
	implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
	private final String TAG = MainActivity.class.getSimpleName();
	
	private static final String APP_JID = "YOUR_APP_JID";
	private static final String PANDA_APP_JID = "YOUR_PANDA_APP_JID";
	
	/**
	 * Built once in onCreate and reused by onResume and the toggle; this class only starts the two
	 * services and never binds them.
	 */
	private Intent protectIntent;
	private Intent clearIntent;
	
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	private TextView tv_wechat_status;
	private ImageButton ib_wechat_toggle;
	/**
	 * Mirrors IS_NEED_LOCKED: it is loaded in onCreate and written back on every toggle.
	 */
	private boolean isLocked;
	private ImageButton ib_share;
	
	/**
	 * Time of the last back press that showed the exit toast; 0 means there has been none yet.
	 */
	private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match whether the drawer is open or closed.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        
        protectIntent = new Intent(MainActivity.this, IProtectService.class);
        clearIntent = new Intent(this, IClearService.class);
        
        tv_wechat_status = (TextView)findViewById(R.id.tv_wechat_status);
		ib_wechat_toggle = (ImageButton)findViewById(R.id.ib_wechat_toggle);
		
		ib_share = (ImageButton)findViewById(R.id.ib_share);
		
		ib_wechat_toggle.setOnClickListener(this);
		
		sp = getSharedPreferences(ConstValue.SETTING_FILE_NAME, MODE_PRIVATE);
		editor = sp.edit();
		
		// The default is false, so on first run the unlocked status and icon are shown.
		isLocked = sp.getBoolean(ConstValue.IS_NEED_LOCKED, false);
		Logger.e(TAG, "isLocked: " + isLocked);
		
		if (isLocked) {
			tv_wechat_status.setText(R.string.wechat_status_locked);
			ib_wechat_toggle.setImageResource(R.drawable.locked_selector);
		} else {
			tv_wechat_status.setText(R.string.wechat_status_unlocked);
			ib_wechat_toggle.setImageResource(R.drawable.unlocked_selector);
		}
    }
    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The empty branch means request 10 returning -10 leaves this screen open. Any other pair,
		// such as a canceled result from the photo screen, finishes MainActivity.
		if (requestCode == 10 && resultCode == -10) {
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
    	// Both services are started on every resume; startService on a service that is already
    	// running delivers another start command instead of creating a second instance.
    	startService(protectIntent);
		startService(clearIntent);
		MobclickAgent.onResume(this);
		
		boolean isSettedPassword = sp.getBoolean(ConstValue.IS_SETTED_PASSWORD, false);
		
		Logger.e(TAG, "isSettedPassword: " + isSettedPassword);
		
		// Because this runs on every resume, the photo setup screen keeps reopening until the flag
		// becomes true.
		if (!isSettedPassword) {
			Intent intent = new Intent(this, PhotoLockActivity.class);
			intent.putExtra(ConstValue.IS_SETTED_PASSWORD, isSettedPassword);
			startActivityForResult(intent, 10);
		}
	}

	@Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            doExitApp();
        }
    }
	
    public void doExitApp() {
		// Example: exitTime starts at 0, so the first press is always far more than 2000 ms later;
		// it shows the toast and records the time. A second press 1500 ms later finishes, while
		// one 2500 ms later shows the toast again.
		if (System.currentTimeMillis() - exitTime > 2000) {
			Toast.makeText(MainActivity.this, R.string.press_again_exit_app,
					Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_menu_lockmodeicon) {
        	Intent intent = new Intent(this, LockTypeActivity.class);
        	startActivity(intent);
        } else if (id == R.id.nav_menu_editpasswordicon) {
        	// The raw Class defaults to the photo screen. Because LOCK_TYPE also falls back to
        	// PHOTO_LOCK, the photo screen is used when no type is stored.
        	Class classTarget = PhotoLockActivity.class;
        	/** 当前锁定的类型 */
        	int lockType = sp.getInt(ConstValue.LOCK_TYPE, ConstValue.PHOTO_LOCK);
        	Logger.e(TAG, "lockType: " + lockType);
        	if (lockType == ConstValue.NUM_LOCK) { //数字锁定
        		classTarget = NumberLockActivity.class;
        	}
        	Intent intent = new Intent(this, classTarget);
        	// With this extra true, the target screen asks for the current password before taking
        	// a new one, as NumberLockActivity shows.
        	intent.putExtra(ConstValue.IS_MODIFY_PASSWROD, true);
        	startActivity(intent);
        } else if (id == R.id.nav_menu_version) {
        	String version = "版本：V" + AppUtil.getVersion(this);
        	Toast.makeText(MainActivity.this, version, Toast.LENGTH_LONG).show();
        }

        // The drawer is closed after every item, including ids that match no branch. Returning
        // true shows the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_wechat_toggle:
			// The services are started before the state flips, the same as in onResume.
			startService(protectIntent);
			startService(clearIntent);
			if (isLocked) {
				tv_wechat_status.setText(R.string.wechat_status_unlocked);
				isLocked = false;
				ib_wechat_toggle.setImageResource(R.drawable.unlocked_selector);
			} else {
				tv_wechat_status.setText(R.string.wechat_status_locked);
				isLocked = true;
				ib_wechat_toggle.setImageResource(R.drawable.locked_selector);
			}
			
			Logger.e(TAG, "isLocked: " + isLocked);
			
			// commit stores the new flag synchronously before the click handler returns.
			editor.putBoolean(ConstValue.IS_NEED_LOCKED, isLocked);
			editor.commit();
			
			break;
		default:
			break;
		}
	}
}
