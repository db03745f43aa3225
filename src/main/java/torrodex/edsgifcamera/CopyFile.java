/*
 * Shows a tree of folders on external storage in which the user picks a destination folder;
 * pressing a folder's copy-here button returns that folder's path to the calling activity as the
 * data of a result intent and closes the screen. onCreate and the menu items call FileBrowser with
 * an empty ScrollView, which builds one vertical LinearLayout holding a row for the start folder.
 * Clicking a folder row calls FileBrowser again with the row's position, and it either collapses
 * the folder through RemoveChildren or inserts rows for its subfolders and files beneath it. Every
 * row carries its File as the view tag, which is how the listeners and RemoveChildren find paths.
 * File rows get previews from background decode tasks that are kept in lists and cancelled before
 * the activity returns or is destroyed.
 */
package torrodex.edsgifcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.LruCache;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CopyFile extends Activity
{
protected ScrollView scrollview;
protected Display display;
private Context context;
private Point display_size;
/**
 * LRU cache of decoded preview bitmaps, shared with the image and text decoders and measured in
 * kilobytes. For example, a 256 MB maximum heap gives 262144 KB / 4 = 65536 KB.
 */
protected LruCache<String, Bitmap> MemoryCache;
protected WindowManager windowmanager;
/**
 * Start folder for the first listing, read once when the activity object is constructed.
 */
protected String path= Environment.getExternalStorageDirectory().getPath();
protected int textcolor=0xff000000;
/**
 * The alpha byte of this ARGB value is zero, so buttons using it get a transparent background.
 */
protected int backgroundcolor=0xffffff;
protected int progress_dialog_width,progress_dialog_height;
protected float scalable_text_size;
/**
 * Despite the name, this holds the shorter screen side; the progress dialog sizes are a quarter of
 * it, e.g. 270 px on a 1080 x 1920 screen.
 */
protected int maximum_display_size;
/**
 * Horizontal indent in pixels per '/' in a path. FileBrowser lowers it to 20 or 14 on narrow
 * screens, and it stays lowered for later calls.
 */
protected int step_padding=30;
/**
 * Preview width caps taken from FileManager. FileBrowser shrinks them to the shorter screen side
 * when that is smaller, and they never grow back.
 */
private int maximum_video_preview_image_width=FileManager.MAXIMUM_VIDEO_PREVIEW_IMAGE_WIDTH, maximum_preview_image_width=FileManager.MAXIMUM_PREVIEW_IMAGE_WIDTH;
/**
 * Every decode task started for a preview is kept here so SendFile and onDestroy can cancel them all.
 */
private List<DecodeVideoInBackground> list_of_decode_video_in_backgrond_tasks=new ArrayList<DecodeVideoInBackground>();
/**
 * Same role as the video list, for gif, image and text previews. None of the four lists is cleared
 * in this class, so each cancel pass reaches every task started since onCreate.
 */
private List<DecodeGifInBackground> list_of_decode_gif_in_backgrond_tasks=new ArrayList<DecodeGifInBackground>();
private List<DecodeImageInBackground> list_of_decode_image_in_backgrond_tasks=new ArrayList<DecodeImageInBackground>();
private List<DecodeTextFileInBackground> list_of_decode_text_in_backgrond_tasks=new ArrayList<DecodeTextFileInBackground>();

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	// The base context is used to create every view and is handed to the decoders.
	context=getBaseContext();
	scrollview=new ScrollView(this);
	getActionBar().setDisplayHomeAsUpEnabled(true);
	windowmanager=(WindowManager)context.getSystemService(WINDOW_SERVICE);
	display=windowmanager.getDefaultDisplay();

    // Get memory class of this device, exceeding this amount will throw an
    // OutOfMemory exception.
    final int memClass =(int)(Runtime.getRuntime().maxMemory()/1024);

    // Use 1/4th of the available memory for this memory cache.
    final int cacheSize = memClass/4;

    MemoryCache=new LruCache<String, Bitmap>(cacheSize)
    {
	 @Override
	 protected int sizeOf(String key,Bitmap bitmap)
	 {
	        // The cache size will be measured in kilobytes rather than
	        // number of items.
	        return bitmap.getByteCount()/1024;
	    }
	};
	setContentView(scrollview);


	// The window is fullscreen and landscape. Later sizing uses only the shorter of the two
	// measured sides, so it does not matter which side is the width.
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	display=windowmanager.getDefaultDisplay();
	display_size=new Point();
	display.getSize(display_size);
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	maximum_display_size=display_size.x<display_size.y ? display_size.x: display_size.y;
	progress_dialog_width=maximum_display_size/4;
	progress_dialog_height=maximum_display_size/4;
	scalable_text_size=10f;

		// Any exception while building the first listing is swallowed, leaving the scroll view
		// empty or partly filled.
		try
		{
			FileBrowser(path,scrollview,0);
		}
		catch(Exception e){}
}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the action bar items whose ids onOptionsItemSelected switches on.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.action_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Menu items selections
		switch (item.getItemId())
		{
			// Each storage item clears the tree and browses a new root at index 0. FileBrowser
			// then finds the scroll view empty and builds a fresh main layout with a root row.
			case R.id.downloads:
				scrollview.removeAllViews();
				try{FileBrowser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(),scrollview,0);}catch(Exception e){}
				break;
			case R.id.pictures:
				scrollview.removeAllViews();
				try{FileBrowser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(),scrollview,0);}catch(Exception e){}
				break;
			case R.id.movies:
				scrollview.removeAllViews();
				try{FileBrowser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath(), scrollview,0);}catch(Exception e){}
				break;
			case R.id.music:
				scrollview.removeAllViews();
				try{FileBrowser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), scrollview,0);}catch(Exception e){}
				break;
			case R.id.dcim:
				scrollview.removeAllViews();
				try{FileBrowser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), scrollview,0);}catch(Exception e){}
				break;
			case R.id.storage:
				scrollview.removeAllViews();
				try{FileBrowser(Environment.getExternalStorageDirectory().getPath(), scrollview,0);}catch(Exception e){}
				break;
			// Any other item, including the home-as-up button enabled in onCreate, closes the
			// screen without setting a result, so the caller receives RESULT_CANCELED.
			default:
				finish();
			}
			return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy()
	{
		// The preview decoders stop with the activity, however it is left.
		StopBackgroundThreads();
		super.onDestroy();
	}

