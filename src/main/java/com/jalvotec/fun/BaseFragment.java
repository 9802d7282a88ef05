/*
 * List fragment base that reuses BaseActivity's centered toast. It also has a main-looper handler
 * that opens AudioActivity for a DIY image id sent as message arg1.
 */
package com.jalvotec.fun;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvotec.fun.audio.AudioActivity;

/**
 * 列表Fragment的基类
 */
public class BaseFragment extends ListFragment {

	public void showMSG(String msg) {
		BaseActivity.showMSG(getActivity(), msg);
	}

	public void toastMessage(String msg) {
		BaseActivity.showMSG(getActivity(), msg);
	}

	/**
	 * what == 2：打开arg1对应DIY图片的音频页面
	 */
	public static class MyHandler extends Handler {

		/**
		 * Holds a strong reference to the fragment for as long as the handler lives.
		 */
		private final BaseFragment fragment;

		public MyHandler(BaseFragment fragment) {
			// Bound to the main looper, so handleMessage runs on the UI thread whichever thread
			// created the handler.
			super(Looper.getMainLooper());
			this.fragment = fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			// Ignores other what values and any message that arrives after the fragment has
			// detached. arg1 is sent as a string extra; for example, 42 becomes "42".
			if (msg.what == 2 && fragment.getActivity() != null) {
				Intent intent = new Intent(fragment.getActivity(), AudioActivity.class);
				intent.putExtra("diy_id", String.valueOf(msg.arg1));
				fragment.startActivity(intent);
			}
		}
	}
}
