/*
 * Password change screen behind the login gate. The submit button checks the three fields on the
 * main thread, shows the loading dialog and runs UpdatePasswordTask. The task posts the old and
 * new passwords in the background and maps the returned state_code to a toast, finishing the
 * screen on success.
 */
package com.jalvotec.fun.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalvotec.fun.LoginBaseActivity;
import com.jalvotec.fun.R;
import com.jalvotec.fun.util.MethodEnum;
import com.jalvotec.fun.util.ResponseCode;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码：原密码、新密码与确认密码
 */
public class UpdatePasswordActivity extends LoginBaseActivity {

	private EditText oldPasswordET;
	private EditText passwordET;
	private EditText repetPasswordET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_password);
		setCommonTitle(R.string.update_password);

		oldPasswordET = (EditText) findViewById(R.id.old_password);
		passwordET = (EditText) findViewById(R.id.register_password);
		repetPasswordET = (EditText) findViewById(R.id.register_repet_password);
		findViewById(R.id.update_password_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so spaces at either end are ignored in every check.
				String password = passwordET.getText().toString().trim();
				// Checks run in order and only the first failure is shown: old password empty,
				// then new password length, then confirmation mismatch.
				if (oldPasswordET.getText().toString().trim().equals("")) {
					showMSG("请输入原密码！");
				} else if (password.length() < 6) {
					showMSG("密码不能小于6个字符");
				} else if (!password.equals(repetPasswordET.getText().toString().trim())) {
					showMSG("两次输入密码不一致！");
				} else {
					// The dialog lands in the static dlg, which onPostExecute dismisses.
					createLoadingDialog(UpdatePasswordActivity.this, null, true).show();
					new UpdatePasswordTask().execute(oldPasswordET.getText().toString().trim(),
							password);
				}
			}
		});
	}

	private class UpdatePasswordTask extends AsyncTask<String, Void, String[]> {

		@Override
		protected String[] doInBackground(String... passwords) {
			// Any exception, including a network failure, returns null and is reported as a server
			// failure.
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("old_password", passwords[0]);
				params.put("new_password", passwords[1]);
				return post(UpdatePasswordActivity.this, MethodEnum.user_updatePassword.getUrl(),
						params);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			// The null check covers the case where no dialog was ever created.
			if (dlg != null) {
				dlg.dismiss();
			}
			// result[0] is the state_code header. A missing header or an unknown code falls
			// through to the generic failure message.
			if (result != null && ResponseCode.SUCCESS.equals(result[0])) {
				showMSG("密码修改成功！");
				finish();
			} else if (result != null && ResponseCode.password_incorrect.equals(result[0])) {
				showMSG("原密码错误！");
			} else {
				showMSG("服务端异常，修改密码失败！");
			}
		}
	}
}
