/*
 * Shows the user's favorites as a pull-to-refresh list that is loaded from the server one page at
 * a time, and lets each row be opened or deleted. onCreateView wires the header and footer
 * listeners and requests the first page. getUserFavoritesList sends page_size and offset, appends
 * the parsed rows to items and refreshes DataAdapter, which builds every row from items. A
 * pull-down resets offset and clears items before it fetches again, while a pull-up fetches from
 * the current offset. favoriteDelete removes a row's map from items on success, and a loading
 * dialog held in BaseActivity.dlg is shown before each request and dismissed once the reply
 * arrives.
 */
package com.jalvotec.fun.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.jalvotec.fun.BaseActivity;
import com.jalvotec.fun.BaseFragment;
import com.jalvotec.fun.R;
import com.jalvotec.fun.app.HttpClientApplication;
import com.jalvotec.fun.common.volley.JsonRequestWithAuth;
import com.jalvotec.fun.custom.controls.view.PullToRefreshView;
import com.jalvotec.fun.util.BitmapCache;
import com.jalvotec.fun.util.ConstantsUtil;
import com.jalvotec.fun.util.DateUtil;
import com.jalvotec.fun.util.MethodEnum;
import com.jalvotec.fun.util.ResponseCode;
import com.jalvotec.fun.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏列表
 */
@SuppressLint("NewApi")
public class MyfavoritesFragment extends BaseFragment implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener,View.OnTouchListener {

    /**
     * Holds the list and calls back this fragment on pull-down (header) and pull-up (footer).
     */
    private PullToRefreshView mPullToRefreshView;
    /**
     * One map per favorite, with string keys id, diy_id, alias, image_url and create_time. A key
     * is absent when the server left that field missing or empty. The adapter reads this list
     * directly, so every change must be followed by notifyDataSetChanged.
     */
    private List<Map<String, String>> items = new ArrayList<Map<String, String>>() ;
    private DataAdapter adapter;
    protected HttpClientApplication app;

