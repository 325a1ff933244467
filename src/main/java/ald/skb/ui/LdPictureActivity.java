/*
 * Shows one album's image paths in a grid and returns compressed copies of the chosen images to
 * the caller. onCreate reads the path list, the selection limit and the request code from the
 * intent. With a limit of 1 a tap picks that image at once; with a higher limit taps toggle
 * positions in mSelectList, which the adapter also reads, and the right-hand button finishes
 * through doMyFinish. doMyCheck compresses on a worker thread and posts back through mHandler to
 * close the progress bar and return the result under the request code.
 */
package ald.skb.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import java.util.ArrayList;
import java.util.List;

import ali.img.PhotoAdapter;

import app.common.ImageUtils;

public class LdPictureActivity extends BaseActivity {

	GridView mGridView;
	private List<String> list;
	private String bucketId;
	private PhotoAdapter adapter;
	private boolean isFinished;
	private int imgNum = 1;
	private int requestCode = 101;

	/**
	 * Grid positions picked so far, in tap order; the same list goes to the adapter to draw
	 * selection state, and adds stop at imgNum.
	 */
	private List<Integer> mSelectList=new ArrayList<Integer>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = getIntent();
		setContentView(R.layout.ld_list_photos);
		fullScreenMyPage(false, true,false);
		initViews();
		mGridView = (GridView) findViewById(R.id.photoGird);

		bucketId=data.getStringExtra("bucketId");
		list=data.getStringArrayListExtra("data");
		imgNum= data.getIntExtra("imgNum", 1);
		requestCode = data.getIntExtra("requestCode", 101);

		adapter = new PhotoAdapter(this, list, mSelectList, imgNum);
		mGridView.setAdapter(adapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (imgNum > 1) {
					// Only the tapped cell's checkbox image changes; a cell with no ViewHolder tag
					// is ignored.
					PhotoAdapter.ViewHolder holder=(PhotoAdapter.ViewHolder) view.getTag();
					if(holder!=null){
						boolean isSel= false;
						for (int sel : mSelectList) {
							if (sel == position) {
								isSel = true;
							}
						}
						// isSel now holds the new state: true means this tap selects the position.
						isSel = !isSel ? true : false;
						if (isSel) {
							// At the limit a new selection is refused with a warning and the
							// checkbox left as it is; with imgNum 3 the fourth distinct pick is
							// refused.
							if (mSelectList.size() >= imgNum) {
								showWarningInfo("你最多只能选择" + imgNum + "张图片", 0);
								return;
							} else {
								mSelectList.add(position);
							}
						} else {
							// A position is added at most once, so at most one entry matches and
							// is removed.
							for (int i = 0; i < mSelectList.size(); i++) {
								int pos = mSelectList.get(i);
								if (pos == position) {
									mSelectList.remove(i);
								}
							}
						}
						holder.checkBox.setImageResource(isSel ? R.drawable.ld_photo_sel : R.drawable.ld_photo_unsel);
					}
				} else {
					doMyCheck(list.get(position));
				}
			}
		});
		// Only multi-select shows the right-hand button, the route to doMyFinish.
		if (imgNum > 1) {

			findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void finish() {
		adapter.onDataChanged();
		super.finish();
	}
	
	private void initViews() {
		View topBar = findViewById(R.id.top_photo);
		TextView tvTitle = (TextView)topBar.findViewById(R.id.second_title);
		TextView btnRight = (TextView)topBar.findViewById(R.id.btn_right);
		ImageView backIcon = (ImageView)findViewById(R.id.back_white);

		int barHeight = 44 * TycApplication.screenWidth / 375;
		ViewGroup.LayoutParams params = topBar.getLayoutParams();
		params.height = barHeight;
		topBar.setLayoutParams(params);
		
		int space15= 15 * TycApplication.screenWidth / 375;
		ViewGroup parent = (ViewGroup)backIcon.getParent();
		params = parent.getLayoutParams();
		params.width = barHeight + space15;
		parent.setLayoutParams(params);
		LinearLayout.LayoutParams backIconParams = (LinearLayout.LayoutParams)backIcon.getLayoutParams();
		backIconParams.width = 10 * TycApplication.screenWidth / 375;
		backIconParams.leftMargin = space15;
		backIcon.setLayoutParams(backIconParams);
		
		tvTitle.setMaxWidth(TycApplication.screenWidth/2);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16*TycApplication.screenWidth/375);
		
		btnRight.setMinWidth(barHeight);
		btnRight.setMaxWidth(TycApplication.screenWidth/3);
		btnRight.setPadding(space15, 0, space15, 0);
		btnRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15*TycApplication.screenWidth/375);
	
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	private void doMyReturn(Intent data) {
		if (data != null) {
			setResult(requestCode, data);
			finish();
		}
	}

	private synchronized void doMyCheck(final String filePath) {
		// The flag blocks a second call once one has started; it is reset only when the input
		// check fails, so the user can try again.
		if (isFinished) return;
		isFinished = true;
		int size = mSelectList.size();
		// && binds before ||, so this means either 101 with no path, or 201 with nothing selected.
		if (requestCode == 101 && TextUtils.isEmpty(filePath)
				|| (requestCode == 201 && size == 0)) {
			Toast.makeText(this, "请选择要上传的图片", Toast.LENGTH_SHORT).show();
			isFinished = false;
			return;
		}

		showProgressBar("图片处理中...");

		new Thread(new Runnable() {
			@Override
			public void run() {

				// 把相册相片压缩
				final Intent data = new Intent();
				// A null path is the multi-select finish: each selected path is compressed in
				// selection order into filePaths, which stays null with nothing selected. A single
				// tap instead gives a one-entry filePaths for code 201, otherwise a single
				// filePath.
				if (TextUtils.isEmpty(filePath)) {

					String[] paths = null;

					if (mSelectList.size() > 0) {
						paths = new String[mSelectList.size()];
						for (int i = 0; i < mSelectList.size(); i++) {
							int position = mSelectList.get(i);
							String selectedPath = list.get(position);
							paths[i] = ImageUtils.compressImage(selectedPath);
						}
					}
					data.putExtra("filePaths", paths);
				} else {
					if (requestCode == 201) {
						String[] paths = new String[1];
						paths[0] = ImageUtils.compressImage(filePath);
						data.putExtra("filePaths", paths);
					} else {
						String photoPath = ImageUtils.compressImage(filePath);
						data.putExtra("filePath", photoPath);
					}
				}
				// Posting to mHandler runs the result on the main thread, where the progress bar
				// and finish are handled.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						closeProgressBar();
						doMyReturn(data);
					}
				});
			}
		}).start();
	}

	public void doMyBack(View v){
		finish();
	}
	
	public void doMyFinish(View v){
		doMyCheck(null);
	}
}
