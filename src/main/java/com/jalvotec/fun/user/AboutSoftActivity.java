/*
 * Shows the about screen and runs the in-app update. A button tap shows a loading dialog and
 * starts checkUpdatesTask, which posts to the update-check URL and opens showUpdataDialog if the
 * reply flags a new version. Choosing install shows the shared pd progress dialog and runs
 * downloadFileTask. That task streams the package through getFile into the cache folder, keeps it
 * only if hasSameSignature matches the running app, and hands it to installApk.
 */
package com.jalvotec.fun.user;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jalvotec.fun.LoginBaseActivity;
import com.jalvotec.fun.R;
import com.jalvotec.fun.util.MethodEnum;
import com.jalvotec.fun.util.ResponseCode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:关于软件Activity类
 */
public class AboutSoftActivity extends LoginBaseActivity
{
	/**
	 * Download progress dialog, created by the first install tap and reused on later downloads;
	 * installApk, the cancel button and downloadFileTask dismiss it.
	 */
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_soft);
		Button btn_checkUpdate = (Button) findViewById(R.id.check_updates_button);
		setCommonTitle(R.string.title_activity_about_soft);
		/**
		 * 点击检查更新
		 */
		btn_checkUpdate.setOnClickListener(new View.OnClickListener()
		{
			/**
			 * 重写点击事件
			 */
			@Override
			public void onClick(View v)
			{
				createLoadingDialog(AboutSoftActivity.this, null, true).show();
				
				// checkUpdatesTask's onPostExecute dismisses dlg, so the loading dialog stays up
				// only while the check runs.
				new checkUpdatesTask().execute();
				
			}
			
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about_soft, menu);
		return true;
	}
	
	/**
	 * 下载软件
	 * 
	 * @param is 下载数据流
	 * @param total 文件长度
	 * @param pd 进度对话框
	 * @return 下载的文件，失败时为null
	 */
	public File getFile(InputStream is, long total, ProgressDialog pd)
	{
		/**
		 * 判断sd卡是否挂载
		 */
		File resultFile = null;
		File file = null;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		try
		{
			// Without mounted external storage nothing is written and null is returned, which
			// downloadFileTask treats as a failed download.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				// Progress is counted in bytes against a maximum cast to int, e.g. reads of 1024,
				// 1024 and 500 bytes set progress to 2548.
				pd.setMax((int) total);
				// A fixed file name means each download overwrites the previous one. The file is kept in
				// the app's own cache folder, where no other app can replace it after the signature
				// check; it is made readable so the installer can open it.
				file = new File(getCacheDir(), "myfun_update.apk");
				fos = new FileOutputStream(file);
				bis = new BufferedInputStream(is);
				byte[] buffer = new byte[1024];
				int totalCount = 0;
				int len;
				
				while ((len = bis.read(buffer)) != -1)
				{
					fos.write(buffer, 0, len);
					totalCount += len;
					// 获取当前下载量
					pd.setProgress(totalCount);
				}
				
				fos.close();
				bis.close();
				is.close();
				file.setReadable(true, false);
				resultFile = file;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// On any failure the streams are closed and a partially written file is deleted.
			resultFile = null;
			try
			{
				if (fos != null) fos.close();
				if (bis != null) bis.close();
			}
			catch (IOException closeException)
			{
				closeException.printStackTrace();
			}
			if (file != null) file.delete();
		}
		
		return resultFile;
		
	}
	
	/**
	 * 判断安装包与当前应用的包名和签名是否一致
	 * 
	 * @param file 安装包
	 * @return 一致时为true
	 */
	private boolean hasSameSignature(File file)
	{
		try
		{
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
					PackageManager.GET_SIGNATURES);
			// The archive is rejected if it cannot be parsed, carries no signatures, or declares a
			// package name other than this app's, before any certificate is compared.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName))
			{
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element in order, so the archive must carry the
			// same signatures as the installed app, in the same order.
			return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If this app's own package info cannot be found, the archive counts as not matching.
			return false;
		}
	}
	
	/**
	 * 安装软件
	 * 
	 * @param file
	 */
	protected void installApk(File file)
	{
		if (pd != null)
		{
			pd.dismiss();
		}
		
		// 安装软件
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// 设置数据和软件的类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/**
	 * 描述：异步检查客户端程序版本升级
	 * 
	 * @Name: checkUpdatesTask
	 */
	private class checkUpdatesTask extends AsyncTask<String, Void, String[]>
	{
		@Override
		protected String[] doInBackground(String... params)
		{
			String[] resultArr = null;
			try
			{
				// Any exception leaves resultArr null, which onPostExecute reports as a server
				// error.
				resultArr = app.post(AboutSoftActivity.this,
						MethodEnum.user_checkClientDataUpdate.getUrl(), null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return resultArr;
		}
		
		@Override
		protected void onPostExecute(String[] resultArr)
		{
			if (dlg != null)
			{
				dlg.dismiss();
			}
			
			// 展示网络请求数据
			if (resultArr == null)
			{
				showMSG("服务端异常，检查更新失败！");
			}
			else if (resultArr[0] != null && resultArr[0].equals(ResponseCode.SUCCESS) && resultArr[1] != null)
			{
				// Reached only when resultArr[0] equals SUCCESS and resultArr[1] holds the JSON
				// body.
				try
				{
					JSONObject jsonObj = new JSONObject(resultArr[1]);
					
					if (jsonObj != null)
					{
						if (jsonObj.has("is_latestclientversion"))
						{
							String is_latestclientversion = String.valueOf(jsonObj.get("is_latestclientversion"));
							
							// A value of "1" leads to the upgrade dialog, and any other value
							// reports that the version is current; without the key nothing is
							// shown.
							if (is_latestclientversion != null
									&& is_latestclientversion.equals("1"))
							{
								// 版本升级标识
								String is_forcedUpdates = String.valueOf(jsonObj.get("is_forced_updates"));
								if (is_forcedUpdates != null)
								{
									// 版本升级地址
									String download_url = String.valueOf(jsonObj.get("download_url"));
									
									// is_forced_updates, download_url and release_note must all be
									// present, since get throws JSONException for a missing key
									// and the catch below shows the failure message.
									showUpdataDialog(download_url, is_forcedUpdates,
											String.valueOf(jsonObj.get("release_note")));
									
								}
							}
							else
							{
								showMSG("用户当前版本已是最新版本！");
							}
						}
					}
				}
				catch (JSONException jsonException)
				{
					showMSG("服务端异常，检查更新失败！");
					jsonException.printStackTrace();
					
				}
				
			}
			else
			{
				// Non-success replies get a centred toast instead of showMSG.
				Toast toast = Toast.makeText(AboutSoftActivity.this, "服务端异常，检查更新失败！", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
			
		}
	}
	
	/**
	 * 下载新版本本并安装
	 * 
	 * @param downLoadUrl
	 * @param isForcedUpdates
	 * @param releasenote
	 */
	private void showUpdataDialog(final String downLoadUrl, final String isForcedUpdates,
			final String releasenote)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(AboutSoftActivity.this);
		alertDialog.setTitle("升级提示");
		// A value of "1" gives a dialog with the release note (or placeholder text when it is
		// empty) and only an install button; any other value shows a plain question with install
		// and cancel buttons.
		if (isForcedUpdates.equals("1"))
		{
			alertDialog.setMessage("升级内容：\r\n"
									+ (releasenote.equals("") ? "无升级内容信息" : releasenote));
			alertDialog.setPositiveButton("安装", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// pd is reused when a previous download created it, and its style and message
					// are set again before each show.
					if (pd == null)
					{
						pd = new ProgressDialog(AboutSoftActivity.this);
					}
					// 设置进度条风格
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// 设置ProgressDialog提示信息
					pd.setMessage("正在下载更新");
					// 显示对话框
					pd.show();
					
					// downLoadUrl arrives in the task as params[0].
					new downloadFileTask().execute(downLoadUrl);
				}
			});
		}
		else
		{
			alertDialog.setMessage("确定要安装软件更新吗？");
			alertDialog.setPositiveButton("安装", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if (pd == null)
					{
						pd = new ProgressDialog(AboutSoftActivity.this);
					}
					// 设置进度条风格
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// 设置ProgressDialog提示信息
					pd.setMessage("正在下载更新");
					// 显示对话框
					pd.show();
					
					new downloadFileTask().execute(downLoadUrl);
				}
			});
			// Cancel the dialog
			alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if (pd != null)
					{
						pd.dismiss();
					}
				}
			});
		}
		
		alertDialog.create();
		alertDialog.show();
		
	}
	
	/**
	 * 描述：异步下载文件并安装
	 * 
	 * @Name: downloadFileTask
	 */
	private class downloadFileTask extends AsyncTask<String, Void, File>
	{
		@Override
		protected File doInBackground(String... params)
		{
			File file = null;
			
			try
			{
				HttpEntity entity = app.postReturnBytes(params[0]);
				
				// A missing entity, or a content length that is zero or unknown (negative), skips
				// the download and returns null.
				if (entity != null && entity.getContentLength() > 0)
				{
					InputStream is = entity.getContent();
					long current_file_length = entity.getContentLength();
					
					file = getFile(is, current_file_length, pd);
					
					// A package that fails hasSameSignature is deleted and null is returned in its
					// place.
					if (file != null && !hasSameSignature(file))
					{
						file.delete();
						file = null;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return file;
		}
		
		@Override
		protected void onPostExecute(File result)
		{
			try
			{
				// A null result, from any failed step, shows the failure message instead of
				// installing.
				if (result != null)
				{
					installApk(result);
				}
				else
				{
					showMSG("服务端异常，检查更新失败！");
				}
			}
			catch (Exception e)
			{
				showMSG("服务端异常，检查更新失败！");
			}
			// pd is dismissed on every outcome, even after installApk has already dismissed it.
			if (pd != null)
			{
				pd.dismiss();
			}
		}
	}
	
}
