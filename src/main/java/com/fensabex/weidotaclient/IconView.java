/*
 * Shows an icon inside a LinearLayout holding an ImageView and an indeterminate ProgressBar, and
 * only one of the two is visible at a time. setIcon picks the source from the name: the bundled
 * empty drawable, a named drawable resource, a direct URL, or a lookup in the asset IconCache,
 * then the SD card IconCache, then a download. Downloads run on their own threads, are capped by a
 * shared semaphore, and hand the decoded Bitmap back through a Handler. The loads counter ties
 * each result to the setIcon call that started it, and downloaded bytes for plain names are
 * written to the SD card cache for later lookups.
 */
package com.fensabex.weidotaclient;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fensabex.util.MyUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Semaphore;

public class IconView extends LinearLayout {
	private Context mContext;
	private String iconName;
	private Bitmap mBitmap;
	private Drawable mDrawable;
	// Counts the names setIcon was given, so that a download for an earlier one is dropped.
	private int loads;
	
	private ImageView mImage;
	private ProgressBar mSpinner;
	
	private static final int COMPLETE = 0;
	private static final int FAILED = 1;  // if the image can not be found
	
	/**
	 * Shared by every IconView, so at most 100 downloads run at once across the app; further
	 * threads block in acquire until a permit is released.
	 */
	private static Semaphore concurrentDownload = new Semaphore(100);

