/*
 * Shows a two-column grid with one tile for each device folder that holds images or videos, using
 * the folder's most recently added file as its thumbnail. onResume checks storage permissions. If
 * any are missing, it shows a permission view whose accept button requests them, and
 * onRequestPermissionsResult starts the loader once all are granted. onCreateLoader queries the
 * media store, and onLoadFinished groups the rows by parent folder into directories and
 * directoryFirstFile, which the adapter reads by position. Tapping a tile opens
 * MediaGalleryActivity for that folder with request code 10, and a RESULT_OK reply closes this
 * screen as well.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.babilonm.app.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import app.autostart.GrantPermissionClickListener;
import permissions.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class MediaDirectoryActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	
	public RecyclerView recyclerView;
	public StaggeredGridLayoutManager layoutManager;
	public DirectoryAdapter adapter;

	public TextView noImageText;
	
	public RelativeLayout contentView;
	public RelativeLayout permissionView;
	

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// Queries the shared files table on external storage rather than one media table, so
		// images and videos arrive in a single cursor.
		Uri uri = MediaStore.Files.getContentUri("external");
		
		String[] projection = new String[]
				{
				    MediaStore.Files.FileColumns._ID,
				    MediaStore.Files.FileColumns.DATA,
				    MediaStore.Files.FileColumns.PARENT,
				    MediaStore.Files.FileColumns.DATE_ADDED,
				    MediaStore.Files.FileColumns.MEDIA_TYPE,
				    MediaStore.Files.FileColumns.MIME_TYPE,
				    MediaStore.Files.FileColumns.TITLE,
				    MediaStore.Files.FileColumns.SIZE
				};

		// Keeps only image or video rows with a non-zero size; the type constants are ints
		// concatenated directly into the SQL, so no selectionArgs are needed.
		String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
		                           + " OR "
		                           + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
		                           +") AND ("
		                            + MediaStore.Files.FileColumns.SIZE + " > 0 )"
		                           ;
		
		String selectionArgs[] = null;

		// Sorting by DATE_ADDED descending means the first row met for a folder in onLoadFinished
		// is its most recently added file, and that file becomes the folder's thumbnail.
		return new CursorLoader(this, uri, projection, selection, selectionArgs, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) 
	{
		Timber.d("Cursor size for gallery " + cursor.getCount());
		
		// This only switches the grid on; with zero rows nothing here hides it, so the layout's
		// initial visibility decides what an empty result shows.
		if (cursor.getCount() > 0)
		{
			Timber.d("Set recycle view as visible");
			recyclerView.setVisibility(View.VISIBLE);
			noImageText.setVisibility(View.GONE);
		}

		// Both collections are rebuilt on every load so that a reload does not list a folder
		// twice.
		directories.clear();
		directoryFirstFile.clear();

		if (cursor.getCount() > 0)
		{
			// position before the first row so that moveToNext() visits every row
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) 
			{
				String imageFileName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
				// The folder key is the DATA path up to its last slash, e.g.
				// "/storage/x/DCIM/Camera/a.jpg" gives "/storage/x/DCIM/Camera".
				String path = imageFileName.substring(0, imageFileName.lastIndexOf('/'));
				// Only the first row seen for each folder is stored, so directories lists each
				// folder once, ordered by its newest file, and directoryFirstFile maps the folder
				// to that file.
				if(!directoryFirstFile.containsKey(path))
				{
					directoryFirstFile.put(path, imageFileName);
					directories.add(path);
				}
				Timber.d(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT)) + " " + path + " " + cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)) + " ");
			}
		}

		// The adapter holds the cursor, but tiles bind from directories; selected gets one flag
		// per row, which covers every folder index because each folder comes from at least one
		// row.
		adapter.cursor = cursor;
		adapter.selected = new boolean[cursor.getCount()];

		adapter.notifyDataSetChanged();
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Timber.d("Request code: " + requestCode + " Result code: " + resultCode);
		// 10 is the request code used to open MediaGalleryActivity; a successful result there also
		// finishes this screen.
		if(requestCode == 10 && resultCode == RESULT_OK)
		{
			finish();
		}
	};

	public String username;
	public String imageUri;
			
	public ArrayList<String> directories = new ArrayList<String>();
	public HashMap<String, String> directoryFirstFile = new HashMap<String, String>();
			
			
	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_gallery);
		
		Intent intent = getIntent();
		// The starting intent must carry extras; "username" and "imageuri" are passed on unchanged
		// to MediaGalleryActivity.
		username = intent.getExtras().getString("username");
		imageUri = intent.getExtras().getString("imageuri");
		recyclerView = findViewById(R.id.gallery_recycler_view);
		layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

		recyclerView.setLayoutManager(layoutManager);
		int deviceWidth = DimensionUtil.getScreenWidth(MediaDirectoryActivity.this);
		DimensionUtil.getScreenHeight(MediaDirectoryActivity.this);

		// Tiles are squares half the screen wide, e.g. a 1080-pixel-wide screen gives 540 x 540
		// tiles.
		int itemWidth = deviceWidth / 2;
		int itemHeight = itemWidth;
		adapter = new DirectoryAdapter(itemWidth, itemHeight);
		
		contentView = findViewById(R.id.main_content);
    	permissionView = findViewById(R.id.ask_permission_view);

		
		Button b = findViewById(R.id.accept_button);
		b.setOnClickListener(new View.OnClickListener() 
	    {
	      @Override
	      public void onClick(View view) 
	      {
	    	  	// A non-empty result from getStorageStartupPermissions is treated as permissions
	    	  	// still missing, and those are requested with code 2, which
	    	  	// onRequestPermissionsResult matches.
	    	  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtils.getStorageStartupPermissions(MediaDirectoryActivity.this).length > 0) {
		            Timber.i("Required permissions not granted. Requesting permissions.");
		            MediaDirectoryActivity.this.requestPermissions(PermissionUtils.getStorageStartupPermissions(MediaDirectoryActivity.this), 2);
		          }
	      }
		});
		
		recyclerView.setAdapter(adapter);
		noImageText = findViewById(R.id.textViewNoImage);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(requestCode == 2)
		{
			Timber.i("Received response for required permissions makeRequest.");
			// Once every permission is granted, the grid is shown and the loader is started;
			// initLoader reuses an existing loader with id 0 instead of creating a second one.
			if (PermissionUtils.isAllGranted(grantResults)) 
			{

				Timber.i("All required permissions have been granted, starting DialerService.");
				contentView.setVisibility(View.VISIBLE);
		    	permissionView.setVisibility(View.GONE);
		    	
		    	LoaderManager lm = getSupportLoaderManager();
				lm.initLoader(0, null, MediaDirectoryActivity.this);
				
			} 
			else 
			{
				
				Timber.i("Permissions were NOT granted. Showing exit dialog");
				contentView.setVisibility(View.GONE);
		    	permissionView.setVisibility(View.VISIBLE);	
		    	
				// On refusal the permission view stays visible, and a non-cancelable dialog offers
				// the app settings screen through GrantPermissionClickListener.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(MediaDirectoryActivity.this);
						builder.setMessage("You did not grant required permissions. You can grant them from application settings.");
						builder.setNegativeButton("Cancel", null);
						builder.setPositiveButton("App settings", new GrantPermissionClickListener(this));
						builder.setCancelable(false);
						builder.create().show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public final void onResume() 
	{
		super.onResume();
		// The toolbar is rebuilt on each resume, with username as its subtitle.
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if ( getSupportActionBar() != null )
		{	
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_s);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			ImageView imageViewPhoneContactImage = findViewById(R.id.ivPhoneContactImage);
			TextView textViewContactTitle = findViewById(R.id.toolbar_title);

			TextView textViewContactSubTitle = findViewById(R.id.toolbar_sub);
			textViewContactSubTitle.setText(username);
		}
		
		// This repeats the permission check on every resume, so returning from settings with
		// permissions granted starts the loader without another request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtils.getStorageStartupPermissions(this).length > 0) {
	    	contentView.setVisibility(View.GONE);
	    	permissionView.setVisibility(View.VISIBLE);	
	    } 
		else {
	    	contentView.setVisibility(View.VISIBLE);
	    	permissionView.setVisibility(View.GONE);	    	
	    	LoaderManager lm = getSupportLoaderManager();
			lm.initLoader(0, null, MediaDirectoryActivity.this);
	    }
	}
	
	@Override
	public final void onLoaderReset(Loader<Cursor> loader) 
	{
		// Drops the adapter's reference to the cursor, which the loader is about to release.
		adapter.cursor = null;
		adapter.notifyDataSetChanged();
	}

	public final class DirectoryAdapter extends RecyclerView.Adapter 
	{
		
		public Cursor cursor;
		/**
		 * Holds a single flag until onLoadFinished replaces it with one flag per cursor row.
		 */
		public boolean[] selected = new boolean[1];
		public int itemWidth;
		public int itemHeight;

		public DirectoryAdapter(int itemWidth, int itemHeight) 
		{
			this.itemWidth = itemWidth;
			this.itemHeight = itemHeight;
		}
		
		@Override
		public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) 
		{
			DirectoryViewHolder vh = (DirectoryViewHolder) holder;
			// The cursor is moved to this position, but the tile's content comes from directories
			// and directoryFirstFile, not from the cursor row.
			cursor.moveToPosition(position);
			try {
				vh.videoOverlay.setVisibility(View.GONE);
				RequestManager imageLoader = Glide.with(MediaDirectoryActivity.this);
				// Glide loads the folder's newest file by path; centerCrop fills the square tile,
				// and the error drawable appears if the file cannot be decoded.
				RequestBuilder<?> request = imageLoader.load(directoryFirstFile.get(directories.get(position)));
				request.dontAnimate();
				request.centerCrop();
				request.error(R.drawable.invalid_image_file);
				request.into(vh.image);
				// The label is the last path segment, e.g. "/storage/x/DCIM/Camera" shows
				// "Camera".
				vh.info.setText((directories.get(position)).substring(directories.get(position).lastIndexOf('/') + 1));
				vh.info.setVisibility(View.VISIBLE);
				// The send button, background and video overlay stay hidden, leaving only the
				// thumbnail and the folder name.
				vh.sendButton.setVisibility(View.GONE);
				vh.itemBackground.setVisibility(View.GONE);
			} catch (Exception e) {
				Timber.e("Exception with glide " + e.getMessage());
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, final int viewType) 
		{
			View v;
			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.image_gallery_item, viewGroup, false);
			DirectoryViewHolder vh = new DirectoryViewHolder(v);
			return vh;
		}

		@Override
		public final int getItemCount() 
		{
			// Counts folders, not cursor rows.
			return directories.size();
		}
		
		public final class DirectoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
		{
			public ImageView image;
			public ImageView	videoOverlay;
			public ImageView sendButton;
			public View itemBackground;
			public TextView info;

			public DirectoryViewHolder(View itemView) 
			{
				super(itemView);
				image = itemView.findViewById(com.babilonm.app.R.id.imageViewItem);
				sendButton = itemView.findViewById(com.babilonm.app.R.id.imageButtonImageSend);
				itemBackground = itemView.findViewById(com.babilonm.app.R.id.imageItemBackground);
				videoOverlay = itemView.findViewById(com.babilonm.app.R.id.video_icon_overlay);
				info = itemView.findViewById(com.babilonm.app.R.id.tv_info);

				// The background and the image are both forced to the square tile size computed in
				// onCreate.
				ViewGroup.LayoutParams backgroundLayoutParams = itemBackground.getLayoutParams();
				backgroundLayoutParams.height = itemHeight;
				backgroundLayoutParams.width = itemWidth;
				itemBackground.setLayoutParams(backgroundLayoutParams);
			
				sendButton.setOnClickListener(this);
			
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
				image.setLayoutParams(layoutParams);
			
				image.setOnClickListener(this);
				
			}

			@Override
			public void onClick(View v)
			{
				if(v.getId() == com.babilonm.app.R.id.imageViewItem)
				{
					// The adapter position indexes the folder list, both for this flag and for the
					// folder path sent to the gallery.
					selected[getAdapterPosition()] = !selected[getAdapterPosition()];
					
					
					Intent intent = new Intent(MediaDirectoryActivity.this, MediaGalleryActivity.class);
					Timber.d("Selected item position " + directories.size() +  " " + getAdapterPosition());
					intent.putExtra("directory", directories.get(getAdapterPosition()));
					intent.putExtra("username", username);
					intent.putExtra("imageuri", imageUri);
					
					DirectoryAdapter.this.notifyDataSetChanged();
					// Request code 10 links the gallery's result to onActivityResult, which
					// finishes this screen on RESULT_OK.
					startActivityForResult(intent, 10);
					Timber.d("Item clicked");
				}
			}
		}

		
	}

}