/**
 * Expands or collapses filepath inside the single LinearLayout of parent, inserting new rows from
 * index onward. Callers pass 0 for a fresh root, or a folder row's position plus one when
 * expanding. Name length and indent depend on the display width, which is read again on each call.
 */
protected void FileBrowser(String filepath,final ViewGroup parent,int index)
{
Point size=new Point();
int text_length;
display.getSize(size);

	// The longest folder name shown before truncation depends on width: 1080 px gives 70
	// characters, 700 gives 50, 480 gives 30 with a 20 px step, 320 gives 18 with a 14 px step,
	// and 1200 or more gives 100.
	if(size.x>=900&&size.x<1200)
	text_length=70;

	else if(size.x>=600&&size.x<900)
	text_length=50;

	else if(size.x>=399&&size.x<600)
	{
	step_padding=20;
	text_length=30;
	}

	else if(size.x<399)
	{
	text_length=18;
	step_padding=14;
	}

	else
	text_length=100;
	
int smaller_side=size.x<size.y ? size.x: size.y;

if(smaller_side<maximum_video_preview_image_width)
maximum_video_preview_image_width=smaller_side;

if(smaller_side<maximum_preview_image_width)
maximum_preview_image_width=smaller_side;

// A -1 index, which is what indexOfChild returns for a missing view, is treated as the top.
if(index==-1)
index=0;

// The scroll view holds at most one child, the main layout. It is reused when present, so
// expansions add rows to the existing tree.
LinearLayout mainlayout=(parent.getChildCount()>=1) ? (LinearLayout)parent.getChildAt(0)
:new LinearLayout(context);

// Only a fresh listing gets a row for filepath itself, drawn unfolded, and index is advanced so
// the folder's contents go below it.
if(parent.getChildCount()<1)
{
parent.addView(mainlayout);
mainlayout.setOrientation(LinearLayout.VERTICAL);
mainlayout.setPadding(9,9,9,9);
mainlayout.setBackgroundColor(0xffffff);
mainlayout.setGravity(Gravity.START);

File f=new File(filepath);
String path_without_slashes=f.getAbsolutePath().replace("/","");
// Depth is the number of '/' in the absolute path, for example 3 for "/storage/emulated/0". With
// step_padding 30 that is a 90 px indent, capped at screen width minus the 64 px icon.
int depth=f.getAbsolutePath().length()-path_without_slashes.length();
final int indent=step_padding*depth;
int actual_size=indent>size.x-FileManager.layout_universal_button.width ? size.x-FileManager.layout_universal_button.width: indent;
LinearLayout linearlayout_folder=new LinearLayout(context);
linearlayout_folder.setBackgroundColor(0x00000000);
linearlayout_folder.setOrientation(LinearLayout.HORIZONTAL);
linearlayout_folder.setGravity(Gravity.START);

Button folder_button=new Button(context);
Button folder_button_name=new Button(context);
Button create_file_here_button=new Button(context);

final File folder=new File(f.getAbsolutePath());
folder_button.setTextColor(textcolor);
folder_button.setTextSize(scalable_text_size);
folder_button.setBackgroundColor(backgroundcolor);
folder_button.setBackgroundResource(R.drawable.folder_unfolded);
folder_button.setLayoutParams(FileManager.layout_universal_button);
folder_button.setPadding(0,0,0,0);
folder_button.setGravity(Gravity.START);
folder_button_name.setTag(folder);		
folder_button_name.setTextColor(textcolor);
folder_button_name.setTextSize(scalable_text_size);
folder_button_name.setBackgroundColor(backgroundcolor);
folder_button_name.setPadding(0,0,0,0);
folder_button_name.setGravity(Gravity.START);
// Names shorter than text_length are shown whole; longer ones are cut to text_length characters
// plus "...". For example, a 40-character name with text_length 30 shows 30 characters and the
// ellipsis.
folder_button_name.setText(text_length>f.getName().length() ? f.getName().substring(0,f.getName().length()):
f.getName().substring(0,text_length)+"...");
// The name button gets a quarter of the screen width only when the indent, the icon width and 9 px
// of margin still leave room on the screen.
if(size.x>actual_size+FileManager.layout_universal_button.width+9)
folder_button_name.setWidth(size.x/4);

create_file_here_button.setBackgroundResource(R.drawable.copy_here);
create_file_here_button.setLayoutParams(FileManager.layout_universal_button);
create_file_here_button.setGravity(Gravity.START);
create_file_here_button.setPadding(0,0,0,0);

	// Both click listeners and RemoveChildren read the File tag on this row.
	linearlayout_folder.setTag(folder);
	linearlayout_folder.setPadding(actual_size,0,0,0);
	linearlayout_folder.addView(folder_button);
	linearlayout_folder.addView(folder_button_name);
	linearlayout_folder.addView(create_file_here_button);
	folder_button.setOnClickListener(on_click_listener_folder);
	folder_button_name.setOnClickListener(on_click_listener_folder);
	create_file_here_button.setOnClickListener(on_click_listener_create_file);
	mainlayout.addView(linearlayout_folder,index);
	index++;
}

// With storage unmounted, a message row replaces the listing. It is tagged with a File inside
// filepath, so the File cast in RemoveChildren succeeds and its prefix test matches the row.
if((Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)))
{    
String path_without_slashes=filepath.replace("/","");
int indent=(filepath.length()-path_without_slashes.length())*step_padding;
LinearLayout linearlayout_folder=new LinearLayout(context);
linearlayout_folder.setBackgroundColor(0x00000000);
linearlayout_folder.setOrientation(LinearLayout.VERTICAL);
linearlayout_folder.setGravity(Gravity.START);
File placeholder=new File(filepath,"hua78f56s");
Button folder_button=new Button(context);
folder_button.setText("(No external storage found on this device)");
folder_button.setTextColor(textcolor);
folder_button.setTextSize(scalable_text_size);
folder_button.setBackgroundColor(backgroundcolor);
folder_button.setPadding(0,0,0,0);
folder_button.setGravity(Gravity.START);
linearlayout_folder.setTag(placeholder);
// The message is indented one step deeper than the slash count of filepath.
linearlayout_folder.setPadding(indent+step_padding,0,0,0);
linearlayout_folder.addView(folder_button);
mainlayout.addView(linearlayout_folder,index);
}

