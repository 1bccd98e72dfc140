/*
 * Gesture lock screen that serves three flows chosen by intent extras: first-time pattern setup,
 * unlocking against the stored pattern, and changing the pattern. The GestureLockViewGroup reports
 * drawings through listener callbacks. Those callbacks keep draft patterns in fields and write the
 * result to the shared settings file as a string of single digits. Setup and the forgot-password
 * link both end in a security-question dialog, which either saves the question and answer with the
 * new pattern or, on a correct answer, clears the stored pattern. While the screen is in front it
 * binds IProtectService and switches protection off, then switches it back on in onPause.
 */
package com.fenmeno.wechatlock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeno.wechatlock.R;
import com.fenmeno.wechatlock.aidl.IProtect;
import com.fenmeno.wechatlock.aidl.IProtectService;
import com.fenmeno.wechatlock.constvalue.ConstValue;
import com.fenmeno.wechatlock.customview.GestureLockViewGroup;
import com.fenmeno.wechatlock.log.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 手势密码界面
 */

public class PhotoLockActivity extends Activity implements View.OnClickListener {

    private final String TAG = PhotoLockActivity.class.getSimpleName();
    private GestureLockViewGroup mGestureLockViewGroup;
    private TextView tv_lock_prompt;
    /**
     * First pattern drawn during setup. It stays null until that draw, and the confirmation draw
     * is checked against it; the local array of the same name in onCreate does not set this field.
     */
    private int[] answer;

    private TextView tv_forget_password;

    /**
     * Index of the question picked in the dialog spinner; reset to 0 each time the dialog is
     * built.
     */
    private int chooseQuestion;

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private ImageButton iv_back;
    private TextView tv_title;
    private boolean isModifyPassword;
    /**
     * Stage of the change-pattern flow, 0 until the old pattern is accepted.
     */
    private int modifyPwdTimes;

