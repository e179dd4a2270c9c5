/*
 * Shows a multi-image picture in a view, steps through its frames by drag or by timed animation,
 * and supports pinch zoom and panning. At construction it either reads a saved file from external
 * storage or downloads a sample on a worker thread, and then OpenPicture parses it. For
 * multi-image data, GetMultiPicture fills mPosition with frame start offsets into readBytes, and
 * GetImage decodes one frame into img on demand. OpenPicture fits the bitmap into mDestRect, and
 * UpdatePicture crops mSrcRect from zoom and center, which onDraw then paints. Simulation turns an
 * angle into a target frame, and the LoopEngine handler advances img_no every ANIMATION_SPEED ms
 * until it gets there.
 */
package com.ixronix.rbhooi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Screen extends View
{
	//親アクティビティ
	private RBHooi mParent;
	
	/**
	 * -1 until OpenPicture picks a frame; afterwards it is kept within 0..mPictureCount-1 by
	 * clamping in each caller.
	 */
	private int img_no 				= -1;		//表示中の画像番号
	/**
	 * Step direction, +1 or -1, that LoopEngine adds to img_no on each tick while a target frame
	 * is set.
	 */
	private int img_increase		= 1;
	private int prev_img			= -1;
	
	//画像ダウンロード
	private Handler 	mHandler = null;
	private ProgressDialog	dlg = null;															//画像取得中ダイアログ
	private InputStream inputStream = null;	    
	private HttpURLConnection http = null;
	private static final int ROBI_PICTURE_SIZE = 877296;
	private static final String ROBI_PICTURE_URL = "http://www.sample-pictures.example/spviewer/sample7.mpo";
	
	//画像データ
	private Bitmap	img = null;
	/**
	 * Whole file or download buffer, and GetImage decodes frames straight out of it.
	 */
	private byte[]	readBytes;  								//画像データ
	/**
	 * Frame boundaries: entry i is the start offset of frame i and entry mPictureCount is the
	 * total size, so a frame's length is the difference of neighbours.
	 */
	private int[] mPosition 		= null;
	public int    mSampleSize;							//画像のデータ量（byte）	
	private int   mPictureSize;							//バッファ内の画像データ量（byte、全画像を集めたもの）
	private int   mPictureCount	 	= 0;				//画像の枚数
	private Paint p = new Paint();

	private String mPictureUrl;
	
	//画面表示関連
	private static final int top_mergin = 64;
	private static final int mergin = 4;
	private static final int back_color = 0xff888888;
	
	private float 	mZoomRatio;							//ズーム倍率: 1.0=等倍
	private int 	mCenterX;							//拡大時の中心X座標
	private int 	mCenterY;							//拡大時の中心Y座標
	Rect mSrcRect;
	Rect mDestRect;
	
	// Use multi touch
	private float  	prev_distance;
	
	//ロビを取り巻く環境
	private float		mCurrentAngle;
    private float		mRobiAngle;				// 仮想ロビの角度
    private float		mRobiDirection;			// 仮想ロビの相対的方向
	private int 		mAnimationNo;		
	private static final int ANIMATION_SPEED = 100;
	private static final float PICTURE_STEP = 360 / 24;
	/**
	 * Frame sequences separated by -1 terminators; Simulation starts playback at index 0, 26 or
	 * 48, which are the positions just after each terminator.
	 */
	int[] animation = { 10, 9, 8, 7, 6, 5, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 15, 14, 13, 12, 11, 10, -1, 0, 
								1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1,
								20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, -1 };
	private LoopEngine loopEngine = null;
	private int sensor_value;
	boolean enable_simulation = false;
	
	// ここから内部処理
	public Screen(Context context)
	{
		super(context);
		
		mParent = (RBHooi)context;					// 親アクティビティへの参照
		mRobiAngle = 0;
		mRobiDirection = 0;
		
		mSrcRect = new Rect();
		mDestRect = new Rect();
		mSampleSize = ROBI_PICTURE_SIZE;
		
		// アニメーションの設定
		loopEngine 	 = new LoopEngine();
		
		// A saved file is preferred, and the network download is used only when the parent reports
		// no such file.
		if(mParent.CheckPictureFile() == true){
			OpenPicture( Environment.getExternalStorageDirectory().getPath() + "/" + RBHooi.ROBI_DIRECTORY + "/" + RBHooi.ROBI_PICTURE_FILE );
		} else {
			OpenSamplePicture();
		}		
	}
	
	// ビューの描画処理
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);		
		canvas.drawColor(back_color);
		
		if(img != null) canvas.drawBitmap(img, mSrcRect, mDestRect, p);

		return;
	}
	
	//画面タッチ時の処理
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the initial press starts recognition, and returning true keeps the rest of the
		// gesture delivered to this view.
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			RBHooi.mVoice.StartRecognizer();
		}
		return true;
	}

	public void StartTimer(boolean flg)
	{
		prev_distance = 0;
		// With a single image there is nothing to animate, so the timer is neither started nor
		// stopped.
		if(mPictureCount > 1){
			if(flg == true) loopEngine.start();
			else if(loopEngine != null) loopEngine.stop();
		}
	}
	
	public void ScrollView(float dx, float dy)
	{
		// Below about 1.1x zoom, a horizontal drag of at least 4 pixels in either direction
		// changes the frame; otherwise the drag pans the zoomed crop. At either end the index is
		// clamped and no new frame is decoded.
		if(mPictureCount > 1 && mZoomRatio < 1.1f){
			if(dx <= -4){ img_no--;}
			else if(dx >= 4){ img_no++;}
			else return;
			if(img_no > mPictureCount - 1){ img_no = mPictureCount - 1;}
			else if(img_no < 0){ img_no = 0; }
			else{ GetImage(img_no); invalidate(); }
		} else {
			mCenterX += (int)dx;
			mCenterY += (int)dy;
			UpdatePicture();
		}
	}
	
	public void ZoomView(float x1, float y1, float x2, float y2)
	{
		float distance = FloatMath.sqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1));
		// The first call of a pinch only records the finger distance. Later calls scale the ratio
		// by the distance change, e.g. 1.0 * 150 / 100 = 1.5, and never go below 1.0.
		if ( prev_distance > 0 ) {
			mZoomRatio = distance * mZoomRatio / prev_distance;	
			if(mZoomRatio < 1.0){ mZoomRatio = 1.0f; }
			UpdatePicture();
		}
		prev_distance = distance;
	}
	
	public boolean OpenSamplePicture()
	{
    	//画像取得画面を表示する
		dlg = new ProgressDialog( mParent );
        dlg.setTitle("画像取得中");
        dlg.setMessage("しばらくお待ちください.");        
        dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Progress is counted in bytes against the fixed buffer size.
        dlg.setMax(mSampleSize);
        dlg.show();
        
    	readBytes = new byte[mSampleSize];
        mPictureUrl = ROBI_PICTURE_URL;
        mPictureSize = 0;

        // ハンドラの生成
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				OpenPicture(null);	// ダウンロードした画像を表示する
			}
		};

        //画像を取得する
        new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(mPictureUrl);
					http = (HttpURLConnection)url.openConnection();
					http.setRequestMethod("GET");
					http.connect();

					inputStream = http.getInputStream();
					while ( true ) {
						// Reads fill the buffer from mPictureSize onward; the loop ends at end of
						// stream or when the buffer is full, because a zero-length request returns
						// 0.
						int len = inputStream.read(readBytes, mPictureSize, mSampleSize - mPictureSize);
						if ( len <= 0 ) break;
						
						mPictureSize += len;
						dlg.setProgress(mPictureSize);
						Thread.sleep(100);
					}
					mHandler.sendMessage(new Message());

				} catch (Exception ex) {
					mParent.runOnUiThread(new Runnable() {
						public void run() { mParent.mDialog.show("画像の取得に失敗しました", 0, false); }
					});
				} finally {
					try {
						if ( http != null ) http.disconnect();
						if ( inputStream != null ) inputStream.close();
						// The progress dialog is dismissed whether the download succeeded or
						// failed.
						if ( dlg != null ) dlg.dismiss();
					} catch (Exception ex) {}
				}
			}
		}).start();
		
        return (mPictureSize > 0);
	}
	
	public boolean OpenPicture(String FileName)
	{
		// 画像が設定済みの場合は解放する
		if (img != null) {
			img.recycle();
			img = null;
		}
		// とりあえずリセットする
		img_no = -1;
		img_increase=1;
		mPictureCount = 0;

		try {
			if(FileName != null){
				// The extension alone decides the path: .MPO files are read whole into readBytes
				// and split into frames, while anything else is decoded as a single bitmap.
				if(FileName.substring(FileName.length()-4).equalsIgnoreCase(".MPO") == true){
					FileInputStream fileInputStream = new FileInputStream(FileName);
					mPictureSize = fileInputStream.available();
					readBytes = new byte[mPictureSize];
					fileInputStream.read(readBytes);
					fileInputStream.close();
					GetMultiPicture(mPictureSize);
				} else {
					img = BitmapFactory.decodeFile(FileName);
					mPictureCount = 1;
				}
			} else {
				// A null name means readBytes already holds downloaded data of mPictureSize bytes.
				GetMultiPicture(mPictureSize);
				mParent.mDialog.show("画像にタッチしてロビに命令してください。\nダウンロードした画像をSDカード保存しますか?\n次回からは保存した画像が使えます。", 5, false);
			}
		} catch (IOException e) {
			mParent.mDialog.show("この画像ファイルは読めません", 0, false);
			return false;
		}
		
		// とりあえず中間の画像を表示する
		img_no = mPictureCount / 2;
		if (img == null) GetImage(img_no);	// 単一画像はデコード済み
		enable_simulation = true;
		
		// 表示領域のサイズを横長基準で取得する
		Window win = mParent.getWindow();
		win.getDecorView().getWindowVisibleDisplayFrame(mDestRect);
		int screen_width, screen_height;
		
		// The visible frame is normalised to landscape first, so width is always the longer side
		// before orientation is chosen from the image.
		if(mDestRect.bottom > mDestRect.right){
			screen_width = mDestRect.bottom;
			screen_height = mDestRect.right;
		} else {
			screen_width = mDestRect.right;
			screen_height = mDestRect.bottom;
		}
		// 画像の縦横比を見て表示の方向を決める
		src_width = img.getWidth();
		src_height = img.getHeight();
		if(src_height > src_width){
			mDestRect.right  = screen_height;
			mDestRect.bottom = screen_width;
			mParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			mDestRect.right  = screen_width;
			mDestRect.bottom = screen_height;
			mParent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		// 画像を座標が正しい縦横比で表示できるようにスクリーンを調整する
		screen_width = mDestRect.right -(mergin*2);
		screen_height = mDestRect.bottom -(mergin*2) - top_mergin;
		
		// Fits the image inside the area left after margins, keeping its aspect. Example: a
		// 1280x720 screen gives 1272x648; a 1920x1080 image then gets width 1920*648/1080 = 1152,
		// left (1280-1152)/2 = 64, top (720-64-648)/2 = 4.
		if(src_width * screen_height > src_height * screen_width)
			screen_height = src_height * screen_width / src_width;
		else 
			screen_width  = src_width * screen_height / src_height;
		
		mDestRect.left   = (mDestRect.right - screen_width)/2;
		mDestRect.top    = (mDestRect.bottom - top_mergin - screen_height)/2;
		mDestRect.right  = mDestRect.left + screen_width;
		mDestRect.bottom = mDestRect.top + screen_height;

		mZoomRatio = 1.0f;
		mCenterX = src_width / 2;
		mCenterY = src_height / 2;
		prev_distance = 0;
		
		UpdatePicture();
		return true;
	}
	
	private void UpdatePicture()
	{
		// The crop shrinks with zoom and is shifted back inside the image at the edges. Example:
		// width 1920, zoom 2 gives 960; center 1700 gives right 2180, clamped to 1920 with left
		// 960.
		int width  = (int)(src_width/mZoomRatio);
		int height = (int)(src_height/mZoomRatio);
		
		mSrcRect.left   = mCenterX - width/2;
		if(mSrcRect.left < 0) mSrcRect.left = 0;
		mSrcRect.top    = mCenterY - height/2;
		if(mSrcRect.top < 0) mSrcRect.top = 0;
		mSrcRect.right  = mSrcRect.left + width;
		if(mSrcRect.right > src_width){
			mSrcRect.right = src_width;
			mSrcRect.left = mSrcRect.right-width;
		}
		mSrcRect.bottom = mSrcRect.top  + height;
		if(mSrcRect.bottom > src_height){
			mSrcRect.bottom = src_height;
			mSrcRect.top = mSrcRect.bottom-height;
		}
		
		invalidate();
	}		

	private int src_width, src_height;

	/**
	 * Each outer pass rescans the markers from offset 2 and reads the next MP entry, so idx counts
	 * filled positions. base follows the skipped segment sizes, because MP entry offsets are
	 * relative to the MP header.
	 */
	private void GetMultiPicture(int readSize)
	{
		int idx = 0;
		int returnSize = 1;
		
		while(returnSize > 0){
			returnSize = 0;
			int base = 6;						// MPヘッダ(TIFF)の開始位置
			int endPos = 2;						// 現在のマーカー位置
			int nextPos = endPos + 4;
	
			//FF E1 ヘッダを読み飛ばす
			while (readBytes[endPos + 0] == -1 && readBytes[endPos + 1] == -31) {
				int size = ((readBytes[endPos + 2] & 0xff) << 8) + (readBytes[endPos + 3] & 0xff) - 2;
				endPos = nextPos + size;
				nextPos = endPos + 8;
				base += size + 8;
			}
			
			//FF E2 ヘッダを取得する
			while (readBytes[endPos + 0] == -1 && readBytes[endPos + 1] == -30) {
				// For the MPF segment, the byte order of the header decides how the index count,
				// the image count and each 32-bit offset are assembled.
				if ((readBytes[endPos + 4] == 77) && (readBytes[endPos + 5] == 80) && (readBytes[endPos + 6] == 70) && (readBytes[endPos + 7] == 0)){
					endPos = nextPos;
					boolean intel = (readBytes[endPos + 0] == 73 && readBytes[endPos + 1] == 73 && readBytes[endPos + 2] == 42);
					
					// MPインデックス数の取得
					int mpIndexCount;
					if (intel){
						// Intel形式
						mpIndexCount = readBytes[endPos + 8];
					} else {
						// Motorola形式
						mpIndexCount = readBytes[endPos + 9];
					}
					// Each index entry is 12 bytes, and image entries of 16 bytes follow the index
					// block; entry idx+1 supplies the next frame's start.
					int mpIndexSize = mpIndexCount * 12 + 20;
					nextPos = endPos + mpIndexSize + 128 + 128;
					
					// 画像数の取得
					for (int i = 0; i < mpIndexCount; i++) {
						if (intel){
							if (readBytes[(i * 12 + endPos + 10)] == 0x01 && readBytes[(i * 12 + endPos + 11)] == (byte)0xB0){
								returnSize = readBytes[(i * 12 + endPos + 18)];
								break;
							}
						} else {
							if (readBytes[(i * 12 + endPos + 10)] == (byte)0xB0 && readBytes[(i * 12 + endPos + 11)] == 0x01){
								returnSize = readBytes[(i * 12 + endPos + 21)];
								break;
							}
						}
					}
					
					// The image count from the first pass sizes mPosition with one extra slot for
					// the end offset.
					if(idx == 0){
						mPictureCount = returnSize;
						mPosition = new int[mPictureCount + 1];
					}
					
					// 次の画像のエントリから開始位置を取得する
					int entryPos = endPos + mpIndexSize + (idx + 1) * 16;
					if (intel){
						// Intel形式
						mPosition[++idx] =	((readBytes[entryPos + 5] & 0xff) << 24)  +
											((readBytes[entryPos + 4] & 0xff) << 16)  +
											((readBytes[entryPos + 3] & 0xff) << 8)   +
											( readBytes[entryPos + 2] & 0xff) + base;
					} else {
						// Motorola形式
						mPosition[++idx] =	((readBytes[entryPos + 2] & 0xff) << 24)  +
											((readBytes[entryPos + 3] & 0xff) << 16)  +
											((readBytes[entryPos + 4] & 0xff) << 8)   +
											( readBytes[entryPos + 5] & 0xff) + base;
					}
				} else {
					// MPF以外のFF E2 ヘッダ(カラープロファイル等)を読み飛ばす
					int size = ((readBytes[endPos + 2] & 0xff) << 8) + (readBytes[endPos + 3] & 0xff) - 2;
					endPos = endPos + 4 + size;
					nextPos = endPos + 8;
					base += size + 4;
				}
			}
			
			// すべての画像のヘッダを読み込んだら、抜けだす
			if (idx == mPictureCount - 1) {
				break;
			} 
		}
		mPosition[0] = 0;
		mPosition[mPictureCount] = readSize; 
	}
	
	public void GetImage(int No)
	{
		// 画像が設定済みの場合は解放する
		if (img != null) img.recycle();
		// Decodes only the bytes between two neighbouring offsets, so mPosition must be filled
		// before any call.
		img = BitmapFactory.decodeByteArray(readBytes, mPosition[No], mPosition[No + 1] - mPosition[No]);
	}
	
	/****************************************************
	 * 画像の保存(Robiのフォルダの中に保存する)
	 ****************************************************/
	public void SavePicture()
	{
		// 保存先の作成
		String filepath = Environment.getExternalStorageDirectory().getPath() + "/" + RBHooi.ROBI_DIRECTORY + "/";
		File dirs = new File( filepath );
		if( !dirs.exists() ) {
			dirs.mkdirs();
		}
		
		// 画像の保存
		filepath = filepath + RBHooi.ROBI_PICTURE_FILE;
		try {
			FileOutputStream outputStream = new FileOutputStream( filepath );
			// Writes the whole buffer as it was loaded, so the saved file reproduces the
			// multi-image data.
			outputStream.write(readBytes);
			outputStream.close();
		} catch(IOException e) {
			mParent.mDialog.show("画像の保存に失敗しました", 0, false);
		}
	}
	
	public void Simulation(float angle)
	{
    	//ここから現状再現
		float move_angle;
		// Angles below -360 and beyond ±150 choose a playback sequence after the target is
		// reached; otherwise mAnimationNo = -1 means stop at the target.
		if (angle < -360) {
			mAnimationNo = 0;
			move_angle = 0.0f;
		} else if (angle < -150 || angle > 150) {
			if (angle < 0) {
				mAnimationNo = 26;
				move_angle = -150;
			} else {
				mAnimationNo = 48;
				move_angle =  150;
			}
		} else {
			mAnimationNo = -1;
			move_angle = angle;
		}
		// Each PICTURE_STEP (15 degrees) moves one frame from the middle. Example: 21 frames and
		// 45 degrees give 10 + 3 = 13, and above 150 degrees the target is 10 + 10 = 20.
		end_img = (mPictureCount / 2) + (int)(move_angle / PICTURE_STEP);
		if(end_img < 0){
			end_img = 0;
		} else if(end_img >= mPictureCount){
    		end_img = mPictureCount - 1;
    	}
		
    	// If already at the target, end_img = -1 makes LoopEngine go straight to table playback.
    	if(img_no == end_img){
    		end_img = -1;
    	} else if(img_no > end_img){
    		img_increase = -1;
    	} else {
    		img_increase = 1;
    	}

    	StartTimer(true);
	}
	
	private int end_img;
	
	/**
	 * Drives the animation by posting delayed messages to itself; stop() only clears the flag, so
	 * the next tick ends the loop.
	 */
	class LoopEngine extends Handler
	{
		public boolean isUpdate;
		
		public void start(){
	    	isUpdate = true;
	    	// Runs the first tick at once rather than waiting for a delay.
	    	handleMessage( new Message() );
	    }
	    
	    public void stop(){
	        isUpdate = false;
	    }
		
		@Override
		public void handleMessage( Message message ) {
			// Clears any pending tick so that a restart never leaves two loops running.
			removeMessages(0);
			
			// 一定時間ごとに処理を繰り返す.
			if(isUpdate && mPictureCount > 1){
				if(end_img == -1){
					if (mAnimationNo == -1 || animation[mAnimationNo] == -1) {
						StartTimer(false); // 最後に到着したら終了させる
						return;
					} else {
						img_no = animation[mAnimationNo++];
						if (img_no > mPictureCount - 1) img_no = mPictureCount - 1;
					}
				} else {
					img_no += img_increase;
				} 
				GetImage(img_no);
				invalidate();
				// On reaching the target, the loop either stops or switches to playing the
				// animation table from mAnimationNo.
				if(img_no == end_img){
					if(mAnimationNo == -1){
						StartTimer(false); // 最後に到着したら終了させる
						return;
					}else{
						end_img = -1;
					}
				}

				sendMessageDelayed( obtainMessage(0), ANIMATION_SPEED );
			}
		}	    
	}
}
