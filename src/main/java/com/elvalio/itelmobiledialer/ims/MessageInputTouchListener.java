/*
 * Touch handler for the chat input of a MessageFragment: it focuses the input, hides the options
 * pager and an open more-options panel, resets the first options tab to the emoticon icon and asks
 * for the soft keyboard. Each touch repeats all of these steps.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.MotionEvent;
import android.view.View;

import com.babilonm.app.R;
import com.google.android.material.tabs.TabLayout;

public final class MessageInputTouchListener
implements android.view.View.OnTouchListener
{

    /**
     * The fragment whose input, pager, tabs, handler and input method manager this listener
     * drives.
     */
    public final MessageFragment fragment;

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        fragment.messageInput.requestFocus();
        
        fragment.optionsPager.setVisibility(View.GONE);
        if(fragment.moreOptionsLayout.getVisibility() == View.VISIBLE)
            fragment.toggleMoreOptions();
        
        TabLayout.Tab tabg = fragment.optionsTabs.getTabAt(0);
        if(tabg != null)
            tabg.setIcon(R.drawable.ims_emoticon_selector);
        // The receiver runs on fragment.handler and repeats the tab 0 update once the
        // keyboard request reports back.
        fragment.inputMethodManager.showSoftInput(fragment.messageInput, 0, new ResultReceiver(fragment.handler)
        {

            @Override
            public final void onReceiveResult(int resultCode, Bundle resultData)
            {
                TabLayout.Tab tab = fragment.optionsTabs.getTabAt(0);
                if(tab != null)
                    tab.setIcon(R.drawable.ims_emoticon_selector);
            }
        });
        // Leaving the event unconsumed lets the EditText still place the cursor and handle the tap
        // itself.
        return false;
    }

    public MessageInputTouchListener(MessageFragment messagefragment)
    {
        fragment = messagefragment;
    }
}
