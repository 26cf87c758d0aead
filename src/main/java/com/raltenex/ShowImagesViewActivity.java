/*
 * Shows a swipeable pager of images whose relative paths come from a static comma-separated string
 * set through setWebNewsImages. Each resume rebuilds one ImageView per path and loads it through
 * FinalBitmap against the jump URL. It then shows up to six indicator dots, attaches the adapter
 * and page listener, and jumps to the static currentItem. The page listener keeps currentItem and
 * the focused dot in step with swipes. The Handler applies currentItem to the pager, and
 * ScrollTask advances the index and posts to that Handler.
 */
package com.raltenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.lib.CustomDialog;
import com.util.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;

/**
 * 查看缩略组图
 * @FileName:ShowImagesViewActivity.java
 *
 */
public class ShowImagesViewActivity extends Activity {
	private Applicationi app;
	
	/**
	 * Static, so it must be set before the activity resumes. Values under five characters are
	 * treated as having no images.
	 */
	private  static String WebNewsImages="";//跳转新闻组图传值
	
    private List<ImageView> imageViews;// 假设切换的是图片
    FinalHttp fh;
    FinalBitmap fb;
    
    private CustomDialog.Builder customBuilder;
    private ProgressDialog dialogp;
    private CustomDialog cdialog;
	
    private ViewPager viewPager;
    private TextView tv_title;
    
    /**
     * Replaced in initviewP by an array as long as the path list. Only its length is used, as the
     * adapter's page count.
     */
    private int[] imageResId = new int[3]; // 图片ID
    private String[] titles; // 图片标题
    private List<View> dots; // 图片标题正文的那些点
    /**
     * Static, so the index survives across instances and setCurrentItem can preset the starting
     * page.
     */
    private static int currentItem = 0; // 当前图片的索引号
    
