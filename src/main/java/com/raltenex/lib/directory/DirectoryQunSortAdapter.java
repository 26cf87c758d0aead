/*
 * Binds a letter-sorted list of SortModel users to checkbox rows and mirrors each row's checked
 * state in the QunUserInfo table of a local SQLite database. The constructor opens the database.
 * Each getView call asks CheckBoxInfo whether the row's user id is stored and sets the box from
 * that answer. It also wires the row and the box so that checking calls AddInfo and unchecking
 * calls DelInfo. The three table methods share the db handle and reuse the curdows cursor field.
 */
package com.raltenex.lib.directory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltenex.Applicationi;
import com.raltenex.R;

import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryQunSortAdapter extends BaseAdapter {

	private Context context;
	private List<SortModel> data;
	/**
	 * Shows each row's photo from the value passed to display; one instance is created per adapter
	 * in the constructor.
	 */
	FinalBitmap fb;
	private Applicationi app;

	public DirectoryQunSortAdapter(Context context, List<SortModel> list,
			Applicationi app) {
		this.context = context;
		this.data = list;
		this.app = app;
		fb = FinalBitmap.create(context);
		try {

			// The path is the app's files directory followed by dbName, such as
			// <filesDir>/raltenex.db3; openOrCreateDatabase creates the file if it is missing.
			String dbPath = this
					.context.getFilesDir().toString()
					+ dbName;
			db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
					dbPath, null);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	public static String dbName = "/raltenex.db3";
	SQLiteDatabase db;
	/**
	 * DelInfo, AddInfo and CheckBoxInfo each assign a new query result here and close it after
	 * reading.
	 */
	private Cursor curdows = null;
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
	 * For the imageView1 view, an empty or blank value shows the mhead drawable and any other
	 * value is passed to FinalBitmap.display.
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
		// A row is inflated only when no recycled view is offered; its child views are then cached
		// in a ViewHolder stored as the view's tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.layout_lvd_item, null);
			holder = new ViewHolder();
			holder.sortLetter = (TextView) convertView.findViewById(R.id.word);
			holder.name = (TextView) convertView.findViewById(R.id.title);
			holder.image1 = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.addbutt = (CheckBox) convertView.findViewById(R.id.checkBox1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Example: with sort letters A, A, B, position 1 gives selection 65 ('A'), whose first row
		// is 0, so the header is hidden; position 2 gives 66, first row 2, so the B header shows.
		int groupSelection = getSelectionByPosition(position);
		int keyPosition = getPositionBySelection(groupSelection);
		if (position == keyPosition) {
			holder.sortLetter.setVisibility(View.VISIBLE);
			holder.sortLetter.setText(sortModel.getSortLetter());
		} else {
			holder.sortLetter.setVisibility(View.GONE);
		}
		holder.name.setText(sortModel.getName());
		Log.d("sortModel.getUserPhoto()", sortModel.getUserPhoto());
		this.setViewImage(holder.image1, sortModel.getUserPhoto());

		LinearLayout infoRowContainer = (LinearLayout) convertView
				.findViewById(R.id.infoRowContainer);
		// This is the same checkBox1 view as holder.addbutt, held in a final local so the
		// listeners below can reach it.
		final CheckBox addbutt2 = (CheckBox) convertView.findViewById(R.id.checkBox1);

		// The listener left from the row's previous binding is dropped first, so setting the box
		// for this row does not write the previous row's user to the table.
		holder.addbutt.setOnCheckedChangeListener(null);
		// The box state is read from the table rather than the model, so it persists across
		// recycling, at the cost of one query per bind.
		if (CheckBoxInfo(position)) {
			holder.addbutt.setChecked(true);
		} else {
			holder.addbutt.setChecked(false);
		}

		// A tap anywhere on the row flips the box and updates the table to match.
		infoRowContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (addbutt2.isChecked()) {
					addbutt2.setChecked(false);
					DelInfo(position);
				} else {
					addbutt2.setChecked(true);
					AddInfo(position);

				}
			}
		});
	
		// This listener is attached only after the setChecked above, so setting the initial state
		// while binding adds or deletes no rows.
		holder.addbutt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
				          System.out.println("选中状态下");    
				          addbutt2.setChecked( true );
				          AddInfo(position);
				      }else{    
				          System.out.println("非选中状态下！");    
				          addbutt2.setChecked( false );
				          DelInfo(position);
				      } 
			}
		});
		
		return convertView;
	}

	/**
	 * Sends an add_friend GET to index.php under the jump URL with the current user id and fid,
	 * then toasts the reply's message field; a JSON parse error is toasted as text. Only onSuccess
	 * is overridden.
	 */
	public void AddUserInfo(String fid) {
		AjaxParams params = new AjaxParams();

        params.put("page", "1");
        params.put("app", "1");
        params.put("id", this.app.getCurrentUserId());
        params.put("a", "add_friend");
        params.put("c", "member");
        params.put("fid", fid);
        FinalHttp fh = new FinalHttp();
		fh.get(this.app.getJumpUrl() + "index.php", params,
				new AjaxCallBack<String>() {

					@Override
					public void onSuccess(String Art) {
						try {
							JSONObject jsobj;
							jsobj = new JSONObject(Art);

							String Msg = jsobj.getString("message");
							Toast.makeText(context, Msg, Toast.LENGTH_LONG)
									.show();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context, e.toString(),
									Toast.LENGTH_LONG).show();
						}

					}

				});
	}

	class ViewHolder {
		TextView sortLetter;
		TextView name;
		ImageView image1;
		CheckBox addbutt;
	}

	/**
	 * Returns the first character of the row's sort letter as an int, so "B" gives 66; an empty
	 * letter string makes charAt throw.
	 */
	public int getSelectionByPosition(int position) {
		String first = data.get(position).getSortLetter();

		return first.charAt(0);

	}

	/**
	 * Scans from the top and returns the index of the first row whose upper-cased first letter
	 * equals selection, or -1 if none matches.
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

	/**
	 * Deletes, one by one by _id, each QunUserInfo row whose UserId matches the item at this
	 * position, so duplicate rows go as well; SQL errors are printed and shown in a toast with
	 * duration 0 (LENGTH_SHORT).
	 */
	public void DelInfo(int id) {
		try {

			curdows = db
					.rawQuery(
							"select _id,UserId,UserName,UserRName,User_photo,usertype from QunUserInfo where UserId=?",
							new String[] { String.valueOf(data.get(id).getUserId()) });

			while (curdows.moveToNext()) {

				String table = "QunUserInfo";
				String whereClause = "_id=?";
				String[] whereArgs = { curdows.getString(0) };
				db.delete(table, whereClause, whereArgs);

			}
			curdows.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			Toast.makeText(context,
					ex.toString(), 0)
					.show();
		}
	}

	/**
	 * The item's name fills both UserName and UserRName, and its sort letter goes into usertype.
	 */
	public void AddInfo(int id) {
		try {
			
			curdows = db
					.rawQuery(
							"select _id,UserId,UserName,UserRName,User_photo,usertype from QunUserInfo where UserId=?",
							new String[] { String.valueOf(data.get(id).getUserId()) });
			// only insert when the user is not stored yet
			if (!curdows.moveToNext()) {
				ContentValues cv = new ContentValues();
				cv.put("UserId", data.get(id).getUserId());
				cv.put("UserName", data.get(id).getName());
				cv.put("UserRName", data.get(id).getName());
				cv.put("User_photo", data.get(id).getUserPhoto());
				cv.put("usertype", data.get(id).getSortLetter());
				db.insert("QunUserInfo", null, cv);
			}
			curdows.close();

		} catch (SQLException ex) {
			ex.printStackTrace();
			Toast.makeText(context,
					ex.toString(), 0)
					.show();
		}

	}

		/**
		 * True when at least one QunUserInfo row has this item's user id; after an SQL error it
		 * shows a toast and returns false.
		 */
		public boolean CheckBoxInfo(int id) {
			boolean bf = false;
			try {
				
				curdows = db
						.rawQuery(
								"select _id,UserId,UserName,UserRName,User_photo,usertype from QunUserInfo where UserId=?",
								new String[] { String.valueOf(data.get(id).getUserId()) });
				if (curdows.moveToNext()) {
					bf =true;
					curdows.close();
				} else {
					curdows.close();
					bf =false;
				}
				

			} catch (SQLException ex) {
				ex.printStackTrace();
				Toast.makeText(context,
						ex.toString(), 0)
						.show();
			}
			return bf;
		}
	 
}
