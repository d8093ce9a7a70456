/*
 * Shows the questions for a car picked on another screen. It reads the selected car id and name
 * from the intent, puts the name in the header and passes the id to the QuestionsFragment declared
 * in the layout. The back button and the hardware back key both go through backHandle, which
 * returns RESULT_OK with the fragment's data-change flag and finishes.
 */
package com.mivanix.lms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivanix.lms.R;
import com.mivanix.lms.fragment.QuestionsFragment;
import com.mivanix.lms.util.BaseActivityManger;

/**
 * @function 选择车款来查看对应的问题
 *
 */
public class AC_QuestionForCarSelect extends FragmentActivity {

    private QuestionsFragment fragment_question;
    private String mCarId;
    private String mCarName;

    private TextView header_title;
    private ImageButton btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_carselect);
        BaseActivityManger.getInstance().addActivity(this);
        initViews();
    }

    /**
     * 初始化界面
     */
    private void initViews(){
        mCarId = getIntent().getStringExtra("SelectCarId");
        mCarName = getIntent().getStringExtra("SelectCarName");
        header_title = (TextView)findViewById(R.id.header_title);
        header_title.setText(mCarName);
        btn_back = (ImageButton)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                backHandle();
            }
        });
        // The fragment comes from the layout, so it exists once setContentView has run, which is
        // why initViews is called after it.
        fragment_question = (QuestionsFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_question);
        fragment_question.setCarserialID(mCarId);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) is handled here; repeats from a held key go
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backHandle();
        }else{
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
    private void backHandle(){
        Intent intent = new Intent();
        // Lets the caller know whether the questions changed, so it can reload only when needed.
        intent.putExtra("IsDataChange", fragment_question.getIsDataChange());
        setResult(RESULT_OK, intent);
        finish();
    }
}