	private ScheduledExecutorService scheduledExecutorService;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		};
	};
	
	private class ScrollTask implements Runnable {
		
		public void run() 
		{
			synchronized (viewPager)
			{
				// Wraps to the first page. With three images, index 2 goes to 0.
				currentItem = (currentItem + 1) % imageViews.size();
				handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_images_view);
		app=(Applicationi) getApplication();
		// One FinalBitmap is created here and reused by every initviewP call.
		fb = FinalBitmap.create(this);
	}
	
	protected void onResume(){
		 super.onResume();
		 // The image list, dots and adapter are rebuilt on every resume.
		 initviewP();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.show_images_view, menu);
		return true;
	}
	
	/**
	 * @param 退出
	 */
	public void exit(View btn){
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 加载图片
	 */
	public void initviewP(){
		imageViews= new ArrayList<ImageView>();
		fh = new FinalHttp();
		dialogp = new ProgressDialog(this);
		dialogp.setMessage("加载图片...");
		dialogp.setCancelable(true);
		dialogp.show();
		
		if(WebNewsImages!=null&&WebNewsImages.trim().length()>=5){
			// Each path is appended to the jump URL. FinalBitmap fills the view as its image
			// loads.
			for (String i : StrUtil.getstr(WebNewsImages, ",")) {
            	ImageView imageView = new ImageView(this);
            	fb.display(imageView, app.getJumpUrl()+i);
    			imageView.setScaleType(ScaleType.CENTER_INSIDE);// 设置Bitmap按原尺寸按比例适应Imageview的大小居中显示
				imageViews.add(imageView);
			}
			
			// The string is split the same way as in the loop, so the length equals
			// imageViews.size() and the adapter count matches the views.
			imageResId = new int[StrUtil.getstr(WebNewsImages, ",").length];
			titles = new String[imageViews.size()];
			dots = new ArrayList<View>();
		
			// Only six dot views exist (v_dot0 to v_dot5). For example, four images show dots 0 to
			// 3, and pages after the sixth have no dot.
			if(imageViews.size()>0){
				findViewById(R.id.v_dot0).setVisibility(View.VISIBLE);
				dots.add(findViewById(R.id.v_dot0));
				titles[0] = "图片标题";
			}
			
	        if(imageViews.size()>1){
		        findViewById(R.id.v_dot1).setVisibility(View.VISIBLE);
		        dots.add(findViewById(R.id.v_dot1));
		        titles[1] = "图片标题";
	        }
	        
	        if(imageViews.size()>2){
		        findViewById(R.id.v_dot2).setVisibility(View.VISIBLE);
				dots.add(findViewById(R.id.v_dot2));
				titles[2] = "图片标题3";
	        }
	    
	        if(imageViews.size()>3){
				findViewById(R.id.v_dot3).setVisibility(View.VISIBLE);
				dots.add(findViewById(R.id.v_dot3));
				titles[3] = "图片标题2";
	        }
	        
	        if(imageViews.size()>4){
				findViewById(R.id.v_dot4).setVisibility(View.VISIBLE);
				dots.add(findViewById(R.id.v_dot4));
				titles[4] = "图片标题4";
	        }
	        
	        if(imageViews.size()>5){
				findViewById(R.id.v_dot5).setVisibility(View.VISIBLE);
				dots.add(findViewById(R.id.v_dot5));
				titles[5] = "图片标题4";
	        }
			
            viewPager = (ViewPager) findViewById(R.id.vp);
            viewPager.setAdapter(new MyAdapter());// 设置填充ViewPager页面的适配器
            viewPager.setOnPageChangeListener(new MyPageChangeListener());
        	
            // 跳到指定的图片
            if(currentItem!=0){
	            // A preset index is reduced to the image count, so 7 with three images becomes
	            // page 1. Zero is skipped because the pager already starts there.
	            currentItem = currentItem % imageViews.size();
	            handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
            }
        	dialogp.dismiss();
		}else{
			dialogp.dismiss();
			Toast.makeText(ShowImagesViewActivity.this, "暂无可浏览的图片!" , 0).show();
		}
	}
	
	/**
	 * 填充ViewPager的页面适配器
	 */
	private class MyAdapter extends PagerAdapter {

		@SuppressWarnings("unused")
		private void OnClickListener(View view,int position) 
		{
			
		};
		
		public int getCount() {
			// Equals the number of ImageViews built in initviewP.
			return imageResId.length;
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is the ImageView itself, as returned by instantiateItem.
			return arg0 == arg1;
		}
		
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			return null;
		}
		
		public void startUpdate(View arg0) {
		}
		
		public void finishUpdate(View arg0) {
		}
		
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
	

	/**
	 * ViewPager的监听器
	 * 当ViewPager中页面的状态发生改变时调用
	 */
	private class MyPageChangeListener implements OnPageChangeListener {

		/**
		 * Starts at 0 to match the first page's dot.
		 */
		private int oldPosition = 0;   
		private int mScrollDuration = 2000;

		public void setScrollDuration(int duration) {
			mScrollDuration = duration;
		}
		
		/**
		 * This method will be invoked when a new page becomes selected.
		 * position: Position index of the new selected page.
		 */
		public void onPageSelected(int position) {
			// Stored in the static field so ScrollTask and a later resume continue from the page
			// the user reached.
			currentItem = position;
			// the layout has six dots; pages after the sixth have none
			if (oldPosition < dots.size()) {
				dots.get(oldPosition).setBackgroundResource(R.drawable.dot_images_normal);
			}
			if (position < dots.size()) {
				dots.get(position).setBackgroundResource(R.drawable.dot_images_focused);
			}
			oldPosition = position;
		}
		public void onPageScrollStateChanged(int arg0) {
		}
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
	}
	
	public String getWebNewsImages() {
		return WebNewsImages;
	}

	/**
	 * Static, so a caller can set the image list before starting this activity.
	 */
	public static void setWebNewsImages(String webNewsImages) {
		WebNewsImages = webNewsImages;
	}

	public int[] getImageResId() {
		return imageResId;
	}

	public void setImageResId(int[] imageResId) {
		this.imageResId = imageResId;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public static void setCurrentItem(int currentItem) {
		ShowImagesViewActivity.currentItem = currentItem;
	}
}
