/*
 * Builds the app's home screen: a timed image carousel, a grid of VIP video entries and a short
 * list of news articles, each filled from JSON replies of the same server. onCreate runs the steps
 * in a fixed order. init wires the two SimpleAdapters and starts the grid and news requests,
 * initviewP loads the carousel, isDownloadV checks for a newer app version, and then the chat
 * connection is opened. Opening it either uses the token held by the Applicationi object or first
 * fetches a new one and stores it in the local SQLite UserInfo table. Clicks hand data to the next
 * screen through static setters on the target activity, set before startActivity.
 */
package com.raltenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.lib.CustomDialog;
import com.util.MyGridView;
import com.util.MyListView;
import com.util.StrUtil;
import com.util.UpDateService;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Cursor from the UserId lookup in InitMyToken; it stays open until onDestroy closes it.
     */
    private Cursor curdows = null;
    FinalBitmap fb;
    /**
     * Shared HTTP client. initNews, initVIPVideo and initviewP each replace it with a new
     * FinalHttp, and InitMyToken uses whichever one was set last, so it must not run before those
     * methods.
     */
    FinalHttp fh;
    SimpleAdapter adapter;
    SimpleAdapter newsadapter;
    SimpleAdapter classadapter;
    /**
     * Rows for the VIP video grid, keyed by the adapter's "title", "jiage", "laoshi" and "img"
     * plus "id" and "time" for clicks; initVIPVideo and the "product" branch of initNews both
     * clear and refill it.
     */
    List<Map<String, Object>> Datelist = new ArrayList<Map<String, Object>>();
    /**
     * Rows for the news list; besides the bound "img", "title" and "time" keys, each row carries
     * "id" and "content", which the click handlers read.
     */
    List<Map<String, Object>> newsDatelist = new ArrayList<Map<String, Object>>();
    /**
     * Scratch value reused while building each row's image URL in the three loaders; it only holds
     * the last item's value afterwards.
     */
    private String NewsImage = "";
    private RelativeLayout top1;
    private MyGridView mGridView;
    private ProgressDialog dialog;
    private ProgressDialog dialogp;
    private ProgressDialog dialogn;
    private ProgressDialog dialogv;
    private ProgressDialog dt;
    private MyListView listView1;
    private TextView tv_title;
    private Applicationi app;
    private CustomDialog.Builder customBuilder;//提示框构造器
    private CustomDialog cdialog;//消息提示框

    private List<ImageView> imageViews;// 滑动的图片集合
    /**
     * Drawable ids for the built-in banners, replaced by a three-entry array only when the
     * carousel request returns an empty list.
     */
    private int[] imageResId = new int[3];
    /**
     * Caption per carousel page, indexed like imageViews; only the first five slots can be filled.
     */
    private String[] titles;// 图片标题
    /**
     * Indicator dots in page order; onPageSelected indexes it by page position, so it needs one
     * entry per page.
     */
    private List<View> dots; // 图片标题正文的那些点

    /**
     * Carousel page index, written by ScrollTask on the executor thread and by the page listener
     * on the UI thread.
     */
    private int currentItem = 0; // 当前图片的索引号

