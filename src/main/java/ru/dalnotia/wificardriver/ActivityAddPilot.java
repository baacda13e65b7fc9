/*
 * Lets the user enter a pilot name and save it with the photo shown in the image view, then opens
 * the pilot selection screen; Cancel opens that screen without saving. Save encodes the displayed
 * bitmap as PNG bytes, keeps them in photodata, and passes the typed name and those bytes to
 * DBHelper.addPilot.
 */
package ru.dalnotia.wificardriver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

public class ActivityAddPilot extends Activity implements View.OnClickListener {

	ImageView iv_pilot_photo;
	Button btn_cancel; 
	Button btn_save;
	
	Intent intent;
	
	/**
	 * Null until the first save; each save overwrites it with the newly encoded photo.
	 */
	byte[] photodata = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_pilot);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		btn_cancel= (Button) findViewById(R.id.btn_ap_cancel);
		btn_cancel.setOnClickListener(this);
		btn_save= (Button) findViewById(R.id.btn_ap_save);
		btn_save.setOnClickListener(this);
		iv_pilot_photo = (ImageView) findViewById(R.id.ivPilotPhoto);
	}


	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btn_ap_cancel:
			intent = new Intent();
			intent.setClass(getBaseContext(), ActivityChangePilot.class);
			startActivity(intent);
			break;
		case R.id.btn_ap_save:
			// The cast requires the image view's drawable to be a BitmapDrawable; any other
			// drawable type throws ClassCastException here.
			Bitmap bitmap = ((BitmapDrawable)iv_pilot_photo.getDrawable()).getBitmap();
			// Конвертируем в байты
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    // PNG is lossless, so the encoder ignores the quality value 100.
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		    photodata = stream.toByteArray();
			
		    // создаем объект для создания и управления версиями БД
			DBHelper dbHelper = new DBHelper(this);
	    	
	    	EditText et = (EditText) findViewById(R.id.etPilotName);
			// The name is passed exactly as typed, including an empty string.
			dbHelper.addPilot(et.getText().toString(), photodata); 

			intent = new Intent();
			intent.setClass(getBaseContext(), ActivityChangePilot.class);
			startActivity(intent);

			break;
		}	
	}

}
