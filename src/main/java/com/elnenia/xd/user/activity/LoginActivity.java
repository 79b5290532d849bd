/*
 * Runs a phone-number login screen that uses an SMS or voice verification code. Tapping the
 * get-code button or the voice link asks ProfileController for a code and starts a one-second
 * Timer whose ticks are posted to mHandler as a 60-second countdown. Submitting an 11-character
 * phone and a 4-character code calls the controller's login. The controller answers through
 * mHandler, which updates the views, resets isLogining, and on success hands the token and uid to
 * the optional ResultReceiver, broadcasts "user_login_action" and finishes. All counters, timers
 * and the login flag are read and changed on mHandler and in the click handlers.
 */
package com.elnenia.xd.user.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.exception.ServerException;
import com.elnenia.xd.user.model.AuthCode;
import com.elnenia.xd.user.newactivity.ZmdjWebViewActivity;
import com.elnenia.xd.user.view.ProfileController;
import com.zhimadj.utils.DialogUtils;
import com.zhimadj.utils.LogUtils;
import com.zhimadj.utils.MyOnClickListener;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BasicActivity {

    private final static String TAG = "LoginActivity";
    /**
     * MSG_COUNT and MSG_VOICE_COUNT are posted once per second by the SMS and voice countdown
     * timers. The two cancel codes are posted 1.5 seconds after a send failure to restore the
     * buttons.
     */
    private final static int MSG_COUNT = 1001;
    private final static int MSG_VOICE_COUNT = 1002;
    private final static int MSG_SMS_CODE_COUNT_DOWN_CANCEL = 2003;
    private final static int MSG_VOICE_CODE_COUNT_DOWN_CANCEL = 2004;

    private TextView mTitleTextView;
    private EditText mPhoneEdit;
    private View mAuthMessageLayout;
    private EditText mAuthCodeEdit;
    private Button mGetAuthCodeBtn;
    private TextView mCommitAuthCodeBtn;
    private Button mWatingBtn;
    private TextView mVoiceHeadTextview;
    private TextView mVoiceAuthTextview;
    private TextView mVoiceWatingTextView;
    private TextView mServiceDesc;

    private TextView mAuthPhoneTextview;
    private View mAuthPhoneLayout;

    private Timer mTimer;             //短信验证码倒计时
    private Timer mVoiceTimer;        //语音验证码倒计时

    private ProfileController mProfileController;

    /**
     * Seconds left in each countdown. Each is set to 60 when a code is requested and lowered by
     * one on every tick, so the wait label shows 59 down to 0 over 60 seconds.
     */
    private int mCountDown;
    private int mVoiceCountDown;

    /**
     * Taken from the caller's "result_receiver" extra and read only in init. When it is absent,
     * login still broadcasts and finishes, but no receiver gets the token and uid.
     */
    private ResultReceiver mResultReceiver;

    private boolean isLogining = false; //登录流程中标志位，防止用户多次登录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(TAG, "onCreate");
        // The controller is given mHandler, so its results come back as messages on this
        // activity's handler. processIntent must come after this line because it calls clearToken
        // on the controller.
        mProfileController = new ProfileController(getApplicationContext(), mHandler);
        processIntent(getIntent());
    }

    @Override
    public View onCreateView() {
        return getLayoutInflater().inflate(R.layout.activity_login, null);
    }

    @Override
    public void onReload() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent. processIntent then
        // re-applies the title, clearing and focus. A new intent's "result_receiver" is not picked
        // up here, since only init reads that extra.
        setIntent(intent);
        processIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // The countdowns end with the page, so their threads stop ticking into mHandler.
        if (mTimer != null) mTimer.cancel();
        if (mVoiceTimer != null) mVoiceTimer.cancel();
        super.onDestroy();
    }

    /**
     * Runs on each creation and each new intent. It writes to mTitleTextView and mPhoneEdit, so
     * init must have found those views before it runs, or they are null. A missing "title" extra
     * sets null text.
     */
    private void processIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        mTitleTextView.setText(title);
        //清除token
        mProfileController.clearToken();

        mPhoneEdit.requestFocus();
        // The keyboard is requested 500 ms after focus is given to the phone field, not in the
        // same step. The request runs on the Timer's thread, which then ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) mPhoneEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mPhoneEdit, 0);
                timer.cancel();
            }

        }, 500L);
    }

    /**
     * Reads the optional receiver and looks up every view. It attaches two text watchers that keep
     * the button styling in step with the input lengths, plus click handlers for the voice link,
     * the terms link, get-code and commit. It finishes with showDataLayout.
     */
    @Override
    protected void init() {
        Intent intent = getIntent();
        Parcelable objResultReceiver = intent.getParcelableExtra("result_receiver");
        if ( objResultReceiver != null ) {
            mResultReceiver = (ResultReceiver)objResultReceiver;
        }

        super.setBasicTitle("手机验证登录");


        mGetAuthCodeBtn = (Button) findViewById(R.id.authcode_btn);
        mCommitAuthCodeBtn = (TextView) findViewById(R.id.authcode_commit);
        mTitleTextView = (TextView) findViewById(R.id.indicate_title);
        mPhoneEdit = (EditText) findViewById(R.id.phone);
        mAuthMessageLayout = findViewById(R.id.auth_message_layout);
        mAuthCodeEdit = (EditText) findViewById(R.id.authcode_edit);
        // The commit button turns green only when the phone has exactly 11 characters and the code
        // has exactly 4. This watcher covers code edits, and the phone watcher repeats the same
        // test for phone edits, so editing either field refreshes the button. For example, an
        // 11-digit phone with a 3-digit code stays gray, and typing the fourth digit turns it
        // green.
        mAuthCodeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mPhoneEdit.getText().toString().length() == 11 && mAuthCodeEdit.getText().toString().length() == 4) {
                    mCommitAuthCodeBtn.setBackgroundResource(R.drawable.btn_bg_green);
                } else {
                    mCommitAuthCodeBtn.setBackgroundResource(R.drawable.btn_bg_gray);
                }
            }
        });

        mPhoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly 11 characters highlights the get-code button. Any other length, shorter
                // or longer, greys both it and the commit button.
                if (mPhoneEdit.getText().toString().length() == 11) {
                    mGetAuthCodeBtn.setBackgroundResource(R.drawable.order_comment_text_item_selected_bg);
                    mGetAuthCodeBtn.setTextColor(getResources().getColor(R.color.green_98));

                    if (mAuthCodeEdit.getText().toString().length() == 4) {
                        mCommitAuthCodeBtn.setBackgroundResource(R.drawable.btn_bg_green);
                    } else {
                        mCommitAuthCodeBtn.setBackgroundResource(R.drawable.btn_bg_gray);
                    }
                } else {
                    mCommitAuthCodeBtn.setBackgroundResource(R.drawable.btn_bg_gray);
                    mGetAuthCodeBtn.setBackgroundResource(R.drawable.order_comment_text_item_unselected_bg);
                    mGetAuthCodeBtn.setTextColor(getResources().getColor(R.color.black_9));
                }
            }
        });

        mWatingBtn = (Button) findViewById(R.id.waiting_btn);
        mVoiceHeadTextview = (TextView) findViewById(R.id.voice_head);
        mVoiceAuthTextview = (TextView) findViewById(R.id.voice);
        mVoiceAuthTextview.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mVoiceAuthTextview.getPaint().setAntiAlias(true);
        mVoiceAuthTextview.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String cellphone = mPhoneEdit.getText().toString();
                // Only input shorter than 11 characters is rejected. The voice link is hidden
                // while its countdown runs, so it can't start a second request or a second Timer
                // until the count reaches 0 or a failure restores it.
                if (cellphone.length() < 11) {
                    Toast.makeText(getApplicationContext(), "请填写正确的的电话！", Toast.LENGTH_SHORT).show();
                } else {
                    mVoiceWatingTextView.setVisibility(View.VISIBLE);
                    mVoiceAuthTextview.setVisibility(View.GONE);
                    mVoiceHeadTextview.setText("收不到短信？");

                    mProfileController.requestVoiceAuthcode(cellphone);

                    mVoiceTimer = new Timer();
                    TimerTask voiceCountTask = new TimerTask() {

                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = MSG_VOICE_COUNT;
                            mHandler.sendMessage(msg);
                        }
                    };
                    // The first tick fires after one second and the rest come every second.
                    // mVoiceCountDown is set right after scheduling, which is still before the
                    // first tick can run.
                    mVoiceTimer.schedule(voiceCountTask, 1000, 1000);
                    mVoiceCountDown = 60;
                }
            }
        });

        mVoiceWatingTextView = (TextView) findViewById(R.id.voice_wait);
        mServiceDesc = (TextView) findViewById(R.id.service_desc);
        mServiceDesc.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mServiceDesc.getPaint().setAntiAlias(true);
        mServiceDesc.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the terms page in the web view activity in a new task. The title and the
                // page address are passed as the "DATA_TITLE" and "DATA_URL" extras.
                Intent intent = new Intent(LoginActivity.this, ZmdjWebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("DATA_TITLE", "服务条款");
                intent.putExtra("DATA_URL", "http://service.example/wap/xd/protocol.html");
                startActivity(intent);
            }
        });

        if (mGetAuthCodeBtn != null) {
            mGetAuthCodeBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String cellphone = mPhoneEdit.getText().toString();
                    // Hiding the get-code button while the wait button counts down blocks a second
                    // request and a second mTimer. Input shorter than 11 characters never reaches
                    // the controller.
                    if (cellphone.length() < 11) {
                        Toast.makeText(getApplicationContext(), "请填写正确的电话！", Toast.LENGTH_SHORT).show();
                    } else {
                        mWatingBtn.setVisibility(View.VISIBLE);
                        mGetAuthCodeBtn.setVisibility(View.GONE);

                        mProfileController.requestAuthcode(cellphone);

                        mTimer = new Timer();
                        TimerTask countTask = new TimerTask() {

                            @Override
                            public void run() {
                                Message msg = new Message();
                                msg.what = MSG_COUNT;
                                mHandler.sendMessage(msg);
                            }
                        };
                        // Trace: a tap at time 0 sets mCountDown to 60. At 1 s the tick lowers it
                        // to 59 and shows "重新获取(59)秒". At 60 s it reaches 0, which swaps the
                        // buttons back and cancels mTimer.
                        mTimer.schedule(countTask, 1000, 1000);
                        mCountDown = 60;
                    }
                }
            });
        }

        if (mCommitAuthCodeBtn != null) {
            mCommitAuthCodeBtn.setOnClickListener(new MyOnClickListener() {

                @Override
                protected void myOnClick(View view) {
                    //检查是否填写了电话，验证码
                    String phone = mPhoneEdit.getText().toString();
                    String authcode = mAuthCodeEdit.getText().toString();
                    // Only too-short input is rejected here. The green or gray background set by
                    // the watchers changes the look only, so a tap always reaches these checks.
                    if (phone.length() < 11) {
                        Toast.makeText(getApplicationContext(), "请填写正确的电话后再提交！", Toast.LENGTH_SHORT).show();
                    } else if (authcode.length() < 4) {
                        Toast.makeText(getApplicationContext(), "请填写4位验证码后再提交！", Toast.LENGTH_SHORT).show();
                    } else {
                        // isLogining drops repeat submissions until the controller answers with
                        // MSG_LOGIN_SUCC or MSG_LOGIN_FAIL, which reset it.
                        if ( !isLogining ) {
                            isLogining = true;
                            mProfileController.login(phone, authcode);
                        }
                    }
                }
            });
        }

        mAuthPhoneTextview = (TextView) findViewById(R.id.auth_phone);
        mAuthPhoneLayout = findViewById(R.id.auth_phone_layout);
        showDataLayout();
    }

    /**
     * Field initializers run when the activity is constructed, so this handler already exists when
     * onCreate hands it to ProfileController. The ProfileController.MSG_ codes come from that
     * controller; the local MSG_ constants must stay distinct from them.
     */
    @SuppressWarnings("unchecked")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ProfileController.MSG_LOGIN_FAIL://登录失败
                    isLogining = false;
                    String errorMessage = "登录失败，请重新尝试！";
                    // A non-empty message from the server replaces the default text. A null obj,
                    // an obj of another type, or an empty message keeps the default.
                    if (msg.obj instanceof ServerException) {
                        ServerException se = (ServerException) msg.obj;
                        String desc = se.getMsg();
                        if (desc != null && desc.length() > 0) {
                            errorMessage = desc;
                        }
                    }
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    break;
                case ProfileController.MSG_REQUEST_AUTHCODE_FAIL: {//短信验证码发送失败
                    ServerException e = null;
                    if (msg.obj instanceof ServerException) e = (ServerException) msg.obj;
                    // errorMessage is the local declared under MSG_LOGIN_FAIL. Switch cases share one
                    // scope, so it is assigned here, not redeclared.
                    errorMessage = "发送失败，请重新尝试！";
                    if (e != null) {
                        String desc = e.getMsg();
                        if (desc != null && desc.length() > 0) {
                            errorMessage = desc;
                        }
                    }
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    // Cancelling stops new ticks, and the wait button keeps its last text during
                    // the 1.5-second delay. The delayed cancel message then shows the get-code
                    // button again so the user can retry.
                    if (mTimer != null) mTimer.cancel();

                    Message msg2 = new Message();
                    msg2.what = MSG_SMS_CODE_COUNT_DOWN_CANCEL;
                    mHandler.sendMessageDelayed(msg2, 1500);
                }
                break;

                case ProfileController.MSG_REQUEST_VOICEAUTHCODE_FAIL: {//语音验证码发送失败
                    ServerException e = null;
                    if (msg.obj instanceof ServerException) e = (ServerException) msg.obj;
                    String errorMessage2 = "发送失败，请重新尝试！";
                    if (e != null) {
                        String desc = e.getMsg();
                        if (desc != null && desc.length() > 0) {
                            errorMessage2 = desc;
                        }
                    }
                    Toast.makeText(getApplicationContext(), errorMessage2, Toast.LENGTH_SHORT).show();
                    // Same pattern as the SMS failure: no further voice ticks arrive, and after
                    // 1.5 seconds the voice link and its "试试" head text come back.
                    if (mVoiceTimer != null) mVoiceTimer.cancel();

                    Message msg2 = new Message();
                    msg2.what = MSG_VOICE_CODE_COUNT_DOWN_CANCEL;
                    mHandler.sendMessageDelayed(msg2, 1500);
                    break;
                }

                case ProfileController.MSG_LOGIN_SUCC: {//登录成功
                    isLogining = false;
                    //发广播通知用户数据刷新
                    Toast.makeText(getApplicationContext(), "登录成功！", Toast.LENGTH_SHORT).show();
                    // For login success the controller sends a Pair whose first is the token and
                    // second is the uid.
                    Pair<String, String> data = (Pair<String, String>) msg.obj;
                    // The receiver is optional. The broadcast and finish below run whether or not
                    // it was supplied.
                    if (mResultReceiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("token", data.first);
                        bundle.putString("uid", data.second);
                        mResultReceiver.send(Activity.RESULT_OK, bundle);
                    }
                    // Other components listening for "user_login_action" learn of the login
                    // through this broadcast. The page then closes, and onDestroy cancels any
                    // countdown still running.
                    sendBroadcast(new Intent("user_login_action"));
                    finish();
                }
                break;

                case ProfileController.MSG_LOGOUT_SUCC://退出成功
                    Toast.makeText(getApplicationContext(), "退出成功！", Toast.LENGTH_SHORT).show();
                    break;

                case ProfileController.MSG_REQUEST_AUTHCODE_SUCC: {//短信验证码发送成功
                    mAuthCodeEdit.requestFocus();
                    // Three outcomes: a null obj shows the message layout and hides the phone row.
                    // A voice reply (is_voice 1) with a non-null tip shows the tip in a dialog and
                    // swaps to the phone row with c.phone. Any other non-null reply leaves the
                    // layouts as they were. The toast shows in every case.
                    AuthCode c = (AuthCode) msg.obj;
                    if (c != null) {
                        if (c.is_voice == 1) {
                            String word = c.captcha_tip;
                            if (word != null) {
                                DialogUtils.show(LoginActivity.this, "语音验证提示", word);
                                mAuthMessageLayout.setVisibility(View.GONE);
                                mAuthPhoneLayout.setVisibility(View.VISIBLE);
                                mAuthPhoneTextview.setText(c.phone);
                            }
                        }
                    } else {
                        mAuthMessageLayout.setVisibility(View.VISIBLE);
                        mAuthPhoneLayout.setVisibility(View.GONE);
                    }
                    Toast.makeText(getApplicationContext(), "发送成功！", Toast.LENGTH_SHORT).show();
                }
                break;

                case ProfileController.MSG_REQUEST_VOICEAUTHCODE_SUCC: {//语音验证码发送成功
                    AuthCode c = (AuthCode) msg.obj;
                    // The phone row is shown only when the reply carries a non-empty phone; a null
                    // reply or an empty phone hides it.
                    if ( c != null && c.phone != null && c.phone.length() > 0 ) {
                        mAuthPhoneLayout.setVisibility(View.VISIBLE);
                        mAuthPhoneTextview.setText(c.phone);
                    } else {
                        mAuthPhoneLayout.setVisibility(View.GONE);
                    }
                    mAuthCodeEdit.requestFocus();
                    Toast.makeText(getApplicationContext(), "发送成功！", Toast.LENGTH_SHORT).show();
                }
                break;

                case MSG_COUNT:
                    mCountDown--;
                    mWatingBtn.setText("重新获取(" + mCountDown + ")秒");
                    // The check is for exactly 0. The tick that brings it from 1 to 0 restores the
                    // get-code button and cancels mTimer, so no further ticks lower it below 0.
                    if (mCountDown == 0) {
                        mWatingBtn.setVisibility(View.GONE);
                        mGetAuthCodeBtn.setVisibility(View.VISIBLE);
                        mTimer.cancel();
                    }
                    break;

                case MSG_VOICE_COUNT:
                    mVoiceCountDown--;
                    mVoiceWatingTextView.setText("重新获取(" + mVoiceCountDown + ")秒");
                    // When the voice countdown ends, the phone row shown by the auth-code replies
                    // is hidden, and the head text gets back its "试试" suffix.
                    if (mVoiceCountDown == 0) {
                        mVoiceWatingTextView.setVisibility(View.GONE);
                        mVoiceAuthTextview.setVisibility(View.VISIBLE);
                        mVoiceHeadTextview.setText("收不到短信？试试");
                        mAuthPhoneLayout.setVisibility(View.GONE);
                        mVoiceTimer.cancel();
                    }
                    break;

                // Sent only from the SMS failure case, after the 1.5-second delay. It undoes the
                // button swap made by the get-code click without touching mCountDown, which the
                // next request sets back to 60.
                case MSG_SMS_CODE_COUNT_DOWN_CANCEL:
                    mWatingBtn.setVisibility(View.GONE);
                    mGetAuthCodeBtn.setVisibility(View.VISIBLE);
                    break;

                // Sent from the voice failure case. It restores the voice link and head text but
                // leaves the phone row as it is, unlike the countdown's normal end at 0.
                case MSG_VOICE_CODE_COUNT_DOWN_CANCEL:
                    mVoiceWatingTextView.setVisibility(View.GONE);
                    mVoiceAuthTextview.setVisibility(View.VISIBLE);
                    mVoiceHeadTextview.setText("收不到短信？试试");
                    break;

                default:
                    break;
            }
        }
    };
}
