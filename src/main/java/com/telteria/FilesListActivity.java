/*
 * Lists the video recordings held by VideoLibrary, sorted by a choice kept in the default shared
 * preferences, and shows each row's thumbnail through a background task backed by an LRU cache. A
 * tap opens the recording in ManualProcessingActivity with request code 49; when that returns OK,
 * the list is reloaded and scrolled back to the row. A long press or a menu item starts a modal
 * multi-choice action mode for playing or deleting recordings. In that mode the footer row's
 * position is kept checked, so every checked count the code reads is reduced by one. onCreate
 * reads the sort order and onStop writes it back.
 */
package com.telteria;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FilesListActivity extends ListActivity {

	private RecordingAdapter recordingAdapter;
	private MultiChoiceCallback choiceListener;
	/**
	 * Adapter position of the recording last opened; used after the editor returns to scroll back
	 * to it.
	 */
	private int selectedPosition;
	// position in R.array.sortBy_menu
	private int sortOrder = 1;
	
	/**
	 * Maps the saved index to a sort order: 0 gives bySpeed, 1 gives byDate, and any other value
	 * gives byRecognitionType. It then reloads every record and shows the empty view only when
	 * there are none. Invalidating the options menu makes onPrepareOptionsMenu run again, so the
	 * menu hides or shows with the new count.
	 */
	private void refreshList() {
		
		VideoLibrary.SortOrder order = VideoLibrary.SortOrder.byRecognitionType;
		if (sortOrder == 0)
			order = VideoLibrary.SortOrder.bySpeed;
		else if (sortOrder == 1)
			order = VideoLibrary.SortOrder.byDate;
		
    	recordingAdapter.clear();
    	recordingAdapter.addAll(VideoLibrary.getInstance().getRecordings(order));
    	findViewById(R.id.fvEmptyView).setVisibility((recordingAdapter.isEmpty()) ? View.VISIBLE : View.GONE);

		this.invalidateOptionsMenu();
	}
	
	/**
	 * The whole record goes in the intent extra, and request code 49 is the value onActivityResult
	 * matches to refresh the list.
	 */
	private void openRecording(int recPosition) {
        selectedPosition = recPosition;
        VideoLibrary.VideoRecord recRow = recordingAdapter.getItem(selectedPosition);
			
		Intent videoEditIntent = new Intent(this, ManualProcessingActivity.class);
		videoEditIntent.putExtra("TSTRecognition_data", recRow);
		startActivityForResult(videoEditIntent, 49);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
	    super.onActivityResult(requestCode, resultCode, intent);
	    // The edited record may have changed, so the list is reloaded. The scroll happens only
	    // while the old position still exists; for example, with 5 rows left and selectedPosition
	    // 5, it is skipped.
	    if (requestCode == 49 && resultCode == RESULT_OK) {
	    	refreshList();
	    	if (recordingAdapter.getCount() > selectedPosition) {
	    		getListView().smoothScrollToPosition(selectedPosition);
	    	}
	    }
	    else
	    if(requestCode == 47 && resultCode == RESULT_OK) {
			// For request code 47, the returned intent's data is copied into a fresh editor
			// intent, which has none of its own, and started under code 49. Its result therefore
			// follows the refresh path above.
			Intent videoEditIntent = new Intent(this, ManualProcessingActivity.class);
			videoEditIntent.fillIn(intent, Intent.FILL_IN_DATA);
			startActivityForResult(videoEditIntent, 49);
	    }
	}
	
	/**
	 * Click handler for the select-all panel: it toggles the panel's checkbox and applies the new
	 * state to every record row.
	 */
	public void onClickSelectAll(View v) {
		LinearLayout panelView = (LinearLayout) findViewById(R.id.fvSelectAllPanel);
		CheckBox checkView = (CheckBox) panelView.findViewById(R.id.fvSelectAllCheck);
		checkView.toggle();
		recordingAdapter.checkAll(checkView.isChecked());
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files_list);
        Analytics.logScreen(Analytics.AnalyticsScreen.History);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Without a saved value, the default of 1 (byDate) is kept.
		sortOrder = settings.getInt("PREFKEY_LISTSORTBY", sortOrder);

		// The adapter constructor adds the footer to the list view, so it runs before
		// setListAdapter; older platform versions reject footers added after the adapter is set.
		recordingAdapter = new RecordingAdapter(this);
		setListAdapter(recordingAdapter);
       
	    // Called only after the adapter is attached, because refreshList fills it and reads its
	    // count.
	    refreshList();
	    
	    choiceListener = new MultiChoiceCallback();
		// In modal multi-choice mode, a long press starts the action mode that choiceListener
		// drives.
		getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(choiceListener);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openRecording(position);
			}
       });
    }

	
	/**
	 * Binds VideoRecord rows to recycled views. Each row's checkbox state is read from the list
	 * view's checked positions, not stored in the adapter.
	 */
	private class RecordingAdapter extends ArrayAdapter<VideoLibrary.VideoRecord> {
		
		/**
		 * Attached to each row view as its tag. loadTask is the thumbnail task currently bound to
		 * that row, so a recycled row can keep or cancel it.
		 */
		private class ViewHolder {
			public TextView typeView;
			public TextView nameView;
			public TextView dateView;
			public TextView speedView;
			public ImageView thumbView;
			public CheckBox checkBox;
			public ImageLoadTask loadTask;
		}

		private boolean inSelectionMode = false;
		/**
		 * Holds white until the first row is inflated, then becomes opaque blue (0, 122, 217); it
		 * is passed to showSpeed.
		 */
		private int highlightColor = Color.WHITE;
		private boolean metricUnits = true;
		private View footerView = null;
		
		private final LayoutInflater inflater;
		private LruCache<String, Bitmap> thumbnailCache;

		public RecordingAdapter(Context context) {
			super(context, R.layout.files_list_row_view);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.files_list_footer_view, FilesListActivity.this.getListView(), false);
			FilesListActivity.this.getListView().addFooterView(footerView);
			metricUnits = VideoLibrary.isMetricUnits();
            
	        // The cache limit is a tenth of the maximum heap in kilobytes, and sizeOf also counts
	        // kilobytes so the units agree. For example, a 64 MB heap gives 65536 KB, and the
	        // cache holds at most 6553 KB of bitmaps.
	        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
	        final int cacheSize = maxMemory / 10;
	        thumbnailCache = new LruCache<String, Bitmap>(cacheSize) {
	        	
	            @Override
	            protected int sizeOf(String path, Bitmap bitmap) {
	                return sizeInKb(path, bitmap);
	            }
	            
	            protected int sizeInKb(String path, Bitmap bitmap) {
	                return bitmap.getByteCount() / 1024;
	            }
	        };
		}
		
		/**
		 * If the row's task is already loading this path, it is left running. Otherwise it is
		 * cancelled without interrupting, and isLoadingPath has already cut its link to the view.
		 * A cache hit is shown at once; a miss shows the launcher icon until a new task finishes.
		 */
		private void loadThumbnail(ViewHolder viewHolder, String path) {
			
			if (viewHolder.loadTask != null) {
				if (viewHolder.loadTask.isLoadingPath(path)) {
					return;
				}
				else {
					viewHolder.loadTask.cancel(false);
					viewHolder.loadTask = null;
				}
			}
			
			Bitmap bitmap = thumbnailCache.get(path);
			if (bitmap != null) {
				viewHolder.thumbView.setImageBitmap(bitmap);
				return;
			}
			else {
				viewHolder.thumbView.setImageResource(R.drawable.ic_launcher);
				viewHolder.loadTask = new ImageLoadTask(viewHolder.thumbView, thumbnailCache);
				viewHolder.loadTask.execute(path);
			}
		}
		
		/**
		 * The footer sits right after the records, so its position equals getCount().
		 */
		public void startSelectionMode() {
	    	getListView().startActionMode(choiceListener);
	    	// the footer row is checked as well, so checked counts are reduced by one
	    	getListView().setItemChecked(getCount(), true);
		}
		
		/**
		 * Only a row on screen is updated, found by child index position minus the first visible
		 * position. Rows off screen pick up their state in getView when they are bound.
		 */
		public void setRowChecked(int position, boolean checked) {
			if (inSelectionMode) {
				int start = getListView().getFirstVisiblePosition();
				int end = getListView().getLastVisiblePosition();
				if (position >= start && position <= end) {
					View view = getListView().getChildAt(position - start);
					if (view != null) {
						ViewHolder viewHolder = (ViewHolder)view.getTag();
						if (viewHolder != null) {
							viewHolder.checkBox.setChecked(checked);
						}
					}
				}
			}
		}
		
		public void setSelectionMode(boolean selectionMode) {
			inSelectionMode = selectionMode;
			FilesListActivity.this.getListView().invalidate();
		}
		
		/**
		 * The checked keys include the footer position, which has no record and is skipped. Every
		 * position is unchecked before any record is removed, because the positions stop matching
		 * rows once the list changes.
		 */
		public void deleteChecked() {
			SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
			List<Integer> idsList = new ArrayList<Integer>();
			List<VideoLibrary.VideoRecord> recordsList = new ArrayList<VideoLibrary.VideoRecord>();
			for(int i = 0; i < checkedPositions.size(); i++) {
				int id = checkedPositions.keyAt(i);
				idsList.add(id);
				
				if (id != getCount()) {
					recordsList.add(getItem(id));
				}
			}
			
			for(int i = 0; i < idsList.size(); i++) {
				getListView().setItemChecked(idsList.get(i), false);
			}
			
			for(int i = 0; i < recordsList.size(); i++) {
				VideoLibrary.getInstance().removeRecord(recordsList.get(i));
			}
			
			refreshList();
		}
		
		/**
		 * Covers record positions 0 to getCount()-1 only, so the footer stays checked.
		 */
		public void checkAll(boolean check) {
			for(int i = 0; i < getCount(); i++) {
				getListView().setItemChecked(i, check);
			}
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.files_list_row_view, parent, false);

                viewHolder = new ViewHolder();
				viewHolder.typeView = (TextView)convertView.findViewById(R.id.fvType);
				viewHolder.nameView = (TextView)convertView.findViewById(R.id.fvFileName);
				viewHolder.dateView = (TextView)convertView.findViewById(R.id.fvDate);
				viewHolder.speedView = (TextView)convertView.findViewById(R.id.fvSpeed);
				viewHolder.thumbView = (ImageView)convertView.findViewById(R.id.fvImage);
				viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.fvCheck);
				viewHolder.loadTask = null;
				
				if (highlightColor == Color.WHITE) {
					highlightColor = Color.argb(255, 0, 122, 217);
				}
				
				convertView.setTag(viewHolder);
			}
			
			
			VideoLibrary.VideoRecord row = getItem(position);
			viewHolder = (ViewHolder)convertView.getTag();
			
			viewHolder.nameView.setText(row.getFileName());
			viewHolder.dateView.setText(row.getDateLabel());	
			viewHolder.typeView.setText(row.getRecognitionLabel());
			
			row.showSpeed(highlightColor, viewHolder.speedView, metricUnits);	
			
			viewHolder.checkBox.setVisibility(inSelectionMode ? View.VISIBLE : View.GONE);
			if (inSelectionMode) {
				// SparseBooleanArray.get returns false for a missing key, so an unchecked row
				// shows an empty box.
				viewHolder.checkBox.setChecked(getListView().getCheckedItemPositions().get(position));
			}
			
			// The thumbnail path joins the movies directory and the file name with no separator
			// added.
			String videoPath = VideoLibrary.getInstance().getMoviesDir() + row.getFileName();
			loadThumbnail(viewHolder, videoPath);
			
			return convertView;
		}
		
	    /**
	     * Holds its view and cache only through weak references, so a pending task keeps neither
	     * alive.
	     */
	    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
	    	
	    	private WeakReference<ImageView> imageRef;
	    	private WeakReference<LruCache<String, Bitmap>> cacheRef;
	    	
	    	private String currentPath = "";
	    	/**
	    	 * currentPath is written on the worker thread in doInBackground and read on the UI
	    	 * thread in isLoadingPath, so both go through this lock.
	    	 */
	    	private Object lock = new Object();
	    	
	        public ImageLoadTask(ImageView view, LruCache<String, Bitmap> cache) {
	            // Use a WeakReference to ensure the ImageView can be garbage collected
	            imageRef = new WeakReference<ImageView>(view);
	            cacheRef = new WeakReference<LruCache<String, Bitmap>>(cache);
	        }

	        // Decode image in background.
	        @Override
	        protected Bitmap doInBackground(String... params) {
	        	
	        	synchronized(lock) {
	        		currentPath = params[0];
	        	}
	        	
	            Bitmap bmp = null;
	            
	        	// Cancellation is checked both before the cache lookup and before decoding, so a
	        	// task cancelled after its row was recycled skips the costly decode.
	        	if (!isCancelled()) {
	        	
					LruCache<String, Bitmap> cache = null;
					if (cacheRef != null) {
						cache = cacheRef.get();
					}
					
					if (cache != null) {
						bmp = cache.get(currentPath);
						if (bmp != null) {
							return bmp;
						}
					}
					
					if (!isCancelled()) {
			            try {
							bmp = AppHelper.loadThumbnail(currentPath, AppHelper.ThumbSize.list);
						} catch (Exception e) {
							// no thumbnail for this file
							bmp = null;
						}
						// Only successful decodes are cached, so a file that fails is tried again
						// the next time its row is bound.
						if (cache != null && bmp != null) {
							cache.put(currentPath, bmp);
						}
					}
	            }

	            return bmp;
	        }

	        // Once complete, see if ImageView is still around and set bitmap.
	        @Override
	        protected void onPostExecute(Bitmap bitmap) {
	        	
	            // imageRef may have been nulled by isLoadingPath, or the view may have been
	            // collected; in either case the bitmap stays only in the cache.
	            if (bitmap != null) {
	            	
	    			ImageView imageView = null;
	    			if (imageRef != null) {
	    				imageView = imageRef.get();
	    			}
	    			
	    			if (imageView != null)  {
	    				imageView.setImageBitmap(bitmap);
	    			}
	            }
	        }
	        
	        public boolean isLoadingPath(String path) {
	        	
	        	synchronized(lock) {
		        	if (currentPath.equals(path)) {
		        		return true;
		        	}
		        	else {
		        		// When a recycled row asks for another path, an unfinished task loses its
		        		// view reference. Its bitmap still reaches the cache, but cannot overwrite
		        		// the row's new image.
		        		if (getStatus() != AsyncTask.Status.FINISHED) {
		        			imageRef = null;
		        		}
		        		return false;
		        	}
	        	}
	        }
	    }
	}
	
	private class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener {

		/**
		 * Set when the action mode is created and cleared by the first checked-state change, which
		 * also checks the footer. This works the same whether the mode began from a long press or
		 * from the menu.
		 */
		boolean inChoiceMode = false;
 
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Subtracts the footer. Keys are sorted ascending and the footer has the highest
			// position, so keyAt(0) below is the single checked record.
			int checkedCount = getListView().getCheckedItemCount() - 1;
			
		    switch (item.getItemId()) {
		    case R.id.flMcMenuPlayItem:
		    	if (checkedCount == 1) {
		        	int firstPosition = getListView().getCheckedItemPositions().keyAt(0);
		    		openRecording(firstPosition);
		    	}
		        return true;
		    case R.id.flMcMenuDeleteItem:
		    	if (checkedCount > 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(FilesListActivity.this);
					// The plural message uses the count of records, not including the footer;
					// deletion runs only on the positive button.
					dialog.setMessage(getResources().getQuantityString(R.plurals.deleteDlgMsg, checkedCount, checkedCount));
					dialog.setTitle(getResources().getString(R.string.deleteDlgTitle));
					dialog.setPositiveButton(
							getResources().getString(R.string.dlgOK), 
							new AlertDialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							recordingAdapter.deleteChecked();
						}
					});
					dialog.setNegativeButton(
							getResources().getString(R.string.dlgCancel), 
							new AlertDialog.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					dialog.show();
		    	}
		        return true;
		    default:
		        return false;
		    }
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			mode.getMenuInflater().inflate(R.menu.files_list_multichoice, menu);
			
			// Each new action mode shows the select-all panel with its box cleared.
			LinearLayout panelView = (LinearLayout) findViewById(R.id.fvSelectAllPanel);
			panelView.setVisibility(View.VISIBLE);
			
			CheckBox checkView = (CheckBox) panelView.findViewById(R.id.fvSelectAllCheck);
			checkView.setChecked(false);
			
			inChoiceMode = true;
			recordingAdapter.setSelectionMode(inChoiceMode);
			
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
			// Clearing the array directly removes the footer entry too, so the next mode starts
			// with no stale positions.
			getListView().getCheckedItemPositions().clear();
			
			findViewById(R.id.fvSelectAllPanel).setVisibility(View.GONE);
			
			inChoiceMode = false;
			recordingAdapter.setSelectionMode(inChoiceMode);
		}
		
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int adapterPos,
				long id, boolean checked) {

			if (inChoiceMode) {
				inChoiceMode = false;
				// Keeps the footer checked on a long-press start. After startSelectionMode the
				// footer is already checked, so this repeat changes nothing.
				getListView().setItemChecked(recordingAdapter.getCount(), true);
			}
			
			SparseBooleanArray checkedItems =  getListView().getCheckedItemPositions();
			if (!checked) {
				// Unchecked entries are removed so that size and keyAt, used in deleteChecked and
				// the Play action, see only checked positions.
				checkedItems.delete(adapterPos);
			}
				
			recordingAdapter.setRowChecked(adapterPos, checked);
			
			// Makes onPrepareActionMode recompute the title and menu items for the new count.
			mode.invalidate();
		}
 
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// For example, 3 checked entries including the footer give a title of 2: Play is
			// hidden, Delete is shown, and select-all is ticked only if 2 equals the record count.
			int checkedCount = getListView().getCheckedItemCount() - 1;
			mode.setTitle(checkedCount + " " + getResources().getText(R.string.fvSelectedCount));
			menu.findItem(R.id.flMcMenuPlayItem).setVisible(checkedCount == 1);
			menu.findItem(R.id.flMcMenuDeleteItem).setVisible(checkedCount > 0);
			
			LinearLayout panelView = (LinearLayout) findViewById(R.id.fvSelectAllPanel);
			boolean checkedAll = (checkedCount == recordingAdapter.getCount());
			((CheckBox)panelView.findViewById(R.id.fvSelectAllCheck)).setChecked(checkedAll);
			
			return true;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Returning false with no recordings keeps the options menu from showing at all.
		if (recordingAdapter.getCount() == 0) {
			return false;
		}
		else {
			MenuItem item = menu.findItem(R.id.flMenuSortBy);
			if (item != null) {
				item.setVisible(true);
			}
			return super.onPrepareOptionsMenu(menu);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.files_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Select and Delete both just enter selection mode; deleting happens from the action
        // mode's menu.
        if (id == R.id.flMenuSelect) {
        	recordingAdapter.startSelectionMode();
            return true;
        }
        else if (id == R.id.flMenuDelete) {
        	recordingAdapter.startSelectionMode();
            return true;
        }
        else if (id == R.id.flMenuSortBy) {
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	alert.setTitle(getResources().getString(R.string.menuSortBy));
            // The dialog preselects the current order; a pick stores it, reloads the list and
            // closes the dialog.
            alert.setSingleChoiceItems(R.array.sortBy_menu, sortOrder, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		sortOrder = which;
            		refreshList();
            		dialog.dismiss();
            	}
            });
            alert.show();
        }
		
        return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {

		// The sort order is saved with commit, which writes synchronously before the activity
		// stops.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("PREFKEY_LISTSORTBY", sortOrder);
		editor.commit();
		
		super.onStop();
	}
}
