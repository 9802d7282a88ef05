/*
 * Lists the user's earlier feedback with replies and lets them submit new feedback.
 * UserFeedbackListTask posts offset and page_size to the list URL and appends each returned row to
 * items, which MyAdapter draws. offset then holds the id of the last row received and goes out
 * with the next pull-up request. Pull-down resets offset to 0 and clears items before reloading.
 * UserFeedbackAppear posts the text with the cached user name, and on success puts the new
 * question at the top of items without reloading.
 */
package com.jalvotec.fun.user;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotec.fun.BaseActivity;
import com.jalvotec.fun.BaseListActivity;
import com.jalvotec.fun.R;
import com.jalvotec.fun.custom.controls.view.DashedLine;
import com.jalvotec.fun.custom.controls.view.PullToRefreshView;
import com.jalvotec.fun.util.ConstantsUtil;
import com.jalvotec.fun.util.DateUtil;
import com.jalvotec.fun.util.MethodEnum;
import com.jalvotec.fun.util.ResponseCode;
import com.jalvotec.fun.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:用户意见反馈Activity
 */
public class FeedbackActivity extends BaseListActivity implements
PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
	/**
	 * Rows shown by MyAdapter, each a map with create_time, questions and reply; new submissions
	 * go to the front and fetched pages to the back.
	 */
	private LinkedList<Map<String, Object>> items = new LinkedList<Map<String, Object>>();
	private PullToRefreshView mPullToRefreshView;
	
	private EditText question;
	/**
	 * Id of the last row received, sent as the offset of the next page request; 0 means nothing
	 * loaded yet.
	 */
	private Long offset = 0L;

	private int pageSize = 5;
	private MyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		question = (EditText) findViewById(R.id.feedback_content_edit);
		Button feedback = (Button) findViewById(R.id.feedback_button);

		collapseSoftInputMethod(question);
		setCommonTitle(R.string.title_activity_feedback);
		
		// UserFeedbackListTask dismisses dlg in onPostExecute, closing this dialog once the first
		// page has been handled.
		BaseActivity.createLoadingDialog(this, null, true).show();

		// The request can start before the adapter exists because rows reach items only in
		// onPostExecute on the UI thread, which runs after onCreate returns.
		new UserFeedbackListTask().execute("" + offset, pageSize + "");

		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.feedback_refresh_view);
		adapter = new MyAdapter(this);
		setListAdapter(adapter);

		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(DateUtil.getDateYMDHMSFormat().format(
				new Date()));

		feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (StringUtils.isNotEmpty(question.getText().toString())) {

					// Text length must be 5 to 300 characters inclusive, e.g. 4 characters gets
					// the limit toast and 5 are sent.
					if (question.getText().toString().length() <= 300
							&& question.getText().toString().length() >= 5) {
						BaseActivity.createLoadingDialog(FeedbackActivity.this, null, true)
								.show();
						// Without a cached user, an empty user_name is sent.
						new UserFeedbackAppear()
								.execute(question.getText().toString(),
										app.getUserCache() == null ? ""
												: app.getUserCache()
														.getUserName());

					} else {
						Toast toast = Toast.makeText(v.getContext(),
								"反馈意见字数限制为5-300个字符！", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER
								| Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();
					}
				} else {
					question.requestFocus();
					Toast toast = Toast.makeText(v.getContext(), "反馈意见不能为空！",
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL,
							0, 0);
					toast.show();
				}

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.feedback, menu);
		return true;
	}

	/*
	 * 异步刷新上拉事件(non-Javadoc)
	 * 
	 * @see
	 * com.jalvotec.fun.custom.controls.view.PullToRefreshView.OnFooterRefreshListener
	 * #onFooterRefresh(com.jalvotec.fun.custom.controls.view.PullToRefreshView)
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The task starts after a 1000 ms delay, and the footer is marked complete as soon as the
		// task starts, not when its data arrives.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				new UserFeedbackListTask().execute(String.valueOf(offset), pageSize
						+ "");
				mPullToRefreshView.onFooterRefreshComplete();
			}
		}, 1000);
	}

	/*
	 * 异步刷新下拉事件(non-Javadoc)
	 * 
	 * @see
	 * com.jalvotec.fun.custom.controls.view.PullToRefreshView.OnHeaderRefreshListener
	 * #onHeaderRefresh(com.jalvotec.fun.custom.controls.view.PullToRefreshView)
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Pull-down reloads from the start: the rows shown are cleared and offset goes back
				// to 0, so later replies to them appear.
				offset = 0L;
				items.clear();
				// Notifying right after clearing empties the visible list before the new page
				// arrives.
				adapter.notifyDataSetChanged();
				new UserFeedbackListTask().execute(String.valueOf(offset), pageSize
						+ "");
				mPullToRefreshView.onHeaderRefreshComplete("更新于:"
						+ DateUtil.getDateYMDHMSFormat().format(new Date()));
			}
		}, 1000);
	}

	class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		private Context context;

		public MyAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// Each row view is inflated once and then reused; the ViewHolder kept in its tag
			// avoids repeated findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.feedback_item,
						null);
				viewHolder.createTime = (TextView) convertView
						.findViewById(R.id.createTime);
				viewHolder.questions = (TextView) convertView
						.findViewById(R.id.questions);
				viewHolder.reply = (TextView) convertView
						.findViewById(R.id.reply);
				viewHolder.dashedLine = (DashedLine) convertView
						.findViewById(R.id.feedback_dashedLine);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}


			viewHolder.createTime.setText((String) items.get(position).get(
					"create_time"));
			viewHolder.questions.setText((String) items.get(position).get(
					"questions"));
			// Only rows with a non-empty reply show the reply and its dashed line; otherwise both
			// are set GONE, which a recycled view needs so that an earlier row's reply does not
			// stay visible.
			if (items.get(position) != null
					&& StringUtils.isNotEmpty((String) items.get(position).get(
							"reply"))) {
				viewHolder.dashedLine.setVisibility(View.VISIBLE);
				viewHolder.reply.setVisibility(View.VISIBLE);
				viewHolder.reply.setText("回复："
						+ "\r\n"
						+ items.get(position).get("reply"));
			} else {
				viewHolder.dashedLine.setVisibility(View.GONE);
				viewHolder.reply.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	class ViewHolder {
		public TextView createTime;
		public TextView questions;
		public TextView reply;
		public DashedLine dashedLine;
	}

	/**
	 * 描述：异步查看用户提交反馈提交信息
	 * 
	 * @Name: UserFeedbackListTask
	 */
	private class UserFeedbackListTask extends AsyncTask<String, Void, String[]> {

		@Override
		protected String[] doInBackground(String... params) {

			String[] resultArr = null;

			try {
				Map<String, String> map = new HashMap<String, String>();
				// Both go as strings, e.g. offset "0" and page_size "5" for the first page.
				map.put("offset", params[0]);
				map.put("page_size", params[1]);
				resultArr = post(FeedbackActivity.this,
						MethodEnum.user_getUserFeedbackList.getUrl(), map);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return resultArr;
		}

		@Override
		protected void onPostExecute(String[] resultArr) {

			// 展示网络请求数据
			if (resultArr == null || resultArr[0] == null
					|| !resultArr[0].equals(ResponseCode.SUCCESS)) {
				// A missing reply or a non-success code shows this message; a success with a null
				// body shows nothing, and dlg is still dismissed below.
				showMSG("服务端异常，获取用户反馈失败！");
			} else if (resultArr[1] != null) {
				try {
					JSONObject jsonObj = new JSONObject(resultArr[1]);

					if (jsonObj != null && jsonObj.has("data_list")) {
						// Defaults to "0" when the reply has no last_page key.
						String isLastPage = "0";
						if (jsonObj.has("last_page")) {
							isLastPage = jsonObj.getString("last_page");
						}

						JSONArray jsonArr = jsonObj.getJSONArray("data_list");
						if (jsonArr != null && jsonArr.length() > 0) {
							for (int i = 0; i < jsonArr.length(); i++) {
								Map<String, Object> map = new HashMap<String, Object>();
								JSONObject json = (JSONObject) jsonArr.get(i);
								// offset is overwritten for each row, so after the loop it holds
								// the id of the last row in this page.
								offset = json.getLong("id");
								map.put("create_time",
										ConstantsUtil.getYMDHMSTime(json
												.getString("create_time")));
								map.put("questions", json.getString("questions"));
								map.put("reply", json.getString("reply"));
								items.add(map);
							}
							// On the last page the footer refresh is marked complete.
							if (isLastPage.equals(ConstantsUtil.IS_LAST_PAGE)) {

								mPullToRefreshView.onFooterRefreshComplete();
							}
							mPullToRefreshView.setLastUpdated(DateUtil
									.getDateYMDHMSFormat().format(new Date()));
							adapter.notifyDataSetChanged();
						} else {
							// An empty page with offset 0 means the user has no feedback, so the
							// list's empty view gets the no-data text; an empty later page only
							// ends the footer refresh.
							if (jsonArr.length() == 0 && offset == 0) {
								//若数据为空，提示提无数据。
								ListView listview = (ListView) FeedbackActivity.this
										.findViewById(android.R.id.list);
								if (listview != null) {
									TextView textview = (TextView) listview
											.getEmptyView();
									textview.setText(getString(R.string.nofeedback_data));
								}
							}
							mPullToRefreshView.onFooterRefreshComplete();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs on every path, including failures, so the loading dialog from onCreate closes.
			if (dlg != null) {
				dlg.dismiss();
			}

		}
	}

	/**
	 * 描述：异步提交用户提交反馈信息
	 * 
	 * @Name: UserFeedbackAppear
	 */
	private class UserFeedbackAppear extends AsyncTask<String, Void, String[]> {

		@Override
		protected String[] doInBackground(String... params) {

			String[] resultArr = null;

			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("questions", params[0]);
				map.put("user_name", params[1]);
				resultArr = post(FeedbackActivity.this,
						MethodEnum.user_userFeedbackAppear.getUrl(), map);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// In the finally block, so dlg is dismissed whether or not the post succeeds,
				// before onPostExecute runs.
				if (dlg != null) {
					dlg.dismiss();
				}
			}

			return resultArr;
		}

		@Override
		protected void onPostExecute(String[] resultArr) {

			// 展示网络请求数据
			if (resultArr == null || resultArr[0] == null
					|| !resultArr[0].equals(ResponseCode.SUCCESS)) {
				showMSG("服务端异常，获取用户反馈失败！");
			} else {
				// On success the new row is built from the current edit text and the device's
				// current time, not fetched again from the server.
				collapseSoftInputMethod(question);
				Map<String, Object> items_map = new HashMap<String, Object>();
				items_map.put("create_time", DateUtil.getDateYMDHMSFormat()
						.format(new Date()));
				items_map.put("questions", question.getText().toString());
				// If no rows have been loaded yet, offset takes the new entry's id from the reply
				// when present, so the next pull-up sends that id.
				if (offset == 0) {
					try {
						JSONObject jsonObj = new JSONObject(resultArr[1]);
						if (jsonObj.has("id")) {
							offset = jsonObj.getLong("id");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				items.addFirst(items_map);
				adapter.notifyDataSetChanged();
				// The edit box is cleared only after its text has been copied into the new row.
				question.setText("");
			}

		}
	}
}
