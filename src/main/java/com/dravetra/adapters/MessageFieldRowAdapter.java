/*
 * Shows a message's fields as label/value rows, reusing each inflated row through a ViewHolder
 * kept in its tag.
 */
package com.dravetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravetra.R;
import com.dravetra.dto.Field;

import java.util.List;

public class MessageFieldRowAdapter extends ArrayAdapter<Field>{

	private List<Field> fields;
	private Context context;
	
	
	public MessageFieldRowAdapter(Context context,List<Field> 
	fields) {
		super(context,R.layout.message_detail_row,fields);
		this.context = context;
		this.fields = fields;
		
	}
	private static class ViewHolder {
		TextView field;
		TextView label;
	}

	@Override
	public View getView(int position, View convertView,ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		
		if(view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.message_detail_row, null);
			holder = new ViewHolder();
			holder.label = (TextView)view.findViewById(R.id.message_row_label);
			holder.field = (TextView)view.findViewById(R.id.message_row_field);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
	
		Field field = fields.get(position);
		holder.label.setText(field.getName());

		// A recorded field shows its transcription only when a recording exists and is
		// transcribed, and "not available" otherwise; a non-recorded field shows its text value.
		if(field.isRecorded())  {
			if(field.getRecording() != null && field.getRecording().isTranscribed())
				holder.field.setText(field.getRecording().getText());
			else
				holder.field.setText("not available");
		} else
			holder.field.setText(field.getTextValue());

		return view;
	}
}
