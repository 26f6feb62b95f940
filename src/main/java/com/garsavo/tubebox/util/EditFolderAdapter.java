/*
 * Adapts a list of folders for an editable list. Each row shows the folder title, plus a lock icon
 * when the folder has a non-empty passcode. In remove mode each row also gets a mark toggle and an
 * edit button. Marked rows are kept by position in a table that getSelectPlaylist reads and
 * refreshView clears. Editing a locked folder first asks for its passcode and then opens the edit
 * dialog, which saves the new title and passcode through the database and redraws the list. The
 * remove and drop callbacks change the backing list in place.
 */
package com.garsavo.tubebox.util;

import android.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavo.instatubefree.R;
import com.garsavo.tubebox.data.Folder;
import com.garsavo.tubebox.db.DB;
import com.garsavo.tubebox.dragdroplistview.DropListener;
import com.garsavo.tubebox.dragdroplistview.RemoveListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class EditFolderAdapter extends BaseAdapter implements RemoveListener, DropListener{
	
	private BaseActivity mActivity;
	private LayoutInflater mInflater;
	/**
	 * The caller's list is held by reference, so the removals and moves below change the caller's
	 * list too.
	 */
	private ArrayList<Folder> array;
	/**
	 * Positions marked for removal. Only whether a key is present matters; every stored value is
	 * true.
	 */
	private Hashtable<Integer, Boolean> list_check;
	/**
	 * Remove mode. When false, rows show only the title and lock state, with no controls.
	 */
	private boolean isShowRemove;
	
	public EditFolderAdapter(BaseActivity activity, ArrayList<Folder> objects, boolean show){
		this.mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		array = objects;
		list_check = new Hashtable<Integer, Boolean>();
		isShowRemove = show;
	}
	
	@Override
	public int getCount() {
		return (array != null ? array.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListContent holder;
		if(convertView == null) {
			// Inflate a new view
			convertView = mInflater.inflate(R.layout.item_edit_playlist, null);
			// Cache views for faster access
			holder = new ListContent();

			holder.ll_item_playlist = (RelativeLayout) convertView.findViewById(R.id.ll_item_playlist);
			holder.imv_remove = (ImageView) convertView.findViewById(R.id.imv_remove);
			holder.imv_lock = (ImageView) convertView.findViewById(R.id.imv_lock);
			holder.tv_title_folder = (TextView) convertView.findViewById(R.id.tv_title_album);
			holder.imv_edit = (ImageView) convertView.findViewById(R.id.imv_edit);
			holder.imv_drag = (ImageView) convertView.findViewById(R.id.imv_drag);

			convertView.setTag(holder);
		} else {
			holder = (ListContent) convertView.getTag();
		}
		
		// Each binding resets the icons, tags, visibility and listeners, because a recycled row
		// may still carry another position's state.
		final Folder folder = array.get(position);
		holder.tv_title_folder.setText(folder.getTitle());

		final String pass = folder.getPasscode();
		// A null or empty passcode means the folder is unlocked.
		final boolean isLock = pass != null && pass.length() > 0;
		holder.imv_lock.setVisibility(isLock ? View.VISIBLE : View.GONE);
		
		if(isShowRemove){
			holder.imv_remove.setVisibility(View.VISIBLE);
			holder.imv_edit.setVisibility(View.VISIBLE);
			holder.imv_drag.setVisibility(View.GONE);
			
			// The image tag holds the mark state as the string "true" or "false", which doSelect
			// reads back when it toggles.
			holder.imv_remove.setImageResource(R.drawable.ic_remove_unchecked);
			holder.imv_remove.setTag("false");
			if(list_check.containsKey(position)){
				holder.imv_remove.setImageResource(R.drawable.ic_remove_checked);
				holder.imv_remove.setTag("true");
			}
			
			// Tapping the toggle or tapping anywhere on the row toggles the same mark.
			holder.imv_remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSelect(holder.imv_remove, position);
				}
			});

			holder.ll_item_playlist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSelect(holder.imv_remove, position);
				}
			});
			
			holder.imv_edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A locked folder goes through the passcode dialog, which opens the edit
					// dialog only after a match.
					if(isLock){
						showDialogEnterPasscode(folder, pass, position);
					} else {
						showDialogEditPlaylist(position);
					}
				}
			});
			
		}else{
			holder.imv_remove.setVisibility(View.GONE);
			holder.imv_edit.setVisibility(View.GONE);
			holder.imv_drag.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Flips a row's mark, using the view tag as its current state. It swaps the icon and tag and
	 * adds or removes the position in list_check. For example, the first tap on row 2 stores key
	 * 2, and a second tap removes it.
	 */
	private void doSelect(ImageView imv, int position){
		boolean isRemoveBefore = Boolean.parseBoolean(imv.getTag().toString());
		if(isRemoveBefore){
			imv.setImageResource(R.drawable.ic_remove_unchecked);
			imv.setTag("false");
			
			list_check.remove(position);
		}else{
			imv.setImageResource(R.drawable.ic_remove_checked);
			imv.setTag("true");
			
			list_check.put(position, true);
		}
	}	
	
	/**
	 * Passcode prompt that reuses the add-playlist layout with the name field hidden, so only the
	 * password field shows.
	 */
	private void showDialogEnterPasscode(final Folder folder, final String pass_code, final int position){
		View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_add_playlist, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final AlertDialog dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        
        LinearLayout ll_dialog = (LinearLayout) view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView) view.findViewById(R.id.icon_dialog);
		final TextView tv_title = (TextView) view.findViewById(R.id.title_dialog);
		Button btn_ok = (Button) view.findViewById(R.id.btn_positive);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_negative);
		final EditText et_name = (EditText) view.findViewById(R.id.et_1);
		final EditText et_pass = (EditText) view.findViewById(R.id.et_2);
		final CheckBox chk_show_pass = (CheckBox) view.findViewById(R.id.check_show_pass);
		
		ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(mActivity));
		
		et_pass.setHint(mActivity.getString(R.string.password));
        imv_icon.setImageResource(R.drawable.ic_lock);
        tv_title.setText(mActivity.getResources().getString(R.string.password));
        et_name.setVisibility(View.GONE);

        // Input starts masked, and the checkbox switches the field between plain and masked text.
        TransformationMethod method = new PasswordTransformationMethod();
		et_pass.setTransformationMethod(method);
        chk_show_pass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(chk_show_pass.isChecked()){
					et_pass.setTransformationMethod(null);
				}else{
					TransformationMethod method = new PasswordTransformationMethod();
					et_pass.setTransformationMethod(method);
				}
			}
		});

        btn_ok.setText(mActivity.getResources().getString(R.string.ok));
        btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entry is trimmed and then compared exactly, case-sensitive, with the stored
				// passcode. On a match the edit dialog opens and this prompt closes; otherwise a
				// toast appears and the prompt stays open.
				String playlist_pass = et_pass.getText().toString().trim();
				
				if(playlist_pass.equals(pass_code)){
					showDialogEditPlaylist(position);
					dialog.dismiss();
				}else{
					Toast.makeText(mActivity, mActivity.getString(R.string.incorrect_password), Toast.LENGTH_SHORT).show();
				}
			}
		});

        btn_cancel.setText(mActivity.getString(R.string.cancel));
        btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mActivity.HideSoftKeyboard();
			}
		});
		
		dialog.show();
		
		// Called after show() so the keyboard request follows the dialog's appearance.
		mActivity.ShowSoftKeyboard(et_pass);
	}
	
	/**
	 * Edit dialog prefilled with the folder's current title and passcode.
	 */
	private void showDialogEditPlaylist(final int position){
		final Folder folder = array.get(position);
		
		View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_add_playlist, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final AlertDialog dialog = builder.create();
        dialog.setView(view, 0, 0, 0, 0);
        
        LinearLayout ll_dialog = (LinearLayout) view.findViewById(R.id.ll_dialog);
		ImageView imv_icon = (ImageView) view.findViewById(R.id.icon_dialog);
		final TextView tv_title = (TextView) view.findViewById(R.id.title_dialog);
		Button btn_ok = (Button) view.findViewById(R.id.btn_positive);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_negative);
		final EditText et_name = (EditText) view.findViewById(R.id.et_1);
		final EditText et_pass = (EditText) view.findViewById(R.id.et_2);
		final CheckBox chk_show_pass = (CheckBox) view.findViewById(R.id.check_show_pass);
		
		ll_dialog.setMinimumWidth(Utils.getDefaultDialogWidth(mActivity));
		
        imv_icon.setImageResource(R.drawable.btn_edit_normal);
        tv_title.setText(mActivity.getResources().getString(R.string.edit_playlist));
        et_name.setText(folder.getTitle());

        TransformationMethod method = new PasswordTransformationMethod();
		et_pass.setTransformationMethod(method);
		et_pass.setText(folder.getPasscode());
        chk_show_pass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(chk_show_pass.isChecked()){
					et_pass.setTransformationMethod(null);
				}else{
					TransformationMethod method = new PasswordTransformationMethod();
					et_pass.setTransformationMethod(method);
				}
			}
		});

        btn_ok.setText(mActivity.getResources().getString(R.string.save));
        btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String playlist_name = et_name.getText().toString().trim();
				String playlist_pass = et_pass.getText().toString().trim();
				
				// An empty or whitespace-only name is rejected with a toast. The passcode may be
				// left empty, which makes the folder unlocked.
				if(playlist_name.length() > 0){
					DB db = DB.getInstance();
					folder.setTitle(playlist_name);
					folder.setPasscode(playlist_pass);
					// The folder object in the list is changed in place before the database write,
					// so the redraw shows the new title. refreshView keeps the current mode but
					// drops all marks.
					db.updateFolder(folder);
					
					refreshView(isShowRemove);
					dialog.dismiss();
				}else{
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.please_enter_playlist_name), Toast.LENGTH_SHORT).show();
				}
			}
		});

        btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
		mActivity.ShowSoftKeyboard(et_name);
	}
	
	/**
	 * Row view holder, kept in the row's tag so each view is looked up only once per row.
	 */
	private class ListContent{
		RelativeLayout ll_item_playlist;
		ImageView imv_remove;
		ImageView imv_lock;
		TextView tv_title_folder;
		ImageView imv_edit;
		ImageView imv_drag;
	}
	
	/**
	 * Sets the mode, drops every mark and asks the list to redraw.
	 */
	public void refreshView(boolean showRemove){
		isShowRemove = showRemove;
		list_check.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the folders at marked positions in list order. Marks are stored by position, so each
	 * mark refers to whichever folder currently sits at that position.
	 */
	public List<Folder> getSelectPlaylist(){
		List<Folder> list = new ArrayList<Folder>();
		for(int i=0;i<array.size(); i++){
			if(list_check.containsKey(i)){
				list.add(array.get(i));
			}
		}
		return list;
	}

	@Override
	public void onRemove(int which) {
		// Returns early for negative positions and for those past the list size. This callback
		// does not redraw the list.
		if (which < 0 || which > array.size()) return;
		array.remove(which);
	}

	@Override
	public void onDrop(int from, int to) {
		// Moves a folder. Removing it first shifts later items down by one, and then it is
		// inserted at the target position. For example, [A,B,C] moved from 0 to 2 gives [B,C] and
		// then [B,C,A].
		Folder temp = array.get(from);
		array.remove(from);
		array.add(to, temp);
	}
}
