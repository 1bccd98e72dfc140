/*
 * Lets the user choose between the photo lock and the number lock, and stores the choice under
 * LOCK_TYPE in the shared settings file, which MainActivity reads to pick the password screen.
 * onCreate reads the saved type, defaulting to PHOTO_LOCK, and marks the matching button with the
 * cover image. Each tap on a type button moves the mark and commits the new type at once. Choosing
 * the number lock while no PIN is stored also opens NumberLockActivity to set one and closes this
 * screen.
 */
package com.fenmeno.wechatlock.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenmeno.wechatlock.R;
import com.fenmeno.wechatlock.constvalue.ConstValue;
import com.fenmeno.wechatlock.log.Logger;
import com.umeng.analytics.MobclickAgent;

/**
 * 默认照片密码
 *
 */
public class LockTypeActivity extends Activity implements View.OnClickListener {
	private final String TAG = LockTypeActivity.class.getSimpleName();
	
	private SharedPreferences sp;
	/**
	 * One editor is kept for the activity's life and reused by every click; each write is
	 * committed straight after it.
	 */
	private SharedPreferences.Editor editor;
	
	private TextView tv_title;
	private TextView tv_forget_password;
	private ImageButton iv_back;
	/**
	 * 照片锁定
	 */
	private ImageButton ib_photo_lock;
	/**
	 * 数字锁定
	 */
	private ImageButton ib_num_lock;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_type);
		
		sp = getSharedPreferences(ConstValue.SETTING_FILE_NAME, MODE_PRIVATE);
		editor = sp.edit();
		
		// With nothing stored yet, the photo lock counts as selected.
		int lockType = sp.getInt(ConstValue.LOCK_TYPE, ConstValue.PHOTO_LOCK);
		Logger.e(TAG, "lockType: " + lockType);
		
		/** 当前页面标题 */
		tv_title = (TextView)findViewById(R.id.tv_title);

		tv_forget_password = (TextView)findViewById(R.id.tv_forget_password);
		tv_title.setText(R.string.lock_type);
		tv_forget_password.setVisibility(View.GONE);
		
		iv_back = (ImageButton)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		iv_back.setVisibility(View.VISIBLE);
		
		ib_num_lock = (ImageButton)findViewById(R.id.ib_num_lock);
		ib_num_lock.setOnClickListener(this);
		
		ib_photo_lock = (ImageButton)findViewById(R.id.ib_photo_lock);
		ib_photo_lock.setOnClickListener(this);
		
		// Only the selected button gets the cover here; the other keeps its layout image until a
		// click sets it to transparent.
		switch (lockType) {
		case ConstValue.PHOTO_LOCK:
			ib_photo_lock.setImageResource(R.drawable.img_mode_cover);
			break;
		case ConstValue.NUM_LOCK:
			ib_num_lock.setImageResource(R.drawable.img_mode_cover);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			onBackPressed();
			break;
		case R.id.ib_photo_lock:
			ib_photo_lock.setImageResource(R.drawable.img_mode_cover);
			ib_num_lock.setImageResource(android.R.color.transparent);
			/** 选择解锁方式为照片解锁 */
			editor.putInt(ConstValue.LOCK_TYPE, ConstValue.PHOTO_LOCK);
			// commit writes synchronously, so MainActivity reads the new type the next time its
			// drawer item is used.
			editor.commit();
			break;
		case R.id.ib_num_lock:
			ib_num_lock.setImageResource(R.drawable.img_mode_cover);
			ib_photo_lock.setImageResource(android.R.color.transparent);
			/** 选择解锁方式为数字解锁 */
			editor.putInt(ConstValue.LOCK_TYPE, ConstValue.NUM_LOCK);
			editor.commit();
			
			// This flag is set to true by NumberLockActivity only after a PIN has been entered
			// twice and matched.
			boolean isSettedPassword = sp.getBoolean(ConstValue.IS_SETTED_NUM_PASSWORD, false);
			if (!isSettedPassword) {
				Intent intent = new Intent(this, NumberLockActivity.class);
				intent.putExtra(ConstValue.IS_SETTED_NUM_PASSWORD, isSettedPassword);
				// -11 is the request code that onActivityResult checks, and it is also the result
				// code NumberLockActivity sets on success.
				startActivityForResult(intent, -11);
				finish();
			}
			
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result whose request and result codes are both -11 and that carries data is
		// handled. If its extra says no PIN was set, the mark goes back to the photo button, but
		// the stored LOCK_TYPE stays as it is.
		if (requestCode == -11 && resultCode == -11 && data != null) {
			boolean isSettedPassword = data.getBooleanExtra(ConstValue.IS_SETTED_NUM_PASSWORD, false);
			if (!isSettedPassword) {
				ib_photo_lock.setImageResource(R.drawable.img_mode_cover);
				ib_num_lock.setImageResource(android.R.color.transparent);
			}
		}
	}
	
}
