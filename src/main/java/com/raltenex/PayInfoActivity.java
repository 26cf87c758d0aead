package com.raltenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pay.PayProvider;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单支付：显示订单（订单号、商品、金额），通过支付接口付款；付款成功返回 3308（proid、proName）
 */
public class PayInfoActivity extends Activity {
	public static String key = "", order_no = "", prod = "", proid = "", proName = "", total_feeL = "";
	private Applicationi app;
	private ProgressDialog dialog;
	private TextView product_subject, product_price, orderno, status_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_info);
		app = (Applicationi) getApplication();
		product_subject = (TextView) findViewById(R.id.product_subject);
		product_price = (TextView) findViewById(R.id.product_price);
		orderno = (TextView) findViewById(R.id.textView1);
		status_text = (TextView) findViewById(R.id.status_text);
		showOrder("未支付");
		if (!order_no.trim().equals("")) {
			initOrder();
		} else if (!proid.trim().equals("") && !proid.trim().equals("0")) {
			placeOrder(proid);
		} else {
			status_text.setText("暂无订单信息");
		}
	}

	private void showOrder(String state) {
		orderno.setText("订单号：" + order_no);
		product_subject.setText(proName.trim().equals("") ? prod : proName);
		product_price.setText("￥" + total_feeL);
		status_text.setText(state);
	}

	/**
	 * 从我的订单中查找该订单号；找不到时为该商品重新下单
	 */
	public void initOrder() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("正在加载，请稍侯...");
		dialog.setCancelable(true);
		dialog.show();
		FinalHttp fh = new FinalHttp();
		fh.get(app.getJumpUrl() + "index.php?c=member&a=myorder&id=" + app.getCurrentUserId() + "&app=1", new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(PayInfoActivity.this, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					dialog.dismiss();
					if (staticString.trim().equals("200")) {
						JSONArray array = new JSONArray(json.getString("data"));
						for (int i = 0; i < array.length(); i++) {
							JSONObject jo = (JSONObject) array.get(i);
							if (jo.getString("orderid").trim().equals(order_no.trim())) {
								setProName(jo.getString("goodstitle"));
								setTotal_feeL(jo.getString("goodsprice"));
								showOrder(jo.getString("state").trim().equals("N") ? "未支付" : "已支付");
								return;
							}
						}
					}
					if (!proid.trim().equals("") && !proid.trim().equals("0")) {
						placeOrder(proid);
					} else {
						status_text.setText("订单不存在");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(PayInfoActivity.this, "-_- 您好，出错了！" + e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 为商品 sid 下单
	 */
	public void placeOrder(String sid) {
		postOrder(this, sid, status_text, new Runnable() {
			@Override
			public void run() {
				showOrder("未支付");
			}
		});
	}

	/**
	 * 开通会员、购买视频：为商品 sid（名称 title）下单并进入支付，付款成功时返回 3308
	 */
	public static void order(final Activity activity, final String sid, final String title) {
		postOrder(activity, sid, null, new Runnable() {
			@Override
			public void run() {
				setKey(title);
				setProd(title);
				setProid(sid);
				activity.startActivityForResult(new Intent(activity, PayInfoActivity.class), 3308);
			}
		});
	}

	/**
	 * 下单（pay/order）：记下订单号、商品名、金额后执行 then；下单不成功时提示（有 state 时也写入 state）
	 */
	private static void postOrder(final Activity activity, String sid, final TextView state, final Runnable then) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("正在下单，请稍侯...");
		dialog.setCancelable(true);
		dialog.show();
		Applicationi app = (Applicationi) activity.getApplication();
		FinalHttp fh = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("app", "1");
		params.put("a", "order");
		params.put("c", "pay");
		params.put("id", app.getCurrentUserId());
		params.put("sid", sid);
		fh.post(app.getJumpUrl() + "index.php?", params, new AjaxCallBack<String>() {
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				dialog.dismiss();
				Toast.makeText(activity, "网络连接失败！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject json = new JSONObject(Art);
					String staticString = json.getString("code");
					String Msg = json.getString("message");
					dialog.dismiss();
					if (staticString.trim().equals("200")) {
						JSONObject jo = new JSONObject(json.getString("data"));
						setOrder_no(jo.getString("orderid"));
						setProName(jo.getString("goodsname"));
						setTotal_feeL(json.getString("goodsprice"));
						then.run();
					} else {
						if (state != null) {
							state.setText(Msg);
						}
						Toast.makeText(activity, Msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(activity, "-_- 您好，出错了！" + e.toString(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 支付：交给支付接口，已付款返回 3308，未付款提示并留在本页
	 */
	public void PayInfoSubmit(View btn) {
		if (order_no.trim().equals("")) {
			Toast.makeText(this, "暂无订单信息", Toast.LENGTH_SHORT).show();
			return;
		}
		if (PayProvider.pay(order_no, total_feeL)) {
			status_text.setText("已支付");
			Toast.makeText(this, "支付成功！", Toast.LENGTH_SHORT).show();
			Intent data = new Intent();
			data.putExtra("proid", proid);
			data.putExtra("proName", proName);
			setResult(3308, data);
			finish();
		} else {
			status_text.setText("未支付");
			Toast.makeText(this, "支付未完成，订单未支付！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pay_info, menu);
		return true;
	}

	public void exit(View btn) {
		finish();
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	public static void setKey(String key) {
		PayInfoActivity.key = nz(key);
	}

	public static void setOrder_no(String order_no) {
		PayInfoActivity.order_no = nz(order_no);
	}

	public static void setProd(String prod) {
		PayInfoActivity.prod = nz(prod);
	}

	public static void setProid(String proid) {
		PayInfoActivity.proid = nz(proid);
	}

	public static void setProName(String proName) {
		PayInfoActivity.proName = nz(proName);
	}

	public static void setTotal_feeL(String total_feeL) {
		PayInfoActivity.total_feeL = nz(total_feeL);
	}
}
