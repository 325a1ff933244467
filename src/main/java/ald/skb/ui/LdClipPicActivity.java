/*
 * Lets the user pan and pinch-zoom a photo under a fixed square frame and saves what lies inside
 * the frame as a JPEG. onCreate decodes the file named by photoTempPath, downsampled, turned by
 * its EXIF orientation and scaled to screen width, and a layout listener pads the image view once
 * the content height is known. Touches update a Matrix applied to the image view. Confirming takes
 * a screenshot of the window, cuts the square at the frame's position, shrinks it to at most 480
 * px wide, writes it to the image cache directory and returns its path with result code 2;
 * discarding returns 3.
 */
package ald.skb.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;

import cn.evtavik.view.ClipView;

import com.evvidor.box5.R;
import com.evvidor.box5.TycApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.common.ActivityStackManager;
import app.common.StorageConfig;
import app.common.StringUtils;
import app.common.StoragePaths;

public class LdClipPicActivity extends BaseActivity implements OnTouchListener,View.OnClickListener{

	private Button discard; 
	private Button sure;
	private Button rotating;
	private ClipView clipview;
	
	private ImageView srcPic;
	private Bitmap bitmap;
	
	/**
	 * matrix is the live transform; savedMatrix is a snapshot taken when a drag or pinch starts,
	 * and every move recomputes from that snapshot instead of adding up small steps.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	
	/**
	 * Side of the square crop in pixels, 80% of screen width; a 1080 px screen gives 864.
	 */
	private int cutWidth;

	private int phoneWidth;
	private int contentHeight;

	private String timeStamp;
	private String photoTempPath;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		final View contentView = inflater.inflate(R.layout.ld_crop_pic, null);
		setContentView(contentView);
		fullScreenMyPage(false, true,false);
		
		//接受传递的数据
		Intent intent=getIntent();
		intent.getIntExtra("auto_cut", 0);
		photoTempPath = intent.getStringExtra("photoTempPath");
		// The time stamp names the saved file; when absent a yyyyMMddHHmmss stamp of the current
		// time is used.
		timeStamp = intent.getStringExtra("timeStamp");
		if(StringUtils.isEmpty(timeStamp)) {
			SimpleDateFormat dataformat =   new SimpleDateFormat("yyyyMMddHHmmss");
			timeStamp = dataformat.format(new Date());
		}
		srcPic = (ImageView) findViewById(R.id.src_pic);
		discard = (Button) findViewById(R.id.discard);
		sure = (Button) findViewById(R.id.sure);
		clipview = (ClipView) findViewById(R.id.clipview);
		
		//加载图片
		phoneWidth = TycApplication.screenWidth;
		cutWidth = (int) (phoneWidth * 0.8);
		int degree = readPicDegree(photoTempPath);
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		// This first pass reads only the dimensions and returns no pixels.
		bitmapOptions.inJustDecodeBounds = true;
		bitmap = BitmapFactory.decodeFile(photoTempPath, bitmapOptions);
		float w = bitmapOptions.outWidth;
		// For a photo turned 90 or 270 degrees the stored height becomes the on-screen width, so
		// that side sets the sampling ratio.
		if (degree == 90 || degree == 270) {
			w = bitmapOptions.outHeight;
		}
		float scale = w / phoneWidth;
		if (scale < 1) scale = 1;
		// The ratio of photo width to screen width, at least 1, truncated to a whole number; a
		// 4000 px wide photo on a 1080 px screen gives 3.7, so 3.
		bitmapOptions.inSampleSize = (int) scale;
		bitmapOptions.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(photoTempPath, bitmapOptions);
		Matrix matrix1 = new Matrix();
		matrix1.postRotate(degree);
		w = bitmap.getWidth();
		float h = bitmap.getHeight();
		float displayedWidth = w;
		if (degree == 90 || degree == 270) {
			displayedWidth = h;
		}
		// This second scale makes the turned image exactly screen width; a 1333 px wide decode on
		// a 1080 px screen is scaled by about 0.81.
		scale =  phoneWidth / displayedWidth;
		if (scale <= 0) scale = 1;
		matrix1.postScale(scale, scale);
		// Rotation and scale are applied together in one new bitmap, which replaces the decoded
		// one.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, (int)w, (int)h, matrix1, true);
	
		srcPic.setImageBitmap(bitmap);
		srcPic.setOnTouchListener(this);
		
		//按钮监听 
		sure.setOnClickListener(this);
		discard.setOnClickListener(this);
		
