/*
 * Single-choice list adapter: each row shows a name with a radio button, and one position is
 * marked at a time. Tapping the button or the row moves the mark through controlCheck, which
 * updates selected_index and redraws the list. getSelectedIndex reports the current choice.
 */
package com.garsavo.tubebox.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavo.instatubefree.R;

public class ListViewAdapterRadio extends BaseAdapter{
	
	private Context mContext;
	private LayoutInflater mInflater;
	private String[] list_name;
	private int selected_index = 0;
	/**
	 * One flag per name, true only at selected_index.
	 */
	private Boolean[] list_check;
	
	public ListViewAdapterRadio(Context context, String[] list){
		init(context, list, 0);
	}
	
	public ListViewAdapterRadio(Context context, String[] list, int index){
		init(context, list, index);
	}
	
	/**
	 * The initial index must be a valid position in the list, because its flag is set directly.
	 */
	private void init(Context context, String[] list, int index){
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		list_name = list;
		list_check = new Boolean[list.length];
		for(int i=0;i<list_check.length; i++){
			list_check[i] = false;
		}
		selected_index = index;
		list_check[selected_index] = true;
	}
	
	@Override
	public int getCount() {
		return (list_name == null ? 0 : list_name.length);
	}
	
	@Override
	public Object getItem(int position) {
		// Items are identified only by their position.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListContent holder;
		if(convertView == null) {
			// Inflate a new view
			convertView = mInflater.inflate(R.layout.item_textview_radio, null);
			// Cache views for faster access
			holder = new ListContent();

			holder.rl_block_item = (RelativeLayout) convertView.findViewById(R.id.rl_block_item);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_title);
			holder.rad_btn = (RadioButton) convertView.findViewById(R.id.rad_btn);

			convertView.setTag(holder);
		} else {
			holder = (ListContent) convertView.getTag();
		}
		
		holder.tv_name.setText(list_name[position]);
		// Recycled rows take their checked state from list_check on every bind, so they never keep
		// a stale check.
		holder.rad_btn.setChecked(list_check[position]);

		holder.rad_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controlCheck(position);
	        }
		});

		holder.rl_block_item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A row tap checks the button at once, before the redraw from controlCheck.
				holder.rad_btn.setChecked(true);
				controlCheck(position);
			}
		});
		
		return convertView;
	}
	
	public int getSelectedIndex(){
		return selected_index;
	}
	
	private class ListContent{
		RelativeLayout rl_block_item;
		TextView tv_name;
		RadioButton rad_btn;
	}
	
	/**
	 * Clears every flag and then sets only the tapped one. For example, tapping 2 in a list of 4
	 * gives [false,false,true,false] and selected_index 2.
	 */
	private void controlCheck(int position){
		for(int i=0;i<list_check.length; i++){
        	list_check[i] = false;
        	if(i == position) list_check[i] = true;
        }
        selected_index = position;
        notifyDataSetChanged();
	}
}