//声明ViewPager
    private ViewPager viewPager;
    /**
     * Single-thread timer that drives ScrollTask; created only after the carousel data arrives and
     * shut down in onDestroy.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Local database holding the UserInfo table; stays null if opening fails.
     */
    SQLiteDatabase db;

    /**
     * Chat connection token, taken from the Applicationi object or refreshed by InitMyToken.
     */
    String token = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Shared application object that supplies the server URLs, database name, user id, group
        // id and token used throughout this screen.
        app = ((Applicationi) MainActivity.this.getApplication());
        app.getAppName();

        // Image loader used by both adapters and the carousel, so it must exist before init builds
        // the adapters.
        fb = FinalBitmap.create(this);

        try {
            // The path is a plain concatenation of the files directory and getDbName(), so any
            // path separator has to come from the configured name.
            db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+app.getDbName(), null);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // init runs first because it creates the adapters that the later callbacks refresh with
        // notifyDataSetChanged.
        init();
        initviewP();

        // Version check runs in the background and only shows a dialog if the server reports a
        // newer version.
        isDownloadV();

        token = app.getToken();

        // A token that is null or shorter than five characters after trimming counts as missing.
        // For example, the empty string stored by onTokenIncorrect sends the next launch through
        // InitMyToken.
        if(token==null || token.trim().length()<5){
            InitMyToken();
        }else{
            token = app.getToken();
            initRong();
        }


    }

    /**
     * Shows a non-cancelable progress dialog, asks the server for a chat token for the current
     * user, saves it, and then connects. The chat connection is opened only after a "200" reply,
     * so on any other code, a parse error or a network failure the user gets a toast and stays
     * unconnected.
     */
    public void InitMyToken() {

        dt = new ProgressDialog(this);
        dt.setMessage("初始化正在加载中...");
        dt.setCancelable(false);
        dt.show();

        // Relies on fh already being set by init and initviewP, which onCreate calls earlier.
        fh.get(app.getJumpUrl()+"index.php?c=member&a=token_sx&app=1&id="+app.getCurrentUserId(), new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String Art) {
                try {
                    JSONObject json = new JSONObject(Art);
                    String staticString = json.getString("code");
                    String Msg = json.getString("message");
                    // The server's "code" field is compared as a trimmed string, so " 200" also
                    // counts as success.
                    if (staticString.trim().equals("200")) {
                        JSONObject jso = new JSONObject(json.getString("data"));
                        token = jso.getString("token");
                        app.setToken(token);
                        if(token!=null && !token.trim().equals("")){
                            // Looks up the local row for the current user; the new token is
                            // written only into an existing row, and no row is ever inserted here.
                            curdows = db.rawQuery("select UserId from UserInfo where UserId=?", new String[]{String.valueOf(app.getCurrentUserId())});
                            ContentValues values = new ContentValues();
                            values.put("Usertoken",token);
                            if (curdows.getCount() > 0) {
                                db.update("UserInfo", values,"UserId=?",new String[]{app.getCurrentUserId()});
                            }
                        }
                        dt.dismiss();
                        // Connect only after the token field has been updated, because initRong
                        // reads the field rather than taking a parameter.
                        initRong();
                    }else{
                        Toast.makeText(MainActivity.this,Msg,Toast.LENGTH_SHORT).show();
                        dt.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dt.dismiss();
                    Toast.makeText(MainActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                dt.dismiss();
                Toast.makeText(MainActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the chat service connection with the current token behind a blocking progress dialog.
     * Each of the three callback outcomes dismisses that dialog.
     */
    public void initRong(){
        /**
         * 建立与服务器的连接
         */

        dialog = new ProgressDialog(this);
        dialog.setMessage("初始化正在加载中...");
        dialog.setCancelable(false);
        dialog.show();

        // Passes the field value, so token must be set before this call, either in onCreate or by
        // InitMyToken.
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                Log.d("LoginActivity", "--onTokenIncorrect");
                dialog.dismiss();
                app.setToken("");
            }

            @Override
            public void onSuccess(String userid) {
                Log.d("LoginActivity", "--onSuccess" + userid);
                dialog.dismiss();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.d("LoginActivity", "--onError" + errorCode);
                dialog.dismiss();
            }
        });

    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the grid and list views to their row lists and adapters, then starts the two data
     * requests. Because the adapters wrap the lists held in fields, later callbacks only have to
     * refill those lists and call notifyDataSetChanged.
     */
    public void init() {

        mGridView = (MyGridView) findViewById(R.id.gridView1);
        top1 = (RelativeLayout) findViewById(R.id.top1);

        // Each "from" key is bound to the view id at the same index, so "img" goes to imageView1
        // and reaches the setViewImage override below.
        adapter = new SimpleAdapter(this, Datelist, R.layout.indexvip,
                new String[]{"title", "jiage", "laoshi", "img"},
                new int[]{R.id.title, R.id.jiage, R.id.laoshi, R.id.imageView1}) {
            @Override
            public void setViewImage(ImageView v, String value) {
                if (v.getId() == R.id.imageView1) {
                    // A blank URL shows the bundled placeholder instead of asking the loader for
                    // an empty address; any other image view falls back to the default
                    // SimpleAdapter handling.
                    if (value != "" && !value.trim().equals("")) {
                        fb.display(v, value);
                    } else {
                        v.setImageResource(R.drawable.ceshitu2);
                    }
                } else {
                    super.setViewImage(v, value);
                }
            }

            // Adds a click handler on every bind; the final copy p fixes the row index for that
            // handler.
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final int p = position;
                ///填充数据  
                View view = super.getView(position, convertView, parent);
                LinearLayout linear1 = (LinearLayout) view.findViewById(R.id.linear1);
                linear1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Only group ids "3" and "4" (after trimming) may open the video screen;
                        // any other group gets the membership prompt.
                        if (app.getGid().trim().equals("3") || app.getGid().trim().equals("4")) {
                            Intent intent = new Intent(MainActivity.this, ShowVideoActivity.class);
                            // The video screen reads these static values, so they must be set
                            // before startActivity.
                            ShowVideoActivity.setArtTile(Datelist.get(p).get("title").toString());
                            ShowVideoActivity.setId(Datelist.get(p).get("id").toString());
                            ShowVideoActivity.setArtContent("");
                            ShowVideoActivity.setArtTitleTimeValue(Datelist.get(p).get("time").toString());
                            startActivity(intent);
                        } else {
                            ShowHuiyuanInfo();
                        }
                    }
                });
                return view;
            }

        };

        mGridView.setAdapter(adapter);

        listView1 = (MyListView) findViewById(R.id.listView1);
        // The news rows bind "img", "title" and "time"; the extra keys in each map are read only
        // by the click handlers.
        newsadapter = new SimpleAdapter(this, newsDatelist, R.layout.indexnews,
                new String[]{"img", "title", "time"},
                new int[]{R.id.newsimg, R.id.title, R.id.time}) {
            @Override
            public void setViewImage(ImageView v, String value) {
                if (v.getId() == R.id.newsimg) {
                    if (value != "" && !value.trim().equals("")) {
                        fb.display(v, value);
                    } else {
                        v.setImageResource(R.drawable.xiaoxi);
                    }
                } else {
                    super.setViewImage(v, value);
                }
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final int p = position;
                ///填充数据  
                View view = super.getView(position, convertView, parent);

                ImageView img = (ImageView) view.findViewById(R.id.newsimg);
                // The image and the title of a row open the same article screen with the same
                // static values; "content" is always the empty string put in by initNews.
                View.OnClickListener os = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, ArtViewActivity.class);
                        ArtViewActivity.setArtTile(newsDatelist.get(p).get("title").toString());
                        ArtViewActivity.setId(newsDatelist.get(p).get("id").toString());
                        ArtViewActivity.setArtContent(newsDatelist.get(p).get("content").toString());
                        ArtViewActivity.setArtTitleTimeValue(newsDatelist.get(p).get("time").toString());
                        startActivity(intent);
                    }
                };
                img.setOnClickListener(os);

                TextView titlet = (TextView) view.findViewById(R.id.title);
                titlet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, ArtViewActivity.class);
                        ArtViewActivity.setArtTile(newsDatelist.get(p).get("title").toString());
                        ArtViewActivity.setId(newsDatelist.get(p).get("id").toString());
                        ArtViewActivity.setArtContent(newsDatelist.get(p).get("content").toString());
                        ArtViewActivity.setArtTitleTimeValue(newsDatelist.get(p).get("time").toString());
                        startActivity(intent);
                    }
                });
                return view;
            }

        };
        ///适配数据  

        listView1.setAdapter(newsadapter);

        // Despite its name, initNews with "article" fills newsDatelist. Only a "product" argument
        // would make it write Datelist, which initVIPVideo also fills.
        initNews("article", "4");
        initVIPVideo("product", "33");

        // Makes the top layout focusable and gives it focus.
        top1.setFocusable(true);
        top1.setFocusableInTouchMode(true);
        top1.requestFocus();

    }


    /**
     * Loads the carousel images from the ads endpoint and builds the page views, dots and
     * captions, then starts the auto-scroll timer. Every part of the carousel (adapter, listener,
     * timer) is created inside the success callback, so nothing scrolls until the server answers
     * with code "200".
     */
    public void initviewP() {
        imageViews = new ArrayList<ImageView>();
        // Also replaces the shared fh client that InitMyToken later uses.
        fh = new FinalHttp();
        dialogp = new ProgressDialog(this);
        dialogp.setMessage("加载导航图片中...");
        dialogp.setCancelable(true);
        dialogp.show();

        // There is no failure handler here; the dialog is cancelable, so the user can still
        // dismiss it with Back if the request fails.
        fh.get(app.getJumpUrl()+"index.php?c=ads&app=1&taid=7", new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String Art) {

                try {
                    JSONObject json = new JSONObject(Art);
                    String staticString = json.getString("code");
                    String Msg = json.getString("message");
                    if (staticString != null && staticString.trim().equals("200")) {
                        JSONArray array = new JSONArray(json.getString("data"));
                        dialogp.dismiss();
                        // A non-empty ad list builds pages from server images; an empty list falls
                        // back to three bundled banners.
                        if (array.length() > 0) {

                            String image1 = "";
                            String image2 = "";

                            int i = 0;
                            // The break at i > 3 stops after index 3, so at most four server
                            // images become pages.
                            for (i = 0; i < array.length(); i++) {
                                JSONObject jo = (JSONObject) array.get(i);
                                if (jo != null && jo.length() >= 1) {
                                    Log.i("i:", i + "");
                                    if (i > 3) {
                                        break;
                                    }

                                    // The first two image URLs are remembered so that short lists
                                    // can be padded with them below.
                                    if (i == 0) {
                                        image1 = app.getJumpUrl() + jo.getString("adfile");
                                    }

                                    if (i == 1) {
                                        image2 = app.getJumpUrl() + jo.getString("adfile");
                                    }

                                    ImageView imageView = new ImageView(MainActivity.this);
                                    fb.display(imageView, app.getJumpUrl() + jo.getString("adfile"));
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    imageViews.add(imageView);
                                }
                            }

                            // dl counts every array element, including entries skipped above as
                            // empty.
                            int dl = array.length();

                            // With only one ad, image2 is blank, so the padding reuses image1.
                            if(image2 ==null || image2.trim().equals("") || image2.trim().length()<5){
                                image2 = image1;
                            }

                            // Padding rule: dl = 1 gives maxl = 3 and adds image1, image2, image2,
                            // which are all the first image after the fallback above, for four
                            // pages. dl = 2 gives maxl = 2 and adds image1 then image2, also four
                            // pages. dl = 3 or more adds nothing.
                            if(dl<3){
                                int maxl = 4-dl;
                                if(maxl>1){
                                    for (i = 0; i < maxl; i++){
                                        ImageView imageView = new ImageView(MainActivity.this);
                                        fb.display(imageView, i==0?image1:image2);
                                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        imageViews.add(imageView);
                                    }
                                }
                            }


                        } else {

                            // Fallback pages use local drawables, so they show without any network
                            // access.
                            imageResId = new int[] {
                                    R.drawable.banner,R.drawable.banner1, R.drawable.banner2};

                            for (int i = 0; i < imageResId.length; i++) {
                                ImageView imageView = new ImageView(MainActivity.this);
                                imageView.setImageResource(imageResId[i]);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageViews.add(imageView);
                            }

                        }

                        // Sized to the page count; each page index from 0 to 4 gets both a caption
                        // and a visible dot below.
                        titles = new String[imageViews.size()];
                        Log.i("imageViews", imageViews.size() + "");

                        dots = new ArrayList<View>();

                        // The five dot views start hidden in the layout and are revealed one per
                        // page, in order, so dots.get(position) matches the page at that position.
                        if (imageViews.size() > 0) {
                            findViewById(R.id.v_dot0).setVisibility(View.VISIBLE);
                            dots.add(findViewById(R.id.v_dot0));
                            titles[0] = "图片标题";
                        }
                        if (imageViews.size() > 1) {
                            findViewById(R.id.v_dot1).setVisibility(View.VISIBLE);
                            dots.add(findViewById(R.id.v_dot1));
                            titles[1] = "图片标题";
                        }
                        if (imageViews.size() > 2) {
                            findViewById(R.id.v_dot2).setVisibility(View.VISIBLE);
                            dots.add(findViewById(R.id.v_dot2));
                            titles[2] = "图片标题3";
                        }
                        if (imageViews.size() > 3) {
                            findViewById(R.id.v_dot3).setVisibility(View.VISIBLE);
                            dots.add(findViewById(R.id.v_dot3));
                            titles[3] = "图片标题2";
                        }

                        // A fifth page can only come from this branch structure if more images
                        // were added; with the caps above, the count is three or four.
                        if (imageViews.size() > 4) {
                            findViewById(R.id.v_dot4).setVisibility(View.VISIBLE);
                            dots.add(findViewById(R.id.v_dot4));
                            titles[4] = "图片标题4";
                        }

                        tv_title = (TextView) findViewById(R.id.tv_title);
                        tv_title.setText(titles[0]);

                        viewPager = (ViewPager) findViewById(R.id.vp);
                        // The adapter and listener read imageViews, titles and dots, so these
                        // lines have to follow the lists built above.
                        viewPager.setAdapter(new MyAdapter());// 设置填充ViewPager页面的适配器  
                        viewPager.setOnPageChangeListener(new MyPageChangeListener());

                        // The first switch comes one second after scheduling, then every five
                        // seconds on a background thread; ScrollTask posts to the handler for the
                        // actual page change.
                        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
                        //每隔5秒钟切换一张图片
                        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 5, TimeUnit.SECONDS);

                    } else if (Msg != null && Msg.length() > 2) {
                        Toast.makeText(MainActivity.this, "" + Msg, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "-_- 您好，出错了！" + e.toString(), Toast.LENGTH_SHORT).show();
                    dialogp.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "-_- 您好，出错了！" + e.toString(), Toast.LENGTH_SHORT).show();
                    dialogp.dismiss();
                }
            }
        });

    }

    //设置一个监听器，当ViewPaper中的页面改变时调用
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
        private int mScrollDuration=2000;
        public void setScrollDuration(int duration){
            this.mScrollDuration=duration;
        }
        /**
         * Position whose dot is currently highlighted; it starts at 0 to match the page the pager
         * shows first.
         */
        private int oldPosition = 0;

        /**
         * Runs on both timer-driven and swiped page changes: it stores the index for ScrollTask,
         * updates the caption and moves the focused dot from the old position to the new one.
         */
        @Override
        public void onPageSelected(int position) {
            currentItem = position;
            tv_title.setText(titles[position]);// 设置图片滚动指示文字

            dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
            dots.get(position).setBackgroundResource(R.drawable.dot_focused);

            oldPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

    }

    // 填充ViewPager页面的适配器
    private class MyAdapter extends PagerAdapter {
        /**
         * Serves the ready-made ImageViews as pages; the same view object is added in
         * instantiateItem and removed in destroyItem.
         */
        @Override
        public int getCount() {
            return imageViews.size();
        }


        /**
         * instantiateItem returns the page view itself as its key, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        private void OnClickListener(View v, int i) {

        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * 每次滑动的时候生成的组件
         */
        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(imageViews.get(position));
            return imageViews.get(position);
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        /**
         * Returning null means the pager saves no state of its own for this adapter.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    //    执行轮播图切换任务
    private class ScrollTask implements Runnable {
        /**
         * Runs on the executor thread. It advances the index cyclically, for example from 3 to 0
         * when there are four pages, and leaves the view change to the UI-thread handler.
         */
        @Override
        public void run() {
            synchronized (viewPager) {
                currentItem = (currentItem + 1) % imageViews.size();
                // The empty message only wakes handleMessage, which reads currentItem directly.
                handler.obtainMessage().sendToTarget();
            }
        }
    }

    //切换当前显示的图片
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Created as a field initializer while the activity is built on the main thread, so
        // messages land on the UI thread, where the ViewPager may be changed.
        public void handleMessage(Message msg) {
            viewPager.setCurrentItem(currentItem);
        };
    };


    /**
     * Posts a list request for category Cname and type tid (first page) and fills one of the two
     * row lists from at most six items. A "product" category fills the grid's Datelist with price
     * and teacher fields; any other category fills newsDatelist with description, mgold and an
     * empty "content".
     */
    public void initNews(String Cname,String tid) {

        // Also replaces the shared fh client.
        fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        params.put("tid",tid);
        params.put("page", "1");
        params.put("app", "1");
        params.put("list", "1");
        params.put("a", "type");
        params.put("c", Cname);
        params.put("token", "js");

        dialogn = new ProgressDialog(this);
        dialogn.setMessage("加载最新资讯中...");
        dialogn.setCancelable(true);
        dialogn.show();

        // The trailing "?" leaves all request fields to the posted params, including the c and a
        // routing values.
        fh.post(app.getJumpUrl()+"index.php?", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String Art) {

                try {
                    JSONObject json = new JSONObject(Art);
                    String staticString = json.getString("code");
                    String Msg = json.getString("message");
                    // Only a "200" code dismisses the dialog before parsing; other codes show the
                    // server message, and a parse failure shows the exception text.
                    if (staticString.trim().equals("200")) {
                        dialogn.dismiss();
                        JSONArray array = new JSONArray(json.getString("data"));

                        if(Cname.trim().equals("product")){
                            Datelist.clear();
                            Map<String, Object> map = new HashMap<String, Object>();

                            int line = 0;
                            // Caps the rows at six: a reply with 10 items fills 6 rows, and one
                            // with 4 fills 4.
                            if (array.length() > 6) {
                                line = 6;
                            } else {
                                line = array.length();
                            }

                            for (int i = 0; i < line; i++) {
                                JSONObject jo = (JSONObject) array.get(i);
                                if (jo != null && jo.length() >= 1) {
                                    Map<String, Object> map1 = new HashMap<String, Object>();
                                    NewsImage = jo.getString("litpic");
                                    // A trimmed litpic of four characters or fewer counts as no
                                    // image, so the adapter shows its placeholder. A value
                                    // starting with "/" gets the web URL prepended, while full
                                    // URLs are kept as they are.
                                    if (NewsImage.trim().equals("") || NewsImage.trim().length() <= 4) {
                                        NewsImage = "";
                                    } else {
                                        if (NewsImage.trim().startsWith("/")) {
                                            NewsImage = app.getWebUrl() + jo.getString("litpic");
                                        }
                                    }
                                    // Backslashes are stripped from the final value, whether or
                                    // not the web URL was prepended.
                                    map1.put("img", NewsImage.replace("\\",""));
                                    map1.put("title", jo.getString("title"));
                                    map1.put("jiage",jo.getString("price"));
                                    map1.put("id", jo.getString("id"));
                                    map1.put("laoshi", jo.getString("jiaoshi"));
                                    // The raw addtime string goes through the StrUtil helpers and
                                    // is shown as a date in yyyy-MM-dd form.
                                    map1.put("time", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")), "yyyy-MM-dd"));
                                    Datelist.add(map1);
                                }
                            }

                            adapter.notifyDataSetChanged();
                        }else{
                            newsDatelist.clear();
                            Map<String, Object> map = new HashMap<String, Object>();

                            int line = 0;
                            if (array.length() > 6) {
                                line = 6;
                            } else {
                                line = array.length();
                            }

                            for (int i = 0; i < line; i++) {
                                JSONObject jo = (JSONObject) array.get(i);
                                if(jo != null && jo.length()>=1){
                                    Map<String, Object> map1 = new HashMap<String, Object>();
                                    NewsImage = jo.getString("litpic");
                                    if (NewsImage.trim().equals("") || NewsImage.trim().length() <= 4) {
                                        NewsImage = "";
                                    } else {
                                        if (NewsImage.trim().startsWith("/")) {
                                            NewsImage = app.getWebUrl() + jo.getString("litpic");
                                        }
                                    }
                                    map1.put("img", NewsImage.replace("\\",""));
                                    map1.put("title", jo.getString("title"));
                                    map1.put("description", jo.getString("description"));
                                    map1.put("mgold", jo.getString("mgold"));
                                    // Always empty here, so the article screen gets no content
                                    // from this list.
                                    map1.put("content", "");
                                    map1.put("time", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")), "yyyy-MM-dd"));
                                    map1.put("id", jo.getString("id"));
                                    newsDatelist.add(map1);
                                }
                            }

                            newsadapter.notifyDataSetChanged();

                        }

                    }else{
                        Toast.makeText(MainActivity.this,Msg,Toast.LENGTH_SHORT).show();
                        dialogn.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "-_- 您好，出错了！"+e.toString(), Toast.LENGTH_SHORT).show();
                    dialogn.dismiss();
                }

            }
        });
    }



    /**
     * Fills the VIP video grid like the "product" branch of initNews, but always requests
     * c=product whatever Cname says, and keeps every returned item instead of capping at six.
     */
    public void initVIPVideo(String Cname,String tid) {

        fh = new FinalHttp();
        AjaxParams params = new AjaxParams();
        params.put("tid",tid);
        params.put("page", "1");
        params.put("app", "1");
        params.put("list", "1");
        params.put("a", "type");
        // Fixed to "product"; the Cname parameter is not used in this request.
        params.put("c", "product");
        params.put("token", "js");

        dialogv = new ProgressDialog(this);
        dialogv.setMessage("加载VIP视频中...");
        dialogv.setCancelable(true);
        dialogv.show();

        fh.post(app.getJumpUrl()+"index.php?", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String Art) {

                try {
                    JSONObject json = new JSONObject(Art);
                    String staticString = json.getString("code");
                    String Msg = json.getString("message");
                    if (staticString.trim().equals("200")) {
                        dialogv.dismiss();
                        JSONArray array = new JSONArray(json.getString("data"));

                        Datelist.clear();
                        Map<String, Object> map = new HashMap<String, Object>();

                        // No cap here, so the grid shows every item in the reply; it replaces
                        // whatever initNews may have put into Datelist, and whichever response
                        // arrives last wins.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jo = (JSONObject) array.get(i);
                            if (jo != null && jo.length() >= 1) {
                                Map<String, Object> map1 = new HashMap<String, Object>();
                                NewsImage = jo.getString("litpic");
                                if (NewsImage.trim().equals("") || NewsImage.trim().length() <= 4) {
                                    NewsImage = "";
                                } else {
                                    if (NewsImage.trim().startsWith("/")) {
                                        NewsImage = app.getWebUrl() + jo.getString("litpic");
                                    }
                                }
                                map1.put("img", NewsImage.replace("\\",""));
                                map1.put("title", jo.getString("title"));
                                map1.put("jiage",jo.getString("price"));
                                map1.put("id", jo.getString("id"));
                                map1.put("laoshi", jo.getString("jiaoshi"));
                                map1.put("time", StrUtil.formatDate(StrUtil.getLongDateToString(jo.getString("addtime")), "yyyy-MM-dd"));
                                Datelist.add(map1);
                            }
                        }

                        adapter.notifyDataSetChanged();

                    }else{
                        Toast.makeText(MainActivity.this,Msg,Toast.LENGTH_SHORT).show();
                        dialogv.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MainActivity.this, "-_- 您好，出错了！"+e.toString(), Toast.LENGTH_SHORT).show();
                    dialogv.dismiss();
                }

            }
        });
    }

    /**
     * Downloads and decodes an image with blocking I/O on the calling thread. It returns null when
     * the read fails with an IOException or the bytes can't be decoded.
     */
    public Bitmap returnBitMap(String url) {
        URL myFileUrl = null;
        Bitmap bitmap = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays null on any caught failure, so callers must check the result.
        return bitmap;

    }

    /**
     * Shows the membership prompt for users outside groups "3" and "4". The "开通" button, on the
     * negative slot, opens OpenMemberActivity; the positive "稍后开通" button only closes the dialog.
     */
    public void ShowHuiyuanInfo() {

        customBuilder = new CustomDialog.Builder(MainActivity.this);
        customBuilder.setNegativeButton("开通", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface cdialog, int which) {
                cdialog.dismiss();
                Intent intent = new Intent(MainActivity.this, OpenMemberActivity.class);
                startActivity(intent);
            }
        });
        customBuilder.setPositiveButton("稍后开通", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface cdialog, int which) {
                cdialog.dismiss();
            }
        });

        customBuilder.setTitle("会员提示");
        customBuilder.setMessage("\n你好，不是VIP会员不能看此视频。\n\n是否开通会员？");
        cdialog = customBuilder.create();
        cdialog.show();

    }

    /**
     * Intercepts Back to ask for confirmation; the activity finishes only through the "马上退出"
     * button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyCode == KeyEvent.KEYCODE_BACK) {
            customBuilder = new CustomDialog.Builder(MainActivity.this);
            customBuilder.setNegativeButton("点错了", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface cdialog, int which) {
                    cdialog.dismiss();

                }
            });
            customBuilder.setPositiveButton("马上退出", new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface cdialog, int which) {
                    cdialog.dismiss();
                    MainActivity.this.finish();
                }
            });

            customBuilder.setTitle("提示");
            customBuilder.setMessage("\n是否要退出？");
            cdialog = customBuilder.create();
            cdialog.show();
            // Returning true consumes the key, so the default Back handling does not close the
            // screen behind the dialog.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads a JSON version file from the web server and offers an update when a valid newer
     * version is listed. Nothing is shown on failure: there is no failure handler, and parse
     * errors are only printed.
     */
    public void isDownloadV() {

        FinalHttp fh = new FinalHttp();
        // Uses a local client, so this request never replaces the shared fh field.
        fh.get(app.getWebUrl()+"/down/androidyv.txt", new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String Art) {

                try {
                    JSONObject json = new JSONObject(Art);
                    String staticString = "";
                    String versionCode = "";
                    String appUrl = "";
                    String appUpDateInfo = "";

                    // org.json's getString throws JSONException for a missing key, so a file
                    // lacking any of these four keys ends in the catch block with no dialog.
                    if (json.getString("staticString") != null) {
                        staticString = json.getString("staticString");
                    }

                    if (json.getString("versionCode") != null) {
                        versionCode = json.getString("versionCode");
                    }

                    if (json.getString("appUrl") != null) {
                        appUrl = json.getString("appUrl");
                    }

                    if (json.getString("appUpDateInfo") != null) {
                        appUpDateInfo = json.getString("appUpDateInfo");
                    }

                    if (staticString.trim().equals("YES") && versionCode != null && !versionCode.trim().equals("")) {
                        // Versions are compared as doubles. For example, "2.1" against a local 2.0
                        // triggers the prompt, and "2.0" against 2.0 does not.
                        double vc = Double.parseDouble(versionCode);
                        double vo = app.getVersionCode();

                        // Besides needing a larger number, a server versionCode of exactly "1"
                        // never triggers the prompt.
                        if (vc > vo && staticString.trim().equals("YES") && versionCode.trim().equals("1") != true) {
                            AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                            b.setTitle("版本更新");
                            b.setIcon(R.drawable.ic_launcher);
                            b.setMessage("目前版本：" + app.getVersionCode() + "\n更新版本：" + versionCode
                                    + "\n更新摘要：" + appUpDateInfo);
                            final String s1 = appUrl;
                            b.setPositiveButton("现在更新", new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    // Hands the app name and download URL to UpDateService, which
                                    // runs the download; this dialog does nothing further.
                                    Intent intent = new Intent(MainActivity.this, UpDateService.class);
                                    intent.putExtra("Key_App_Name", app.getAppName());
                                    intent.putExtra("Key_Down_Url", s1);
                                    startService(intent);
                                }
                            }).setNegativeButton("稍后再说", new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    dialoginterface.dismiss();
                                }
                            }).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Public click handler with the one-View signature that android:onClick layout attributes
     * need; it opens the conversation list.
     */
    public void GuestBook(View btn) {
        Intent intent = new Intent(MainActivity.this, RongsationListActivity.class);
        startActivity(intent);
    }

    public void MyOk(View btn) {
        Intent intent = new Intent(MainActivity.this, MyActivity.class);
        startActivity(intent);
    }

    /**
     * The static article id must be set before startActivity because TheteacherActivity reads it
     * when it starts. Here "0" is used, the same value as indexXuexi.
     */
    public void OpenTheteacher(View btn) {
        Intent intent = new Intent(MainActivity.this, TheteacherActivity.class);
        TheteacherActivity.setArtID("0");
        startActivity(intent);
    }

    public void OpenNews(View btn) {
        Intent intent = new Intent(MainActivity.this, TheteacherActivity.class);
        TheteacherActivity.setArtID("4");
        startActivity(intent);
    }

    public void OpenHudong(View btn) {
        Intent intent = new Intent(MainActivity.this, TheteacherActivity.class);
        TheteacherActivity.setArtID("2");
        startActivity(intent);
    }


    public void OpenKeTang(View btn) {
        Intent intent = new Intent(MainActivity.this, TheteacherActivity.class);
        TheteacherActivity.setArtID("1");
        startActivity(intent);
    }

    public void OpenVideoList(View btn) {
        Intent intent = new Intent(MainActivity.this, TheteacherActivity.class);
        TheteacherActivity.setArtID("3");
        startActivity(intent);
    }

    public void OpenDirectory(View btn) {
        Intent intent = new Intent(MainActivity.this, DirectoryActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the same screen with the same id "0" as OpenTheteacher.
     */
    public void indexXuexi(View btn) {
        Intent intent = new Intent(MainActivity.this, TheteacherActivity.class);
        TheteacherActivity.setArtID("0");
        startActivity(intent);
    }


    /**
     * 退出时停止轮播，关闭数据库和游标
     */
    @Override
    protected void onDestroy() {
        // Stopping the timer stops further ScrollTask posts to the handler after the activity is
        // gone.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }

        // Closes the database and the cursor left open by InitMyToken.
        if (db != null) {
            db.close();
        }
        if(curdows !=null){
            curdows.close();
        }
        super.onDestroy();
    }

    /**
     * Finishes this activity on any broadcast it receives, whatever the intent holds.
     */
    private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() { //接收广播的类
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };



 }