else if(!RemoveChildren(filepath,mainlayout))
{
int counter=0;
File f=new File(filepath);

			// listFiles returns null for a path that is not a readable directory. In that case no
			// rows are added and the empty-folder marker below is shown.
			File[] filelist=f.listFiles();

			if(filelist!=null)
			{
			// The first pass adds subfolders. Every row is inserted at the same index, so each one
			// lands above the row added before it. Rows therefore appear in reverse array order,
			// and the files added in the second pass end up above all subfolders.
			for(File tempfile : filelist)
			{
				if(tempfile!=null && !tempfile.isFile() && tempfile.exists())
				{
				counter++;
				String entry_path=tempfile.getAbsolutePath();
				String path_without_slashes=entry_path.replace("/","");
				// The indent uses the child's own depth, one step more than its parent's. For
				// example, 4 slashes times 30 gives 120 px, capped like the root row.
				int depth=entry_path.length()-path_without_slashes.length();
				int folder_padding=step_padding*depth;
				int actual_size=folder_padding>size.x-FileManager.layout_universal_button.width ? size.x-FileManager.layout_universal_button.width: folder_padding;
				LinearLayout linearlayout_folder=new LinearLayout(context);
				linearlayout_folder.setBackgroundColor(0x00000000);
				linearlayout_folder.setOrientation(LinearLayout.HORIZONTAL);
				linearlayout_folder.setGravity(Gravity.START);

				Button folder_button=new Button(context);
				Button folder_button_name=new Button(context);
				Button create_file_here_button=new Button(context);

				final File folder=new File(tempfile.getAbsolutePath());
				folder_button.setTextColor(textcolor);
				folder_button.setTextSize(scalable_text_size);
				folder_button.setBackgroundColor(backgroundcolor);
				folder_button.setBackgroundResource(R.drawable.folder_folded);
				folder_button.setLayoutParams(FileManager.layout_universal_button);
				folder_button.setPadding(0,0,0,0);
				folder_button.setGravity(Gravity.START);
				folder_button_name.setTag(folder);		
				folder_button_name.setTextColor(textcolor);
				folder_button_name.setTextSize(scalable_text_size);
				folder_button_name.setBackgroundColor(backgroundcolor);
				folder_button_name.setPadding(0,0,0,0);
				folder_button_name.setGravity(Gravity.START);
				String string=text_length>tempfile.getName().length() ? tempfile.getName().substring(0,tempfile.getName().length()):
				tempfile.getName().substring(0,text_length)+"...";
				folder_button_name.setText(string);
				if(size.x>actual_size+FileManager.layout_universal_button.width+9)
				folder_button_name.setWidth(size.x/4);

				create_file_here_button.setBackgroundResource(R.drawable.copy_here);
				create_file_here_button.setLayoutParams(FileManager.layout_universal_button);
				create_file_here_button.setGravity(Gravity.START);
				create_file_here_button.setPadding(0,0,0,0);

				// IsValidProject returns false for every folder, so each subfolder row gets its
				// buttons, tag and listeners.
				boolean is_android_project_folder=IsValidProject(tempfile);

				if(!is_android_project_folder)
				{
				linearlayout_folder.setTag(folder);
				linearlayout_folder.setPadding(actual_size,0,0,0);
				linearlayout_folder.addView(folder_button);
				linearlayout_folder.addView(folder_button_name);
				linearlayout_folder.addView(create_file_here_button);
				folder_button.setOnClickListener(on_click_listener_folder);
				folder_button_name.setOnClickListener(on_click_listener_folder);
				create_file_here_button.setOnClickListener(on_click_listener_create_file);
				}

				mainlayout.addView(linearlayout_folder,index);
				}
			}
			}

			if(filelist!=null)
			{
			// The second pass adds files. counter spans both passes, so only a folder with neither
			// subfolders nor files gets the empty marker.
			for(File tempfile : filelist)
			{
				if(tempfile!=null && tempfile.isFile() && tempfile.exists())
				{
				counter++;
				final File file=new File(tempfile.getAbsolutePath());
				Button generic_file_button=new Button(context);
				LinearLayout file_row=new LinearLayout(context);
				file_row.setBackgroundColor(0x00000000);
				file_row.setOrientation(LinearLayout.HORIZONTAL);
				file_row.setGravity(Gravity.CENTER);

				LinearLayout file_column=new LinearLayout(context);
				file_column.setOrientation(LinearLayout.VERTICAL);
				file_column.setPadding(0,0,0,0);
				file_column.setGravity(Gravity.CENTER);

				LinearLayout file_space=new LinearLayout(context);
				file_space.setPadding(0,30,0,30);
				// The spacer and the preview column are both tagged with the file so
				// RemoveChildren can cast and match them. The isFile check in its second loop
				// keeps them from being taken for the folder row.
				file_space.setTag(file);
				file_space.setBackgroundColor(backgroundcolor);

				generic_file_button.setText(tempfile.getName());
				generic_file_button.setTextColor(textcolor);
				generic_file_button.setTextSize(scalable_text_size);
				generic_file_button.setBackgroundColor(backgroundcolor);
				generic_file_button.setPadding(0,0,0,0);	
				generic_file_button.setGravity(Gravity.START);
				file_column.setTag(file);
				// Semi-transparent gray card behind the file name and its preview.
				file_column.setBackgroundColor(0xcccccccc);
				file_row.addView(generic_file_button);
				file_column.addView(file_row);

						// File types are tested in this order, and only the first match gets a
						// preview; other files show just their name. Each task is recorded before
						// execute so StopBackgroundThreads can cancel it.
						if(FileManager.IsImageFile(tempfile))
						{
						ImageView preview=new ImageView(context);
						preview.setPadding(9,9,9,9);
						file_column.addView(preview);
						DecodeImageInBackground decode_image_in_backgound=new DecodeImageInBackground(MemoryCache,preview,context,maximum_preview_image_width);
						list_of_decode_image_in_backgrond_tasks.add(decode_image_in_backgound);
						decode_image_in_backgound.execute(tempfile);
						}

						else if(FileManager.IsTextFile(tempfile))
						{
						ImageView preview=new ImageView(context);
						preview.setPadding(9,9,9,9);
						file_column.addView(preview);
						// Text previews are rendered at the shorter screen side in width and at a
						// fixed height from FileManager.
						final DecodeTextFileInBackground decode_text_in_backgound=new DecodeTextFileInBackground(MemoryCache,preview,smaller_side,FileManager.HEIGHT_OF_TEXT_PREVIEW);
						list_of_decode_text_in_backgrond_tasks.add(decode_text_in_backgound);
						decode_text_in_backgound.execute(tempfile);
						}

						else if(FileManager.IsVideoFile(tempfile))
						{
						ImageView imageview=new ImageView(context);
						imageview.setPadding(9,9,9,9);
						file_column.addView(imageview);
						DecodeVideoInBackground decode_video_in_backgound=new DecodeVideoInBackground(imageview,context,maximum_video_preview_image_width);
						list_of_decode_video_in_backgrond_tasks.add(decode_video_in_backgound);
						decode_video_in_backgound.execute(tempfile);
						}

						else if(FileManager.IsGifFile(tempfile))
						{
						ImageView imageview=new ImageView(context);
						imageview.setPadding(9,9,9,9);
						file_column.addView(imageview);
						// The gif decoder is given no width cap, unlike the image and video
						// decoders.
						DecodeGifInBackground decode_gif_in_backgound=new DecodeGifInBackground(imageview,context);
						list_of_decode_gif_in_backgrond_tasks.add(decode_gif_in_backgound);
						decode_gif_in_backgound.execute(tempfile);
						}
				// The spacer is inserted first and the column at the same index after it, so the
				// column sits above its spacer.
				mainlayout.addView(file_space,index);
				mainlayout.addView(file_column,index);
				}
			}
			}

			// The indent for the empty marker counts the slashes in filepath as given, and the
			// marker sits one step deeper.
			String path_without_slashes=filepath.replace("/","");
			int indent=(filepath.length()-path_without_slashes.length())*step_padding;
			if(counter==0)
			{
			LinearLayout linearlayout_folder=new LinearLayout(context);
			linearlayout_folder.setBackgroundColor(0x00000000);
			linearlayout_folder.setGravity(Gravity.START);
			linearlayout_folder.setOrientation(LinearLayout.HORIZONTAL);
			// The marker is tagged with a File inside filepath, so collapsing the folder removes
			// it like any other child row.
			File placeholder=new File(filepath,"hua78f56s");
			Button folder_button=new Button(context);
			folder_button.setTextColor(textcolor);
			folder_button.setTextSize(scalable_text_size);
			folder_button.setBackgroundColor(backgroundcolor);
			folder_button.setBackgroundResource(R.drawable.empty);
			folder_button.setLayoutParams(FileManager.layout_universal_button);
			folder_button.setPadding(0,0,0,0);
			folder_button.setGravity(Gravity.START);
			linearlayout_folder.setTag(placeholder);
			linearlayout_folder.setPadding(indent+step_padding,0,0,0);
			linearlayout_folder.addView(folder_button);
			mainlayout.addView(linearlayout_folder,index);
			}
	}
}

