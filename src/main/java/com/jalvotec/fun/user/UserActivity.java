/*
 * User center behind the login gate. Two buttons swap a favorites fragment and a settings fragment
 * into fragment_content, and a third opens UserInfoActivity. The settings fragment shows and
 * clears the bitmap cache size, opens the feedback and about screens, and starts LogoutTask.
 * LogoutTask posts a logout in the background, then clears the cached user and third-party login
 * info, ends a valid QQ session and returns to MainActivity.
 */
package com.jalvotec.fun.user;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvotec.fun.LoginBaseActivity;
import com.jalvotec.fun.MainActivity;
import com.jalvotec.fun.R;
import com.jalvotec.fun.open.QQ;
import com.jalvotec.fun.util.BitmapCache;
import com.jalvotec.fun.util.MethodEnum;

/**
 * 用户中心：我的收藏与设置两个标签页
 */
public class UserActivity extends LoginBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		View.OnClickListener tabListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any click other than setting_button shows favorites, and each click builds a new
				// fragment instance.
				showTab(v.getId() == R.id.setting_button ? new SettingFragment()
						: new MyfavoritesFragment());
			}
		};
		findViewById(R.id.my_favorites_button).setOnClickListener(tabListener);
		findViewById(R.id.setting_button).setOnClickListener(tabListener);
		findViewById(R.id.view_user_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserActivity.this, UserInfoActivity.class));
			}
		});
		// On recreation the FragmentManager restores the shown fragment, so the first tab is added
		// only on a fresh start.
		if (savedInstanceState == null) {
			showTab(new MyfavoritesFragment());
		}
	}

	private void showTab(Fragment fragment) {
		// replace removes whatever the container holds. The commit is applied asynchronously.
		getFragmentManager().beginTransaction().replace(R.id.fragment_content, fragment).commit();
	}

	/**
	 * 退出登录：通知服务端，清除缓存，回到登录页面
	 */
	private class LogoutTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Null params send an empty form body. A failure is only printed, and the local
				// logout still happens.
				post(UserActivity.this, MethodEnum.user_logout.getUrl(), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs whether or not the server call succeeded. With the user key gone,
			// LoginBaseActivity screens send the user to MainActivity.
			deleteUserCache();
			deleteThirdPartLoginInfoCache();
			if (QQ.tencent != null && QQ.tencent.isSessionValid()) {
				QQ.tencent.logout(UserActivity.this);
			}
			startActivity(new Intent(UserActivity.this, MainActivity.class));
			// finish follows startActivity so that Back does not reopen the user center.
			finish();
		}
	}

	/**
	 * 设置标签页：意见反馈、关于、清除缓存、退出登录
	 */
	public static class SettingFragment extends Fragment implements View.OnClickListener {

		/**
		 * Kept so the label can be refreshed after the cache is cleared.
		 */
		private TextView cacheSize;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.user_setting_fragment, container, false);
			cacheSize = (TextView) view.findViewById(R.id.cache_size);
			cacheSize.setText(cache().getCacheSize());
			view.findViewById(R.id.setting_feedback).setOnClickListener(this);
			view.findViewById(R.id.setting_about_me).setOnClickListener(this);
			view.findViewById(R.id.setting_clean_cache).setOnClickListener(this);
			view.findViewById(R.id.logout).setOnClickListener(this);
			return view;
		}

		private BitmapCache cache() {
			// Requires the host to be UserActivity, and the cast fails in any other activity.
			return BitmapCache.getInstance(((UserActivity) getActivity()).app.getFileUtils());
		}

		@Override
		public void onClick(View v) {
			UserActivity activity = (UserActivity) getActivity();
			switch (v.getId()) {
			case R.id.setting_feedback:
				startActivity(new Intent(activity, FeedbackActivity.class));
				break;
			case R.id.setting_about_me:
				startActivity(new Intent(activity, AboutSoftActivity.class));
				break;
			case R.id.setting_clean_cache:
				// The size is read again after cleaning, so the label shows the new value.
				cache().cleanCache();
				cacheSize.setText(cache().getCacheSize());
				break;
			case R.id.logout:
				// LogoutTask is an inner class of UserActivity, so it is created through the
				// activity instance.
				activity.new LogoutTask().execute();
				break;
			default:
				break;
			}
		}
	}
}
