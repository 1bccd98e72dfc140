/*
 * Four-digit PIN screen with three modes, chosen in onCreate from IS_SETTED_NUM_PASSWORD and the
 * IS_MODIFY_PASSWROD extra: first setup with a confirm entry, change of an existing PIN, and
 * unlock. Digit and delete clicks edit the password string and four dot images. When the string
 * reaches four characters, onClick checks it against NUM_PASSWORD or the pending first entry and
 * then either moves to the next stage, clears the input after a toast, or commits to the settings
 * file and finishes. While in the foreground the screen binds IProtectService, sends
 * setNeedProtect(false) when it connects, sends true in onPause and then unbinds. A forgotten PIN
 * can be removed through the security-question dialog.
 */
package com.fenmeno.wechatlock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeno.wechatlock.R;
import com.fenmeno.wechatlock.aidl.IProtect;
import com.fenmeno.wechatlock.aidl.IProtectService;
import com.fenmeno.wechatlock.constvalue.ConstValue;
import com.fenmeno.wechatlock.log.Logger;
import com.umeng.analytics.MobclickAgent;

public class NumberLockActivity extends Activity implements View.OnClickListener {
	private final String TAG = NumberLockActivity.class.getSimpleName();
	
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	private TextView tv_title;
	private TextView tv_lock_prompt;
	private TextView tv_forget_password;
	/**密码*/
	private String password = "";
	/**原始密码*/
	private String formerPassword;

	/**密码位数指示自*/
	private ImageView iv_num_lock1;
	private ImageView iv_num_lock2;
	private ImageView iv_num_lock3;
	private ImageView iv_num_lock4;
	
	private ImageButton ib_num_lock0;
	private ImageButton ib_num_lock1;
	private ImageButton ib_num_lock2;
	private ImageButton ib_num_lock3;
	private ImageButton ib_num_lock4;
	private ImageButton ib_num_lock5;
	private ImageButton ib_num_lock6;
	private ImageButton ib_num_lock7;
	private ImageButton ib_num_lock8;
	private ImageButton ib_num_lock9;
	private ImageButton iv_back;
	private ImageButton ib_num_delete;

	/**密码是否被设置过*/
	private boolean isSettedPassword;

	/**是否是修改数字密码*/
	private boolean isModifyPassword;

	/**输入密码的次数....一般走到3次就没有了*/
	private int modifyPwdTimes;

    /**
     * Null until the service connects and again after a disconnect; onPause tests it before making
     * the remote call.
     */
    private IProtect mIProtect;
    private Intent protectIntent;
    private ServiceConnection protectConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIProtect = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the raw binder in the IProtect interface so its methods can be
            // called. setNeedProtect(false) is sent as soon as the binding exists, and onPause
            // sends true.
            mIProtect = IProtect.Stub.asInterface(service);
            try {
                //这里不需要了
                mIProtect.setNeedProtect(false);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_num_lock);
		
		sp = getSharedPreferences(ConstValue.SETTING_FILE_NAME, MODE_PRIVATE);
		editor = sp.edit();
		
		/** 当前页面标题 */
		tv_title = (TextView)findViewById(R.id.tv_title);
		/** 解锁提示 */
		tv_lock_prompt = (TextView)findViewById(R.id.tv_lock_prompt);
		
		/** 忘记密码 */
		tv_forget_password = (TextView)findViewById(R.id.tv_forget_password);
		// The listener is always attached, but the link is hidden in setup and change modes, so
		// only the unlock screen can open the dialog.
		tv_forget_password.setOnClickListener(this);
		
		/** 数字密码 */
		iv_num_lock1 = (ImageView)findViewById(R.id.iv_num_lock1);
		iv_num_lock2 = (ImageView)findViewById(R.id.iv_num_lock2);
		iv_num_lock3 = (ImageView)findViewById(R.id.iv_num_lock3);
		iv_num_lock4 = (ImageView)findViewById(R.id.iv_num_lock4);
		
		ib_num_lock0 = (ImageButton)findViewById(R.id.ib_num_lock0);
		ib_num_lock0.setOnClickListener(this);
		
		ib_num_lock1 = (ImageButton)findViewById(R.id.ib_num_lock1);
		ib_num_lock1.setOnClickListener(this);
		
