/*
 * Shows one device's profile, lets the user edit it, and sends the changes back through
 * WebService. onCreate picks read-only or edit mode from the "FromAdd" extra and always asks for
 * GetDeviceDetail as request id 0. onWebServiceReceive fills the TextViews and EditTexts from that
 * reply, and handles the UpdateDevice reply (id 1) by copying the edited values back into the
 * TextViews. For the avatar, setImage opens a popup offering camera or gallery, both lead to the
 * system crop, and onActivityResult passes the cropped bitmap to setPicToView. That bitmap is
 * stored hex-encoded in photo and sent as HeadImg on the next save.
 */
package com.fw.gps.szxlw.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fw.gps.szxlw.R;
import com.fw.gps.util.AnimateFirstDisplayListener;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends Activity implements WebService.WebServiceListener {

	private TextView tv_devicename;
	private TextView tv_gender;
	private TextView tv_birthday;
	private TextView tv_height;
	private TextView tv_weight;
	private TextView tv_device_no;
	private EditText et_devicename;
	private EditText et_birthday;
	private EditText et_height;
	private EditText et_weight;
	private EditText et_device_no;
	private ToggleButton tbtn_gender;
	private TextView tv_man;
	private TextView tv_female;
	private ImageView iv_head;
	private ImageView iv_edit_head;
	/**
	 * Shared by the date picker and the birthday parser, so the picker opens on the date last
	 * loaded from the server or last picked.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	/**
	 * The same pattern formats picked dates and parses server birthdays, so a birthday in any
	 * other form only fails the parse in onWebServiceReceive.
	 */
	SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * True while the EditTexts are showing; the save button's listener reads it to choose between
	 * entering edit mode and sending UpdateDevice.
	 */
	private boolean isEdit;
	private Button button_save;
	private RelativeLayout rl_gender;
	private PopupWindow mPopupWindow = null;
	private LinearLayout mPopupWindow_ll;
	/**
	 * Request codes that onActivityResult uses to tell camera, gallery and crop results apart.
	 */
	private final int IMAGE_CAPTURE = 0, IMAGE_MEDIA = 1, CUT_AVATAR = 2;
	/**
	 * A separately inflated copy of the layout, used only as the anchor view passed to
	 * showAtLocation.
	 */
	private View parent;
	/**
	 * Avatar URL from the last GetDeviceDetail reply; after a successful save it is the key
	 * evicted from both image caches.
	 */
	private String headImg;
	private TextView tv_device_ID;
	/**
	 * Hex string of the cropped PNG, or null until a crop result arrives.
	 */
	private String photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		parent = this.getLayoutInflater().inflate(R.layout.deviceinfos, null);
		setContentView(R.layout.deviceinfos);
		// 头像
		iv_head = (ImageView) this.findViewById(R.id.iv_head);
		iv_edit_head = (ImageView) findViewById(R.id.iv_edit_head);
		// 名字
		tv_devicename = (TextView) this.findViewById(R.id.tv_devicename);
		// 性别
		tv_gender = (TextView) this.findViewById(R.id.tv_gender);
		// 生日
		tv_birthday = (TextView) this.findViewById(R.id.tv_birthday);
		// 身高
		tv_height = (TextView) this.findViewById(R.id.tv_height);
		// 体重
		tv_weight = (TextView) this.findViewById(R.id.tv_weight);
		// 电话设备
		tv_device_no = (TextView) this.findViewById(R.id.tv_device_no);
		// 设备ID
		tv_device_ID = (TextView) this.findViewById(R.id.tv_device_ID);
		// 名字
		et_devicename = (EditText) this.findViewById(R.id.et_devicename);
		// 生日
		et_birthday = (EditText) this.findViewById(R.id.et_birthday);
		// 身高
		et_height = (EditText) this.findViewById(R.id.et_height);
		// 体重
		et_weight = (EditText) this.findViewById(R.id.et_weight);
		// 手机号
		et_device_no = (EditText) this.findViewById(R.id.et_device_no);
		// 保存、编辑
		button_save = (Button) this.findViewById(R.id.button_save);

		// 性别
		tbtn_gender = (ToggleButton) this.findViewById(R.id.tbtn_gender);
		tv_man = (TextView) this.findViewById(R.id.tv_man);
		tv_female = (TextView) this.findViewById(R.id.tv_female);
		// 性别栏布局
		rl_gender = (RelativeLayout) this.findViewById(R.id.rl_gender);

		// Checked means male: the checked side's label turns white and the other side turns light
		// blue, matching the colours set when data loads.
		tbtn_gender
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							tv_man.setTextColor(Color.rgb(255, 255, 255));
							tv_female.setTextColor(Color.rgb(132, 182, 249));
						} else {
							tv_man.setTextColor(Color.rgb(132, 182, 249));
							tv_female.setTextColor(Color.rgb(255, 255, 255));
						}
					}
				});
		// 返回
		this.findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// 生日选择
		et_birthday.setCursorVisible(false);
		et_birthday.setFocusable(false);
		et_birthday.setFocusableInTouchMode(false);
		et_birthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens on mCalendar's current fields and writes the chosen date back
				// into mCalendar, so reopening it starts from the last choice.
				DatePickerDialog dialog = new DatePickerDialog(
						DeviceInfo.this, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker datePicker, int year,
									int monthOfYear, int dayOfMonth) {
								mCalendar.set(Calendar.YEAR, year);
								// monthOfYear is zero-based, like Calendar.MONTH, so a picker
								// value of 0 is printed as month 01 by sdfdate.
								mCalendar.set(Calendar.MONTH, monthOfYear);
								mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								et_birthday.setText(sdfdate.format(mCalendar
										.getTime()));
							}
						}, mCalendar.get(Calendar.YEAR), // 传入年份
						mCalendar.get(Calendar.MONTH), // 传入月份
						mCalendar.get(Calendar.DAY_OF_MONTH)// 传入天数
				);
				dialog.show();
			}
		});

		// 保存,编辑
		findViewById(R.id.button_save).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The first tap swaps the TextViews for editors and makes the avatar
						// clickable; a later tap with isEdit set sends the edited values instead.
						if (!isEdit) {
							tv_devicename.setVisibility(View.GONE);
							tv_gender.setVisibility(View.GONE);
							tv_birthday.setVisibility(View.GONE);
							tv_height.setVisibility(View.GONE);
							tv_weight.setVisibility(View.GONE);
							tv_device_no.setVisibility(View.GONE);

							et_devicename.setVisibility(View.VISIBLE);
							et_birthday.setVisibility(View.VISIBLE);
							rl_gender.setVisibility(View.VISIBLE);
							et_height.setVisibility(View.VISIBLE);
							et_weight.setVisibility(View.VISIBLE);
							et_device_no.setVisibility(View.VISIBLE);
							iv_edit_head.setVisibility(View.VISIBLE);
							isEdit = true;
							// 改变图像点击事件来更换头像(可编辑下)

							iv_head.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// setImage must run first, because it creates the popup and
									// mPopupWindow_ll that the next two calls use.
									setImage();
									mPopupWindow_ll
											.startAnimation(AnimationUtils
													.loadAnimation(
															DeviceInfo.this,
															R.anim.fade_in));
									mPopupWindow.showAtLocation(parent,
											Gravity.BOTTOM, 0, 0);
								}
							});
							button_save.setText(R.string.save);
						} else {
							String devicename = et_devicename.getText()
									.toString().trim();
							String strtime = et_birthday.getText().toString()
									.trim();
							// The toggle is saved as "1" when checked (male) and "0" otherwise,
							// the same coding the detail reply uses.
							String gender = tbtn_gender.isChecked() ? "1" : "0";
							String height = et_height.getText().toString()
									.trim();
							String weight = et_weight.getText().toString()
									.trim();
							String phone = et_device_no.getText().toString()
									.trim();

							// Request id 1 sends the reply to the non-zero branch of
							// onWebServiceReceive.
							WebService ws = new WebService(DeviceInfo.this,
									1,
									(String) getResources().getText(
											R.string.loading), "UpdateDevice");
							HashMap<String, Object> property = new HashMap<String, Object>();
							property.put("DeviceID", AppData.GetInstance(
									DeviceInfo.this).getSelectedDevice());
							property.put("DeviceName", devicename);
							// photo is null unless an avatar was cropped during this activity's
							// life.
							property.put("HeadImg", photo);
							property.put("PhoneNumbe", phone);
							property.put("Gender", gender);
							property.put("Birthday", strtime);
							property.put("Height", height);
							property.put("Weight", weight);
							ws.addWebServiceListener(DeviceInfo.this);
							ws.SyncGet(property);
						}
					}
				});
		// With no "FromAdd" extra the screen opens read-only; with any non-empty value it opens
		// straight into edit mode with the save label and a clickable avatar.
		String stringExtra = getIntent().getStringExtra("FromAdd");
		if (TextUtils.isEmpty(stringExtra)) {
			tv_devicename.setVisibility(View.VISIBLE);
			tv_gender.setVisibility(View.VISIBLE);
			tv_birthday.setVisibility(View.VISIBLE);
			tv_height.setVisibility(View.VISIBLE);
			tv_weight.setVisibility(View.VISIBLE);
			tv_device_no.setVisibility(View.VISIBLE);

			et_devicename.setVisibility(View.GONE);
			et_birthday.setVisibility(View.GONE);
			rl_gender.setVisibility(View.GONE);
			et_height.setVisibility(View.GONE);
			et_weight.setVisibility(View.GONE);
			et_device_no.setVisibility(View.GONE);
			iv_edit_head.setVisibility(View.GONE);
		} else {
			// 如果是flag不为空的时候就为添加设备，可以编辑
			tv_devicename.setVisibility(View.GONE);
			tv_gender.setVisibility(View.GONE);
			tv_birthday.setVisibility(View.GONE);
			tv_height.setVisibility(View.GONE);
			tv_weight.setVisibility(View.GONE);
			tv_device_no.setVisibility(View.GONE);

			et_devicename.setVisibility(View.VISIBLE);
			et_birthday.setVisibility(View.VISIBLE);
			rl_gender.setVisibility(View.VISIBLE);
			et_height.setVisibility(View.VISIBLE);
			et_weight.setVisibility(View.VISIBLE);
			et_device_no.setVisibility(View.VISIBLE);
			iv_edit_head.setVisibility(View.VISIBLE);
			iv_head.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setImage();
					mPopupWindow_ll.startAnimation(AnimationUtils.loadAnimation(DeviceInfo.this, R.anim.fade_in));
					mPopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
				}
			});
			isEdit = true;
			button_save.setText(R.string.save);
		}
		// The detail is fetched in both modes, so even in add mode the editors are pre-filled when
		// the reply has state 0.
		WebService ws = new WebService(DeviceInfo.this, 0,
				(String) getResources().getText(R.string.loading),
				"GetDeviceDetail");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID",
				AppData.GetInstance(DeviceInfo.this).getSelectedDevice());
		property.put("TimeZones", AppData.GetInstance(DeviceInfo.this)
				.getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");

			if (id == 0) {
				if (state == 0) {
					// 得到的设备信息字段，用于初始化数值对应
					// name, gender(1或0), birthday, height, weight, phone, headImg, 
					tv_devicename.setText(jsonObject.getString("name"));
					// Only the string "1" shows the male label; every other value, including "0",
					// shows female.
					tv_gender
							.setText(jsonObject.getString("gender").equals("1") ? getResources().getString(R.string.man) : getResources()
									.getString(R.string.female));
					tv_birthday.setText(jsonObject.getString("birthday"));
					tv_height.setText(jsonObject.getString("height"));
					tv_weight.setText(jsonObject.getString("weight"));
					tv_device_no.setText(jsonObject.getString("phone"));
					tv_device_ID.setText(jsonObject.getString("devicesn"));
					// The avatar loads from the URL, and the same URL is kept in headImg for the
					// cache eviction after saving.
					ImageLoader.getInstance().displayImage(
							jsonObject.getString("headImg"), iv_head,
							new AnimateFirstDisplayListener());
					headImg = jsonObject.getString("headImg");
					// 设备名字
					et_devicename.setText(jsonObject.getString("name"));
					// 生日
					et_birthday.setText(jsonObject.getString("birthday"));
					System.out.println(jsonObject.getString("gender"));
					// 性别
					if (jsonObject.getString("gender").equals("1")) {
						tv_man.setTextColor(Color.rgb(255, 255, 255));
						tv_female.setTextColor(Color.rgb(132, 182, 249));
						System.out.println("man");
						tbtn_gender.setChecked(true);
					} else {
						tv_man.setTextColor(Color.rgb(132, 182, 249));
						tv_female.setTextColor(Color.rgb(255, 255, 255));
						tbtn_gender.setChecked(false);
						System.out.println("female");
					}
					// Seeds the date picker from the loaded birthday; if parsing fails, mCalendar
					// keeps its earlier value, which is the current time on first load.
					try {
						mCalendar.setTime(sdfdate.parse(et_birthday.getText()
								.toString().trim()));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// 身高
					et_height.setText(jsonObject.getString("height"));
					// 体重
					et_weight.setText(jsonObject.getString("weight"));
					// 手机号
					et_device_no.setText(jsonObject.getString("phone"));
				} else {
					Toast.makeText(DeviceInfo.this, R.string.getdataerror, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				// 2005 is the success state for UpdateDevice; any other state leaves the screen in
				// edit mode and shows savefailed.
				if (state == 2005) {
					// 点击保存后更改相关信息
					MemoryCacheUtil.removeFromCache(headImg, ImageLoader
							.getInstance().getMemoryCache());

					DiscCacheUtil.removeFromCache(headImg, ImageLoader
							.getInstance().getDiscCache());
					// 设备名
					tv_devicename.setText(et_devicename.getText().toString()
							.trim());
					// 生日
					tv_birthday.setText(et_birthday.getText().toString()
							.trim());
					if (tbtn_gender.isChecked()) {
						tv_gender.setText(R.string.man);
					} else {
						tv_gender.setText(R.string.female);
					}
					// 身高
					tv_height.setText(et_height.getText().toString().trim());
					// 体重
					tv_weight.setText(et_weight.getText().toString().trim());
					// 电话
					tv_device_no.setText(et_device_no.getText().toString()
							.trim());
					// 输入框不显示、文本框显示
					tv_devicename.setVisibility(View.VISIBLE);
					tv_gender.setVisibility(View.VISIBLE);
					tv_birthday.setVisibility(View.VISIBLE);
					tv_height.setVisibility(View.VISIBLE);
					tv_weight.setVisibility(View.VISIBLE);
					tv_device_no.setVisibility(View.VISIBLE);

					et_devicename.setVisibility(View.GONE);
					et_birthday.setVisibility(View.GONE);
					rl_gender.setVisibility(View.GONE);
					et_height.setVisibility(View.GONE);
					et_weight.setVisibility(View.GONE);
					et_device_no.setVisibility(View.GONE);
					iv_edit_head.setVisibility(View.GONE);
					// 改过来时头像不可点击
					iv_head.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
						}
					});
					Toast.makeText(DeviceInfo.this, R.string.saveSucess, Toast.LENGTH_LONG)
							.show();
					button_save.setText(R.string.edit);
					isEdit = false;
				} else {

					Toast.makeText(DeviceInfo.this, R.string.savefailed, Toast.LENGTH_LONG)
							.show();
				}
			}
		} catch (JSONException e) {
			// Reached for both request ids, so a malformed save reply shows the load-error
			// message, not savefailed.
			e.printStackTrace();
			Toast.makeText(DeviceInfo.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
		}
	}

	// 设置图片的方法
	public void setImage() {
		// Builds a new popup and content view on each call and reassigns both fields, so every
		// dismiss and clearAnimation call acts on the popup most recently shown.
		mPopupWindow = new PopupWindow(DeviceInfo.this);
		View view = this.getLayoutInflater().inflate(
				R.layout.select_photo_bottom, null);
		mPopupWindow_ll = (LinearLayout) view.findViewById(R.id.popup_ll);

		// Full-screen size lets the transparent area around the buttons catch taps through
		// parent_rl.
		mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setContentView(view);
		mPopupWindow.setAnimationStyle(R.style.fade_in_out);

		RelativeLayout parent = (RelativeLayout) view
				.findViewById(R.id.parent_rl);

		View btn_camera = view.findViewById(R.id.btn_camera);
		View btn_albums = view.findViewById(R.id.btn_albums);
		View btn_cancel = view.findViewById(R.id.btn_cancel);
		// 相机事件
		btn_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 激活相机
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// 指定调用相机拍照后照片的储存路径
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
						Environment.getExternalStorageDirectory(),
						"avatar.png")));
				startActivityForResult(intent, IMAGE_CAPTURE);
				mPopupWindow.dismiss();
				mPopupWindow_ll.clearAnimation();
			}
		});
		// 去图库事件
		btn_albums.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 激活系统图库，选择一张图片
				Intent intent = new Intent(
						Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, IMAGE_MEDIA);
				mPopupWindow.dismiss();
				mPopupWindow_ll.clearAnimation();
			}
		});

		// 取消事件
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				mPopupWindow_ll.clearAnimation();
			}
		});

		// This local parent is the popup's root layout, not the field, and a tap anywhere outside
		// the buttons closes the popup.
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
				mPopupWindow_ll.clearAnimation();
			}
		});
	}

	// 启动系统裁剪图片
	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a square crop scaled to 150 by 150 pixels. Its result
		// comes back under CUT_AVATAR.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		// With return-data the cropped bitmap comes back in the result extras under "data", which
		// setPicToView reads; no file is written.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, CUT_AVATAR);
	}

	// 将进行剪裁后的图片显示到UI界面上
	private void setPicToView(Intent picdata) {
		// Does nothing when the extras or the "data" bitmap are missing, so the avatar and photo
		// keep their earlier values.
		Bundle bundle = picdata.getExtras();
		if (bundle != null && bundle.getParcelable("data") != null) {
			Bitmap bmp_photo = bundle.getParcelable("data");
			iv_head.setImageBitmap(bmp_photo);
			photo = bytesToHexString(Bitmap2Bytes(bmp_photo));

		}
	}
	/**
	 * Encodes as PNG, which is lossless, so the quality argument of 100 has no effect on the
	 * output.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);  
        return baos.toByteArray();  
 }  
 /**
  * Returns null for a null or empty array. Each byte is masked to 0 to 255 and written as two
  * lowercase hex digits, so byte 10 becomes "0a" and byte -1 becomes "ff", and the string is twice
  * the array's length.
  */
 public static String bytesToHexString(byte[] src) {  
        StringBuilder stringBuilder = new StringBuilder("");  
        if (src == null || src.length <= 0) {  
            return null;  
        }  
        for (int i = 0; i < src.length; i++) {  
            int v = src[i] & 0xFF;  
            String hv = Integer.toHexString(v);  
            if (hv.length() < 2) {  
                stringBuilder.append(0);  
            }  
            stringBuilder.append(hv);  
        }  
        return stringBuilder.toString();  
    }
	// 回调后的图库
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data 为null是由于照相在onActivityResult方法中不可获取，这种情况应及时存储并赋值给iv_head
		if (requestCode == IMAGE_CAPTURE && resultCode == RESULT_OK) {
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/avatar.png");
			startPhotoZoom(Uri.fromFile(temp));
		}
		
		// Gallery and crop results are handled whenever data is non-null, whatever the result
		// code; a gallery pick leads to a crop, and a crop result updates the avatar.
		if (data != null) {
			if (requestCode == IMAGE_MEDIA) {
				Uri originalUri = data.getData();
				startPhotoZoom(originalUri);
			}		
			else if (requestCode == CUT_AVATAR) {
				setPicToView(data);
			}
			
		}
	}
}
