/*
 * An editing screen for a text status. The user types over a colored background, cycles fonts from
 * the assets, cycles background colors from a resource array, and picks emoji from a popup. The
 * floating button checks that the text is not empty, then shows a menu of save and share actions
 * and locks editing. Each action draws the text view and the logo view into bitmaps and merges
 * them into one screen-height image. It then writes that image as a PNG under the public Pictures
 * directory, either as a new numbered file or as one shared temporary file sent with ACTION_SEND.
 * Every field is assigned in onCreate, so all handlers depend on it having run.
 */
package com.ralnoro.whatswebpro;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.ios.IosEmojiProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class StatusEditor extends AppCompatActivity {
EmojiEditText statusText;
TextView mFont,logo;
ImageView bg;
Button mColor,mEmoji,showSave,rate,add,open;
/**
 * Random start font from 0 to 10, picking fonts/f0.ttf to fonts/f10.ttf in onCreate.
 */
int fontRandomIndex;
int counter=0;
int i;
Random colorRandom;
Random fontRandom;
int[] colors;
/**
 * Index into colors. It starts at random, the color button advances it and the add button picks it
 * again at random.
 */
int colorIndex;
/**
 * Suffix for saved file names. It persists across saves in this instance, so the search in
 * saveImage starts from the last number used.
 */
int fileCounter=0;
Boolean isSave=false;
Button mShare,mAdd;
Button mWhatsapp;
Button mFb;
Button mInsta;
Button mSave;
View rootView,menu;
AdView mAdView;
InterstitialAd mInterstitialAd;
int zoomSize,logoSize;
int duration=Toast.LENGTH_SHORT;
/**
 * Absolute path of the public Pictures directory, found when the activity is built. Saved files
 * and the temporary share file both go under it.
 */
String root=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
Bitmap statusImage;
/**
 * Request code that onRequestPermissionsResult matches.
 */
private static final int MY_PERMISSIONS_WRITE_EXTERNAL = 1;
/**
 * Next font number the font button loads. It starts at 0 whatever random font was first applied.
 */
int fontNum;
PackageManager pm;


public StatusEditor()
{
	colorRandom=new Random();
	fontRandom=new Random();

}

@Override
protected void onStop() {
	super.onStop();
	
}



@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The emoji provider is installed before the layout is inflated, so the EmojiEditText in it
	// can draw emoji.
	EmojiManager.install(new IosEmojiProvider());
   setContentView(R.layout.status_editor);
   menu=findViewById(R.id.menu);
   // The menu starts fully transparent so that showing it can fade alpha from 0 to 1.
   menu.setAlpha(0f);
   pm=getPackageManager();
   rootView= findViewById(R.id.rootView);
	// Permission is requested up front because saving and sharing write files under root.
	checkPermissions();
	MobileAds.initialize(this,
			"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
	mAdView = findViewById(R.id.adView);
	mAdView.loadAd(new AdRequest.Builder().build());
	mInterstitialAd=new InterstitialAd(this);
	mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	mInterstitialAd.loadAd(new AdRequest.Builder().build());
	if(getSupportActionBar()!=null) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true); // show or hide the default home button
	}


   // Converts dp to pixels, for example 75dp at density 2.0 gives 150px.
   zoomSize=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,75,getResources().getDisplayMetrics());
   logoSize=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,getResources().getDisplayMetrics());
   colors=  getResources().getIntArray(R.array.colors);
   colorIndex=colorRandom.nextInt(colors.length);
   fontRandomIndex=fontRandom.nextInt(11);
   mWhatsapp=findViewById(R.id.whatsapp);
   mFb=findViewById(R.id.fb);
   mInsta=findViewById(R.id.insta);
   mShare=findViewById(R.id.share);
   mSave=findViewById(R.id.save);
   mAdd=findViewById(R.id.add);
   statusText = findViewById(R.id.texts);
   mFont=findViewById(R.id.text); 
   // Each click loads fonts/f{fontNum}.ttf into both the button label and the text, then advances.
   // At fontNum 10 it loads f10 and moves to 11, the second check resets it to 0, and the next
   // click loads f0.
   mFont.setOnClickListener(v -> {
		   if (fontNum<=11) {
			   Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/f" + fontNum + ".ttf");
			   mFont.setTypeface(typeface);
			   statusText.setTypeface(typeface);
			   fontNum++;
		   }
		   if(fontNum==11)
		   fontNum=0;
	   });

   // The popup opens once the keyboard is up, after toggle() returns, so the icon also follows it then.
   EmojiPopup popup= EmojiPopup.Builder.fromRootView(rootView).setOnEmojiPopupShownListener(
		   () -> mEmoji.setBackgroundResource(R.drawable.ic_keyboard_white_24dp)).build(statusText);

    logo=findViewById(R.id.logo);

	mEmoji=findViewById(R.id.emoji); 