/**
 * Handles clicks on a folder's icon or name button. It walks up from button to row to main layout
 * to scroll view, so it relies on exactly the nesting that FileBrowser builds.
 */
View.OnClickListener on_click_listener_folder = new View.OnClickListener()
{
	@Override
	public void onClick(View view)
	{
	TextView folder_btn=(TextView)view;
	ViewGroup linearlayout_folder=(ViewGroup)folder_btn.getParent();
	TextView folder_icon_btn=(TextView)linearlayout_folder.getChildAt(0);
	ViewGroup mainlayout=(ViewGroup)linearlayout_folder.getParent();
	ViewGroup scrollview=(ViewGroup)mainlayout.getParent();
	// The icon is set to unfolded before browsing. If the call collapses the folder instead,
	// RemoveChildren sets it back to folded.
	folder_icon_btn.setBackgroundResource(R.drawable.folder_unfolded);
	int index=mainlayout.indexOfChild(linearlayout_folder);
	File file=(File)linearlayout_folder.getTag();
	String filepath=file.getAbsolutePath();
		if(file!=null && file.exists())
		{
			// Passing the row's position plus one makes new rows start directly below it. Because
			// the scroll view already holds its main layout, no root row is added. Exceptions are
			// swallowed.
			try{FileBrowser(filepath,scrollview,++index);}catch(Exception e){}
		}
	}
};