	/**
	 * Built with no Looper argument, so messages are handled on the thread that created the view,
	 * where mImage and mSpinner may be touched.
	 */
	private final Handler imageLoadedHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case COMPLETE:
				// arg1 carries the loads value captured when the download started; if setIcon was
				// called since, loads has moved on and the bitmap is dropped. Example: a download
				// starts with load 3, setIcon("b") raises loads to 4, so the message with arg1 3
				// is ignored.
				if (msg.arg1 == loads) {
					mBitmap = (Bitmap) msg.obj;
					setImageBitmap(mBitmap);
				}
				break;
			// A FAILED message, or any other code, is consumed without changing the view.
			case FAILED:
			default:
				break;
			}

			return true;
		}
	});
	
	 public IconView(Context context, AttributeSet attrs) {
	    	super(context, attrs);
	    	
	    	// Reads the "src" attribute with no namespace; when it is absent, or in the layout
	    	// editor, the view starts with the empty icon.
	    	String url = attrs.getAttributeValue(null, "src");
	        if (url != null && !this.isInEditMode()) {
	        	instantiate(context, url);
	        }
	        else {
	        	instantiate(context, null);
	        }
	    }

	 	public IconView(Context context, String iconName) {
	        super(context);
	        instantiate(context, iconName);
	    }
	 	
	 	public IconView(Context context, int resId) {
	        super(context);
	        // resId names a string resource whose text is used as the icon name.
	        instantiate(context, getResources().getText(resId).toString());
	    }
	 	
	
	private void instantiate(Context context, String url) {
		mContext = context;
		
		mImage = new ImageView(mContext);
		mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImage.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		mSpinner = new ProgressBar(mContext);
		mSpinner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mSpinner.setIndeterminate(true);
		
		// Both children stay in the layout; the visibility switches in the setImage methods decide
		// which one shows.
		addView(mSpinner);
		addView(mImage);
		
		setIcon(url);
	}

	/**
	 * iconName: if null or empty, use default icon; 
	 	if starts with'@', use resource icon; 
	 		if starts with "http://" or "https://", request the url directly;
	 	otherwise try "IconCache/" + iconName in the assets, then SDCard/WeiDotaClient/IconCache/ + iconName,
	 	and finally request the icon url and cache it on the SDCard
	 */
	public void setIcon(String iconName) {
		// only if the iconName changed, the icon will be set again
		if(iconName == null || !iconName.equals(this.iconName)){
			// A null name always passes the check above, so null reloads the empty icon on every
			// call.
			this.iconName = iconName; 
			// Raised for every new name, local ones included, so a download still running for an
			// earlier name is discarded when it returns.
			loads++;
			Bitmap bmp;
			// Zero before the view has been laid out.
			int px_count = getWidth() * getHeight();
			if(iconName == null || iconName.equals(""))
				setImageBitmap(getBitmapFromResId(getContext(), R.drawable.empty, px_count));
			else if(iconName.startsWith("@")){
				// The text after '@' is looked up as a drawable name in this app's package.
				int rid = getResources().getIdentifier(iconName.substring(1), "drawable",	"com.fensabex.weidotaclient");
				setImageBitmap(getBitmapFromResId(getContext(), rid, px_count));
			}
			else if(iconName.startsWith("http://") || iconName.startsWith("https://")){
				// No cache name is passed here, so direct URLs are never saved to the SD card.
				setImageUrl(iconName, px_count);
			}
			else{
				bmp = getBitmapFromAssetIconCache(getContext(), iconName, px_count);
				if(bmp != null){
					setImageBitmap(bmp);
				}else{
					bmp = getBitmapFromSdcardCache(iconName, px_count);
					if(bmp != null){
						setImageBitmap(bmp);
					}
					else{
						String url = WeiDota.icon_url(iconName); 
						// The icon name doubles as the cache name, so the downloaded bytes are
						// saved under IconCache and found by getBitmapFromSdcardCache next time.
						setImageUrl(url,iconName,px_count);
					}
				}
			}
		}
	}
    
    private void setImageUrl(final String url, final String cache_name, final int px_count){
    	// mBitmap only ever holds a bitmap delivered by the handler; it is recycled and the image
    	// hidden while the spinner shows.
    	if (mBitmap != null && !mBitmap.isRecycled()) {
    		mBitmap.recycle();
    		mBitmap = null;
    	}
    	mSpinner.setVisibility(View.VISIBLE);
    	mImage.setVisibility(View.GONE);
    	// Captured now so the result can be matched against loads when it comes back.
    	final int load = loads;
    	
    	new Thread() {
			public void run() {
				try {
					// Blocks while 100 downloads are in flight; the inner finally returns the
					// permit even when the download throws.
					concurrentDownload.acquire();
					try{
						Bitmap bmp = getBitmapFromUrl(url, cache_name, px_count);
						// A null bitmap from a failed decode still arrives as COMPLETE and clears
						// the image.
						imageLoadedHandler.obtainMessage(COMPLETE, load, 0, bmp).sendToTarget();
					}finally{
						concurrentDownload.release();	
					}	
				} catch (Exception e) {
					imageLoadedHandler.sendEmptyMessage(FAILED);
				}
			}
		}.start();
    }

    private void setImageUrl(String url, int px_count){
    	setImageUrl(url, null, px_count);
    }
    
    private void setImageResource(int resource_id){
    	mImage.setImageResource(resource_id);
    	mImage.setVisibility(View.VISIBLE);
    	mSpinner.setVisibility(View.GONE);
    }
    
    
    private void setImageBitmap(Bitmap bitmap){

    	mImage.setImageBitmap(bitmap);
    	mImage.setVisibility(View.VISIBLE);
    	mSpinner.setVisibility(View.GONE);
    }
    
	public void setColorFilter(ColorFilter cf){
		mImage.setColorFilter(cf);
	}

    /**
     * Any failure, such as a name missing from the assets, is swallowed and gives null; the stream
     * is closed in every case.
     */
    public static Drawable getDrawableFromAssetIconCache(Context context,String iconFile){
    	InputStream is = null;
    	Drawable d = null;
    	try{
    		AssetManager am = context.getAssets();
    		if(am != null){
        		is = am.open("IconCache/" + iconFile);
    			if(is != null) 
    				d = Drawable.createFromStream(is, iconFile);
    		}
    	} catch (Exception e){}
    	finally{
    		if(is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    	}
    	
    	return d;
    }
	
    public static Bitmap getBitmapFromResId(Context context, int resId, int px_count){
    	Bitmap bmp = null;
    	InputStream is = context.getResources().openRawResource(resId);
    	BitmapFactory.Options options=new BitmapFactory.Options();
		// Sample size 1 decodes at full resolution; an OutOfMemoryError is logged and null is
		// returned.
		options.inSampleSize = 1; 
		options.inJustDecodeBounds = false;
		
		try {
			bmp = BitmapFactory.decodeStream(is, null, options);
		}catch(OutOfMemoryError ome){
    	    Log.i("DECODE RES BITMAP", "outofmemoryerror");
		}
		finally{
			try {
				if(is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return bmp;	
    }
    
    /**
     * Returns null when the asset does not exist, since the exception from open is swallowed, or
     * when decoding runs out of memory.
     */
    public static Bitmap getBitmapFromAssetIconCache(Context context,String iconFile, int px_count){
    	Bitmap bmp = null;
    	InputStream is = null;
    	
    	try{
    		AssetManager am = context.getAssets();
    		if(am != null){
        		is = am.open("IconCache/" + iconFile);
        		if(is != null) {
        			BitmapFactory.Options options=new BitmapFactory.Options();
        			options.inSampleSize = 1; 
        			options.inJustDecodeBounds = false;

        			try {
        				bmp = BitmapFactory.decodeStream(is, null, options);
        			}catch(OutOfMemoryError ome){
        	    	    Log.i("DECODE ASSET BITMAP", "outofmemoryerror");
    				}
        		}
    		}
    	} catch (Exception e){}
    	finally{
    		if(is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    	}
    	
    	
		return bmp;	
    }
    
    public static Bitmap getBitmapFromSdcardCache(String iconFile, int px_count){
    	Bitmap bmp = null;
    	try{
    		File sd_root = Environment.getExternalStorageDirectory();
    		File icon_dir = new File(sd_root.getAbsolutePath() + "/WeiDotaClient/IconCache");
    		File icon = new File(sd_root.getAbsolutePath() + "/WeiDotaClient/IconCache/" + iconFile);
    		// Names such as "../x" that resolve outside IconCache are rejected before any file is
    		// read.
    		if(isInsideDir(icon_dir, icon) && icon.isFile()){
    			BitmapFactory.Options options=new BitmapFactory.Options();
    			options.inSampleSize = 1; 
    			options.inJustDecodeBounds = false;
    			
    			try	{  bmp = BitmapFactory.decodeFile(icon.getAbsolutePath(), options);
    			}catch(OutOfMemoryError ome){
        	    	    Log.i("DECODE SDCARD BITMAP", "outofmemoryerror");
    				}
    		}
    	} catch (Exception e){ e.printStackTrace();}
    	
		return bmp;	
    }
    
    /**
     * Drawable counterpart of getBitmapFromSdcardCache with the same directory guard; any failure
     * gives null.
     */
    public static Drawable getDrawableFromSdcardCache(String iconFile){
    	Drawable d = null;
    	try{
    		File sd_root = Environment.getExternalStorageDirectory();
    		File icon_dir = new File(sd_root.getAbsolutePath() + "/WeiDotaClient/IconCache");
    		File icon = new File(sd_root.getAbsolutePath() + "/WeiDotaClient/IconCache/" + iconFile);
    		if(isInsideDir(icon_dir, icon) && icon.isFile()) d = Drawable.createFromPath(icon.getAbsolutePath());
    		
    	} catch (Exception e){ e.printStackTrace();}
    	
		return d;	
    }
    
    public void setImageDrawable(Drawable drawable){

    	mImage.setImageDrawable(drawable);
    	mImage.setVisibility(View.VISIBLE);
    	mSpinner.setVisibility(View.GONE);
    }

	/**
	 * Reads the whole response into memory, saves it when a cache name is given, then builds the
	 * Drawable from the same bytes.
	 */
	private static Drawable getDrawableFromUrl(String url,String cache_name) throws IOException, MalformedURLException
	{
		URL mUrl = new URL(url);
		InputStream is = (InputStream) mUrl.getContent();
		byte[] buffer;
		try {
			buffer = MyUtil.readAll(is);
		} finally {
			is.close();
		}
		if(cache_name != null)
			saveImageToSdcardCache(cache_name, buffer);
		
		return Drawable.createFromStream(new ByteArrayInputStream(buffer), "name");
	}
	

	private static Bitmap getBitmapFromUrl(String url,String cache_name, int px_count) throws IOException, MalformedURLException
	{
		URL mUrl = new URL(url);
		InputStream is = (InputStream) mUrl.getContent();
		byte[] buffer;
		try {
			buffer = MyUtil.readAll(is);
		} finally {
			is.close();
		}
		// Saving happens before decoding, so the bytes are cached even if they later fail to
		// decode.
		if(cache_name != null)
			saveImageToSdcardCache(cache_name, buffer);

		Bitmap bmp = null;
	    is = new ByteArrayInputStream(buffer);
    	BitmapFactory.Options options=new BitmapFactory.Options();
		options.inSampleSize = 1; 
		options.inJustDecodeBounds = false;

		try {
			bmp = BitmapFactory.decodeStream(is);
		}catch(OutOfMemoryError ome){  
    	    Log.i("DECODE ASSET BITMAP", "outofmemoryerror");
		}
		finally{
			is.close();
		}
		
		return bmp;	
	}
	
	//need permission of sdcard write
	protected static void saveImageToSdcardCache(String iconName, byte[] buffer) {
		// Failures are only printed, never thrown to the caller.
		File sd_root = Environment.getExternalStorageDirectory();
		File icon_dir = new File(sd_root.getAbsolutePath() + "/WeiDotaClient/IconCache");
		File icon = new File(icon_dir.getAbsolutePath() + "/" + iconName);
		try {
			if (!isInsideDir(icon_dir, icon))
				return;
			// Creates IconCache and any subdirectory the name contains, such as "heroes" in
			// "heroes/a.png".
			icon.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(icon);
			try {
				out.write(buffer);
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// The separator is appended so a sibling such as IconCache2 does not match as a prefix;
		// canonical paths resolve ".." first. Example: IconCache/../x.png becomes
		// .../WeiDotaClient/x.png, which lacks the .../IconCache/ prefix, so the result is false.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	// Bitmap resize
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		// Rounds the raw factor up to a power of two while it is at most 8, and to a multiple of 8
		// above that. Example: 3 becomes 4, 10 becomes 16.
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			// Integer division truncates: (10 + 7) / 8 * 8 = 2 * 8 = 16.
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	private static int computeInitialSampleSize(
			BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		// options must already hold outWidth and outHeight, as filled by a bounds-only decode.
		double w = options.outWidth;
		double h = options.outHeight;

		// lowerBound is the smallest factor that keeps w*h within maxNumOfPixels, e.g. 1000x800
		// with a limit of 100000 gives ceil(sqrt(8)) = 3; upperBound keeps the shorter scaled side
		// at least minSideLength, and -1 turns either limit off.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w
				* h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
				Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}

	}

	
	
}
