package ru.dalnotia.wificardriver;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter, который показывает и Bitmap (фото пилота под ключом "photo") в ImageView:
 * обычный SimpleAdapter умеет только ресурсы и строки.
 */
public class ExtendedSimpleAdapter extends SimpleAdapter {

	public ExtendedSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (!(data instanceof Bitmap)) return false;
				((ImageView) view).setImageBitmap((Bitmap) data);
				return true;
			}
		});
	}
}