    /**
     * Stored pattern as digits, set only when a non-blank password was found in onCreate.
     * onModifyPassword reads it, so modify mode needs a saved password.
     */
    private int[] localPassword;
    /**
     * New pattern drawn in stage 1 of the change flow, checked against the stage 2 drawing.
     */
    private int[] modifyAnswer;
    /**
     * Remote protect interface; null until the service connects and again after it disconnects.
     */
    private IProtect mIProtect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_lock);
        Logger.e(TAG, "onCreate");
        mGestureLockViewGroup = (GestureLockViewGroup) findViewById(R.id.id_gestureLockViewGroup);
        tv_lock_prompt = (TextView) findViewById(R.id.tv_lock_prompt);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_back = (ImageButton) findViewById(R.id.iv_back);
        tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
        tv_forget_password.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        sp = getSharedPreferences(ConstValue.SETTING_FILE_NAME, Context.MODE_PRIVATE);
        editor = sp.edit();
        // Missing extras default to unlock mode: a password is assumed set and modify mode is off.
        boolean isSettedPassword = getIntent().getBooleanExtra(ConstValue.IS_SETTED_PASSWORD, true);
        isModifyPassword = getIntent().getBooleanExtra(ConstValue.IS_MODIFY_PASSWROD, false);
        mGestureLockViewGroup.setIsSettedPassword(isSettedPassword);
        mGestureLockViewGroup.setIsModifyPassword(isModifyPassword);

        // Setup mode hides the forgot-password link and leaves localPassword null.
        if (!isSettedPassword) {
            tv_lock_prompt.setText(R.string.set_lock_prompt);
            tv_lock_prompt.setTextColor(Color.RED);
            tv_forget_password.setVisibility(View.GONE);
        } else {
            String password = sp.getString(ConstValue.PASSWORD, null);

            if (password != null && !TextUtils.isEmpty(password.trim())) {

                // Each character of the stored string is one cell index, e.g. "0148" becomes {0,
                // 1, 4, 8}.
                int size = password.length();
                int[] answer = new int[size];
                localPassword = new int[size];

                for (int i = 0; i < size; i++) {
                    answer[i] = Integer.valueOf(password.substring(i, i + 1));
                }

                // The view and localPassword get separate arrays, so the change flow compares
                // against its own copy rather than the array handed to the view.
                System.arraycopy(answer, 0, localPassword, 0, size);
                mGestureLockViewGroup.setAnswer(answer);
            }
        }

        // Modify mode replaces the prompt set above and shows the back button and title.
        if (isModifyPassword) {
            tv_lock_prompt.setText(R.string.input_the_former_password);
            tv_forget_password.setVisibility(View.GONE);
            iv_back.setVisibility(View.VISIBLE);
            tv_title.setText(R.string.change_lock_password);
        } else {
            tv_title.setVisibility(View.GONE);
        }
        mGestureLockViewGroup.setOnGestureLockViewListener(new GestureLockViewGroup.OnGestureLockViewListener() {
            @Override
            public void onBlockSelected(int cId) {
            }

            @Override
            public void onSetPassword(List<Integer> result) {
                int size = result.size();

                // First drawing: keep it and ask for the same pattern again.
                if (answer == null) {
                    answer = new int[size];
                    for (int i = 0; i < size; i++) {
                        answer[i] = result.get(i);
                    }
                    tv_lock_prompt.setText(R.string.set_lock_again_prompt);
                    tv_lock_prompt.setTextColor(Color.RED);
                } else {

                    // Lengths must match and every cell must equal the first drawing. On any
                    // mismatch the first drawing is kept, so the next draw is again a
                    // confirmation. A match such as {2, 4, 6} becomes "246" and goes to the
                    // question dialog, which saves it.
                    if (size == answer.length) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < size; i++) {
                            if (answer[i] != result.get(i)) {
                                Toast.makeText(PhotoLockActivity.this, R.string.password_dif, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            sb.append(answer[i]);
                        }
                        creatSetPasswordProtectDialog(ConstValue.QUESTION_SET, sb.toString());
                    } else {
                        Toast.makeText(PhotoLockActivity.this, R.string.password_dif, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onPasswordLengthError() {
                Toast.makeText(PhotoLockActivity.this, R.string.password_length_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onModifyPassword(List<Integer> result) {
                int size = result.size();
                int length = localPassword.length;

                // Only stage 0 checks the drawing against the old pattern; stages 1 and 2 take the
                // new one.
                if (modifyPwdTimes > 0 || size == length) {

                    // The modifyPwdTimes == 0 test in the loop condition skips the comparison in
                    // later stages.
                    for (int i = 0; modifyPwdTimes == 0 && i < size; i++) {
                        if (localPassword[i] != result.get(i)) {
                            Toast.makeText(PhotoLockActivity.this, R.string.password_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // modifyPwdTimes moves 0 -> 1 -> 2: the old password is accepted, then the new
                    // pattern is captured, then the confirmation is saved.
                    if (modifyPwdTimes == 0) {
                        tv_lock_prompt.setText(R.string.input_new_password);
                        modifyPwdTimes = 1;
                    } else if (modifyPwdTimes == 1) {
                        tv_lock_prompt.setText(R.string.set_lock_again_prompt);
                        modifyPwdTimes = 2;
                        // Stage 1 accepts whatever length it is handed; the stage 2 drawing must
                        // then match it exactly.
                        modifyAnswer = new int[size];
                        for (int i = 0; i < size; i++) {
                            modifyAnswer[i] = result.get(i);
                        }
                    } else if (modifyPwdTimes == 2) {

                        // A failed confirmation stays in stage 2, so the user can redraw without
                        // starting over.
                        if (size != modifyAnswer.length) {
                            Toast.makeText(PhotoLockActivity.this, R.string.password_dif, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        StringBuilder sb = new StringBuilder();

                        for (int i = 0; i < size; i++) {
                            if (modifyAnswer[i] != result.get(i)) {
                                Toast.makeText(PhotoLockActivity.this, R.string.password_dif, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            sb.append(modifyAnswer[i]);
                        }

                        //password modify success
                        editor.putString(ConstValue.PASSWORD, sb.toString());
                        // commit writes synchronously before the activity finishes.
                        editor.commit();
                        Toast.makeText(PhotoLockActivity.this, R.string.modify_success, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } else {
                    // In stage 0, a drawing whose length differs from the old pattern is rejected
                    // without comparing cells.
                    Toast.makeText(PhotoLockActivity.this, R.string.password_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onGestureEvent(boolean matched) {
                Logger.e(TAG, "matched: " + matched);
                // A correct unlock clears the relock flag in settings and closes the screen; a
                // wrong one only logs.
                if (matched) {
                    editor.putBoolean(ConstValue.IS_NEED_LOCKED_AGAIN, false);
                    editor.commit();
                    finish();
                }
            }

            @Override
            public void onUnmatchedExceedBoundary() {
                // Only a message is shown; nothing here blocks further attempts.
                Toast.makeText(PhotoLockActivity.this, "错误5次...", Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }


    @Override
    protected void onResume() {

        super.onResume();
        Logger.e(TAG, "onResume");
        MobclickAgent.onResume(this);
        // Binding here and unbinding in onPause ties the connection to the time the screen is
        // visible; onServiceConnected then turns protection off.
        protectIntent = new Intent(this, IProtectService.class);
        bindService(protectIntent, protectConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        try {
            Logger.e(TAG, "onPause");
            // Protection is turned back on before unbinding, but only if the connection had
            // already been made.
            if (mIProtect != null)
                mIProtect.setNeedProtect(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // protectConn is assigned at construction and never cleared, so this unbind always
            // runs.
            if (protectConn != null)
                unbindService(protectConn);
        }
    }

    private Intent protectIntent;

    private ServiceConnection protectConn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Once this is null, onPause skips the remote call.
            mIProtect = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Protection stays off from this point until onPause turns it back on.
            mIProtect = IProtect.Stub.asInterface(service);
            try {
                mIProtect.setNeedProtect(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Logger.e(TAG, "onBackPressed");
        // In modify mode, back just closes the screen. Otherwise the home screen is brought to the
        // front first, so leaving the lock does not return to the activity beneath it.
        if (this.isModifyPassword) {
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
            case R.id.iv_back:
                // The back button is visible only in modify mode and closes the screen without
                // saving.
                finish();
                break;

            case R.id.tv_forget_password:
                // Forgot-password opens the dialog in answer mode; no pattern is passed.
                creatSetPasswordProtectDialog(ConstValue.QUESTION_ANSWER, null);
                break;

            default:
                break;
        }

    }

    /**
     * Fills the question spinner of the question_set dialog; NumberLockActivity's forgot-PIN dialog
     * uses it too, with type 2.
     */
    static void setQuestionAdapter(Context context, Spinner spinner_question_choose, SharedPreferences sp, int type) {
        String mItems[] = context.getResources().getStringArray(R.array.question_choose);
        // In answer mode with a saved question, the spinner holds only that question and is
        // disabled. With no saved question (-1), or in set mode, every question from the array is
        // listed.
        if (type == ConstValue.QUESTION_ANSWER) {
            int questionIndex = sp.getInt(ConstValue.QUESTION, -1);
            if (questionIndex != -1) {
                mItems = new String[]{mItems[questionIndex]};
                spinner_question_choose.setEnabled(false);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, mItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_question_choose.setAdapter(adapter);
    }

    private void creatSetPasswordProtectDialog(final int type, final String pwd) {//type==1 设置密码，type==2 忘记密码

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = LayoutInflater.from(this).inflate(R.layout.question_set, null, false);
        Spinner spinner_question_choose = (Spinner) view.findViewById(R.id.spinner_question_choose);
        Button btn_conform = (Button) view.findViewById(R.id.btn_conform);
        final EditText et_answer = (EditText) view.findViewById(R.id.et_answer);


        setQuestionAdapter(this, spinner_question_choose, sp, type);

        // Reset so that a dialog whose spinner never reports a selection saves question 0.
        chooseQuestion = 0;
        spinner_question_choose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                chooseQuestion = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btn_conform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answers are trimmed both when saved and when checked, so surrounding spaces
                // never matter.
                String answerStr = et_answer.getText().toString().trim();
                if (TextUtils.isEmpty(answerStr)) {
                    Toast.makeText(PhotoLockActivity.this, R.string.answer_can_not_empty, Toast.LENGTH_SHORT).show();
                } else {

                    if (type == ConstValue.QUESTION_SET) {

                        // Set mode stores the question, the answer, the confirmed pattern and the
                        // set flag in one commit. It then returns result code -10 to the caller
                        // and opens MainActivity.
                        editor.putInt(ConstValue.QUESTION, chooseQuestion);
                        editor.putString(ConstValue.ANSWER, answerStr);
                        editor.putString(ConstValue.PASSWORD, pwd);
                        editor.putBoolean(ConstValue.IS_SETTED_PASSWORD, true);
                        editor.commit();
                        setResult(-10);
                        startActivity(new Intent(PhotoLockActivity.this, MainActivity.class));
                        finish();

                    } else {

                        Logger.e(TAG, "忘记密码");
                        String ans = sp.getString(ConstValue.ANSWER, null);
                        // The comparison is exact and case-sensitive. A correct answer removes the
                        // answer, the pattern and the set flag but leaves the question index, then
                        // opens MainActivity.
                        if (answerStr.equals(ans)) {
                            editor.remove(ConstValue.ANSWER);
                            editor.remove(ConstValue.PASSWORD);
                            editor.remove(ConstValue.IS_SETTED_PASSWORD);
                            editor.commit();
                            finish();
                            Intent intent = new Intent(PhotoLockActivity.this, MainActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(PhotoLockActivity.this, R.string.answer_is_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        // The inflated layout's confirm button is the only action wired up.
        builder.setView(view);
        builder.create().show();
    }
}
