package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.MotionEvent;
import android.view.View;

import com.babilonm.app.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Touch handler for the message input. It focuses the input, hides the bottom and attach panels,
 * and asks for the soft keyboard.
 */
public final class MessageFragment$24
implements android.view.View.OnTouchListener
{

    public final MessageFragment fragment;

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        fragment.messageInput.requestFocus();
        
        fragment.bottomPanel.setVisibility(View.GONE);
        if(fragment.attachPanel.getVisibility() == View.VISIBLE)
            fragment.hideAttachPanel();
        
        TabLayout.Tab tabg = fragment.tabLayout.getTabAt(0);
        if(tabg != null)
            tabg.c(R.drawable.ims_emoticon_selector);
        // The receiver runs on fragment.resultHandler and repeats the tab 0 update once the
        // keyboard request reports back.
        fragment.inputManager.showSoftInput(fragment.messageInput, 0, new ResultReceiver(fragment.resultHandler)
        {

            @Override
            public final void onReceiveResult(int resultCode, Bundle resultData)
            {
                TabLayout.Tab tab = fragment.tabLayout.getTabAt(0);
                if(tab != null)
                    tab.c(R.drawable.ims_emoticon_selector);
            }
        });
        // False lets the view's own touch handling, such as cursor placement, still run.
        return false;
    }

    public MessageFragment$24(MessageFragment messagefragment)
    {
        fragment = messagefragment;
    }
}
