/*
 * Lets the user browse the backgrounds in a horizontal gallery and stores the chosen index as
 * "SELECTED_BACKGROUND" in the "fingerprint" preferences. The gallery listener only records the
 * current position in selectedImage, and nothing is saved until the button is pressed, which also
 * closes the screen. Leaving with back closes without saving. MainActivity uses the stored index
 * on its next resume to look up a drawable in mImageIds.
 */
package com.talriro.fingerprint.lock.screen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

public class ThemesActivity extends Activity {

	private Gallery gallery;
	private Button btnSetTheme;
	
	/**
	 * Position in this array is the stored background index. Reordering or removing entries
	 * changes which background an already saved index selects.
	 */
	public static Integer[] mImageIds = { R.drawable.background1,R.drawable.background2,R.drawable.background3,R.drawable.background4,R.drawable.background5,R.drawable.background6};
	
	private SharedPreferences preferences;
	/**
	 * A single editor is created in onCreate and reused for every save.
	 */
	private SharedPreferences.Editor editPref;
	
	
	/**
	 * Starts from the stored index (0 if none), is overwritten whenever the gallery reports a
	 * selection, and is persisted only by the button.
	 */
	private int selectedImage;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.themes);
		
		btnSetTheme =(Button) findViewById(R.id.btnTheme);
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageAdapter(this));
		
		preferences= getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
		editPref=preferences.edit();
		selectedImage = preferences.getInt("SELECTED_BACKGROUND", 0);
		
		
		initListeners();
		
	}
	
	
	
	private void initListeners(){
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			  public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				  selectedImage=position;
						    
			  }

			  public void onNothingSelected(AdapterView<?> parent) {

			  }
		});
		
		
		btnSetTheme.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editPref.putInt("SELECTED_BACKGROUND", selectedImage);
				editPref.commit();
				finish();
			}
		});
		
	}
	
	
	@Override
	public void onBackPressed() {
		finish();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held back key closes the screen, not the auto-repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	class ImageAdapter extends BaseAdapter {
	    private int mGalleryItemBackground;
	    private Context mContext;

	    

	    public ImageAdapter(Context c) {
	        mContext = c;
	        // Reads the item background from the HelloGallery styleable. getResourceId returns 0
	        // when that attribute is not set, and the TypedArray is recycled immediately after.
	        TypedArray attr = mContext.obtainStyledAttributes(R.styleable.HelloGallery);
	        mGalleryItemBackground = attr.getResourceId(0, 0);
	        attr.recycle();
	    }

	    public int getCount() {
	        return mImageIds.length;
	    }

	    /**
	     * Returns the position itself, boxed as an Integer, rather than the drawable.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Ignores convertView and builds a fresh 300×400 px ImageView for every call, stretching
	     * the image with FIT_XY to fill it.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView iv = new ImageView(mContext);
	        iv.setImageResource(mImageIds[position]);
	        iv.setLayoutParams(new Gallery.LayoutParams(300, 400));
	        iv.setScaleType(ImageView.ScaleType.FIT_XY);
	        iv.setBackgroundResource(mGalleryItemBackground);
	        return iv;
	    }
	}
}
