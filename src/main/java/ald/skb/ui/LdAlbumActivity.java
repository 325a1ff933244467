/*
 * Lists the image albums found in the device's shared media store and passes the chosen album's
 * photos on to a picture grid screen. onCreate reads the file name, image limit and request code
 * from the launching intent; once storage permission is granted, getImages scans the media store
 * on a worker thread, grouping image paths into AlbumItem buckets. The worker then signals
 * mHandler, which builds the adapter on the main thread. Tapping an album starts LdPictureActivity
 * for a result, and any non-cancelled result is passed on to this screen's caller before it
 * closes.
 */
package ald.skb.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ali.img.AlbumAdapter;
import ali.img.AlbumItem;

import app.common.PhotoHelper;

public class LdAlbumActivity extends BaseActivity {
	
	private AlbumAdapter adapter;
	private List<AlbumItem> buckets =new ArrayList<AlbumItem>();
	/**
	 * Keyed by bucket id and holding the same AlbumItem objects as buckets. The map finds a bucket
	 * while scanning, and buckets keeps the order buckets were first seen.
	 */
	private Map<String, AlbumItem> mBucketMap=new HashMap<String, AlbumItem>();
	/**
	 * Set in finish; the scanning thread checks it on each cursor row and again before sending
	 * SCAN_OK, so a closed screen never gets an adapter.
	 */
	private boolean isPageClose;
	private ListView listView;
	private static final int SCAN_OK=1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ld_album);
		fullScreenMyPage(false, true,false);
		initViews();
		listView=(ListView) findViewById(R.id.listview_album);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes buckets directly, which lines up with the list rows because
				// the adapter is built from this same list; the map lookup then requires the
				// bucket to hold at least one path.
				String bucketId=buckets.get(position).getBucketId();
				AlbumItem item=mBucketMap.get(bucketId);
				
				if(item!=null&&item.getCount()>0){
					Intent intent=new Intent(LdAlbumActivity.this, LdPictureActivity.class);
					intent.putExtra("bucketId", bucketId);
					intent.putStringArrayListExtra("data",item.getPaths());
					// The limit and request code are passed on unchanged, so the picture screen
					// applies the same selection limit and answers under the code this screen was
					// given.
					intent.putExtra("imgNum", imgNum);
					intent.putExtra("requestCode", requestCode);
					startActivityForResult(intent, requestCode);
				}
			}
		});
		
		Intent intent = getIntent();
		if(intent!=null){
			imgName = intent.getStringExtra("imgName");
			// An empty or missing name falls back to the application's avatar file name, which is
			// later used as the camera output name.
			if(TextUtils.isEmpty(imgName)) {
				imgName = TycApplication.avatarFileName;
			}
			// Defaults are one image and request code 101; they match the field initialisers,
			// which also apply when there is no intent.
			imgNum = intent.getIntExtra("imgNum", 1);
			requestCode = intent.getIntExtra("requestCode", 101);
		}
		
		// Scanning starts only after storage permission is granted; on refusal a warning is shown
		// and the list stays empty.
		checkPermissionGranted(storageRequestCode, new PermissionListener() {
			@Override
			public void onSucceed() {
				getImages();
			}
			
			@Override
			public void onFiled() {
				showWarningInfo("暂无访问权限", 0);
			}
		});
	}
	
	private void initViews() {
		View topBar = findViewById(R.id.top_album);
		TextView tvTitle = (TextView)topBar.findViewById(R.id.second_title);
		ImageView backIcon = (ImageView)findViewById(R.id.back_white);

		// Sizes scale from a 375-unit reference width with integer division; on a 1080 px screen
		// the bar is 44*1080/375 = 126 px and the gap is 43 px.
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
	}

	@Override
	public void finish() {
		if (adapter != null) {
			// Pending adapter work is cleared first; the close flag then stops a scan still in
			// progress at its next row.
			adapter.clearTasks();
		}
		super.finish();
		
		this.isPageClose = true;
		closeProgressBar();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Any result other than RESULT_CANCELED is handed to this screen's caller, with the
		// request code as the result code, and the album list closes so the caller receives the
		// pictures directly.
		if(resultCode!= RESULT_CANCELED){
			setResult(requestCode, data);
			finish();
		}
	}

	/**
	 * The Handler is built during construction on the main thread, so the adapter is created
	 * there. It is created only after the scan, once the worker has stopped adding to buckets.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == SCAN_OK) {
				closeProgressBar();
				adapter = new AlbumAdapter(LdAlbumActivity.this,buckets);
				listView.setAdapter(adapter);
				
			}
		}
	};
	
	private void getImages() {
		if(isPageClose){
		   return;
		}
		
		showProgressBar("正在加载...");
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Cursor cursor=null;
				Uri imageUri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver contentResolver = TycApplication.getInstance().getContentResolver();
				
				if (contentResolver != null) {
					try{
						// Only JPEG and PNG rows are read, newest modification first, so each
						// bucket's cover, its first path seen, is its most recently modified
						// image.
						cursor=contentResolver.query(imageUri, null,
								MediaStore.Images.Media.MIME_TYPE + " in (\"image/jpg\",\"image/jpeg\", \"image/png\") ",
								null,
								MediaStore.Images.Media.DATE_MODIFIED + " DESC");
						
						if(null!=cursor){
							while(cursor.moveToNext()){
								
								// Checked on every row so that closing the screen cuts a long scan
								// short.
								if(isPageClose){
								   break;
								}
								
								// A failure on one row is logged and the scan moves on to the next
								// row.
								try{
									
									String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
									String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
									cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
									String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
									
									// Rows with no bucket id or path are skipped, since neither
									// the map key nor the image would be usable.
									if (bucketId == null || path == null ) {
										continue;
									}
									
									AlbumItem bucket =mBucketMap.get(bucketId);
									
									if(bucket==null){
										bucket=new AlbumItem();
										bucket.setBucketId(bucketId);
										bucket.setBucketName(bucketName);
										bucket.setCover(path);
										mBucketMap.put(bucketId, bucket);
										buckets.add(bucket);
									}
									
									bucket.addPath(path);

								}catch(Exception e){
									e.printStackTrace();
								}
							}
						
						}
						
					}catch(Exception e){
						e.printStackTrace();
					}finally{
						
						// The cursor is closed whether the loop ends normally, breaks early or
						// throws.
						if (cursor != null) {
							cursor.close();
						}
					}
				}
				
				if(isPageClose){
				   return;
				}
				
				mHandler.sendEmptyMessage(SCAN_OK);
			}
		}).start();
	}

	String selImgIds="";//选中图片的imageId集合
	private String imgName="";
	private int imgNum=1;
	private int requestCode=101;

	/**
	 * 拍照功能
	 */
	public void toCapture(View v) {
		openCameraFunc();
	}

	private void openCameraFunc() {
		checkPermissionGranted(cameraRequestCode, new PermissionListener() {
			@Override
			public void onSucceed() {
				try {
					// A capture gets 102 when this screen was opened with 101 and 202 for any
					// other code, so its result can be told apart from the code passed in.
					int reqCode = requestCode == 101 ? 102 : 202;
					PhotoHelper.takePhoto(LdAlbumActivity.this, reqCode, imgName);
				} catch (Exception e) {
					PhotoHelper.showToast(getApplicationContext(), "相机无法调用");
				}
			}

			@Override
			public void onFiled() {
			}
		});
	}

	public void doMyBack(View v){
		finish();
	}

}