// Toggles the popup, then shows the keyboard icon while the popup is open and the smiley icon
// otherwise.
mEmoji.setOnClickListener( v -> {
			  popup.toggle();
			  if(popup.isShowing()) {
				  mEmoji.setBackgroundResource(R.drawable.ic_keyboard_white_24dp);
			  }
			  if(!popup.isShowing()){
				  mEmoji.setBackgroundResource(R.drawable.ic_sentiment_very_satisfied_white_24dp);
			  }


		  });
// Tapping the text while the popup is closed puts the smiley icon back.
statusText.setOnClickListener(v -> {
			if(!popup.isShowing()){
				mEmoji.setBackgroundResource(R.drawable.ic_sentiment_very_satisfied_white_24dp);
			}

		});
	// Sets the starting icon to match the popup's current state.
	if(popup.isShowing()){
		mEmoji.setBackgroundResource(R.drawable.ic_keyboard_white_24dp);
	}
	if(!popup.isShowing()){
		mEmoji.setBackgroundResource(R.drawable.ic_sentiment_very_satisfied_white_24dp);
	}


	   mColor=findViewById(R.id.colors); 

	  // Cycles background colors. At colorIndex 12 it applies colors[12], moves to 13, and resets
	  // to 0 for the next click.
	  mColor.setOnClickListener(v -> {
				if (colorIndex<=13) {
					statusText.setBackgroundColor(colors[colorIndex]);
					colorIndex++;
				}
				if (colorIndex==13)
					colorIndex=0;
			});
    // Applies the random start font and color before the user does anything.
    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/f" + fontRandomIndex + ".ttf");
    mFont.setTypeface(typeface);
    statusText.setTypeface(typeface);

    statusText.setBackgroundColor(colors[colorIndex]);

	// Empty text gets a toast. Otherwise the keyboard is hidden and the menu toggled. While the
	// menu shows, the text and emoji button are disabled, so the captured image matches the
	// screen. Hiding it restores editing and the cursor.
	FloatingActionButton menuButton = rootView.findViewById(R.id.fab);
	menuButton.setOnClickListener(v -> {
		if(TextUtils.isEmpty(statusText.getText()
		.toString())){
		Toast toast = Toast.makeText(getApplicationContext(),
				"Please Write Status", duration);
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}

	else{
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The window token comes from the focused view; with no focused view the call gets null.
		inputManager.hideSoftInputFromWindow((null == StatusEditor.this.getCurrentFocus()) ? null : StatusEditor.this.getCurrentFocus()
				.getWindowToken(), 0);
		// Visibility is set right after the fade starts so the fade from alpha 0 can be seen;
		// hiding resets alpha to 0 for the next fade.
		if(menu.getVisibility()==View.GONE) {
			menu.animate()
					.alpha(1f)
					.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
					.setListener(null);
			menu.setVisibility(View.VISIBLE);
			statusText.setEnabled(false);
			mEmoji.setEnabled(false);
		}
		else{
			menu.setVisibility(View.GONE);
			menu.setAlpha(0f);
			statusText.setEnabled(true);
			mEmoji.setEnabled(true);
			statusText.setCursorVisible( true);
			statusText.refreshDrawableState();
			logo.refreshDrawableState();
		}
	}});

	// Each action shows the interstitial if it has loaded, then goes on either way.
	mWhatsapp.setOnClickListener(
			v -> {
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}
				shareToApp("com.whatsapp");}

	);
	   mFb.setOnClickListener(
			v -> {
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}
				shareToApp("com.facebook.katana");}

	);
	   mInsta.setOnClickListener(
	   v -> {
		   if (mInterstitialAd.isLoaded()) {
			   mInterstitialAd.show();
		   }
			shareToApp("com.instagram.android");}
	);
	   mShare.setOnClickListener(
			  v -> {
				  if (mInterstitialAd.isLoaded()) {
					  mInterstitialAd.show();
				  }
				  shareAll();} 
	);
	mSave.setOnClickListener(
			v -> {
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}
				// The cursor and the composing text are cleared and the field is disabled before
				// capture, so none of them show in the bitmap.
				statusText.setCursorVisible( false);
				statusText.refreshDrawableState();
				statusText.clearComposingText();
				statusText.setEnabled(false);
				logo.refreshDrawableState();
				// Merges the text and logo snapshots; the result of saveImage picks the toast
				// message.
				statusImage=Bitmap.createBitmap(combineImg(getBitmap(statusText),getBitmap(logo)));
				Toast toast = Toast.makeText(getApplicationContext(),
						saveImage(statusImage,"My Status") ? "Image Saved" : "Image Not Saved", duration);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();}
	);
	   mAdd.setOnClickListener(
			v -> {
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				}
				// Starts a new status: a fresh random color, cleared text, the menu closed and
				// editing enabled again.
				colorIndex= colorRandom.nextInt(colors.length);	
				statusText.setCursorVisible( true);
				statusText.setEnabled(true);
				statusText.refreshDrawableState();
				logo.refreshDrawableState();
				statusText.getText().clear();
				statusText.setBackgroundColor(colors[colorIndex]);
				menu.setVisibility(View.GONE);
				menu.setAlpha(0f);
				statusText.setEnabled(true);
				mEmoji.setEnabled(true);}
	);
}