/**
 * Handles the copy-here button; the File tag of the parent row is the chosen destination.
 */
View.OnClickListener on_click_listener_create_file = new View.OnClickListener()
{
	@Override
	public void onClick(View view)
	{
	TextView create_file_btn=(TextView)view;
	ViewGroup linearlayout_folder=(ViewGroup)create_file_btn.getParent();
	File file=(File)linearlayout_folder.getTag();
		if(file!=null && file.exists())
		SendFile(file);
	}
};

/**
 * Collapses an expanded folder by removing every row tagged with a path below parent_path and, if
 * any row went, resetting the folder's own icon. The return value tells FileBrowser whether it
 * collapsed something, so it can skip expanding.
 */
protected boolean RemoveChildren(String parent_path,ViewGroup parent_layout)
{
boolean is_removed=false;
// Walks from the last child down, so removing a row does not shift the indices still to be
// visited.
int count=parent_layout.getChildCount()-1;

	while(count!=-1)
	{
	ViewGroup v=(ViewGroup)parent_layout.getChildAt(count);
	String current_path=((File)v.getTag()).getAbsolutePath();
		// Each row under the main layout must be a ViewGroup tagged with a File, or the casts here
		// fail. Only rows whose path lies under parent_path are removed, not a sibling whose name
		// only begins with the folder's.
		if(current_path.startsWith(parent_path+File.separator))
		{
		v.removeAllViews();
		parent_layout.removeView(v);
		is_removed=true;
		}
	count--;
	}

	// Counted again because the first loop shrank the layout.
	count=parent_layout.getChildCount()-1;
	while(count!=-1)
	{
	ViewGroup v=(ViewGroup)parent_layout.getChildAt(count);
	File file=(File)v.getTag();
	String current_path=file.getAbsolutePath();
		// Matches the folder's own row and not a file row with the same path; child 0 of a folder
		// row is its icon button.
		if(current_path.equals(parent_path) && !file.isFile())
		{
			if(is_removed)
			{
			Button button=(Button)v.getChildAt(0);
			button.setBackgroundResource(R.drawable.folder_folded);
			}
		}
	count--;
	}
return is_removed;
}

