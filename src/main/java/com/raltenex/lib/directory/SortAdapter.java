/*
 * Binds a letter-sorted list of SortModel users to rows showing a name, a photo and an add button.
 * Tapping a row opens a RongIM private chat with that user. Tapping the add button sends an
 * add_friend request and hides the button. A letter header appears only on the first row of each
 * letter group, found by getSelectionByPosition and getPositionBySelection.
 */
package com.raltenex.lib.directory;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.Applicationi;
import com.raltenex.R;

import io.rong.imkit.RongIM;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class SortAdapter extends BaseAdapter {

	private Context context;
	private List<SortModel> data;
	FinalBitmap fb;
	private Applicationi app;

	public SortAdapter(Context context, List<SortModel> list, Applicationi app) {
		this.context = context;
		this.data = list;
		this.app = app;
		// One FinalBitmap per adapter displays all row photos.
		fb = FinalBitmap.create(context);
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public SortModel getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * For imageView1, a blank photo value shows the mhead drawable and any other value is handed
	 * to FinalBitmap.
	 */
	public void setViewImage(ImageView v, String value) {
		if (v.getId() == R.id.imageView1) {
			if (value == "" || value.trim().equals("")) {
				v.setImageResource(R.drawable.mhead);

			} else {
				fb.display(v, value);
			}
		} else {
			setViewImage(v, value);
		}
	}
  
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SortModel sortModel = data.get(position);
		ViewHolder holder;
		// Inflates only when no recycled view is offered and caches the row's child views in a
		// ViewHolder tag for later binds.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.layout_lv_item, null);
			holder = new ViewHolder();
			holder.sortLetter = (TextView) convertView.findViewById(R.id.word);
			holder.name = (TextView) convertView.findViewById(R.id.title);
			holder.image1 = (ImageView) convertView
					.findViewById(R.id.imageView1);
			holder.addbutt =  (Button) convertView.findViewById(R.id.addbutt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Example: with letters C, D, D, position 2 gives selection 68, whose first match is row
		// 1, so the D header is hidden there.
		int groupSelection = getSelectionByPosition(position);
		int keyPosition = getPositionBySelection(groupSelection);
		if (position == keyPosition) {
			holder.sortLetter.setVisibility(View.VISIBLE);
			holder.sortLetter.setText(sortModel.getSortLetter());
		} else {
			holder.sortLetter.setVisibility(View.GONE);
		}

		// Visibility is set on every bind, so a recycled view drops the previous row's state; this
		// also makes a button hidden by a tap reappear on rebind unless getIshy trims to "1".
		if (sortModel.getIshy().trim().equals("1")) {
			holder.addbutt.setVisibility(View.GONE);
		} else {
			holder.addbutt.setVisibility(View.VISIBLE);
		}
		
		holder.name.setText(sortModel.getName());
		Log.d("sortModel.getUserPhoto()", sortModel.getUserPhoto());
		this.setViewImage(holder.image1, sortModel.getUserPhoto());

		LinearLayout infoRowContainer = (LinearLayout) convertView
				.findViewById(R.id.infoRowContainer);
		// This is the same addbutt view as holder.addbutt, held in a final local for the click
		// listener.
		final Button addbutt2 = (Button) convertView.findViewById(R.id.addbutt);
		infoRowContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the chat with the row's user id and name.
				RongIM.getInstance().startPrivateChat(context,
						sortModel.getUserId(), sortModel.getName());
			}
		});

		holder.addbutt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is hidden right away, before the server replies, and the model is
				// left unchanged.
				AddUserInfo(data.get(position).getUserId());
				addbutt2.setVisibility(View.GONE);
			}
		});

		return convertView;
	}
	
	/**
	 * GETs index.php under the jump URL with c=member, a=add_friend, the current user id and fid.
	 * It then toasts the message field of the JSON reply, or the parse error text.
	 */
	public void AddUserInfo(String fid) {
		AjaxParams params = new AjaxParams();
		
        params.put("page", "1");
        params.put("app", "1");
        params.put("id", this.app.getCurrentUserId());
        params.put("a", "add_friend");
        params.put("c", "member");
        params.put("fid",fid);
        FinalHttp fh = new FinalHttp();
		fh.get(this.app.getJumpUrl() + "index.php", params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String Art) {
				try {
					JSONObject jsobj;
					jsobj = new JSONObject(Art);

					String Msg = jsobj.getString("message");
					Toast.makeText(context, Msg, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
				}
				 
			}

		});
	}
	
	class ViewHolder {
		TextView sortLetter;
		TextView name;
		ImageView image1;
		Button addbutt;
		
	}

	/**
	 * Returns the row's first sort-letter character as its int code, such as "D" giving 68.
	 */
	public int getSelectionByPosition(int position) {
		String first = data.get(position).getSortLetter();

		return first.charAt(0);

	}

	/**
	 * Returns the first row whose upper-cased first letter equals selection, or -1 when no row
	 * matches.
	 */
	public int getPositionBySelection(int selection) {
		for (int i = 0; i < getCount(); i++) {
			String first = data.get(i).getSortLetter();
			first = first.toUpperCase();
			char firstChar = first.toUpperCase().charAt(0);
			if (firstChar == selection) {
				return i;
			}
		}
		return -1;
	}

}