/**
 * Output width is the text bitmap's width; height is the display height minus 25dp. The text
 * bitmap is stretched to fill it and the logo drawn at the bottom right, 2px in from the edge.
 * Example: width 1080, display 1920, density 3 gives a 75px trim and a 1080x1845 canvas; a 180x180
 * logo lands at (898, 1665).
 */
public Bitmap combineImg(Bitmap textBitmap, Bitmap logoBitmap) {
  int w, h;
  int height= getWindowManager().getDefaultDisplay().getHeight();
int heightTrim=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,25,getResources().getDisplayMetrics());
  w=textBitmap.getWidth();
  h=height-heightTrim;
  Bitmap combined = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
  Canvas canvas = new Canvas(combined);
  int logoX=combined.getWidth()-logoBitmap.getWidth();
  int logoY=combined.getHeight()-logoBitmap.getHeight();
  logoX=logoX-2;
  textBitmap = Bitmap.createScaledBitmap(textBitmap, combined.getWidth(), combined.getHeight(),
			false);
  canvas.drawBitmap(textBitmap, 0f, 0f, null);
  canvas.drawBitmap(logoBitmap, logoX, logoY, null);

  return combined;
 }

/**
 * Writes into root/Whats Web Pro, using the first name{n}.png that does not exist yet, starting at
 * fileCounter. With My Status0 and My Status1 present and a counter of 0, the loop stops at 2.
 * Returns false if writing throws, otherwise true.
 */
private boolean saveImage(Bitmap finalBitmap, String name) {



    File myDir = new File(root+"/Whats Web Pro");
    String path=name+fileCounter+".png";
    File saved= new File(myDir, path);
    // Creates the folder before the name search; if it already exists, mkdirs just returns false.
    myDir.mkdirs();
    while(saved.exists() ) {
		fileCounter+=1;
    	path=name+fileCounter+".png";
	saved= new File(myDir, path);

	}


    Log.i("LOAD", root+ path);

    FileOutputStream out = null;


    try {
        out = new FileOutputStream(saved);
        finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
        out.close();
		// After writing, the media store is told about the new image so galleries can list it. API
		// 19 and later scan a single file; older versions broadcast a media mount for the folder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// KitKat and above: scan the saved file
			MediaScannerConnection.scanFile(getApplicationContext(), new String[]{root + "/Whats Web Pro/My Status"+fileCounter+".png" }, null, new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
				}
			});
		} else {
			// Below KitKat: broadcast a media mount for the folder
			getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" +  root+"/Whats Web Pro")));
		}

    } catch (Exception e) {
        e.printStackTrace();
        return false;
    }
	isSave=true;
	return true;
}
/**
 * Uses the same snapshot steps as saving, but overwrites one fixed file, root/TempImgs/image.png,
 * then opens a chooser with its file Uri. If writing fails it shows a toast and shares nothing.
 */
