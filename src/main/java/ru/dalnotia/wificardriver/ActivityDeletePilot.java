/*
 * Lists pilots the same way the selection screen does, but a tap calls DBHelper.deletePilot for
 * that pilot and then reloads the list, staying on this screen. Both buttons open the main menu.
 * Deletion happens on each tap, so the Save button writes nothing further.
 */
package ru.dalnotia.wificardriver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

public class ActivityDeletePilot extends Activity implements View.OnClickListener {

	Button btn_cancel; 
	Button btn_save;
	DBHelper dbHelper;
	ListView lv_pilots_list;
	ArrayList<Map<String, Object>> pilots_data;
	
	private final String LOG_DELETE_PILOT = "log_delete_pilot";
	
	Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_pilot);
		
		// создаем объект для создания и управления версиями БД
		dbHelper = new DBHelper(this);
	
		
		btn_cancel= (Button) findViewById(R.id.btn_dp_cancel);
		btn_cancel.setOnClickListener(this);
		btn_save= (Button) findViewById(R.id.btn_dp_save);
		btn_save.setOnClickListener(this);
		
		showList();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	/**
	 * Rebuilds the data and the adapter from dbHelper.getList on every call, so list positions
	 * refer to the latest query.
	 */
	private void showList(){
		// формируем столбцы сопоставления
		pilots_data = dbHelper.getList();
		
		Log.d(LOG_DELETE_PILOT, ""+pilots_data);
		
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
        	// position indexes pilots_data, which matches the adapter only because showList
        	// replaces both together.
        	Map<String, Object> pilot = pilots_data.get(position);
        	// Passes both the pilot id and its photo id; both entries must be non-null Integers to
        	// unbox.
        	dbHelper.deletePilot((Integer) pilot.get("id"), (Integer) pilot.get("idphoto"));
        	// Reloading after the delete keeps positions in step with the remaining rows.
        	showList();
        }
    };

	public void onClick(View v) {
		
		switch (v.getId()){
		case R.id.btn_dp_cancel:
			intent = new Intent();
			intent.setClass(getBaseContext(), ActivityMainMenu.class);
			startActivity(intent);
			break;
		// Same target as Cancel; nothing extra is saved.
		case R.id.btn_dp_save:
			intent = new Intent();
			intent.setClass(getBaseContext(), ActivityMainMenu.class);
			startActivity(intent);
			break;
		}	
	}

}