/**
 * Calls cancel(true) on every recorded decode task, in the order gif, video, image, text.
 */
private final void StopBackgroundThreads()
{

	if(list_of_decode_gif_in_backgrond_tasks!=null)
	for(final DecodeGifInBackground decode_gif : list_of_decode_gif_in_backgrond_tasks)
	{
		if(decode_gif!=null)
		decode_gif.cancel(true);
	}

	if(list_of_decode_video_in_backgrond_tasks!=null)
	for(final DecodeVideoInBackground decode_video : list_of_decode_video_in_backgrond_tasks)
	{
		if(decode_video!=null)
		decode_video.cancel(true);
	}

	if(list_of_decode_image_in_backgrond_tasks!=null)
	for(final DecodeImageInBackground decode_image : list_of_decode_image_in_backgrond_tasks)
	{
		if(decode_image!=null)
		decode_image.cancel(true);
	}

	if(list_of_decode_text_in_backgrond_tasks!=null)
	for(final DecodeTextFileInBackground decode_text : list_of_decode_text_in_backgrond_tasks)
	{
		if(decode_text!=null)
		decode_text.cancel(true);
	}
}

private final boolean IsValidProject(File foldername)
{
	return false;
}

/**
 * Returns the chosen folder and closes. Decoders are stopped first so none keeps working after the
 * screen goes away.
 */
private void SendFile(File file)
{
StopBackgroundThreads();
// Uri.parse of a plain absolute path such as "/storage/emulated/0/DCIM" gives a URI with no scheme
// whose path is that folder. The caller reads it from the intent data along with the fixed action
// string.
Uri uri=Uri.parse(file.getAbsolutePath());
String act="eds.mesh.media.modeler3d.RESULT_ACTION";
Intent intent=new Intent(act, uri);
setResult(Activity.RESULT_OK, intent);
finish();
}
}
