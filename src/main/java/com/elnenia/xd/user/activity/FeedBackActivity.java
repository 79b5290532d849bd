/*
 * Runs the feedback screen. BasicActivity.onCreate calls onCreateView, which builds the editor,
 * sets the title and a submit action, and brings up the keyboard. doSubmit hides the keyboard,
 * shows the loading layer and hands the text to ProfileManager.feedback. Its callbacks post to
 * mHandler, so their UI work runs on the thread that built the activity. onDestroy clears mHandler
 * so that late results are dropped.
 */
package com.elnenia.xd.user.activity;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elnenia.xd.user.R;
import com.elnenia.xd.user.logic.ManagerCallback;
import com.elnenia.xd.user.logic.ProfileManager;
import com.elnenia.xd.user.logic.ProfileManagerFactory;

import java.util.Timer;
import java.util.TimerTask;

public class FeedBackActivity extends BasicActivity {

    private View mRootLayout;
    private EditText mEditText;


    /**
     * Built with the activity, so it uses that thread's looper; onDestroy sets it to null.
     */
    private Handler mHandler = new Handler();
    private ProfileManager mProFileManager;
    private InputMethodManager imm;

    @Override
    public View onCreateView() {
        mRootLayout = getLayoutInflater().inflate(R.layout.activity_feed_back, null);
        this.initView();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        return mRootLayout;
    }

    private void initView() {
        setBasicTitle("意见反馈");
        // Created before the submit button exists, so doSubmit can rely on it being set.
        mProFileManager = (ProfileManager) ProfileManagerFactory.createInterface(this);
        showDataLayout();
        mEditText = (EditText) mRootLayout.findViewById(R.id.feed_back_edit);
        setupBasicRight("提交", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });
        // 打开输入键盘
        mEditText.requestFocus();

        // The keyboard is requested 500 ms after focus, from the Timer's own thread, not the main
        // thread. The Timer then ends its thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            public void run() {
                InputMethodManager inputManager = (InputMethodManager) mEditText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEditText, 0);
                timer.cancel();

            }

        }, 500);
    }

    // 提交意见反馈
    private void doSubmit() {
        String subStr = mEditText.getText().toString();
        // Only empty text is rejected; text made only of spaces is still sent.
        if (TextUtils.isEmpty(subStr)) {
            showToast("多写两句吧~");
        } else {
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
            showLoadingLayout("正在提交~");
            mProFileManager.feedback(new ManagerCallback<Object>() {
                @Override
                public void onSucc(Object data) {
                    // A result that arrives after onDestroy finds mHandler null and is dropped.
                    if (mHandler != null)
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast("提交成功");
                                finish(true);
                            }
                        });
                }

                @Override
                public void onFail(final Exception e) {
                    if (mHandler != null)
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Brings the editor back with its text so the user can submit
                                // again.
                                showDataLayout();
                                if (!handleFilter(e)) {
                                    showToast("提交失败,请检测网络");
                                }
                            }
                        });
                }
            }, subStr);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler = null;
    }

    @Override
    public void onReload() {
        // Resubmits whatever text is in the editor at the moment.
        doSubmit();
    }
}
