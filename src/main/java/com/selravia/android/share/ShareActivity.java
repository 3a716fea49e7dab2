/*
 * Shows a share screen that takes a caption and an optional image file from the launching intent,
 * lets the user edit the caption with a live length counter, previews the image and passes the
 * caption and file to submit when the submit button is pressed. onCreate must read the extras into
 * mCaption and mFile before initView runs, because initView uses them. Subclasses override submit
 * to post, override getShareActivityTitle to set the header, and call onSubmitComplete when
 * posting ends.
 */
package com.selravia.android.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;

import junit.framework.Assert;

public class ShareActivity extends Activity
{
	/**
	 * Only the incoming caption is cut to this length. Typed text is not limited here, so the
	 * counter can read, for example, 150/140.
	 */
	private final static int CAPTION_MAX_LENGTH = 140;
	private String mCaption;
	private File mFile;
	
	public static final String INTENT_DATA_CAPTION = "intent_data_caption";
	public static final String INTENT_DATA_FILE = "intent_data_file"; //String or File
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mCaption = getIntent().getStringExtra(INTENT_DATA_CAPTION);
		// The extra is read as Serializable so a caller may pass either a path String or a File. A
		// missing extra or any other type leaves mFile null.
		Serializable file = getIntent().getSerializableExtra(INTENT_DATA_FILE);
		if (file != null)
		{
			if (file instanceof String)
				mFile = new File((String) file);
			else if (file instanceof File)
				mFile = (File) file;
		}
		
		setContentView(R.layout.upload_view);
		// initView looks views up by id, so it must follow setContentView.
		initView();
	}

	private void initView()
	{
		final EditText editCaption = (EditText) findViewById(R.id.edit_caption);
		final TextView textCaptionCounter = (TextView) findViewById(R.id.text_caption_counter);
		
		if (mCaption != null)
		{
			int length = mCaption.length();
			// A 150-character caption becomes its first 140 characters, the cursor moves to the
			// end and the counter shows 140/140. With no caption, the counter keeps its layout
			// text.
			if (length > CAPTION_MAX_LENGTH)
				mCaption = mCaption.substring(0, CAPTION_MAX_LENGTH);
			editCaption.setText(mCaption);
			int index = mCaption.length();
			editCaption.setSelection(index);
			textCaptionCounter.setText(index + "/" + CAPTION_MAX_LENGTH);
		}
		
		editCaption.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Counts the whole current text after each edit, not just the changed range.
				textCaptionCounter.setText(s.length() + "/" + CAPTION_MAX_LENGTH);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			public void afterTextChanged(Editable s)
			{
			}
		});
		
		if (mFile != null)
		{
			ImageView photoViewImage = (ImageView) findViewById(R.id.view_image);
			Bitmap bitmap = null;
			try
			{
				// If the file is missing, the exception is printed and bitmap stays null, so
				// setImageBitmap(null) leaves the view without an image.
				bitmap = BitmapFactory.decodeStream(new FileInputStream(mFile));
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			photoViewImage.setImageBitmap(bitmap);
		}
		
		//button
		Button submit = (Button) findViewById(R.id.btn_submit);
		Button cancel = (Button) findViewById(R.id.btn_cancel);
		
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				String caption = editCaption.getText().toString();
				// submit runs first; then the button is disabled and the progress bar shown.
				// onSubmitComplete reverses both steps.
				submit(caption, mFile);
				v.setEnabled(false);
				View bar = findViewById(R.id.submitbar);
				bar.setVisibility(View.VISIBLE);
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				finish();
			}
		});
		
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(getShareActivityTitle());
	}
	
	protected CharSequence getShareActivityTitle()
	{
		// Empty by default; subclasses override it to set the header text.
		return "";
	}
	
	protected void submit(final String caption, final File file)
	{
		// The base implementation only checks the caption. Subclasses call it first and then do
		// the posting.
		Assert.assertNotNull(caption);
	}
	
	/**
	 * Touches views, so it must run on the UI thread.
	 */
	protected void onSubmitComplete()
	{
		findViewById(R.id.btn_submit).setEnabled(true);
		findViewById(R.id.submitbar).setVisibility(View.GONE);
	}
	
	protected void toast(String message)
	{
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
