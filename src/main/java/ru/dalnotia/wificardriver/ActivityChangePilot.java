/*
 * Lists the pilots returned by DBHelper.getList and stores the tapped pilot's name and id in the
 * PREFS_PILOT preferences before opening the main menu. showList loads pilots_data and binds that
 * same list through ExtendedSimpleAdapter, so item positions index it directly. onStop drops the
 * helper and the list, and onRestart rebuilds both; showList must therefore run only after
 * dbHelper is set. Add opens the pilot creation screen and Cancel opens the main menu.
 */
package ru.dalnotia.wificardriver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

public class ActivityChangePilot extends Activity implements View.OnClickListener {

	Button btn_cancel; 
	Button btn_add;
	DBHelper dbHelper;
	ListView lv_pilots_list;
	/**
	 * The same list object given to the adapter; item clicks depend on its positions matching the
	 * rows shown.
	 */
	ArrayList<Map<String, Object>> pilots_data;
	
	private final String LOG_SELECT_PILOT = "log_select_pilot";
	
	/**
	 * Preference file for the current pilot, separate from the car settings file.
	 */
	public static final String PREFS_PILOT = "DivisionCarPilotSettings";
	
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pilot);
		
		// создаем объект для создания и управления версиями БД
		dbHelper = new DBHelper(this);
	
		
		btn_cancel= (Button) findViewById(R.id.btn_cp_cancel);
		btn_cancel.setOnClickListener(this);
		btn_add= (Button) findViewById(R.id.btn_cp_add);
		btn_add.setOnClickListener(this);
		
		showList();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		showList();
	}
	/**
	 * Reloads from the database and replaces the adapter on every call, so pilots added elsewhere
	 * appear once onRestart runs it.
	 */
	private void showList(){
		// формируем столбцы сопоставления
		pilots_data = dbHelper.getList();
		
		Log.d(LOG_SELECT_PILOT, ""+pilots_data);
		
		// Keys in from pair by index with view ids in to: "name" fills pilot_name, and "idphoto"
		// fills pilot_idphoto.
		String[] from = new String[] {"name", "photo", "id", "idphoto" };
	    int[] to = new int[] { R.id.pilot_name, R.id.pilot_photo, R.id.pilot_id, R.id.pilot_idphoto };
	    
	    // создаем адаптер
	    ExtendedSimpleAdapter sAdapter=new ExtendedSimpleAdapter(this, pilots_data, R.layout.pilot_item,  from, to);

		lv_pilots_list = (ListView) findViewById(R.id.lvPilotsList);
		lv_pilots_list.setOnItemClickListener(listItemClickListener);

		lv_pilots_list.setAdapter(sAdapter);		
	}
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent,
                final View view, int position, long id) {
        	Map<String, Object> pilot = pilots_data.get(position);
        	
        	String pilot_name = (String) pilot.get("name");
        	// Unboxing requires the "id" entry to be a non-null Integer; null throws
        	// NullPointerException, and any other type throws ClassCastException.
        	int pilot_id = (Integer) pilot.get("id");
        	
            SharedPreferences settings = getSharedPreferences(PREFS_PILOT, MODE_PRIVATE);
        	
            SharedPreferences.Editor editor = settings.edit();
            
            editor.putString("pilot_name", pilot_name);
            editor.putInt("pilot_id", pilot_id);

            // commit() stores the choice synchronously before the main menu is started.
            editor.commit();

			intent = new Intent();
			intent.setClass(getBaseContext(), ActivityMainMenu.class);
			startActivity(intent);

        }
    };

	public void onClick(View v) {
		
		switch (v.getId()){
		case R.id.btn_cp_cancel:
			intent = new Intent();
			intent.setClass(getBaseContext(), ActivityMainMenu.class);
			startActivity(intent);
			break;
		case R.id.btn_cp_add:
			intent = new Intent();
			intent.setClass(getBaseContext(), ActivityAddPilot.class);
			startActivity(intent);
			break;
		}	
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Released while the screen is hidden; onRestart creates both again before the list is
		// used.
		dbHelper = null;
		pilots_data = null;
	}
	/**
	 * Back to this screen without a new onCreate: what onStop dropped is built again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		dbHelper = new DBHelper(this);
		showList();
	}
}