		ib_num_lock2 = (ImageButton)findViewById(R.id.ib_num_lock2);
		ib_num_lock2.setOnClickListener(this);
		
		ib_num_lock3 = (ImageButton)findViewById(R.id.ib_num_lock3);
		ib_num_lock3.setOnClickListener(this);
		
		ib_num_lock4 = (ImageButton)findViewById(R.id.ib_num_lock4);
		ib_num_lock4.setOnClickListener(this);
		
		ib_num_lock5 = (ImageButton)findViewById(R.id.ib_num_lock5);
		ib_num_lock5.setOnClickListener(this);
		
		ib_num_lock6 = (ImageButton)findViewById(R.id.ib_num_lock6);
		ib_num_lock6.setOnClickListener(this);
		
		ib_num_lock7 = (ImageButton)findViewById(R.id.ib_num_lock7);
		ib_num_lock7.setOnClickListener(this);
		
		ib_num_lock8 = (ImageButton)findViewById(R.id.ib_num_lock8);
		ib_num_lock8.setOnClickListener(this);
		
		ib_num_lock9 = (ImageButton)findViewById(R.id.ib_num_lock9);
		ib_num_lock9.setOnClickListener(this);

		iv_back = (ImageButton)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);
		
		ib_num_delete = (ImageButton)findViewById(R.id.ib_num_delete);
		ib_num_delete.setOnClickListener(this);
		
		/**判断是否有设置过锁定密码*/
		isSettedPassword = sp.getBoolean(ConstValue.IS_SETTED_NUM_PASSWORD, false);
		
		// Setup mode: the prompt asks for a new PIN and the forgot-password link is hidden.
		if (!isSettedPassword) { //没有锁定密码，则弹出输入 解锁密码界面
			tv_lock_prompt.setText(R.string.set_num_lock_prompt);
			tv_forget_password.setVisibility(View.GONE);
		}
		
		/** 获取当前页面是否是修改密码*/
		isModifyPassword = getIntent().getBooleanExtra(ConstValue.IS_MODIFY_PASSWROD, false);
		
		// This check runs after the setup check, so when both apply its prompt replaces the setup
		// prompt. The title is shown only in change mode.
		if (isModifyPassword) {
			tv_lock_prompt.setText(R.string.input_the_former_password);
			tv_forget_password.setVisibility(View.GONE);
			
			iv_back.setVisibility(View.VISIBLE);
			
			tv_title.setText(R.string.change_lock_password);
		} else {
			tv_title.setVisibility(View.GONE);
		}
		
		Logger.e(TAG, "isSettedPassword: " + isSettedPassword);
		Logger.e(TAG, "isModifyPassword: " + isModifyPassword);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
        // A fresh bind on each resume pairs with the unbind in each onPause. BIND_AUTO_CREATE
        // creates the service if it is not running.
        protectIntent = new Intent(NumberLockActivity.this, IProtectService.class);
        bindService(protectIntent, protectConn, BIND_AUTO_CREATE);
	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Protection is switched back on only if the connection has come up. The finally block
		// unbinds even when the remote call throws.
		try {
            Logger.e(TAG, "onPause");
			//离开本页面的时候允许进行
			if(mIProtect != null){
				mIProtect.setNeedProtect(true);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
        } finally {
			if (protectConn != null) unbindService(protectConn);
		}
	}


	@Override
	public void onBackPressed() {
        Logger.e(TAG, "onBackPressed");
		// In change mode, back just closes the screen. Otherwise the home launcher is started
		// first, so the user lands on the launcher rather than on whatever this screen covered,
		// and then the activity finishes.
		if (isModifyPassword) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			super.onBackPressed();
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This button is made visible only in change mode.
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_forget_password:
			creatForgetPasswordDialog();
			break;
		// Delete dims the dot for the current length before removing the last digit. For example,
		// "123" turns dot 3 off and becomes "12". Empty input is left as it is.
		case R.id.ib_num_delete: //删除一个数字
			if (password != null) {
				int pwdLen = password.length();
				if (pwdLen > 0) {
					switch (pwdLen) {
					case 1:
						iv_num_lock1.setImageResource(R.drawable.locker_pwd_none);
						break;
					case 2:
						iv_num_lock2.setImageResource(R.drawable.locker_pwd_none);
						break;
					case 3:
						iv_num_lock3.setImageResource(R.drawable.locker_pwd_none);
						break;
					case 4:
						iv_num_lock4.setImageResource(R.drawable.locker_pwd_none);
						break;
					}
					password = password.substring(0, pwdLen - 1);
				}
			}
			break;
		// Each digit only appends to the string; lighting the dots and checking the PIN happen in
		// the block after the switch.
		case R.id.ib_num_lock0:
			password += "0";
			break;
		case R.id.ib_num_lock1:
			password += "1";
			break;
		case R.id.ib_num_lock2:
			password += "2";
			break;
		case R.id.ib_num_lock3:
			password += "3";
			break;
		case R.id.ib_num_lock4:
			password += "4";
			break;
		case R.id.ib_num_lock5:
			password += "5";
			break;
		case R.id.ib_num_lock6:
			password += "6";
			break;
		case R.id.ib_num_lock7:
			password += "7";
			break;
		case R.id.ib_num_lock8:
			password += "8";
			break;
		case R.id.ib_num_lock9:
			password += "9";
			break;

		default:
			break;
		}
		
		// Runs after every click, including delete and back. Dots are lit only for lengths 1 to 4.
		// A rejected entry clears the digits and dots, so the next digit starts a new entry.
		if (password != null) {
			int pwdLen = password.length();
			
			switch (pwdLen) {
			case 1:
				iv_num_lock1.setImageResource(R.drawable.locker_pwd_have);
				break;
			case 2:
				iv_num_lock2.setImageResource(R.drawable.locker_pwd_have);
				break;
			case 3:
				iv_num_lock3.setImageResource(R.drawable.locker_pwd_have);
				break;
			case 4:
				iv_num_lock4.setImageResource(R.drawable.locker_pwd_have);
				break;
			}
			
			if (pwdLen == 4) { //输入了密码
				// The setup path is taken whenever no PIN is stored, whatever the modify extra
				// says.
				if (!isSettedPassword) { //没有设置过密码，需要再次输入密码
					
					/** 1、输入密码的时候都保存一份到 formerPassword
					 * 2、如果formerPawword 没有被赋值，则提示 需要再次输入密码
					 * 3、判断两次密码是否一致，如果不一致，提示
					 */
					if (formerPassword == null) { //第一次输入的密码
						
						// The first entry is kept and the pad cleared. After a mismatch
						// formerPassword stays set, so a retry is again compared with this first
						// entry. Example: 1234 then 1243 gives a toast and a cleared pad, and 1234
						// on the next try matches.
						tv_lock_prompt.setText(R.string.comform_num_lock_prompt);
						formerPassword = password;
						/** 清除已经的密码*/
						clearInputPassword();
					} else { 	//第二次输入的密码
						if (formerPassword.equals(password)) { //密码是一样的情况下，允许进入
							Toast.makeText(this, R.string.modify_success, Toast.LENGTH_SHORT).show();
							// The PIN and the flag go out in one commit, then result -11 is
							// returned with the extra true, which LockTypeActivity's
							// onActivityResult checks.
							editor.putString(ConstValue.NUM_PASSWORD, password);
							editor.putBoolean(ConstValue.IS_SETTED_NUM_PASSWORD, true);
							editor.commit();
							
							Intent intent = new Intent();
							intent.putExtra(ConstValue.IS_SETTED_NUM_PASSWORD, true);
							setResult(-11, intent);
							
							finish();
						} else {
							Toast.makeText(this, R.string.password_dif, Toast.LENGTH_SHORT).show();
							clearInputPassword();
							return;
						}
					}
					
				} else {	//已经设置密码了，需要再次输入密码
					if (isModifyPassword) { //修改密码情况
						if (modifyPwdTimes == 0) { //第一次输入密码，需要核对密码
							// getString falls back to null, and password.equals(null) is false, so
							// with no stored PIN no entry passes this stage.
							String lockNumPwd = sp.getString(ConstValue.NUM_PASSWORD, null);
							if (password.equals(lockNumPwd)) {
								clearInputPassword();	//情况之前的密码
								tv_lock_prompt.setText(R.string.input_new_password);
								modifyPwdTimes = 1;
							} else {
								Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
								clearInputPassword();
								return;
							}
						} else if (modifyPwdTimes == 1) {
							/** 再次输入密码*/
							tv_lock_prompt.setText(R.string.comform_num_lock_prompt);
							// The new PIN is not compared with the old one; any four digits move
							// the flow to the confirm stage.
							modifyPwdTimes = 2;
							formerPassword = password;
							clearInputPassword();
						} else if (modifyPwdTimes == 2) {
							// Only NUM_PASSWORD is rewritten, because IS_SETTED_NUM_PASSWORD is
							// already true on this path. A mismatch stays at stage 2, so the next
							// entry is compared with the same new PIN.
							if (password.equals(formerPassword)) {
								editor.putString(ConstValue.NUM_PASSWORD, password);
								editor.commit();
								Toast.makeText(this, R.string.modify_success, Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(this, R.string.password_dif, Toast.LENGTH_SHORT).show();
								clearInputPassword();
								return;
							}
						}
					} else {
						// A correct entry clears IS_NEED_LOCKED_AGAIN and closes the screen. A
						// wrong entry shows a toast and clears the input; there is no attempt limit.
						String lockNumPwd = sp.getString(ConstValue.NUM_PASSWORD, null);
						if (password.equals(lockNumPwd)) { //密码输入正确
							// Only this flag changes on unlock; the stored PIN is left as it is.
							editor.putBoolean(ConstValue.IS_NEED_LOCKED_AGAIN, false);
							editor.commit();
							finish();
						} else {
							/** 密码输入错误提示*/
							Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
							clearInputPassword();
							return;
						}
					}
				}
			}
		}
	}

	/** 清除输入的密码和指示点 */
	private void clearInputPassword() {
		// Resets to empty, not null, so later appends and the null checks in onClick keep working.
		// All four dots are dimmed whatever the length was.
		password = "";
		iv_num_lock1.setImageResource(R.drawable.locker_pwd_none);
		iv_num_lock2.setImageResource(R.drawable.locker_pwd_none);
		iv_num_lock3.setImageResource(R.drawable.locker_pwd_none);
		iv_num_lock4.setImageResource(R.drawable.locker_pwd_none);
	}

	/**
	 * 忘记密码: as PhotoLockActivity's type 2 dialog, for the PIN. The saved question alone is
	 * offered; the right answer removes the PIN, closes this screen and opens MainActivity.
	 */
	private void creatForgetPasswordDialog() {
		// Inflated with no parent because the view is handed to the dialog builder below.
		View view = LayoutInflater.from(this).inflate(R.layout.question_set, null, false);
		Spinner spinner_question_choose = (Spinner) view.findViewById(R.id.spinner_question_choose);
		Button btn_conform = (Button) view.findViewById(R.id.btn_conform);
		final EditText et_answer = (EditText) view.findViewById(R.id.et_answer);

		PhotoLockActivity.setQuestionAdapter(this, spinner_question_choose, sp, ConstValue.QUESTION_ANSWER);

		btn_conform.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String answerStr = et_answer.getText().toString().trim();
				// The answer is trimmed first, so input made only of spaces counts as empty. A
				// match must be exact, including case. If ANSWER is not stored, equals(null) is
				// false and every answer is rejected.
				if (TextUtils.isEmpty(answerStr)) {
					Toast.makeText(NumberLockActivity.this, R.string.answer_can_not_empty, Toast.LENGTH_SHORT).show();
				} else if (answerStr.equals(sp.getString(ConstValue.ANSWER, null))) {
					// Once both keys are removed, IS_SETTED_NUM_PASSWORD reads false, so this
					// screen opens in setup mode next time.
					editor.remove(ConstValue.NUM_PASSWORD);
					editor.remove(ConstValue.IS_SETTED_NUM_PASSWORD);
					editor.commit();
					finish();
					startActivity(new Intent(NumberLockActivity.this, MainActivity.class));
				} else {
					Toast.makeText(NumberLockActivity.this, R.string.answer_is_wrong, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The dialog has no buttons of its own. btn_conform inside the custom view does all the
		// checking, and a wrong answer leaves the dialog open.
		new AlertDialog.Builder(this).setView(view).create().show();
	}
}