    // pagination
    private Long offset = 0L;
    /**
     * Sent as page_size on every list request. Together with offset it selects which rows the
     * server returns.
     */
    private int pageSize = 3;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the returned view is attached by the fragment
        // machinery and not here.
        View view = inflater.inflate(R.layout.user_myfavorites_fragment, null);
        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.myfavorites_refresh_view);

        // app must be set before getUserFavoritesList runs, because that method reads the request
        // queue from it.
        app = (HttpClientApplication) getActivity().getApplication();
        // This uses container's context, so onCreateView needs a non-null container or it throws
        // here.
        adapter = new DataAdapter(container.getContext());
        // The adapter is attached before the first fetch, so the notifyDataSetChanged call in the
        // response redraws the list.
        setListAdapter(adapter);
        
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mPullToRefreshView.setLastUpdated(DateUtil.getDateYMDHMSFormat().format(new Date()));
        
        // 获取请求数据
        getUserFavoritesList(MethodEnum.user_favoritesList.getUrl());
        
        return view;
    }

    /**
     * 获取用户收藏列表.
     */
    private void getUserFavoritesList(String url) {
        // Any exception thrown while building or queuing the request is caught below, shown as a
        // message and not rethrown.
        try {
            // Every call shares the application's request queue.
            RequestQueue requestQueue = app.getRequestQueue();
            // The dialog is shown before the request is queued. Both listeners dismiss
            // BaseActivity.dlg when the reply arrives.
            BaseActivity.createLoadingDialog(getActivity(), null, true).show();
            
            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // getString throws a JSONException when state_code is missing, and the
                        // catch below handles it. Any code other than SUCCESS shows an error and
                        // leaves items and offset unchanged.
                        if (response.getString("state_code").equals(ResponseCode.SUCCESS)) {
                            // last_page stays empty when the server omits it, so only an explicit
                            // IS_LAST_PAGE value completes the footer below.
                            String last_page = "";
                            if (response.has("last_page") && StringUtils.isNotEmpty(response.getString("last_page"))) {
                                last_page = response.getString("last_page");
                            }
                            // getJSONArray throws a JSONException when data_list is missing or is
                            // not an array, and the catch below handles it.
                            JSONArray userFavorites = response.getJSONArray("data_list");
                            if (userFavorites != null) {

                                // An empty page replaces the list's empty-view text. getActivity
                                // is checked because the fragment may already be detached when the
                                // reply arrives. The cast expects the empty view to be a TextView.
                                if (userFavorites.length() == 0 && getActivity() != null) {
                                    ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
                                    if (listView != null) {
                                        ((TextView) listView.getEmptyView()).setText(getString(R.string.nofavorites_data));
                                    }
                                } 

                                for (int i = 0; i < userFavorites.length(); i++) {
                                    Map<String, String> item = new HashMap<String, String>();
                                    JSONObject favoriteJSONObj = (JSONObject) userFavorites.opt(i);
                                    
                                    // Each field is copied only when it is present and non-empty,
                                    // so the adapter reads null for a missing key.
                                    if (favoriteJSONObj.has("id") && StringUtils.isNotEmpty(favoriteJSONObj.getString("id"))) {
                                        // offset is overwritten for every row, so after the loop
                                        // it holds the last row's value. When that row also has
                                        // diy_id, the diy_id replaces the id read here. For
                                        // example, rows (id 7, diy_id 42) and (id 9, diy_id 50)
                                        // leave offset at 50. getLong throws a JSONException if
                                        // the value is not numeric.
                                        offset = favoriteJSONObj.getLong("id");
                                        item.put("id", favoriteJSONObj.getString("id"));
                                    }
                                    
                                    if (favoriteJSONObj.has("diy_id") && StringUtils.isNotEmpty(favoriteJSONObj.getString("diy_id"))) {
                                        offset = favoriteJSONObj.getLong("diy_id");
                                        item.put("diy_id", favoriteJSONObj.getString("diy_id"));
                                    }
                                    
                                    if (favoriteJSONObj.has("alias") && StringUtils.isNotEmpty(favoriteJSONObj.getString("alias"))) {
                                        item.put("alias", favoriteJSONObj.getString("alias"));
                                    }
                                    
                                    if (favoriteJSONObj.has("image_url") && StringUtils.isNotEmpty(favoriteJSONObj.getString("image_url"))) {
                                        item.put("image_url", favoriteJSONObj.getString("image_url"));
                                    }
                                    
                                    if (favoriteJSONObj.has("create_time") && StringUtils.isNotEmpty(favoriteJSONObj.getString("create_time"))) {
                                        // create_time is stored already formatted by
                                        // ConstantsUtil.getYMDHMSTime, so the map holds display
                                        // text and not the raw value.
                                        item.put("create_time", ConstantsUtil.getYMDHMSTime(favoriteJSONObj.getString("create_time")));
                                    }
                                    
                                    // Rows are appended; only a pull-down clears them first.
                                    items.add(item);
                                }
                                // On the last page the footer is completed here. On any other
                                // page, onFooterRefresh has already completed it right after
                                // queuing the request.
                                if (last_page.equals(ConstantsUtil.IS_LAST_PAGE)) {
                                    mPullToRefreshView.onFooterRefreshComplete();
                                }
                                
                                mPullToRefreshView.setLastUpdated(DateUtil.getDateYMDHMSFormat().format(new Date()));
                                adapter.notifyDataSetChanged();
                            } else {
                                showMSG("\u670d\u52a1\u7aef\u5f02\u5e38\uff0c\u83b7\u53d6\u7528\u6237\u6536\u85cf\u5931\u8d25\uff01");
                            }
                        } else {
                            showMSG("\u670d\u52a1\u7aef\u5f02\u5e38\uff0c\u83b7\u53d6\u7528\u6237\u6536\u85cf\u5931\u8d25\uff01");
                        }
                        
                    } catch (JSONException e) {
                        // Rows added before the failing field stay in items. The adapter is not
                        // notified on this path.
                        showMSG("\u83b7\u53d6\u7528\u6237\u6536\u85cf\u5931\u8d25\uff01");
                        e.printStackTrace();
                    } finally {
                        // This runs on success and on JSON failure alike, so the dialog closes
                        // whenever a reply was delivered.
                        if (BaseActivity.dlg != null) {
                            BaseActivity.dlg.dismiss();
                        }
                    }

                }
            };
            
            // This runs when Volley delivers a network or HTTP failure instead of a parsed JSON
            // body.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (BaseActivity.dlg != null) {
                        BaseActivity.dlg.dismiss();
                    }
                    showMSG("\u670d\u52a1\u7aef\u5f02\u5e38\uff0c\u83b7\u53d6\u7528\u6237\u6536\u85cf\u5931\u8d25\uff01");
                }
            };
            
            // URL 地址里传递参数.
            Map<String, String> paramsMap = new HashMap<String, String>();
            // Both values are sent as decimal strings. The first request after creation or a
            // pull-down sends offset 0.
            paramsMap.put("page_size", new StringBuilder().append(pageSize).toString());
            paramsMap.put("offset", new StringBuilder().append(offset).toString());
            
            // The request is built against the current activity, so the fragment must be attached
            // when this method runs.
            JsonRequestWithAuth jsonObjectRequest = new JsonRequestWithAuth(app, getActivity(), url, paramsMap, listener, errorListener);
            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            showMSG("\u670d\u52a1\u7aef\u5f02\u5e38\uff0c\u83b7\u53d6\u7528\u6237\u6536\u85cf\u5931\u8d25\uff01");
            e.printStackTrace();
        }
    }


    /**
     * NetworkImageView(Volley框架里自带的专门加载网络图片的控件) ,用于缓存
     * @param picView 网络图片的控件
     * @param image_path 网络图片URL
     */
    private void showImageByNetworkImageView(NetworkImageView picView, String image_path) {
        // Images go through the application's request queue and the shared BitmapCache instance.
        RequestQueue requestQueue = app.getRequestQueue();
        // A new ImageLoader is created on each call, but every one of them shares the cache
        // returned by BitmapCache.getInstance.
        ImageLoader imageLoader = new ImageLoader(requestQueue, BitmapCache.getInstance(app.getFileUtils()));
        // This placeholder shows while the image loads and when image_path is null.
        picView.setDefaultImageResId(R.drawable.empty_photo);
        picView.setTag("url");
        // On a recycled view, setting a different URL replaces the earlier load, so an old image
        // does not land on the new row.
        picView.setImageUrl(image_path, imageLoader);
    }

    /**
     * ListView Item点击时响应.
     */
    private class OnItemChildClickListener implements View.OnClickListener {

        /**
         * The row's diy_id, which is null when the server sent none for that row.
         */
        private String diyId;

        public OnItemChildClickListener(String diyId) {
            this.diyId = diyId;
        }

        @Override
        public void onClick(View v) {
            // The message carries code 2 and the row's diy_id as arg1. Integer.parseInt throws a
            // NumberFormatException when diyId is null, is not numeric or does not fit in an int.
            Message msg = new Message();
            msg.what = 2;
            msg.arg1 = Integer.parseInt(diyId);
            new MyHandler(MyfavoritesFragment.this).sendMessage(msg);
        }
        
    }

    /**
     * Adapts items to rows of favorites_item, and reuses recycled row views through ViewHolder
     * tags.
     */
    class DataAdapter extends BaseAdapter {

        Context mContext;

        public DataAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return items.size();
        }

        /**
         * This returns the position and not the row's map, so any code that needs the row data
         * reads items directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row view is inflated only when there is nothing to recycle. Otherwise the
         * ViewHolder stored in the tag saves the findViewById lookups.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.favorites_item, null);
                holder.diyImage = (NetworkImageView) convertView.findViewById(R.id.diy_image);
                holder.imageAlias = (TextView) convertView.findViewById(R.id.diy_image_alias);
                holder.favoritesDelete = (Button) convertView.findViewById(R.id.favorites_delete);
                convertView.setTag(holder);
            } else  {
                holder = (ViewHolder) convertView.getTag();
            }
            
            final Map<String, String> data = items.get(position);
            // Listeners are set again on every call, so a recycled view always points at the row
            // it currently shows.
            convertView.setOnClickListener(new OnItemChildClickListener(data.get("diy_id")));
            holder.imageAlias.setText(data.get("alias"));
            showImageByNetworkImageView(holder.diyImage, data.get("image_url"));
            
            // data is captured as final, so the delete call gets this row's map even if positions
            // shift before the click.
            holder.favoritesDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's own map is removed from items when the delete succeeds, wherever
                    // it stands by then.
                    favoriteDelete(MethodEnum.user_favoriteDelete.getUrl(),data.get("id"), data);
                }
            });
            
            
            return convertView;
        }
    }

    /**
     * Caches the three child views of a row, and is stored as the row view's tag.
     */
    class ViewHolder {
        public NetworkImageView diyImage;
        public TextView imageAlias;
        public Button favoritesDelete;
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // The reload starts after a 1000 ms delay on the view's handler, from the first page.
        mPullToRefreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // offset is reset and items cleared before the fetch, so the first page replaces
                // the old rows instead of being added after them.
                offset = 0L;
                items.clear();
                adapter.notifyDataSetChanged();
                getUserFavoritesList(MethodEnum.user_favoritesList.getUrl());
                // The header is marked complete as soon as the request is queued, before its reply
                // arrives.
                mPullToRefreshView.onHeaderRefreshComplete("更新于:"+ DateUtil.getDateYMDHMSFormat().format(new Date()));
            }
        }, 1000);
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // A pull-up fetches from the current offset, which came from the last row of the page
        // before, so the new rows are appended.
        mPullToRefreshView.postDelayed(new Runnable() {

            @Override
            public void run() {
                // 获取更多请求数据
                getUserFavoritesList(MethodEnum.user_favoritesList.getUrl());
                // The footer is marked complete right after queuing, without waiting for the
                // reply.
                mPullToRefreshView.onFooterRefreshComplete();
            }
        }, 1000);

    }

    /**
     * 删除用户收藏的DIY.
     * 
     */
    private void favoriteDelete(String url, String favoriteId, final Map<String, String> item) {
        // An exception thrown while building or queuing the request is shown as a toast and not
        // rethrown.
        try {
            RequestQueue requestQueue = app.getRequestQueue();
            BaseActivity.createLoadingDialog(getActivity(), null, true).show();

            Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // parseNetworkResponse queued the row's removal on the UI thread before this
                    // delivery, so this refresh reflects the deletion.
                    adapter.notifyDataSetChanged();
                    // When the last row has been deleted, the empty view gets the no-favorites
                    // text, the same as for an empty first page.
                    if (items != null &&  items.size() == 0 && getActivity() != null) {
                        ListView listView = (ListView) getActivity().findViewById(android.R.id.list);
                        if (listView != null) {
                            ((TextView) listView.getEmptyView()).setText(getString(R.string.nofavorites_data));
                        }
                    } 
                        
                }
            };

            // On a network or parse failure the row stays in items and the dialog is closed here.
            Response.ErrorListener errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (BaseActivity.dlg != null) {
                        BaseActivity.dlg.dismiss();
                    }
                    toastMessage("\u670d\u52a1\u7aef\u5f02\u5e38\uff0c\u5220\u9664\u7528\u6237\u6536\u85cf\u5931\u8d25\uff01");

                }
            };

            // URL 地址里传递参数(Request:data).
            Map<String, String> paramsMap = new HashMap<String, String>();
            // favoriteId is null when the row had no id.
            paramsMap.put("favorite_id", favoriteId);

            // This subclass overrides parseNetworkResponse, which Volley runs before it delivers
            // the result to one of the listeners above.
            JsonRequestWithAuth jsonRequest = new JsonRequestWithAuth(app, getActivity(), url, paramsMap, listener, errorListener) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    // 去掉加载动态框
                    if (BaseActivity.dlg != null) {
                        // The dialog is closed in the parse step, so the success listener does not
                        // need to close it.
                        BaseActivity.dlg.dismiss();
                    }
                    
                    Map<String, String> headers = response.headers;
                    // Success is judged from the state_code response header and not from the body.
                    // A missing or empty header counts as failure.
                    if (headers != null && StringUtils.isNotEmpty(headers.get("state_code"))) {
                        if (headers.get("state_code").equals(ResponseCode.SUCCESS)) {
                            // Removes the row on the UI thread, where the adapter reads items.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    items.remove(item);
                                }
                            });
                        } else {
                            toastMessage("\u670d\u52a1\u7aef\u5f02\u5e38\uff0c\u5220\u9664\u7528\u6237\u6536\u85cf\u5931\u8d25\uff01");
                        }
                    } else {
                        toastMessage("\u670d\u52a1\u7aef\u5f02\u5e38\uff0c\u5220\u9664\u7528\u6237\u6536\u85cf\u5931\u8d25\uff01");
                    }
                    // The body is still parsed by the superclass, and that result, not the header,
                    // decides which listener Volley calls.
                    return super.parseNetworkResponse(response);
                }
                
            };
            requestQueue.add(jsonRequest);
        } catch (Exception e) {
            toastMessage("\u670d\u52a1\u7aef\u5f02\u5e38\uff0c\u5220\u9664\u7528\u6237\u6536\u85cf\u5931\u8d25\uff01");
            e.printStackTrace();
        }
    }

    /**
     * Any touch this listener receives closes the loading dialog, and returning true consumes the
     * event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (BaseActivity.dlg != null) {
            BaseActivity.dlg.dismiss();
        }
        return true;
    }

}