private void shareAll()  {
	statusText.setCursorVisible( false);
	statusText.refreshDrawableState();
	statusText.clearComposingText();
	statusText.setEnabled(false);
	logo.refreshDrawableState();
	Bitmap pic=Bitmap.createBitmap(combineImg(getBitmap(statusText),getBitmap(logo)));
		try {
			File temp = new File(root, "TempImgs");
			temp.mkdirs();
			FileOutputStream fOut = new FileOutputStream(temp+"/image.png");
			pic.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.close();

		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Image Not Saved", duration).show();
			return;
		}
	File file=new File(root+"/TempImgs/image.png");
	Intent share = new Intent();
	share.setAction(Intent.ACTION_SEND);
	share.setType("image/*");
	share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	startActivity(Intent.createChooser(share, "Share status with..."));
}
	 /**
	  * Returns the app's enabled flag, so an installed but disabled app counts as absent; an
	  * unknown package gives false.
	  */
	 public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
		try {
			return packageManager.getApplicationInfo(packagename, 0).enabled;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
/**
 * Needs non-empty text and an installed target. It then writes the same temporary file, and
 * setPackage sends the intent straight to that app instead of a chooser.
 */
public void shareToApp(String pkg) {
	if(TextUtils.isEmpty(statusText.getText()
			.toString())){
		Toast toast = Toast.makeText(getApplicationContext(),
				"Please Write Status", duration);
		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.show();
	}
	else {

			if (isPackageInstalled(pkg, pm)){
				statusText.setCursorVisible(false);
				statusText.refreshDrawableState();
				statusText.clearComposingText();
				statusText.setEnabled(false);
				logo.refreshDrawableState();
				Bitmap pic = Bitmap.createBitmap(combineImg(getBitmap(statusText), getBitmap(logo)));
				try {
					File temp = new File(root, "TempImgs");
					temp.mkdirs();
					FileOutputStream fOut = new FileOutputStream(temp + "/image.png");
					pic.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.close();

				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "Image Not Saved", duration).show();
					return;
				}
				File file = new File(root + "/TempImgs/image.png");
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				share.setType("image/*");
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				share.setPackage(pkg);
				startActivity(share);
			}
			else{

				Toast toast = Toast.makeText(this,
						"Please Install App First", duration);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
	}
}

@Override
protected void onStart() {
	super.onStart();

}

/**
 * Requests only on API 23 and later, only when not granted, and only when no rationale is due;
 * after a denial that calls for a rationale, no request is made.
 */
public void checkPermissions(){
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_WRITE_EXTERNAL);
			}
		}
	}
}
/**
 * Back closes an open menu first and restores editing, as hiding it from the floating button does;
 * otherwise it leaves the screen.
 */
@Override
public void onBackPressed() {
    if (menu.getVisibility()==View.VISIBLE){
		menu.setVisibility(View.GONE);
		menu.setAlpha(0f);
		statusText.setEnabled(true);
		mEmoji.setEnabled(true);
		statusText.setCursorVisible(true);
		statusText.refreshDrawableState();
		logo.refreshDrawableState();
	}
	else {
		super.onBackPressed();
	}
}
/**
 * Only this screen's request code is handled; an empty result array means the request was
 * cancelled.
 */
@Override
public void onRequestPermissionsResult(int requestCode,
									   @NonNull String permissions[], @NonNull int[] grantResults) {
	switch (requestCode) {
		case MY_PERMISSIONS_WRITE_EXTERNAL: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length <= 0
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				Toast toast = Toast.makeText( getApplicationContext(),
						"You Need To Allow Permissions For App To Work!", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}
			return;
		}
	}
}
/**
 * Up navigation reuses the back behavior, then shows the interstitial; returning true marks the
 * event handled.
 */
@Override
public boolean onSupportNavigateUp() {
	onBackPressed();
	if (mInterstitialAd.isLoaded()) {
		mInterstitialAd.show();
	}
	return true;}

/**
 * Draws the view at its current laid-out size. The view must have non-zero width and height, or
 * createBitmap throws.
 */
public Bitmap getBitmap(View v) {
   Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),Bitmap.Config.ARGB_8888);
   Canvas c = new Canvas(returnedBitmap); 
   v.draw(c);
   return returnedBitmap;
}
}
