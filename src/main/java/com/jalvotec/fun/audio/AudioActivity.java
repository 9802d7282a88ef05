/*
 * Shows one DIY item fetched from the server by the diy_id passed in the intent, plays its audio,
 * and lets the user favorite or share it. The detail request fills path, alias and the image and
 * description views; playback needs path, so the play button only shows a toast until that
 * response arrives. A single MediaPlayer is reset and prepared asynchronously for each play, and
 * once it is prepared a self-reposting handler task copies the playback position into the seek bar
 * every second unless the user is dragging it. An incoming call stops playback and records the
 * position, and playback resumes from there when the line goes idle. onDestroy stops the polling
 * task, unregisters the call listener and releases the player, so no later callback touches it.
 */
package com.jalvotec.fun.audio;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.jalvotec.fun.BaseActivity;
import com.jalvotec.fun.LoginBaseActivity;
import com.jalvotec.fun.R;
import com.jalvotec.fun.common.volley.JsonRequestWithAuth;
import com.jalvotec.fun.diyImage.DIYImageActivity;
import com.jalvotec.fun.model.User;
import com.jalvotec.fun.user.UserActivity;
import com.jalvotec.fun.util.ConstantsUtil;
import com.jalvotec.fun.util.ImageResize;
import com.jalvotec.fun.util.MethodEnum;
import com.jalvotec.fun.util.ResponseCode;
import com.jalvotec.fun.util.StringUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioActivity extends LoginBaseActivity implements
    View.OnTouchListener {

  private Handler handler = new Handler();
  private Button playButton;
  private Button pauseButton;
  private MediaPlayer mediaPlayer; // 定义MediaPlayer对象
  /**
   * True between onStartTrackingTouch and onStopTrackingTouch; while it is set, the polling task
   * leaves the seek bar alone so the thumb does not jump back under the user's finger.
   */
  private boolean isStartTrackingTouch;
  private SeekBar seekBar; // 声明进度条
  /**
   * Playback offset in milliseconds saved when a call rings; zero means there is nothing to
   * resume. Only MyPhoneListener reads and clears it.
   */
  private int position;// 记录音频播放位置
  /**
   * Audio URL from the detail response; it is null until that response arrives, and play() passes
   * it to setDataSource.
   */
  private String path;
  private NetworkImageView audioImage;
  private NetworkImageView audioBanner;
  private String diyId;
  private TextView description;
  /**
   * Title for friend-chat shares; it stays null when the response has no alias, and sendReq then
   * uses an empty title.
   */
  private String alias;
  private MyPhoneListener phoneListener;

  // 返回DIY图片页面
  public View.OnClickListener mGoBack = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Opens the DIY image page and finishes this one, so this activity is removed from the back
      // stack.
      Intent intent = new Intent(AudioActivity.this, DIYImageActivity.class);
      startActivity(intent);
      finish();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_audio);
    
    //联网提醒
    networkRemind();
    audioBanner = (NetworkImageView) findViewById(R.id.audio_banner);
    // The banner is loaded only when the inherited banner URL is set; otherwise the view is left
    // as the layout defines it.
    if (StringUtils.isNotEmpty(uicBannerUrl)) {
      showImage(audioBanner, uicBannerUrl, R.drawable.empty_photo, 0);
    } 
    TextView age=(TextView) findViewById(R.id.age_grades_remind);
    User user=getUserCache();
    // The age hint needs a cached user with an age grade; the grade is used as a key into
    // ConstantsUtil.ageGrades, and the mapped value is appended to the text.
    if(user!=null&&StringUtils.isNotEmpty(user.getAgeGrades())){
      age.setText("< 你的宝宝"+ConstantsUtil.ageGrades.get(user.getAgeGrades()));
    }
    
    Button scanButton = (Button) findViewById(R.id.play_scan_button);
    audioImage = (NetworkImageView) findViewById(R.id.audio_image);
    description = (TextView) findViewById(R.id.favorites_description);
    
    scanButton.setVisibility(View.VISIBLE);
    scanButton.setOnClickListener(mGoBack);
    // diyId is read before the request below, which sends it as the diy_id parameter; without the
    // extra it is null.
    diyId = getIntent().getStringExtra("diy_id");
    // The request is asynchronous, so path stays null until its response arrives, and pressing
    // play before then shows the empty-address toast.
    getDIYImageAdditionInfoById(MethodEnum.user_getDIYImageAdditionInfoById.getUrl());
    // The one player reused by every play() call; onDestroy releases it.
    mediaPlayer = new MediaPlayer(); // 创建一个mediaPlayer对象
    // 查找播放按钮
    playButton = (Button) findViewById(R.id.play_image);
    // 查找暂停按钮
    pauseButton = (Button) findViewById(R.id.pause_image);
    // 为播放按钮设置事件监听器
    MediaplayListener mediaplayListener = new MediaplayListener();
    playButton.setOnClickListener(mediaplayListener);
    pauseButton.setOnClickListener(mediaplayListener);
    // 获取系统的电话服务
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // The listener is registered with the telephony service and unregistered in onDestroy.
    phoneListener = new MyPhoneListener();
    telephonyManager.listen(phoneListener,
        PhoneStateListener.LISTEN_CALL_STATE);
    // 获取进度条
    seekBar = (SeekBar) this.findViewById(R.id.skbProgress);
    // Progress is in milliseconds, because PrepareListener sets the maximum to the track duration.
    seekBar.setOnSeekBarChangeListener(new MySeekBarListener());
    
    // 设置用户按钮事件
    Button headUserButton = (Button) findViewById(R.id.head_user);
    headUserButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(v.getContext(), UserActivity.class);
        startActivity(intent);
        finish();
      }
    });
    // 收藏模版
    ImageView favorites = (ImageView) findViewById(R.id.favorites_imageView);
    favorites.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        favoriteDIY(MethodEnum.user_favoriteDIY.getUrl(),AudioActivity.this);
      }
    });
    
    // 分享图片
    ImageView sharing = (ImageView) findViewById(R.id.sharing_imageView);
    sharing.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 微信接口调用
        showShareAlert(AudioActivity.this,null,new BaseActivity.OnAlertSelectId() {

          @Override
          public void onClick(int whichButton) {
            switch (whichButton) {
            // 分享好友
            case 0:
              sendReq(AudioActivity.this,0);
              break;
            // 分享朋友圈
            case 1:
              sendReq(AudioActivity.this,1);
              break;
            default:
              break;
            }
          
            
          }
        });
      
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.audio, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    // The progress loop and the call-state events stop with the page.
    handler.removeCallbacksAndMessages(null);
    ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
        PhoneStateListener.LISTEN_NONE);
    // The polling task was removed first, so it cannot call getCurrentPosition on the released
    // player.
    mediaPlayer.release(); // 释放资源
    mediaPlayer = null;
    super.onDestroy();
  }

  private final class MediaplayListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // One listener serves both buttons, told apart by view id; the two buttons swap visibility
      // so only one shows at a time.
      switch (v.getId()) {
      case R.id.play_image:
        if (StringUtils.isNotEmpty(path)) {
          pauseButton.setVisibility(View.VISIBLE);
          playButton.setVisibility(View.INVISIBLE);
          // Play always starts from offset 0: play(0) resets the player and prepares the source
          // again, even after a pause.
          play(0);
        } else {
          Toast toast = Toast.makeText(v.getContext(), "音频播放地址为空！",
              Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
          toast.show();
        }
        break;
      case R.id.pause_image:
        // Pause acts only while the player is playing; while the track is still buffering,
        // isPlaying() is false and the tap does nothing.
        if (mediaPlayer.isPlaying()) {
          playButton.setVisibility(View.VISIBLE);
          pauseButton.setVisibility(View.INVISIBLE);
          mediaPlayer.pause();
        }
        break;
      default:
        break;
      }
    }
  }

  private final class MyCompletionListener implements MediaPlayer.OnCompletionListener {

    @Override
    public void onCompletion(MediaPlayer mp) {
      playButton.setVisibility(View.VISIBLE);
      pauseButton.setVisibility(View.INVISIBLE);
      // 回到开头
      mediaPlayer.seekTo(0);
    }

  }

  private final class PrepareListener implements MediaPlayer.OnPreparedListener {
    private int position;

    public PrepareListener(int position) {
      this.position = position;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
      // onPrepared fires on the main thread once prepareAsync() has buffered the source; start()
      // then runs there as a normal call.
      mediaPlayer.start(); // 实现播放音频
      // start() comes before seekTo(), so a resumed track begins at the stored offset; an offset
      // of 0 from the play button skips the seek.
      if (position > 0) {// 如果音乐不是从開始播放
        mediaPlayer.seekTo(position);
      }
      // 设置进度条的最大进度为音频的最大播放时长
      seekBar.setMax(mediaPlayer.getDuration());
      // 每秒更新一次进度条的刻度
      handler.removeCallbacksAndMessages(null);
      handler.post(new Runnable() {
        public void run() {

          // Skips the update while the user drags; the null check guards against the player field
          // having been cleared.
          if (!isStartTrackingTouch && mediaPlayer != null) {
            // 设置进度条开始刷新
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
          }
          // The runnable reposts itself every 1000 ms; the next onPrepared and onDestroy remove
          // it, so only one polling loop runs.
          handler.postDelayed(this, 1000);
        }
      });
    }
  }

  private final class MyErrorListener implements MediaPlayer.OnErrorListener {

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
      // 播放失败：恢复播放按钮并提示
      playButton.setVisibility(View.VISIBLE);
      pauseButton.setVisibility(View.INVISIBLE);
      showMSG("音频播放失败！");
      // Returning true marks the error as handled, so MediaPlayer does not go on to call the
      // completion listener.
      return true;
    }

  }

  private void play(int position) {
    try {
      // reset() returns the player to the idle state from any prior state (playing, stopped for a
      // call, completed or failed), which setDataSource requires.
      mediaPlayer.reset(); // 把各项參数恢复到初始状态
      mediaPlayer.setDataSource(path); // 设置数据源
      // prepareAsync() buffers the source without blocking the main thread; its result comes
      // through the looper, so the listeners set below are in place by then. A failure, here or
      // while buffering, brings back the play button and is told.
      mediaPlayer.prepareAsync(); // 进行缓冲
      mediaPlayer.setOnPreparedListener(new PrepareListener(position));// 注冊一个监听器
      mediaPlayer.setOnCompletionListener(new MyCompletionListener());
      mediaPlayer.setOnErrorListener(new MyErrorListener());
      
    } catch (Exception e) {
      e.printStackTrace();
      // onError ignores the what and extra values; this call only reuses its button reset and
      // message.
      new MyErrorListener().onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }

  }

  private final class MySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
        boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      isStartTrackingTouch = true;

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      // Progress is in milliseconds, so it goes straight to seekTo; dropping the thumb at 30,000,
      // for example, seeks 30 seconds in. The flag is cleared after seeking so the next poll reads
      // the new position.
      mediaPlayer.seekTo(seekBar.getProgress());
      isStartTrackingTouch = false;

    }
  }

  private final class MyPhoneListener extends PhoneStateListener {
    // 重写onCallStateChanged,当电话状态改变时会执行此方法。
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      // Only the ringing and idle states are handled; the off-hook state (a call answered or
      // dialled) falls to default and changes nothing.
      switch (state) {
      case TelephonyManager.CALL_STATE_IDLE: // 无任何状态
        // Resumes only when a ringing call saved an offset: ringing at 42,000 ms stores 42000 and
        // stops the player, then idle calls play(42000), which seeks there once prepared, and
        // position returns to 0 so a later idle does nothing.
        if (position > 0 && path != null) {
          play(position); // 重MP3播放
          position = 0;
        }
        break;
      case TelephonyManager.CALL_STATE_RINGING:// 电话呼入状态
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          position = mediaPlayer.getCurrentPosition();
          // stop() is used rather than pause(), and a stopped player must be prepared again, which
          // play() does through reset and prepareAsync.
          mediaPlayer.stop(); // 电话呼入，暂停播放
        }
        break;
      default:
        break;
      }
    }
  }
  
  private void getDIYImageAdditionInfoById(String url) {
    try{
    RequestQueue requestQueue = app.getRequestQueue();
    // The loading dialog opened here is dismissed by whichever listener runs, the success listener
    // in its finally block or the error listener.
    createLoadingDialog(this, null, true).show();
    Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        try {
          //系统错误
          if(!response.getString("state_code").equals(ResponseCode.SUCCESS))
          {
            showMSG("服务端异常，获取图片详细数据失败！");
          }else
          {
          //别名
          if (response.has("alias")&&StringUtils.isNotEmpty(response.getString("alias"))) {
            alias = response.getString("alias");
          } 
          
          // DIY图片url
          if (response.has("image_url")&&StringUtils.isNotEmpty(response.getString("image_url"))) {
            String imageUrl = response.getString("image_url");
            showImage(audioImage,imageUrl, R.drawable.empty_photo, 0);
          }

          // DIY音频url
          if (response.has("audio_url")&&StringUtils.isNotEmpty(response.getString("audio_url"))) {
            // Only this assignment enables playback; without audio_url, path stays null and the
            // play button keeps showing its toast.
            path = response.getString("audio_url");
          } else {
            showMSG("服务端异常，获取图片音频失败！");
          }

          // DIY图片用户词描述
          if (response.has("description")&&StringUtils.isNotEmpty(response.getString("description"))) {
            description.setText(response.getString("description"));
          }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        finally{
          if(dlg!=null){
            dlg.dismiss();
          }
        }
      }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if(dlg!=null){
          dlg.dismiss();
        }
        showMSG("服务端异常，获取图片详细数据失败！");
      }
    };
    Map<String,String> params=new HashMap<String,String>();
    params.put("diy_id", diyId);
    JsonRequestWithAuth jsonObjectRequest = new JsonRequestWithAuth(app,this,
        url, params, listener, errorListener);
    requestQueue.add(jsonObjectRequest);
    }catch(Exception e){
      // Failures while building or queueing the request are only printed.
      e.printStackTrace();
    }

  }

 

  private void favoriteDIY(String url,final AudioActivity activity) {
    try{
    RequestQueue requestQueue = app.getRequestQueue();
    createLoadingDialog(this, null, true).show();
    Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        
      }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if(dlg!=null){
          dlg.dismiss();
        }
        toastMessage("服务端异常，用户添加收藏失败！");
      }
    };
     Map<String,String> params=new HashMap<String,String>();
     // The name falls back from user name to nickname, then to a fixed anonymous label when both
     // are missing; an empty nickname is sent as it is, since only null is replaced.
     String userName=getUserCache().getUserName();
     if(StringUtils.isEmpty(userName)){
       userName=getUserCache().getNickname();
     }
     if(userName==null){
       userName="匿名用户";
     }
     params.put("user_name", userName);
     params.put("diy_id", diyId);
    // Overrides parsing to read the outcome from the state_code response header:
    // favorite_existence means the item is already a favorite, SUCCESS means it was added, a
    // missing header means failure, and any other code shows nothing. The parent class then parses
    // the body.
    JsonRequestWithAuth jsonObjectRequest = new JsonRequestWithAuth(app,this,url,
        params, listener, errorListener){
          @Override
          protected Response<JSONObject> parseNetworkResponse(
              NetworkResponse response) {
            if(dlg!=null){
              dlg.dismiss();
            }
            Map<String, String> responseHeaders = response.headers;
            if (responseHeaders != null
                && StringUtils.isNotEmpty(responseHeaders.get("state_code"))) {
              if (responseHeaders.get("state_code").equals(ResponseCode.favorite_existence)) {
                toastMessage("收藏已存在！");
              }else if(responseHeaders.get("state_code").equals(ResponseCode.SUCCESS)) {
                toastMessage("收藏成功！");
              }
            } else {
              toastMessage("服务端异常，用户添加收藏失败！");
            }
            return super.parseNetworkResponse(response);
          }
        };
    requestQueue.add(jsonObjectRequest);
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * 微信调用接口，发送消息
   * 
   * @param context
   * @param type 0 发送朋友 ->SendMessageToWX.Req.WXSceneSession
   *        1 发送朋友圈->SendMessageToWX.Req.WXSceneTimeline
   */

  public void sendReq(Context context, int type) {
    // 初始化一个WXWebpageObject对象
    WXWebpageObject webpage = new WXWebpageObject();
    // 填写网址
    webpage.webpageUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.jalvotec.fun";
    // 用WXWebpageObject对象初始化一个WXMediaMessage对象
    WXMediaMessage msg = new WXMediaMessage(webpage);
    // Timeline shares (type 1) use the description as the title; friend shares use the alias, or
    // "" when there is none.
    if(type==1){
      msg.title=description.getText().toString().trim();
    }else{
    // 填写标题
      msg.title = alias==null?"":alias;
    }
    // 填写描述
    msg.description = description.getText().toString().trim();
    // Title and description are each cut to their first 100 characters; a 130-character
    // description keeps characters 0 to 99.
    if (msg.title.length() > 100) {
      msg.title = msg.title.substring(0, 100);
    }
    if (msg.description.length() > 100) {
      msg.description = msg.description.substring(0, 100);
    }

    // 设置缩略图
    Drawable drawable = audioImage.getDrawable();

    // With no image loaded yet, the message is sent without a thumbnail; otherwise ImageResize
    // compresses the bitmap for thumbData.
    if (drawable != null) {
      BitmapDrawable bd = (BitmapDrawable) drawable;
      msg.thumbData = ImageResize.compressImage(bd.getBitmap());
    }

    // 构造一个Req
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
    req.message = msg;
    req.scene = type;// 0 SendMessageToWX.Req.WXSceneSession;
                                           // 1 SendMessageToWX.Req.WXSceneTimeline

    // 调用api接口发送数据到微信
    api.sendReq(req);
  }
  
  private String buildTransaction(final String type) {
    // Appends the current time in milliseconds to the type, so "webpage" at 12345 ms gives
    // "webpage12345"; a null type gives just the number.
    return (type == null) ? String.valueOf(System.currentTimeMillis()) :  type + System.currentTimeMillis();
}
 
  
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if(dlg!=null){
      dlg.dismiss();
    }
    // Returning true consumes the touch after closing any open loading dialog.
    return true;
  }

}