		ViewTreeObserver viewTreeObserver = contentView.getViewTreeObserver(); 
	      // The listener fires after layout, when the content height is known, and because it is
	      // kept it redoes the padding on each later layout pass.
	      viewTreeObserver.addOnGlobalLayoutListener (new OnGlobalLayoutListener() { 

	              @Override 
	              public void onGlobalLayout() { 
	                      contentHeight = contentView.getHeight();
	                      setImgPadding();
	              } 
	        }); 
	}
	
	/**
	 * 操作
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.discard:
			setResult(3);
			finish();
			break;
		case R.id.sure:
			cutImg(0);
			break;
		}
		
	}
	/**
	 * 裁剪图片
	 */
	private void cutImg(int plan) {
		cropScreenShot();
		// Cropping must come first, because saveMyBitmap writes whatever bitmap holds at that
		// moment.
		String savePath = saveMyBitmap(timeStamp+".jpg");
		Intent intent = new Intent();
		intent.putExtra("filePath", savePath);
		setResult(2, intent);
		finish();
	}
	
	/**
	 * 从屏幕截图中截取裁剪框内的图片
	 */
	private void cropScreenShot() {
		measureBarHeights();
		// The screenshot captures the image as the user has moved and zoomed it, so the crop needs
		// no matrix arithmetic.
		takeScreenShot();
		// The square is centred in the content area and offset by the status bar; with width 1080,
		// cutWidth 864, content height 1800 and a 72 px bar, x = 108 and y = 72 + 468 = 540.
		int x = (phoneWidth - cutWidth) / 2;
		int y = statusBarHeight + (contentHeight - cutWidth) / 2;
		bitmap = Bitmap.createBitmap(bitmap, x, y, cutWidth, cutWidth);
	}
	
	/**
	 * 拖动和缩放图片
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// ACTION_MASK strips the pointer index so second-finger down and up events reach the
		// POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// A pinch starts only with fingers more than 10 px apart, which keeps oldDist from
			// being so small that the scale ratio jumps.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger ends the gesture; a finger still down moves nothing until a
			// fresh ACTION_DOWN.
			mode = NONE;
			break;
		case MotionEvent.ACTION_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				// The offset is the total finger travel since ACTION_DOWN applied to the snapshot,
				// so the image follows the finger without drift.
				matrix.postTranslate(event.getX() - start.x, event.getY()
						- start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Fingers moving from 200 to 300 px apart give a scale of 1.5 around the
					// midpoint taken when the pinch began.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		
		// Returning true keeps the rest of the gesture coming to this listener.
		view.setImageMatrix(matrix);
		return true; 
	}
	
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt((double) x * x + y * y);
	}
	
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	int statusBarHeight = 0;
	int titleBarHeight = 0;
	private void measureBarHeights(){
		Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame's top edge is taken as the status bar height, and the title bar is the
        // gap between it and the content view's top.
        statusBarHeight = frame.top;
        int contenttop = getWindow().findViewById(android.R.id.content).getTop();  
        titleBarHeight = contenttop - statusBarHeight;
	}
	
	private void setImgPadding() {
		int maskHeight = clipview.getHeight();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		measureBarHeights();
		if (bitmapHeight > maskHeight){
			// A taller image gets negative top and equal positive bottom padding, shifting it up
			// by half the overflow; bitmap 2000 and mask 1600 give -200 and 200. A shorter one is
			// pushed down by half the gap, centring it.
			srcPic.setPadding(0, (maskHeight - bitmapHeight)/2, 0, (bitmapHeight - maskHeight)/2);
		} else {
			srcPic.setPadding(0, (maskHeight - bitmapHeight)/2, 0, 0);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bitmap != null) {
			bitmap.recycle();
			System.gc();
		}
		ActivityStackManager.getInstance().removeActivity(this);
	}
	
	public String saveMyBitmap(String fileName){
		String path = "";
		try {
			// Any failure is swallowed and leaves the returned path empty.
			File appDir = new File(StoragePaths.cacheDirPath(StorageConfig.IMAGE_DIR));
			if(!appDir.exists()){
				appDir.mkdirs();
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// Images wider than 480 px are scaled to 480 wide with their aspect kept, so an 864
			// square becomes 480 by 480; the thumbnail call recycles its input.
			if (w > 480) {
				float scale = 480f / w;
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, (int)(w *scale), (int)(h *scale),
						ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			}
			File file = new File(appDir, fileName);
			FileOutputStream fos = new FileOutputStream(file);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
			} finally {
				fos.close();
			}
			bitmap.recycle();
			path = file.getAbsolutePath();
		} catch (Exception e) {
		}
		return path;
	}
	
	/**
	 * Maps the EXIF orientation tag to a clockwise turn in degrees; any other tag value and any
	 * read error give 0.
	 */
	public static int readPicDegree(String picPath) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(picPath);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
	
	private void takeScreenShot() {
		View view= getWindow().getDecorView();
		// The cache is built from the decor view, so its coordinates start at the window's top
		// edge, which is why cropScreenShot adds the status bar height to y.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		bitmap = view.getDrawingCache();
	}

}
