/*
 * Builds a tree-style file browser inside one ScrollView. FileBrowser inserts a row for each
 * folder and file into a single vertical LinearLayout, placing them right under the row that was
 * clicked. RemoveChildren collapses a folder by removing every row whose tagged File lies under
 * it. Every row carries its File as a tag, and the click listeners walk up the view parents to
 * that tag before calling SendFile, DeleteFile, DeleteFolder, CreateFolder or the copy and move
 * flow. Copy and move start a separate activity to pick a destination, keep the source in
 * file_to_copy, and finish in onActivityResult. Preview tasks share an LruCache and are cancelled
 * together when a file is sent or the activity is destroyed.
 */
package torrodex.edsgifcamera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the screen-derived sizes and shared UI objects that FileBrowser and the dialogs read.
 * onCreate must assign display, MemoryCache and scrollview before the first FileBrowser call,
 * because the browser reads all three.
 */
public class FileManager extends Activity {

    /**
     * Both are obtained in onCreate from getPreferences. GetInt and SetInt check them for null, so
     * before onCreate a read returns the default and a write does nothing.
     */
    private SharedPreferences shared_preferences;
    private SharedPreferences.Editor editor;
    /**
     * The activity's only content view. Its child 0 is the root LinearLayout that holds every
     * browser row, and DeleteFile, CreateFolder and DeleteFolder reach the rows through it.
     */
    protected ScrollView scrollview;
    private Context context;
    /**
     * A single toast field is shared by every message. Each path cancels the previous toast before
     * making a new one, so only the latest message stays on screen.
     */
    protected Toast toast;
    protected WindowManager windowmanager;
    protected Display display;
    private Point display_size;
    /**
     * The source file, set by the copy and move listeners before the destination picker starts.
     * onActivityResult and its OK button read it later, so it must still hold the source when the
     * result comes back.
     */
    protected File file_to_copy = null;
    /**
     * Both are ARGB values. textcolor is opaque black. backgroundcolor has zero alpha, so buttons
     * and rows painted with it are see-through.
     */
    protected int textcolor = 0xff000000;
    protected int backgroundcolor = 0x00ffffff;
    protected float scalable_text_size;
    /**
     * Left indent in pixels for each slash in a path. FileBrowser lowers it to 20 or 14 on narrow
     * screens. Because it is a field, the lower value stays for later rows, including the rows
     * CreateFolder adds.
     */
    protected int step_padding = 30;
    /**
     * Despite its name, onCreate sets this to the smaller of the screen width and height. It is
     * the base for the dialog and control widths below.
     */
    protected int maximum_display_size;
    /**
     * All of these are derived in onCreate from maximum_display_size, except seek_bar_height,
     * which is WRAP_CONTENT, and layers_per_minute_seek_bar, which is read from preferences.
     */
    protected int seek_bar_height, seek_bar_width, progress_dialog_width, dialog_width_long, dialog_width_short, create_new_project_button_height, create_new_project_button_width, layers_per_minute_seek_bar, project_preview_image_size_width, project_preview_image_size_height;

    protected static final int VIDEO_FRAME_TIME = 300;
    protected static final int GIF_FRAME_TIME = 200;
    protected static final int GIF_MAXIMUM_FRAME_COUNT = 15;
    protected static final int NUMBER_OF_VIDEO_FRAMES_TO_DECODE = 12;
    protected static final int MAXIMUM_VIDEO_PREVIEW_IMAGE_WIDTH = 2048;
    protected static final int MAXIMUM_VIDEO_PREVIEW_IMAGE_HEIGHT = 2048;
    protected static final int TYPE_OF_BITMAP_IS_A_8 = 1; // bytes per pixel of each bitmap type
    protected static final int TYPE_OF_BITMAP_IS_RGB_565 = 2;
    protected static final int TYPE_OF_BITMAP_IS_ARGB_4444 = 2;
    protected static final int TYPE_OF_BITMAP_IS_ARGB_8888 = 4;
    protected static final int MAXIMUM_PREVIEW_IMAGE_HEIGHT = 2048; // a maximum width and height amount used drawing preview images for bitmaps
    protected static final int MAXIMUM_PREVIEW_IMAGE_WIDTH = 2048;
    protected static final int TEXT_FILE_PREVIEW_BACKGROUND_COLOR = 0x00ffffff;
    protected static final int TEXT_FILE_PREVIEW_TEXT_COLOR = Color.BLACK;
    protected static final int HEIGHT_OF_TEXT_PREVIEW = 768;
    protected static final float TEXT_FILE_PREVIEW_TEXT_SIZE = 16.0f;
    protected static final long HEAP_BUFFER = 24000000;
    protected static final int NEW_PROJECT_BUTTON_COLOR = 0xcccccccc;
    /**
     * Read once when the activity is constructed. The action bar items browse other roots by
     * passing their own paths, not by changing this field.
     */
    protected String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(); // the directory the file manager shows when it opens

    /**
     * Lower-case suffixes without the dot. The Is...File checks compare them against the
     * lower-cased end of a file name.
     */
    protected static final String[] VIDEO_FILE_EXTENSIONS =  { "3gp", "mp4", "webm", "mkv", "avi", "wmv" };
    protected static final String[] TEXT_FILE_EXTENSIONS = { "txt", "doc", "css", "class", "java", "gol", "xml" };
    protected static final String[] IMAGE_FILE_EXTENSIONS = { "jpg", "png", "jpeg", "bmp", "tiff" };
    protected static final String[] GIF_FILE_EXTENSIONS = { "gif" };
    protected static final String[] PNG_FILE_EXTENSIONS = { "png" };
    protected static final String[] GOL_FILE_EXTENSIONS = { "gol" };
    protected static final String[] BAD_FILE_EXTENSIONS = { "bad" };
    protected static final String[] AUDIO_FILE_EXTENSIONS = { "mp3", "m4a", "mid", "ogg", "wav" };
    private boolean is_project_selection_browser = false; // true when the browser is used to select a project instead of sending files
    /**
     * One static 64 by 64 pixel LayoutParams instance, shared by every icon button. Its width also
     * caps the row indent, so at least one icon still fits on screen.
     */
    protected static final ViewGroup.LayoutParams layout_universal_button = new ViewGroup.LayoutParams(64, 64);

    protected static final int[] ACCEPTED_TEXTURE_DIMENSIONS = { 16, 32, 64, 128, 256, 512, 1024, 2048 }; // accepted power-of-two texture dimensions
    /**
     * These start at the fixed 2048 limits. FileBrowser only ever lowers them, to the smaller
     * screen side, and they are then passed to the image and video preview tasks.
     */
    private int maximum_video_preview_image_width = MAXIMUM_VIDEO_PREVIEW_IMAGE_WIDTH;
    private int maximum_preview_image_width = MAXIMUM_PREVIEW_IMAGE_WIDTH;
    /**
     * Bitmap cache handed to the image and text preview tasks. onCreate sets both its capacity and
     * the size of each entry in kilobytes.
     */
    protected LruCache<String, Bitmap> MemoryCache;
    /**
     * Each preview task FileBrowser starts is recorded here so StopBackgroundThreads can cancel
     * it. Entries are never removed, so the lists grow with every folder that is opened.
     */
    private List<DecodeVideoInBackground> list_of_decode_video_in_backgrond_tasks = new ArrayList<DecodeVideoInBackground>();
    private List<DecodeGifInBackground> list_of_decode_gif_in_backgrond_tasks = new ArrayList<DecodeGifInBackground>();
    private List<DecodeImageInBackground> list_of_decode_image_in_backgrond_tasks = new ArrayList<DecodeImageInBackground>();
    private List<DecodeTextFileInBackground> list_of_decode_text_in_backgrond_tasks = new ArrayList<DecodeTextFileInBackground>();

    // opens or closes a folder in the browser
    View.OnClickListener on_click_listener_folder = new View.OnClickListener() {
        // The clicked view is a button placed directly in a folder row. Its parent is therefore
        // the row tagged with the folder, the row's parent is the root layout, and the root's
        // parent is the ScrollView.
        @Override public void onClick(View view) {
            ViewGroup folder_layout = (ViewGroup) ((TextView) view).getParent();
            TextView folder_icon = (TextView) folder_layout.getChildAt(0);
            ViewGroup root_layout = (ViewGroup) folder_layout.getParent();
            ViewGroup scroll_layout = (ViewGroup) root_layout.getParent();
            // The folder is drawn as unfolded right away. If it was already open, FileBrowser's
            // call to RemoveChildren closes it and sets the folded icon back.
            folder_icon.setBackgroundResource(R.drawable.folder_unfolded);
            int folder_index = root_layout.indexOfChild(folder_layout);
            File folder = (File) folder_layout.getTag();
            String folder_path = folder.getAbsolutePath();
            if (folder != null && folder.exists()) {
                try {
                    // Contents go right after the folder's row. Passing the ScrollView makes
                    // FileBrowser reuse its existing root layout instead of building a new header.
                    // Example: a row at index 3 gives index 4, so the first listed item lands
                    // directly under it.
                    ++folder_index;
                    FileManager.this.FileBrowser(folder_path, scroll_layout, folder_index);
                } catch (Exception ex) {}
            }
        }
    };
    View.OnClickListener on_click_listener_create_folder = new View.OnClickListener() {
        // The create and delete folder buttons sit directly in the folder row, so one getParent
        // call reaches the row whose tag is the folder.
        @Override public void onClick(View view) {
            File folder = (File) ((ViewGroup) ((TextView) view).getParent()).getTag();
            if (folder != null && folder.exists()) {
                FileManager.this.CreateFolder(folder);
            }
        }
    };
    View.OnClickListener on_click_listener_delete_folder = new View.OnClickListener() {
        // This only opens the confirmation dialog. Nothing is deleted until the dialog's delete
        // button is pressed.
        @Override public void onClick(View view) {
            File folder = (File) ((ViewGroup) ((TextView) view).getParent()).getTag();
            if (folder != null && folder.exists()) {
                FileManager.this.DeleteFolder(folder);
            }
        }
    };
    View.OnClickListener on_click_listener_click_on_file_name = new View.OnClickListener() {
        // The name and size buttons sit in the bottom strip of a file card, so two getParent calls
        // reach the card tagged with the file. FileBrowser keeps this listener for text files and
        // for files with no preview.
        @Override public void onClick(View view) {
            File file = (File) ((ViewGroup) ((ViewGroup) ((TextView) view).getParent()).getParent()).getTag();
            if (file != null && file.isFile() && file.exists()) {
                FileManager.this.SendFile(file);
            }
        }
    };
    View.OnClickListener on_click_listener_click_on_file_name_image = new View.OnClickListener() {
        // This walks up the same way as the plain file-name listener. FileBrowser assigns it to
        // the name and size buttons of image and GIF cards.
        @Override public void onClick(View view) {
            File file = (File) ((ViewGroup) ((ViewGroup) ((TextView) view).getParent()).getParent()).getTag();
            if (file != null && file.isFile() && file.exists()) {
                FileManager.this.SendFile(file);
            }
        }
    };
    View.OnClickListener on_click_listener_click_on_file_name_video = new View.OnClickListener() {
        // This walks up the same way as the plain file-name listener. FileBrowser assigns it to
        // the name and size buttons of video cards.
        @Override public void onClick(View view) {
            File file = (File) ((ViewGroup) ((ViewGroup) ((TextView) view).getParent()).getParent()).getTag();
            if (file != null && file.isFile() && file.exists()) {
                FileManager.this.SendFile(file);
            }
        }
    };
    View.OnClickListener on_click_listener_project_text_view = new View.OnClickListener() {
        // This expects the text view to sit directly in a layout tagged with the file, so one
        // getParent call reaches the tag.
        @Override public void onClick(View view) {
            File file = (File) ((ViewGroup) ((TextView) view).getParent()).getTag();
            if (file != null && file.isFile() && file.exists()) {
                FileManager.this.SendFile(file);
            }
        }
    };
    View.OnClickListener on_click_listener_image_click_on_image = new View.OnClickListener() {
        // A preview ImageView sits directly in the file card, so one getParent call reaches the
        // tagged card.
        @Override public void onClick(View view) {
            File file = (File) ((ViewGroup) ((ImageView) view).getParent()).getTag();
            if (file != null && file.isFile() && file.exists()) {
                FileManager.this.SendFile(file);
            }
        }
    };
    View.OnClickListener on_click_listener_project_layout = new View.OnClickListener() {
        // This reads the tag from the clicked view itself, so it suits a layout that carries its
        // File as its own tag.
        @Override public void onClick(View view) {
            File file = (File) view.getTag();
            if (file != null && file.isFile() && file.exists()) {
                FileManager.this.SendFile(file);
            }
        }
    };
    View.OnClickListener on_click_listener_video_click_on_image = new View.OnClickListener() {
        @Override public void onClick(View view) {
            File file = (File) ((ViewGroup) ((ImageView) view).getParent()).getTag();
            if (file != null && file.isFile() && file.exists()) {
                FileManager.this.SendFile(file);
            }
        }
    };
    View.OnClickListener on_click_listener_text_click_on_image = new View.OnClickListener() {
        @Override public void onClick(View view) {
            File file = (File) ((ViewGroup) ((ImageView) view).getParent()).getTag();
            if (file != null && file.isFile() && file.exists()) {
                FileManager.this.SendFile(file);
            }
        }
    };
    View.OnClickListener on_click_listener_delete_file = new View.OnClickListener() {
        // The delete, copy and move icons sit in the top strip of a file card, so two getParent
        // calls reach the card's File.
        @Override public void onClick(View view) {
            File file = (File) ((ViewGroup) ((ViewGroup) ((TextView) view).getParent()).getParent()).getTag();
            if (file != null && file.isFile() && file.exists()) {
                FileManager.this.DeleteFile(file);
            }
        }
    };
    View.OnClickListener on_click_listener_copy = new View.OnClickListener() {
        // The source is stored before the picker launches, because the result comes back later in
        // onActivityResult carrying only the destination.
        @Override public void onClick(View view) {
            File file = (File) ((ViewGroup) ((ViewGroup) ((TextView) view).getParent()).getParent()).getTag();
            if (file != null && file.isFile() && file.exists()) {
                FileManager.this.file_to_copy = file;
                FileManager.this.StartCopyFileActivity();
            }
        }
    };
    View.OnClickListener on_click_listener_move = new View.OnClickListener() {
        // This works like copy, but StartMoveFileActivity uses the other request code, and
        // onActivityResult turns that code into move mode.
        @Override public void onClick(View view) {
            File file = (File) ((ViewGroup) ((ViewGroup) ((TextView) view).getParent()).getParent()).getTag();
            if (file != null && file.isFile() && file.exists()) {
                FileManager.this.file_to_copy = file;
                FileManager.this.StartMoveFileActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle saved_instance_state) {

        // The order of steps matters. The cache and the display must exist before FileBrowser runs
        // at the end, and the preferences must exist before GetInt is called.
        super.onCreate(saved_instance_state);
        context = getBaseContext();
        scrollview = new ScrollView(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        windowmanager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowmanager.getDefaultDisplay();
        // maxMemory is in bytes, so this is the heap limit in kilobytes, and the cache gets a
        // quarter of it. Example: a 256 MB limit gives 262144 KB and a cache of 65536 KB.
        final int cache_size = (int) (Runtime.getRuntime().maxMemory() / 1024);
        MemoryCache = new LruCache<String, Bitmap>(cache_size / 4) {
            @Override protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024; // measure cache size in Kilobytes rather than number of items.
            }
        };
        this.setContentView(scrollview);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The preferences are private to this activity. They must be assigned before GetInt below;
        // otherwise GetInt just returns its default.
        shared_preferences = this.getPreferences(MODE_PRIVATE);
        editor = shared_preferences.edit();
        display = windowmanager.getDefaultDisplay();
        display_size = new Point();
        display.getSize(display_size);
        // The size above is read before the landscape request takes effect. Only the smaller side
        // is used below, and that value does not change when the screen rotates.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        maximum_display_size = display_size.x < display_size.y ? display_size.x : display_size.y; // this is the minimum of the width and height
        // Example for a 1080 by 1920 screen: the smaller side is 1080, so progress_dialog_width is
        // 540, dialog_width_short is 702 and dialog_width_long is 918.
        progress_dialog_width = maximum_display_size / 2;
        dialog_width_short = (int) ( maximum_display_size * 0.65 );
        dialog_width_long = (int) ( maximum_display_size * 0.85 );
        // With the same 1080 side, the button height is 129 (1080 × 0.12 = 129.6, which the cast
        // cuts down), the button width is 756 and the seek bar width is 864.
        create_new_project_button_height = (int) ( maximum_display_size * 0.12f ); // this is the height of the create new project button
        create_new_project_button_width = (int) ( maximum_display_size * 0.7f ); // this is the width of the create new project button
        seek_bar_width = (int) ( maximum_display_size * 0.8f ); // this is the width of the Seek Bar
        seek_bar_height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Returns the stored value for this key, or 49 if none was saved or the stored value has
        // another type.
        layers_per_minute_seek_bar = GetInt("layers_per_minute_seek_bar", 49);
        // setTextSize with a bare float uses scaled pixels, so this text follows the user's
        // font-size setting.
        scalable_text_size = 13.0f;
        try {
            FileBrowser(path, scrollview, 0);
        } catch (Exception ex) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu provides the storage and standard-folder items that
        // onOptionsItemSelected handles.
        this.getMenuInflater().inflate(R.menu.action_bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
        // Each folder item first clears the ScrollView, so FileBrowser finds no root layout and
        // builds a fresh one with a header row for the chosen folder. Any other item, including
        // the home/up arrow enabled in onCreate, finishes the activity.
        switch(menu_item.getItemId()) {
        case R.id.storage:
            scrollview.removeAllViews();
            try { FileBrowser(Environment.getExternalStorageDirectory().getPath(), scrollview, 0); } catch (Exception ex) {}
            break;
        case R.id.dcim:
            scrollview.removeAllViews();
            try { FileBrowser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), scrollview, 0); } catch (Exception ex) {}
            break;
        case R.id.pictures:
            scrollview.removeAllViews();
            try { FileBrowser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), scrollview, 0); } catch (Exception ex) {}
            break;
        case R.id.music:
            scrollview.removeAllViews();
            try { FileBrowser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), scrollview, 0); } catch (Exception ex) {}
            break;
        case R.id.movies:
            scrollview.removeAllViews();
            try { FileBrowser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath(), scrollview, 0); } catch (Exception ex) {}
            break;
        case R.id.downloads:
            scrollview.removeAllViews();
            try { FileBrowser(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath(), scrollview, 0); } catch (Exception ex) {}
            break;
        default:
            finish();
        }
        return super.onOptionsItemSelected(menu_item);
    }

    @Override
    protected void onDestroy() {
        StopBackgroundThreads(); // the preview decoders stop with the activity, however it is left
        super.onDestroy();
    }

    //
    // File browser GUI
    //
    protected void FileBrowser(String folder_path, ViewGroup parent_layout, int fileIndex) {
        // Builds or extends the browser for folder_path. If parent_layout already holds a root
        // layout, rows go into it at fileIndex; otherwise a new root is made with a header row for
        // folder_path. If the folder is already open, the call closes it. Otherwise it inserts the
        // subfolders and the files, all at the same index, and adds an empty marker row when
        // nothing was listed.
        Point size = new Point(); // keep up to date so the layout scales properly if the user rotates the screen
        display.getSize(size);
        int number_of_characters; // this int is used to set the maximum amount of characters on file names
        // Each band of width has its own limit: 100 characters from 1200 px down to 18 below 399 px.
        if (size.x >= 900 && size.x < 1200) {
            number_of_characters = 70;
        } else if (size.x >= 600 && size.x < 900) {
            number_of_characters = 50;
        } else if (size.x >= 399 && size.x < 600) {
            // Narrow screens also shrink the indent per level. step_padding is a field, so this
            // change outlasts the call.
            step_padding = 20;
            number_of_characters = 30;
        } else if (size.x < 399) {
            step_padding = 14;
            number_of_characters = 18;
        } else  {
            number_of_characters = 100;
        }
        final int max_number_of_characters = number_of_characters;
        // Previews are capped at the smaller screen side. Example: on a 720 by 1280 screen, both
        // preview maxima drop from 2048 to 720.
        final int smaller_dimension = size.x < size.y ? size.x : size.y;
        if (smaller_dimension < maximum_video_preview_image_width) { maximum_video_preview_image_width = smaller_dimension; }
        if (smaller_dimension < maximum_preview_image_width) { maximum_preview_image_width = smaller_dimension; }
        // Counts every subfolder and file found. When it stays at zero, the empty-folder marker is
        // shown.
        int child_count = 0;
        // An index of -1 is accepted and means the top of the root layout.
        if (fileIndex == -1) {
            fileIndex = 0;
        }
        LinearLayout root_layout;
        // A ScrollView holds at most one child, so if a child exists it is the root layout. The
        // menu items clear it to force a rebuild with a new header.
        if (parent_layout.getChildCount() >= 1) {
            root_layout = ((LinearLayout)parent_layout.getChildAt(0));
        } else {

            root_layout = new LinearLayout(context);
            parent_layout.addView(root_layout);
            root_layout.setOrientation(LinearLayout.VERTICAL);
            root_layout.setPadding(9, 9, 9, 9);
            root_layout.setBackgroundColor(backgroundcolor);
            root_layout.setGravity(Gravity.START);

            //
            // folder to browse
            //
            File folder = new File(folder_path);
            // The indent grows with depth, measured as the number of slashes in the absolute path.
            // Example: /storage/emulated/0/DCIM has four slashes, so with step_padding 30 the
            // padding is 120 px, capped at the screen width minus one 64 px icon.
            final String path = folder.getAbsolutePath();
            final String path_without_slashes = path.replace("/", "");
            int difference = path.length() - path_without_slashes.length();
            int padding = step_padding * difference;
            if (padding > size.x - layout_universal_button.width) { // we don't want padding to be larger than the size of the view.
                padding = size.x - layout_universal_button.width;
            }

            LinearLayout this_linear_layout = new LinearLayout(context);
            this_linear_layout.setBackgroundColor(Color.TRANSPARENT);
            this_linear_layout.setOrientation(LinearLayout.HORIZONTAL);
            this_linear_layout.setGravity(Gravity.START);
            Button button_down = new Button(context);
            Button button_name = new Button(context);
            Button button_create_folder = new Button(context);
            File file = new File(folder.getAbsolutePath());

            ////////////////////////////////////////////////
            // sets up the folder to browse's button properties
            ///////////////////////////////////////////////
            button_down.setTextColor(textcolor);
            button_down.setTextSize(scalable_text_size);
            button_down.setBackgroundColor(backgroundcolor);
            button_down.setBackgroundResource(R.drawable.folder_unfolded);
            button_down.setLayoutParams(layout_universal_button);
            button_down.setPadding(0, 0, 0, 0);
            button_down.setGravity(Gravity.START);
            button_name.setTag(file);
            button_name.setTextColor(textcolor);
            button_name.setTextSize(scalable_text_size);
            button_name.setBackgroundColor(backgroundcolor);
            button_name.setPadding(0, 0, 0, 0);
            button_name.setGravity(Gravity.START);
            // Names shorter than the limit are kept whole; longer ones are cut to the limit and
            // get "...". Example with a limit of 18: a 25-character name shows its first 18
            // characters plus "...". A name exactly at the limit also gets the suffix, because the
            // test is strictly less than.
            String name_of_file = folder.getName().length() < max_number_of_characters ? folder.getName().substring(0, folder.getName().length()) : folder.getName().substring(0, max_number_of_characters) + "...";
            button_name.setText(name_of_file);
            // The name button is given a quarter of the screen width only when the indent leaves
            // room for an icon and a small margin.
            if (size.x > padding + layout_universal_button.width + 9/*half of padding*/) {
                button_name.setWidth(size.x / 4);
            }
            button_create_folder.setTag(file);
            button_create_folder.setBackgroundColor(backgroundcolor);
            button_create_folder.setPadding(0, 0, 0, 0);
            button_create_folder.setGravity(Gravity.START);
            button_create_folder.setBackgroundResource(R.drawable.new_folder);
            button_create_folder.setLayoutParams(layout_universal_button);

            // arranges the Views for this file or directory
            this_linear_layout.setTag(file);
            this_linear_layout.setPadding(padding, 0, 0, 0);
            this_linear_layout.addView(button_down);
            this_linear_layout.addView(button_name);
            this_linear_layout.addView(button_create_folder);
            button_down.setOnClickListener(on_click_listener_folder);
            button_name.setOnClickListener(on_click_listener_folder);
            button_create_folder.setOnClickListener(on_click_listener_create_folder);
            // The header row has the unfold and new-folder buttons but no delete button, so the
            // browsed root can receive subfolders but cannot be deleted from this row.
            root_layout.addView(this_linear_layout, fileIndex);

            ++fileIndex; // this is the index for the file or and views with the tags of these files
        }

        // shows a message instead of the folder contents if the external storage isn't mounted
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Indented one step deeper than the folder, so the message reads as its content.
            int difference = folder_path.length() - folder_path.replace("/", "").length();
            int padding = step_padding * difference;
            LinearLayout linear_layout = new LinearLayout(context);
            linear_layout.setBackgroundColor(Color.TRANSPARENT);
            linear_layout.setOrientation(LinearLayout.VERTICAL);
            linear_layout.setGravity(Gravity.START);

            File file = new File(folder_path, "hua78f56s"); // a tag path under the folder that matches no real file or folder

            //
            // tells the user that the device can not find external storage.
            //
            Button button_no_external_storage = new Button(context);
            button_no_external_storage.setText("(No external storage found on this device)");
            button_no_external_storage.setTextColor(textcolor);
            button_no_external_storage.setTextSize(scalable_text_size);
            button_no_external_storage.setBackgroundColor(backgroundcolor);
            button_no_external_storage.setPadding(0, 0, 0, 0);
            button_no_external_storage.setGravity(Gravity.START);

            // The tag path lies under folder_path, so RemoveChildren removes this message when
            // the folder is closed.
            linear_layout.setTag(file);
            linear_layout.setPadding(padding + step_padding, 0, 0, 0);
            linear_layout.addView(button_no_external_storage);

            // The message goes where the folder contents would go. The return comes before
            // RemoveChildren and listFiles, so nothing under folder_path is read while storage is
            // unmounted.
            root_layout.addView(linear_layout, fileIndex);

            return;
        } // end of if statement

        // This makes folder clicks a toggle. The rows under an open folder are found by their
        // paths, so the same click that opened the folder closes it.
        if (RemoveChildren(folder_path, root_layout)) { return; } // is true if the folder was open and has now been closed

        // listFiles returns null for a folder that cannot be read or for a path that is not a
        // folder. Both loops then skip, child_count stays 0 and the empty marker is shown.
        final File[] files_array = new File(folder_path).listFiles(); // references all of the files

        // adding folders
        if (files_array != null) {
            // Every row is inserted at the same fileIndex, so each one pushes the rows before it
            // down. Subfolders therefore end up in the reverse of listFiles order, and the files
            // added by the second loop end up above all the subfolders.
            for (final File files : files_array) {
                // This loop handles only folders; files are handled by the second loop, so each
                // entry is counted once.
                if (files == null || files.isFile() || !files.exists()) { continue; }
                ++child_count;
                String path = files.getAbsolutePath();
                String path_without_slashes = path.replace("/", "");
                int difference = path.length() - path_without_slashes.length();
                int padding = step_padding * difference;
                if (padding > size.x - layout_universal_button.width) {
                    padding = size.x - layout_universal_button.width;
                }

                LinearLayout linear_layout = new LinearLayout(context);
                linear_layout.setBackgroundColor(Color.TRANSPARENT);
                linear_layout.setOrientation(LinearLayout.HORIZONTAL);
                linear_layout.setGravity(Gravity.START);
                Button button_down = new Button(context);
                Button button_name = new Button(context);
                Button button_create_folder = new Button(context);
                Button button_delete_folder = new Button(context);
                File file = new File(files.getAbsolutePath());

                ////////////////////////////////////////////////
                // properties
                //////////////
                button_down.setTextColor(textcolor);
                button_down.setTextSize(scalable_text_size);
                button_down.setBackgroundColor(backgroundcolor);
                button_down.setBackgroundResource(R.drawable.folder_folded);
                button_down.setLayoutParams(layout_universal_button);
                button_down.setPadding(0, 0, 0, 0);
                button_down.setGravity(Gravity.START);
                button_name.setTag(file);
                button_name.setTextColor(textcolor);
                button_name.setTextSize(scalable_text_size);
                button_name.setBackgroundColor(backgroundcolor);
                button_name.setPadding(0, 0, 0, 0);
                button_name.setGravity(Gravity.START);
                String new_name_of_file = files.getName().length() < max_number_of_characters ? files.getName().substring(0, files.getName().length()) : files.getName().substring(0, max_number_of_characters) + "...";
                button_name.setText(new_name_of_file);
                if (size.x > padding + layout_universal_button.width + 9/*half of padding*/) {
                    button_name.setWidth(size.x / 4);
                }
                button_create_folder.setTag(file);
                button_create_folder.setBackgroundColor(backgroundcolor);
                button_create_folder.setPadding(0, 0, 0, 0);
                button_create_folder.setGravity(Gravity.START);
                button_create_folder.setBackgroundResource(R.drawable.new_folder);
                button_create_folder.setLayoutParams(layout_universal_button);
                button_delete_folder.setTag(file);
                button_delete_folder.setBackgroundColor(backgroundcolor);
                button_delete_folder.setPadding(0, 0, 0, 0);
                button_delete_folder.setGravity(Gravity.START);
                button_delete_folder.setBackgroundResource(R.drawable.delete);
                button_delete_folder.setLayoutParams(layout_universal_button);

                // A folder is skipped only when it is a valid project and the browser is in
                // project-selection mode. It has already been counted in child_count, so the empty
                // marker does not appear because of it.
                if (((IsValidProject(files) && is_project_selection_browser))) { continue; }

                // arranges the Views for this file using information from the Files array
                linear_layout.setTag(file);
                linear_layout.setPadding(padding, 0, 0, 0);
                linear_layout.addView(button_down);
                linear_layout.addView(button_name);
                // The row holds, from left to right, the fold icon, the name, delete and new
                // folder. The fold icon must stay first, because RemoveChildren resets the icon on
                // child 0.
                linear_layout.addView(button_delete_folder);
                linear_layout.addView(button_create_folder);
                button_down.setOnClickListener(on_click_listener_folder);
                button_name.setOnClickListener(on_click_listener_folder);
                button_create_folder.setOnClickListener(on_click_listener_create_folder);
                button_delete_folder.setOnClickListener(on_click_listener_delete_folder);
                root_layout.addView(linear_layout, fileIndex);
            } // end of for loop
        } // end of if statement
        if (files_array != null) {
            for (File files : files_array) {

                if (files == null) { continue; }
                // Skips folders, which the first loop already handled, and any entry that vanished
                // after listing.
                if (!files.isFile() || !files.exists()) { continue; }
                ++child_count;

                File file = new File(files.getAbsolutePath());

                // Each file becomes a card: a vertical middle layout tagged with the file, holding
                // a top strip of delete, copy and move icons, a bottom strip with the name and
                // size, and an optional preview. An empty spacer row, also tagged with the file,
                // sits below it.
                Button button_file_name = new Button(context);

                LinearLayout linear_layout_top = new LinearLayout(context);
                linear_layout_top.setBackgroundColor(Color.TRANSPARENT);
                linear_layout_top.setOrientation(LinearLayout.HORIZONTAL);
                linear_layout_top.setGravity(Gravity.CENTER);
                LinearLayout linear_layout_middle = new LinearLayout(context);
                linear_layout_middle.setOrientation(LinearLayout.VERTICAL);
                linear_layout_middle.setPadding(0, 0, 0, 0);
                linear_layout_middle.setGravity(Gravity.CENTER);
                LinearLayout linear_layout_bottom = new LinearLayout(context);
                linear_layout_bottom.setBackgroundColor(backgroundcolor);
                linear_layout_bottom.setOrientation(LinearLayout.HORIZONTAL);
                linear_layout_bottom.setGravity(Gravity.CENTER);
                LinearLayout linear_layout_empty = new LinearLayout(context);
                linear_layout_empty.setPadding(0, 30, 0, 30); // note that these are in pixels and not dp (density independent pixels)
                // The spacer carries the file's tag too, so RemoveChildren and DeleteFile remove
                // it together with the card.
                linear_layout_empty.setTag(file);
                linear_layout_empty.setBackgroundColor(backgroundcolor);

                // This default covers zero-length files; the chain below replaces it for every
                // positive length.
                String file_size_label = FileManager.this.getResources().getString(R.string.file_manager_message_no_data_in_file);

                // Sizes under 1024 bytes are shown in bytes; larger sizes use KB, MB or GB. The
                // singular word is used from one to under two of a unit and the plural word above
                // that. Number text longer than 6 characters is cut to 6. Example: 5000 bytes
                // gives 4.8828125, cut to 4.8828 with the kilobytes string; 1536 bytes gives 1.5
                // with the kilobyte string.
                Float file_size = (float)files.length();
                if (files.length() <= 0 ) { file_size_label = FileManager.this.getResources().getString(R.string.file_manager_message_no_data_in_file); }
                else if (files.length() > 0 && files.length() < 1024 ) {
                    // Float.toString of a whole byte count ends in ".0", so 500 bytes shows as
                    // 500.0. A sub-1024 count never reaches 6 characters, so this branch always
                    // takes the full-text path.
                    if (file_size.toString().length() > 6) {
                        file_size_label = file_size.toString().substring(0, 6) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_bytes);
                    } else {
                        file_size_label = file_size.toString() + " " + FileManager.this.getResources().getString(R.string.file_manager_message_bytes);
                    }
                }
                else if (files.length() >= 1024 && files.length() < 2048 ) {
                    if (String.valueOf(file_size/1024.0f).length() > 6) {
                        file_size_label = String.valueOf(file_size/1024.0f).substring(0, 6) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_kilobyte); // there's a plural differentiating from kilobyte/kilobytes
                    } else {
                        file_size_label = String.valueOf(file_size/1024.0f) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_kilobyte);
                    }
                }
                else if (files.length() >= 2048 && files.length() < 1048576 ) {
                    if (String.valueOf(file_size/1024.0f).length() > 6) {
                        file_size_label = String.valueOf(file_size/1024.0f).substring(0, 6) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_kilobytes); // there's a plural differentiating from kilobyte/kilobytes
                    } else {
                        file_size_label = String.valueOf(file_size/1024.0f) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_kilobytes);
                    }
                }
                else if (files.length() >= 1048576 && files.length() < 2097152 ) {
                    if (String.valueOf(file_size/1048576.0f).length() > 6) {
                        file_size_label = String.valueOf(file_size/1048576.0f).substring(0, 6) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_megabyte); // there's a plural differentiating from megabyte/megabytes
                    } else {
                        file_size_label = String.valueOf(file_size/1048576.0f) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_megabyte);
                    }
                }
                else if (files.length() >= 2097152 && files.length() < 1073741824 ) {
                    if (String.valueOf(file_size/1048576.0f).length() > 6) {
                        file_size_label = String.valueOf(file_size/1048576.0f).substring(0, 6) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_megabytes); // there's a plural differentiating from megabyte/megabytes
                    } else {
                        file_size_label = String.valueOf(file_size/1048576.0f) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_megabytes);
                    }
                }
                else if (files.length() >= 1073741824 && files.length() < 2147483648L ) {
                    if (String.valueOf(file_size/1073741824.0f).length() > 6) {
                        file_size_label = String.valueOf(file_size/1073741824.0f).substring(0, 6) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_gigabyte); // there's a plural differentiating from gigabyte/gigabytes
                    } else {
                        file_size_label = String.valueOf(file_size/1073741824.0f) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_gigabyte);
                    }
                }
                else if (files.length() >= 2147483648L  ) {
                    if (String.valueOf(file_size/1073741824.0f).length() > 6) {
                        file_size_label = String.valueOf(file_size/1073741824.0f).substring(0, 6) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_gigabytes); // there's a plural differentiating from gigabyte/gigabytes
                    } else {
                        file_size_label = String.valueOf(file_size/1073741824.0f) + " " + FileManager.this.getResources().getString(R.string.file_manager_message_gigabytes);
                    }
                }
                // end of if statements assigning appropriate file_size_label

                Button file_size_button = new Button(context);
                // The size label is a button with its own listener, so tapping the size also sends
                // the file.
                file_size_button.setText(" " + FileManager.this.getResources().getString(R.string.file_manager_message_size) + " " + file_size_label);
                file_size_button.setBackgroundColor(backgroundcolor);
                file_size_button.setPadding(0, 0, 0, 0);
                file_size_button.setGravity(Gravity.START);
                file_size_button.setTextSize(scalable_text_size);
                file_size_button.setTextColor(0x55ffffff); // this simply a faded color, so it shouldn't be distracting for a busy interface
                file_size_button.setOnClickListener(on_click_listener_click_on_file_name);

                // gets the name of the file
                button_file_name.setText(files.getName());
                button_file_name.setTextColor(textcolor);
                button_file_name.setTextSize(scalable_text_size);
                button_file_name.setBackgroundColor(backgroundcolor);
                button_file_name.setPadding(0, 0, 0, 0);
                button_file_name.setGravity(Gravity.START);
                button_file_name.setOnClickListener(on_click_listener_click_on_file_name);

                Button button_file_delete = new Button(context);
                button_file_delete.setBackgroundColor(backgroundcolor);
                button_file_delete.setBackgroundResource(R.drawable.delete);
                button_file_delete.setLayoutParams(layout_universal_button);
                button_file_delete.setPadding(0, 0, 0, 0);
                button_file_delete.setGravity(Gravity.END);
                button_file_delete.setOnClickListener(on_click_listener_delete_file);
                Button button_file_copy = new Button(context);
                button_file_copy.setBackgroundColor(backgroundcolor);
                button_file_copy.setBackgroundResource(R.drawable.copy_file);
                button_file_copy.setLayoutParams(layout_universal_button);
                button_file_copy.setPadding(0, 0, 0, 0);
                button_file_copy.setGravity(Gravity.END);
                button_file_copy.setOnClickListener(on_click_listener_copy);
                Button button_file_move = new Button(context);
                button_file_move.setBackgroundColor(backgroundcolor);
                button_file_move.setBackgroundResource(R.drawable.move_file);
                button_file_move.setLayoutParams(layout_universal_button);
                button_file_move.setPadding(0, 0, 0, 0);
                button_file_move.setGravity(Gravity.END);
                button_file_move.setOnClickListener(on_click_listener_move);

                // arranges the Views for this file using information from the Files array
                final int layout_color = 0xcccccccc;
                linear_layout_middle.setTag(file);
                linear_layout_middle.setBackgroundColor(layout_color);
                linear_layout_bottom.addView(button_file_name);
                linear_layout_bottom.addView(file_size_button);
                linear_layout_top.addView(button_file_delete);
                linear_layout_top.addView(button_file_copy);
                linear_layout_top.addView(button_file_move);
                linear_layout_middle.addView(linear_layout_top);
                linear_layout_middle.addView(linear_layout_bottom);

                // Only one kind of preview is chosen, checked in the order image, text, video,
                // GIF. Zero-length files fail every Is check and get no preview. A .gol file is in
                // the text list, so it gets a text preview.
                if (IsImageFile(files)) {
                    ImageView image_view = new ImageView(context);
                    image_view.setPadding(9, 9, 9, 9);
                    linear_layout_middle.addView(image_view);
                    image_view.setOnClickListener(on_click_listener_image_click_on_image);
                    file_size_button.setOnClickListener(on_click_listener_click_on_file_name_image);
                    button_file_name.setOnClickListener(on_click_listener_click_on_file_name_image);
                    // Each task is recorded before execute, so StopBackgroundThreads can cancel it
                    // even while it is still running. The image task and the text task share
                    // MemoryCache.
                    DecodeImageInBackground task = new DecodeImageInBackground(MemoryCache, image_view, context, maximum_preview_image_width);
                    list_of_decode_image_in_backgrond_tasks.add(task);
                    task.execute(files);
                } else if (IsTextFile(files)) {
                    ImageView image_view = new ImageView(context);
                    image_view.setPadding(9, 9, 9, 9);
                    linear_layout_middle.addView(image_view);
                    image_view.setOnClickListener( on_click_listener_text_click_on_image );
                    // The text preview is drawn at the smaller screen side by
                    // HEIGHT_OF_TEXT_PREVIEW pixels.
                    DecodeTextFileInBackground task = new DecodeTextFileInBackground(MemoryCache, image_view, smaller_dimension, HEIGHT_OF_TEXT_PREVIEW);
                    list_of_decode_text_in_backgrond_tasks.add(task);
                    task.execute(files);
                } else if (IsVideoFile(files)) {
                    ImageView image_view = new ImageView(context);
                    image_view.setPadding(9, 9, 9, 9);
                    linear_layout_middle.addView(image_view);
                    image_view.setOnClickListener(on_click_listener_video_click_on_image);
                    file_size_button.setOnClickListener(on_click_listener_click_on_file_name_video);
                    button_file_name.setOnClickListener(on_click_listener_click_on_file_name_video);
                    // The video task gets the shrunken video width limit. The GIF task below gets
                    // no size limit and no cache.
                    DecodeVideoInBackground task = new DecodeVideoInBackground(image_view, context, maximum_video_preview_image_width);
                    list_of_decode_video_in_backgrond_tasks.add(task);
                    task.execute(files);
                } else if (IsGifFile(files)) {
                    ImageView image_view = new ImageView(context);
                    image_view.setPadding(9, 9, 9, 9);
                    linear_layout_middle.addView(image_view);
                    image_view.setOnClickListener(on_click_listener_image_click_on_image);
                    file_size_button.setOnClickListener(on_click_listener_click_on_file_name_image);
                    button_file_name.setOnClickListener(on_click_listener_click_on_file_name_image);
                    DecodeGifInBackground task = new DecodeGifInBackground(image_view, context);
                    list_of_decode_gif_in_backgrond_tasks.add(task);
                    task.execute(files);
                }

                // The spacer goes in first and the card is inserted at the same index after it,
                // which puts each card directly above its own spacer.
                root_layout.addView(linear_layout_empty, fileIndex);
                root_layout.addView(linear_layout_middle, fileIndex);
            } // end of for loop
        } // end of if statement

        if (child_count == 0) { // there are no child folders and no files // EMPTY FOLDER

            // Indented one step deeper than the folder, like the no-storage message.
            int difference = folder_path.length() - folder_path.replace("/", "").length();
            int padding = step_padding * difference;
            LinearLayout linear_layout = new LinearLayout(context);
            linear_layout.setBackgroundColor(Color.TRANSPARENT);
            linear_layout.setGravity(Gravity.START);
            linear_layout.setOrientation(LinearLayout.HORIZONTAL);

            File file = new File(folder_path, "hua78f56s"); // a tag path under the folder that matches no real file or folder

            Button button_show_no_sub_folders = new Button(context);
            button_show_no_sub_folders.setTextColor(textcolor);
            button_show_no_sub_folders.setTextSize(scalable_text_size);
            button_show_no_sub_folders.setBackgroundColor(backgroundcolor);
            button_show_no_sub_folders.setBackgroundResource(R.drawable.empty);
            button_show_no_sub_folders.setLayoutParams(layout_universal_button);
            button_show_no_sub_folders.setPadding(0, 0, 0, 0);
            button_show_no_sub_folders.setGravity(Gravity.START);

            // Tagged with a path under folder_path, so RemoveChildren clears the marker when the
            // folder closes.
            linear_layout.setTag(file);
            linear_layout.setPadding(padding + step_padding, 0, 0, 0);
            linear_layout.addView(button_show_no_sub_folders);

            root_layout.addView(linear_layout, fileIndex);
        }
    } // ends file browser code

    // keeps child views from being added multiple times.
    protected boolean RemoveChildren(String path, ViewGroup layout) { // returns true if it removes views. returns false if no views are removed
        // Walks the rows from the bottom up, so removing a row does not shift the indexes still to
        // be visited. Every row must carry a File tag, because each tag is cast and read without a
        // null check.
        ViewGroup internal_layout;
        File files_temp;
        int last_index = layout.getChildCount() - 1;
        boolean view_was_removed = false;
        for (int x = last_index; x != -1; --x) {
            internal_layout = (ViewGroup)layout.getChildAt(x);
            String temp_path = ( (File)internal_layout.getTag() ).getAbsolutePath(); // gets the saved path from the LinearLayout's tag
            // A row counts as content of the folder when its tagged path lies under the folder
            // path. This covers nested subfolders, files and the placeholder rows tagged as a
            // child of folder_path, but not a sibling whose name only begins with the folder's.
            if (temp_path.startsWith(path + File.separator)) {
                // Example: closing /sdcard/DCIM removes /sdcard/DCIM/Camera and
                // /sdcard/DCIM/Camera/a.jpg, but keeps the /sdcard/DCIM row itself and a sibling
                // such as /sdcard/DCIM2.
                internal_layout.removeAllViews();
                layout.removeView(internal_layout);
                view_was_removed = true;
            }
        } // end of for loop

        // shows the folder as folded again if its contents were removed
        last_index = layout.getChildCount() - 1;
        for (int x = last_index; x != -1; --x) {
            internal_layout = (ViewGroup)layout.getChildAt(x);
            files_temp = (File)internal_layout.getTag();
            // Only the folder's own row is reset, and only if something under it was removed. The
            // fold icon must be the row's first child for this cast to hold.
            if (files_temp.getAbsolutePath().equals(path)) {
                if (!files_temp.isFile() && view_was_removed) {
                    ((Button) internal_layout.getChildAt(0)).setBackgroundResource(R.drawable.folder_folded);
                }
            }
        }

        return view_was_removed;
    } // ends code to remove children


     /**
      * Asks for confirmation in a dialog. On confirmation it removes the file's card and spacer
      * from the browser, deletes the file and reports the outcome in a toast. Cancel only
      * dismisses the dialog.
      */
     protected final void DeleteFile(File file_local) {
         // The base context is used for toasts, while the dialog views use the activity itself as
         // their context.
         final Context context = this.getBaseContext();
         final ScrollView scrollview = this.scrollview;

         final LinearLayout layout_delete_file = new LinearLayout(FileManager.this);
         final Button button_delete = new Button(FileManager.this);
         Button button_cancel_dialog = new Button(FileManager.this);
         TextView text_view_message = new TextView(FileManager.this);
         text_view_message.setTextColor(0xff333333);
         text_view_message.setTextSize(this.scalable_text_size);
         text_view_message.setText(FileManager.this.getResources().getString(R.string.file_manager_message_0) + " " + file_local.getName() + "?");
         text_view_message.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
         button_delete.setText(FileManager.this.getResources().getString(R.string.file_manager_message_delete));
         button_delete.setTextColor(0xff999999);
         button_cancel_dialog.setText(FileManager.this.getResources().getString(R.string.file_manager_message_cancel));
         button_cancel_dialog.setTextColor(0xff999999);
         layout_delete_file.setOrientation(LinearLayout.VERTICAL);
         layout_delete_file.setBackgroundColor(0xffffffff);

         layout_delete_file.addView(text_view_message);
         layout_delete_file.addView(button_delete);
         layout_delete_file.addView(button_cancel_dialog);

         // The returned Dialog is kept final so both buttons can dismiss it. It is built with the
         // short dialog width and the layout assembled above.
         final Dialog dialog = DialogCreator.SemiTransparent(FileManager.this, dialog_width_short, new DialogInterface.OnDismissListener() {
             @Override public void onDismiss(DialogInterface ui) {

             }
         }, layout_delete_file);


         button_delete.setOnClickListener(new View.OnClickListener() {
             @Override public void onClick(View view) {
                 if (scrollview != null && scrollview.getChildCount() > 0) { // this is the ScrollView that goes around the entire file manager
                     String path = file_local.getAbsolutePath(); // contains the path

                     ViewGroup root_layout = (ViewGroup)scrollview.getChildAt(0);
                     if (root_layout.getChildCount() > 0) {
                         // Counts down so that removing a row does not skip the one after it.
                         // Matching is by exact path, and both the card and its spacer carry the
                         // same File, so both are removed.
                         for (int x = root_layout.getChildCount() - 1; x >= 0; --x) {
                             ViewGroup scrollview_layout = (ViewGroup)root_layout.getChildAt(x);
                             File files_local = (File)scrollview_layout.getTag(); // gets the File set to be the tag
                             if (path.equals(files_local.getAbsolutePath())) {
                                 scrollview_layout.removeAllViews(); // removes the view's children Views
                                 root_layout.removeView(scrollview_layout); // and removes itself from its parent
                             }
                         }
                     }
                 }

                 String name = file_local.getName();

                 // File.delete returns false instead of throwing when it cannot delete, and the
                 // toast reports either outcome by the file's name.
                 if (file_local.delete()) {
                     if (toast != null) { toast.cancel(); }
                     toast = Toast.makeText(context, "App has deleted file " + name, Toast.LENGTH_SHORT);
                 } else {
                     if (toast != null) { toast.cancel(); }
                     toast = Toast.makeText(context, "App failed to delete file " + name + ". Not App's fault.", Toast.LENGTH_SHORT);
                 }
                 toast.show();

                 // The dialog closes after either outcome.
                 dialog.dismiss();

             }
         }); // end of event OnClickListener()

         button_cancel_dialog.setOnClickListener(new View.OnClickListener() {
             @Override public void onClick(View v) {
                 dialog.dismiss();
                 return;
             }
         });

     }

     /**
      * Asks for a name and creates a folder with that name inside file. If the parent is open in
      * the browser, a row for the new folder is inserted right below the parent's row; if it is
      * closed, nothing is added and the folder appears the next time the parent is opened.
      */
     protected final void CreateFolder(File file) {
         final ScrollView scrollview = this.scrollview; // the root window that the File Browser lists the contents for
         final File file_temporary = file;
         final Context context = this.getBaseContext();
         final EditText edit_text_folder_name = new EditText(FileManager.this);
         final LinearLayout layout_new_folder = new LinearLayout(FileManager.this); // a root ViewGroup (inner layout)
         final Button button_create_folder = new Button(FileManager.this);
         Button button_cancel_dialog = new Button(FileManager.this);
         final TextView text_view_message = new TextView(FileManager.this);
         text_view_message.setTextColor(0xff333333);
         text_view_message.setTextSize(this.scalable_text_size);
         text_view_message.setText(FileManager.this.getResources().getString(R.string.file_manager_message_1));
         text_view_message.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
         button_create_folder.setText(FileManager.this.getResources().getString(R.string.file_manager_message_create));
         button_create_folder.setTextColor(0xff999999);
         button_cancel_dialog.setText(FileManager.this.getResources().getString(R.string.file_manager_message_cancel));
         button_cancel_dialog.setTextColor(0xff999999);
         layout_new_folder.setOrientation(LinearLayout.VERTICAL);
         layout_new_folder.setBackgroundColor(0xffffffff);

         edit_text_folder_name.setBackgroundColor(0xffaaaaaa);
         edit_text_folder_name.setInputType(InputType.TYPE_CLASS_TEXT);
         edit_text_folder_name.setHint(FileManager.this.getResources().getString(R.string.file_manager_message_2));
         edit_text_folder_name.setHintTextColor(0xffff9999);
         edit_text_folder_name.setTextColor(0xff333333);
         edit_text_folder_name.setTextSize(scalable_text_size);

         layout_new_folder.addView(text_view_message);
         layout_new_folder.addView(edit_text_folder_name);
         layout_new_folder.addView(button_create_folder);
         layout_new_folder.addView(button_cancel_dialog);

         final Dialog dialog = DialogCreator.SemiTransparent(FileManager.this, dialog_width_short, new DialogInterface.OnDismissListener() {
             @Override public void onDismiss(DialogInterface ui) {

             }
         }, layout_new_folder);


         button_create_folder.setOnClickListener(new View.OnClickListener() {
             @Override public void onClick(View view) {

                 String folder_name = edit_text_folder_name.getText().toString();
                 // An empty entry makes the hint text the folder name, so pressing create with no
                 // input still produces a folder.
                 if (folder_name.equals("")) { folder_name = FileManager.this.getResources().getString(R.string.file_manager_message_2); }

                 File file_local = new File(file_temporary, folder_name);
                 File folder_file = new File(file_temporary.getPath());

                 // Write permission is checked on the parent first. mkdir then returns false,
                 // without throwing, if the name already exists or creation fails.
                 if (!folder_file.canWrite()) {
                     if (toast != null) { toast.cancel(); }
                     toast = Toast.makeText( context, "App doesn't have system permission to write to " + folder_file.getPath() + ". Not App's fault.", Toast.LENGTH_SHORT );
                 } else if (file_local.mkdir()) {
                     if (toast != null) { toast.cancel(); }
                     toast = Toast.makeText(context, "App has created " + file_local.getPath(), Toast.LENGTH_SHORT);

                     if (scrollview != null && scrollview.getChildCount() > 0) { // this is the ScrollView that goes around the entire file manager
                         String path = file_temporary.getAbsolutePath(); // the path of the folder the new folder was created in
                         String view_path; // the path of the existing Views.

                         ViewGroup viewgroup_root_layout_of_scrollview = (ViewGroup)scrollview.getChildAt(0);


                         int count_view_paths_containing_path = 0; // more than one match means the parent folder is open and shows its contents
                         if (viewgroup_root_layout_of_scrollview.getChildCount() > 0) {
                             for (int x = viewgroup_root_layout_of_scrollview.getChildCount() - 1; x >= 0; --x) {
                                 ViewGroup current_viewgroup = (ViewGroup)viewgroup_root_layout_of_scrollview.getChildAt(x);
                                 File files = (File)current_viewgroup.getTag(); // gets the File set to be the tag
                                 view_path = files.getAbsolutePath(); // saves the path as a String
                                 // Adding a trailing separator to both paths makes the parent's
                                 // own row count, and keeps a sibling such as /a/bc from matching
                                 // /a/b. Example: an open empty folder has its own row plus its
                                 // marker row, giving 2; a closed folder gives 1.
                                 if ( (view_path + File.separator).startsWith(path + File.separator) ) {
                                     ++count_view_paths_containing_path;
                                 }
                             } // end of for loop
                         } // end of if statement

                         if (viewgroup_root_layout_of_scrollview.getChildCount() > 0) {
                             for (int x = viewgroup_root_layout_of_scrollview.getChildCount() - 1; x >= 0; --x) {
                                 ViewGroup current_viewgroup = (ViewGroup)viewgroup_root_layout_of_scrollview.getChildAt(x);
                                 File files = (File)current_viewgroup.getTag(); // gets the File set to be the tag
                                 if (path.equals(files.getAbsolutePath())) {
                                     // A count above 1 means something under the parent is shown,
                                     // so the parent is open and the new row belongs below it.
                                     if (count_view_paths_containing_path > 1) {

                                         String new_path = file_local.getAbsolutePath();
                                         String path_without_slashes = new_path.replace("/", "");
                                         int difference = new_path.length() - path_without_slashes.length();
                                         int padding = step_padding * difference;
                                         Point size = new Point(); // keep up to date so the layout scales properly if the user rotates the screen
                                         display.getSize(size);

                                         int number_of_characters; // this int is used to set the maximum amount of number_of_characters allowed on file names
                                         // Any width under 1200 takes the first branch and gets 70
                                         // characters; a width of 1200 or more gets 100. Example:
                                         // a screen 800 px wide gives 70.
                                         if (size.x < 1200) {
                                             number_of_characters = 70;
                                         } else if (size.x < 900) {
                                             number_of_characters = 50;
                                         } else if (size.x < 600) {
                                             number_of_characters = 30;
                                         } else if (size.x < 399) {
                                             number_of_characters = 18;
                                         } else  {
                                             number_of_characters = 100;
                                         }
                                         // Same cap as in FileBrowser: the indent never pushes an
                                         // icon past the right edge.
                                         if (padding > size.x - layout_universal_button.width) {
                                             padding = size.x - layout_universal_button.width;
                                         }

                                         LinearLayout linear_layout = new LinearLayout(context);

                                         linear_layout.setBackgroundColor(Color.TRANSPARENT);
                                         linear_layout.setOrientation(LinearLayout.HORIZONTAL);
                                         linear_layout.setGravity(Gravity.START);

                                         Button button_down = new Button(context);
                                         Button button_name = new Button(context);
                                         Button button_create_folder = new Button(context);
                                         Button button_delete_folder = new Button(context);
                                         File file = new File(file_local.getAbsolutePath());

                                         ////////////////////////////////////////////////
                                         // properties
                                         //////////////
                                         button_down.setTextColor(textcolor);
                                         button_down.setTextSize(scalable_text_size);
                                         button_down.setBackgroundColor(backgroundcolor);
                                         button_down.setBackgroundResource(R.drawable.folder_folded);
                                         button_down.setLayoutParams(layout_universal_button);
                                         button_down.setPadding(0, 0, 0, 0);
                                         button_down.setGravity(Gravity.START);
                                         button_name.setTag(file);
                                         button_name.setTextColor(textcolor);
                                         button_name.setTextSize(scalable_text_size);
                                         button_name.setBackgroundColor(backgroundcolor);
                                         button_name.setPadding(0, 0, 0, 0);
                                         button_name.setGravity(Gravity.START);
                                         final int max_number_of_characters = number_of_characters;
                                         String name_of_file = file.getName().length() < max_number_of_characters ? file.getName().substring(0, file.getName().length()) : file.getName().substring(0, max_number_of_characters) + "...";
                                         button_name.setText(name_of_file);
                                         if (size.x > padding + layout_universal_button.width + 9/*half of padding*/) {
                                             button_name.setWidth(size.x / 4);
                                         }
                                         button_create_folder.setTag(file);
                                         button_create_folder.setBackgroundColor(backgroundcolor);
                                         button_create_folder.setPadding(0, 0, 0, 0);
                                         button_create_folder.setGravity(Gravity.START);
                                         button_create_folder.setBackgroundResource(R.drawable.new_folder);
                                         button_create_folder.setLayoutParams(layout_universal_button);
                                         button_delete_folder.setTag(file);
                                         button_delete_folder.setBackgroundColor(backgroundcolor);
                                         button_delete_folder.setPadding(0, 0, 0, 0);
                                         button_delete_folder.setGravity(Gravity.START);
                                         button_delete_folder.setBackgroundResource(R.drawable.delete);
                                         button_delete_folder.setLayoutParams(layout_universal_button);

                                         // arranges the Views for the new folder
                                         linear_layout.setTag(file);
                                         linear_layout.setPadding(padding, 0, 0, 0);
                                         linear_layout.addView(button_down);
                                         linear_layout.addView(button_name);
                                         linear_layout.addView(button_create_folder);
                                         linear_layout.addView(button_delete_folder);
                                         button_down.setOnClickListener(on_click_listener_folder);
                                         button_name.setOnClickListener(on_click_listener_folder);
                                         button_create_folder.setOnClickListener(on_click_listener_create_folder);
                                         button_delete_folder.setOnClickListener(on_click_listener_delete_folder);
                                         viewgroup_root_layout_of_scrollview.addView(linear_layout, x + 1); // places the new folder right below its parent folder
                                     } // end of if statement for whether or not to write
                                 } // end of if statements for whether or not the above view has the same file path
                             } // end of for loop
                         } // end of if statement
                     } // end of check for null
                     // The dialog closes only on success. After a permission or mkdir failure it
                     // stays open, so another name can be tried.
                     dialog.dismiss();
                 } else {
                     if (toast != null) { toast.cancel(); }
                     toast = Toast.makeText(context, "App failed to create " + file_local.getPath() + " Not App's fault.", Toast.LENGTH_SHORT);
                 }
                 // The toast set in any of the three branches is shown here.
                 toast.show();

             }
         }); // end of event OnClickListener()

         button_cancel_dialog.setOnClickListener(new View.OnClickListener() {
             @Override public void onClick(View v) {
                 dialog.dismiss();
                 return;
             }
         });

     }

     /**
      * Confirms, then deletes the folder together with everything in it, and removes its row and
      * every row beneath it from the browser.
      */
     protected final void DeleteFolder(File file) {
         ScrollView scrollview = this.scrollview; // scrollview is declared above
         final File file_temp = file;
         final Context context = this.getBaseContext();

         final LinearLayout layout_delete_folder = new LinearLayout(FileManager.this);
         final Button button_delete_folder = new Button(FileManager.this);
         Button button_cancel_dialog = new Button(FileManager.this);
         final TextView text_view_message = new TextView(FileManager.this);
         text_view_message.setTextColor(0xff333333);
         text_view_message.setTextSize(scalable_text_size);
         text_view_message.setText(FileManager.this.getResources().getString(R.string.file_manager_message_3) + " " + file.getPath() + "?");
         text_view_message.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
         button_delete_folder.setText(FileManager.this.getResources().getString(R.string.file_manager_message_delete));
         button_delete_folder.setTextColor(0xff999999);
         button_cancel_dialog.setText(FileManager.this.getResources().getString(R.string.file_manager_message_cancel));
         button_cancel_dialog.setTextColor(0xff999999);
         layout_delete_folder.setOrientation(LinearLayout.VERTICAL);
         layout_delete_folder.setBackgroundColor(0xffffffff);

         layout_delete_folder.addView(text_view_message);
         layout_delete_folder.addView(button_delete_folder);
         layout_delete_folder.addView(button_cancel_dialog);

         final Dialog dialog = DialogCreator.SemiTransparent(FileManager.this, dialog_width_short, new DialogInterface.OnDismissListener() {
             @Override public void onDismiss(DialogInterface ui) {

             }
         }, layout_delete_folder);


         button_delete_folder.setOnClickListener(new View.OnClickListener() {
             @Override public void onClick(View view) {

                 // Recursively delete the folder and its subfolders.
                 String file_path = file_temp.getAbsolutePath();
                 File  local_file = new File(file_temp.getPath()); // find out if there's write permission or not.
                 // Write permission is checked on the folder itself before anything is deleted.
                 if (!local_file.canWrite()) {
                     if (toast != null) { toast.cancel(); }
                     toast = Toast.makeText( context, "App doesn't have system permission to delete " + local_file.getPath() + ". Not App's fault.", Toast.LENGTH_SHORT );
                     toast.show();
                     return;
                 } else {
                     // Deletes the children first and reports the folder's own delete as the
                     // result.
                     boolean worked = RecursiveDeletion(file_temp);
                     if (worked) {
                         if (toast != null) { toast.cancel(); }
                         toast = Toast.makeText(context, "App has deleted " + file_path, Toast.LENGTH_SHORT);
                         toast.show();
                     } else {
                         if (toast != null) { toast.cancel(); }
                         toast = Toast.makeText( context, "App failed to delete " + file_path + " Not App's fault.", Toast.LENGTH_SHORT );
                         toast.show();
                         // On failure the method returns before touching any rows, and the dialog
                         // stays open.
                         return;
                     }
                 }

                 if (scrollview != null && scrollview.getChildCount() > 0) { // this is the ScrollView that goes around the entire file manager
                     String path = file_temp.getAbsolutePath(); // the path of the deleted folder
                     String view_path; // the path of the existing Views.

                     ViewGroup viewgroup_root_layout_of_scrollview = (ViewGroup)scrollview.getChildAt(0);

                     if (viewgroup_root_layout_of_scrollview.getChildCount() > 0) {
                         for (int x = viewgroup_root_layout_of_scrollview.getChildCount() - 1; x >= 0; --x) {
                             ViewGroup current_viewgroup = (ViewGroup)viewgroup_root_layout_of_scrollview.getChildAt(x);
                             File files = (File)current_viewgroup.getTag(); // gets the File set to be the tag
                             view_path = files.getAbsolutePath(); // saves the path as a String
                             // This matches the folder's own row and every row under it, so the
                             // row is removed together with its contents.
                             if ( (view_path + File.separator).startsWith(path + File.separator) ) {
                                 current_viewgroup.removeAllViews(); // removes the view's children Views
                                 viewgroup_root_layout_of_scrollview.removeView(current_viewgroup); // and removes itself from its parent
                             }
                         }
                     }
                 } // end of check for null

                 dialog.dismiss();
             }
         }); // end of event OnClickListener()

         button_cancel_dialog.setOnClickListener(new View.OnClickListener() {
             @Override public void onClick(View v) {
                 dialog.dismiss();
                 return;
             }
         });

     }

     /**
      * Finishes a copy or move. The request code picks the mode and the destination comes from the
      * result's data path. A dialog then asks for a new name and, for text files, an extension,
      * before the work goes to CopyFileInBackground.
      */
     @Override
     protected void onActivityResult(int request_code, int result_code, Intent data) {
         final Context context = getBaseContext();
         // A cancelled or failed pick does nothing.
         if (result_code != RESULT_OK) { return; }
         final boolean move_or_copy;
         switch(request_code) {
             // These codes must match StartCopyFileActivity and StartMoveFileActivity; any other
             // code is ignored.
             case 5757575:
                 move_or_copy = false;
                 break;
             case 9393939:
                 move_or_copy = true;
                 break;
             default: return;
         } // end of inital switch()

         final LinearLayout layout_new_folder = new LinearLayout(FileManager.this);
         final Button button_create_folder = new Button(FileManager.this);
         final Button button_cancel_dialog = new Button(FileManager.this);
         final EditText edit_text_new_filename = new EditText(FileManager.this); // clicking on this brings up the keyboard
         // The destination is taken as the path part of the returned Uri.
         String destination_path = data.getData().getPath();
         final RadioButton button_text_txt_file_extension = new RadioButton(FileManager.this);
         final RadioButton button_text_doc_file_extension = new RadioButton(FileManager.this);
         final RadioButton button_text_css_file_extension = new RadioButton(FileManager.this);
         final RadioButton button_text_class_file_extension = new RadioButton(FileManager.this);
         final RadioButton button_text_java_file_extension = new RadioButton(FileManager.this);
         final RadioButton button_text_xml_file_extension = new RadioButton(FileManager.this);
         TextView text_view_txt_file_extension = new TextView(FileManager.this);
         TextView text_view_doc_file_extension = new TextView(FileManager.this);
         TextView text_view_css_file_extension = new TextView(FileManager.this);
         TextView text_view_class_file_extension = new TextView(FileManager.this);
         TextView text_view_java_file_extension = new TextView(FileManager.this);
         TextView text_view_xml_file_extension = new TextView(FileManager.this);
         final RadioGroup radio_group = new RadioGroup(FileManager.this);
         final HorizontalScrollView horizontal_scroll_view = new HorizontalScrollView(context);

         // The extension keeps its dot. Example: notes.txt gives .txt, archive.tar.gz gives .gz,
         // and README gives an empty string. With no source file the extension is empty.
         final String extension = file_to_copy == null ? "" : (file_to_copy.getName().lastIndexOf('.') != -1 ? file_to_copy.getName().substring(file_to_copy.getName().lastIndexOf('.'), file_to_copy.getName().length()) : "");

         radio_group.setOrientation(LinearLayout.HORIZONTAL);
         text_view_txt_file_extension.setText(this.getResources().getString(R.string.file_manager_message_4) + " .TXT");
         text_view_txt_file_extension.setTextColor(0xff333333);
         text_view_txt_file_extension.setTextSize(scalable_text_size);

         text_view_doc_file_extension.setText("   .DOC");
         text_view_doc_file_extension.setTextColor(0xff333333);
         text_view_doc_file_extension.setTextSize(scalable_text_size);
         text_view_css_file_extension.setText("   .CSS");
         text_view_css_file_extension.setTextColor(0xff333333);
         text_view_css_file_extension.setTextSize(scalable_text_size);
         text_view_class_file_extension.setText("   .CLASS");
         text_view_class_file_extension.setTextColor(0xff333333);
         text_view_class_file_extension.setTextSize(scalable_text_size);
         text_view_java_file_extension.setText("   .JAVA");
         text_view_java_file_extension.setTextColor(0xff333333);
         text_view_java_file_extension.setTextSize(scalable_text_size);
         text_view_xml_file_extension.setText("   .XML");
         text_view_xml_file_extension.setTextColor(0xff333333);
         text_view_xml_file_extension.setTextSize(scalable_text_size);
         // The confirm button reads Move or Copy depending on the request code.
         button_create_folder.setText(move_or_copy ? FileManager.this.getResources().getString(R.string.file_manager_message_move) : this.getResources().getString(R.string.file_manager_message_copy));
         button_create_folder.setTextColor(0xff999999);
         button_create_folder.setTextSize(scalable_text_size);
         button_cancel_dialog.setText(this.getResources().getString(R.string.file_manager_message_cancel));
         button_cancel_dialog.setTextColor(0xff999999);
         button_cancel_dialog.setTextSize(scalable_text_size);
         layout_new_folder.setOrientation(LinearLayout.VERTICAL);
         layout_new_folder.setGravity(Gravity.CENTER);
         layout_new_folder.setBackgroundColor(0xffffffff);

         edit_text_new_filename.setInputType(InputType.TYPE_CLASS_TEXT);
         // The hint shows the source name, so the user sees what an empty entry falls back to.
         edit_text_new_filename.setHint(file_to_copy != null ? file_to_copy.getName() : "");
         edit_text_new_filename.setHintTextColor(0xffff9999);
         edit_text_new_filename.setTextColor(0xff333333);
         edit_text_new_filename.setTextSize(scalable_text_size);

         // Each label is added just before its radio button. The RadioGroup allows at most one
         // checked button; the TextViews between them are only labels.
         radio_group.addView(text_view_txt_file_extension);
         radio_group.addView(button_text_txt_file_extension);
         radio_group.addView(text_view_doc_file_extension);
         radio_group.addView(button_text_doc_file_extension);
         radio_group.addView(text_view_css_file_extension);
         radio_group.addView(button_text_css_file_extension);
         radio_group.addView(text_view_class_file_extension);
         radio_group.addView(button_text_class_file_extension);
         radio_group.addView(text_view_java_file_extension);
         radio_group.addView(button_text_java_file_extension);
         radio_group.addView(text_view_xml_file_extension);
         radio_group.addView(button_text_xml_file_extension);
         horizontal_scroll_view.addView(radio_group);
         layout_new_folder.addView(edit_text_new_filename);
         // the extension choice is only offered for text files
         if (extension.equals(".txt") || extension.equals(".doc") || extension.equals(".css") || extension.equals(".class") || extension.equals(".java") || extension.equals(".xml")) { layout_new_folder.addView(horizontal_scroll_view); }
         layout_new_folder.addView(button_create_folder);
         layout_new_folder.addView(button_cancel_dialog);

         final Dialog dialog = DialogCreator.SemiTransparent(FileManager.this, dialog_width_short, new DialogInterface.OnDismissListener() {
             @Override public void onDismiss(DialogInterface ui) {

             }
         }, layout_new_folder);

         final ScrollView scrollview = this.scrollview;
         final String path = destination_path;

         final View.OnClickListener on_click_listener_ok =
          new View.OnClickListener() {
             @Override public void onClick(View view) {

                 if (file_to_copy == null) { return; } // don't copy a null file

                 String new_filename = edit_text_new_filename.getText().toString();
                 if (new_filename.equals("")) {
                     // An empty entry falls back to the source name without its last extension.
                     // Example: photo.jpg becomes photo, and the extension is added back below.
                     new_filename = file_to_copy.getName().lastIndexOf('.') == -1 ? file_to_copy.getName() : file_to_copy.getName().substring(0, file_to_copy.getName().lastIndexOf('.'));
                 }

                 String extension_local = extension;
                 // A checked radio button replaces the source extension. When none is checked,
                 // including when the group was never shown, the original extension is kept.
                 if (button_text_txt_file_extension.isChecked()) {
                     extension_local = ".txt";
                 } else if (button_text_doc_file_extension.isChecked()) {
                     extension_local = ".doc";
                 } else if (button_text_css_file_extension.isChecked()) {
                     extension_local = ".css";
                 } else if (button_text_class_file_extension.isChecked()) {
                     extension_local = ".class";
                 } else if (button_text_java_file_extension.isChecked()) {
                     extension_local = ".java";
                 } else if (button_text_xml_file_extension.isChecked()) {
                     extension_local = ".xml";
                 }

                 if (file_to_copy.isFile() && file_to_copy.exists()) {
                     // The copy or move runs in the background with the shared toast and the
                     // ScrollView. It starts only if the source is still an existing file.
                     CopyFileInBackground copy_task = new CopyFileInBackground(FileManager.this, toast,  scrollview,  path,  new_filename,  extension_local,  move_or_copy);
                     copy_task.execute(file_to_copy);
                 }

                 // The dialog closes whether or not a task was started.
                 dialog.dismiss();

             }
         };

         button_create_folder.setOnClickListener(on_click_listener_ok);

         button_cancel_dialog.setOnClickListener(new View.OnClickListener() {
             @Override public void onClick(View v) {
                 dialog.dismiss();
                 return;
             }
         });

     }


     /**
      * Deletes the children before the folder itself, because File.delete fails on a directory
      * that is not empty. Only the top-level result is returned. A child that could not be deleted
      * keeps its parent non-empty, so the failure still shows in that result.
      */
     private boolean RecursiveDeletion(File path) {
         File[] files = path.isDirectory() ? path.listFiles() : null; // null for a folder that can't be listed
         if (files != null) {
             for (File file : files) {
                 RecursiveDeletion(file);
             }
         } // end of if statement
         return path.delete();
     }

     private final void StartCopyFileActivity() {
         // The request code and the move_or_copy extra both mean copy; onActivityResult reads only
         // the request code to choose the mode.
         startActivityForResult(new Intent(this, CopyFile.class).putExtra("move_or_copy", false), 5757575); // false means copy
     }

     private final void StartMoveFileActivity() {
         // The request code and the move_or_copy extra both mean move; onActivityResult maps this
         // code to move mode.
         startActivityForResult(new Intent(this, CopyFile.class).putExtra("move_or_copy", true), 9393939); // true means move
     }

    // returns the integer assigned to the String key or default_value_if_not_set if none was set.
    protected int GetInt(String key, int default_value_if_not_set) {
        if (shared_preferences != null) {
            try {
                return shared_preferences.getInt(key, default_value_if_not_set);
            } catch (ClassCastException ex) {
                Log.i("message", "Failed to access SharedPreferences     Exception is" + ex.toString());
            }
        }
        return default_value_if_not_set;
    }
    protected void SetInt(String key, int value) {
        if (editor!= null ) {
            // commit writes synchronously and returns once the value is stored. Without an editor
            // from onCreate, the value is dropped.
            editor.putInt(key, value);
            editor.commit();
        }
    }

    /**
     * Calls cancel(true) on every preview task started so far, which asks each running task to
     * stop and allows its thread to be interrupted. Tasks stay in the lists after they finish, so
     * every call walks all of them again.
     */
    private final void StopBackgroundThreads() {
        if (list_of_decode_gif_in_backgrond_tasks != null) {
            for (DecodeGifInBackground task : list_of_decode_gif_in_backgrond_tasks) {
                if (task != null) {
                    task.cancel(true);
                }
            }
        }
        if (list_of_decode_video_in_backgrond_tasks != null) {
            for (DecodeVideoInBackground task : list_of_decode_video_in_backgrond_tasks) {
                if (task != null) {
                    task.cancel(true);
                }
            }
        }
        if (list_of_decode_image_in_backgrond_tasks != null) {
            for (DecodeImageInBackground task : list_of_decode_image_in_backgrond_tasks) {
                if (task != null) {
                    task.cancel(true);
                }
            }
        }
        if (list_of_decode_text_in_backgrond_tasks != null) {
            for (DecodeTextFileInBackground task : list_of_decode_text_in_backgrond_tasks) {
                if (task != null) {
                    task.cancel(true);
                }
            }
        }
    }

    /**
     * Matches a lower-cased suffix without the dot and requires a non-empty file. Example: a
     * 1-byte clip.MP4 matches, an empty clip.mp4 does not, and a name such as clipmp4 with no dot
     * also matches. Locale.US keeps the lower-casing the same whatever the device language.
     */
    protected static final boolean IsVideoFile(File files) {
        boolean file_is_video = false;
        if (files != null) {
            for (String reference_string : VIDEO_FILE_EXTENSIONS) {
                if (reference_string != null && files.getName().toLowerCase(Locale.US).endsWith(reference_string) && files.length() > 0) {
                    file_is_video = true;
                    break;
                }
            }
        }
        return file_is_video;
    }


    /**
     * png is in this list and also in PNG_FILE_EXTENSIONS, so a PNG passes both this check and
     * IsPngFile. Empty files fail, as in every other Is check.
     */
    protected static final boolean IsImageFile(File files) {
        boolean file_is_image = false;
        if (files != null) {
            for (String reference_string : IMAGE_FILE_EXTENSIONS) {
                if (reference_string != null && files.getName().toLowerCase(Locale.US).endsWith(reference_string) && files.length() > 0) {
                    file_is_image = true;
                    break;
                }
            }
        }
        return file_is_image;
    }


    protected static final boolean IsTextFile(File files) {
        boolean file_is_text = false;
        if (files != null) {
            for (String reference_string : TEXT_FILE_EXTENSIONS) {
                if (reference_string != null && files.getName().toLowerCase(Locale.US).endsWith(reference_string) && files.length() > 0) {
                    file_is_text = true;
                    break;
                }
            }
        }
        return file_is_text;
    }


    /**
     * A GIF is not in the image list. FileBrowser checks image, text and video first, so GIFs
     * reach this check last and get their own decoder.
     */
    protected static final boolean IsGifFile(File files) {
        boolean file_is_gif = false;
        if (files != null) {
            for (String reference_string : GIF_FILE_EXTENSIONS) {
                if (reference_string != null && files.getName().toLowerCase(Locale.US).endsWith(reference_string) && files.length() > 0) {
                    file_is_gif = true;
                    break;
                }
            }
        }
        return file_is_gif;
    }

    protected static final boolean IsPngFile(File files) {
        boolean file_is_png = false;
        if (files != null) {
            for (String reference_string : PNG_FILE_EXTENSIONS) {
                if (reference_string != null && files.getName().toLowerCase(Locale.US).endsWith(reference_string) && files.length() > 0) {
                    file_is_png = true;
                    break;
                }
            }
        }
        return file_is_png;
    }

    /**
     * Reads only the image header and checks both sides against ACCEPTED_TEXTURE_DIMENSIONS.
     * Example: 256 by 512 passes, while 256 by 300 fails. If the file cannot be decoded, outWidth
     * and outHeight are -1 and the result is false.
     */
    protected static final boolean IsTextureDimensionsAcceptable(File files_custom) {
        int texture_dimensions_acceptable = 0;
        int file_dimensions_acceptable = 0;
        if (files_custom != null && files_custom.exists() && files_custom.isFile() ) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; // says just get the information about it, not trying to load it into the heap quite yet
            options.inScaled = false;
            BitmapFactory.decodeFile(files_custom.getAbsolutePath(), options);
            final int height = options.outHeight;
            final int width = options.outWidth;
            for (int x : ACCEPTED_TEXTURE_DIMENSIONS) {
                if (x == width) { file_dimensions_acceptable = 1; }
            }
            for (int number : ACCEPTED_TEXTURE_DIMENSIONS) {
                if (number == height) { texture_dimensions_acceptable = 1; }
            }
        }

          return file_dimensions_acceptable == 1 && texture_dimensions_acceptable == 1;
    }

    protected static final boolean IsBadFile(File files) {

        if (files != null) {
            for (String reference_string : BAD_FILE_EXTENSIONS) {
                // Returns as soon as one suffix matches, with the same lower-case and non-empty
                // rules as the other checks.
                if (reference_string != null && files.getName().toLowerCase(Locale.US).endsWith(reference_string) && files.length() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

     protected static final boolean IsGolFile(File files) {

         if (files != null) {
             for (String reference_string : GOL_FILE_EXTENSIONS) {
                 if (reference_string != null && files.getName().toLowerCase(Locale.US).endsWith(reference_string) && files.length() > 0) {
                     return true;
                 }
             }
         }

         return false;
     }

    /**
     * SendFile checks this after the text check, so a file only reaches the audio type if its name
     * matches no text suffix.
     */
    protected static final boolean IsAudioFile(File files) {

        if (files != null) {
            for (String reference_string : AUDIO_FILE_EXTENSIONS) {
                if (reference_string != null && files.getName().toLowerCase(Locale.US).endsWith(reference_string) && files.length() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private void SendFile(final File file) {

        if (file == null || is_project_selection_browser) { return; } // files are only sent when not selecting a project
        String type = "";
        if (IsTextFile(file)) {
            type = "text/*";
        } else if (IsAudioFile(file)) {
            type = "audio/*";
        } else if (IsGifFile(file) || IsImageFile(file)) {
            type = "image/*";
        } else if (IsVideoFile(file)) {
            type = "video/*";
        } else {
            type = "application/*";
        }
        StopBackgroundThreads(); // stops the preview decoding tasks before another app is opened

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // file:// Uris can't be shared with other apps from API level 24 on, so a FileProvider Uri is used
            try {
                // The authority is the package name plus .fileprovider and must match the provider
                // declared for the app. getUriForFile throws IllegalArgumentException for a file
                // outside the provider's configured paths, and the catch below then ends the
                // method with no message.
                Uri shared_file_data_uri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setDataAndType(shared_file_data_uri, type);
                // The same read and write flags are set on the Intent and granted below to each
                // app that can handle it.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, shared_file_data_uri);
                // grants every app that can receive the file access to its Uri
                for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, shared_file_data_uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                if (file != null && file.exists() && file.isFile()) {
                    // The chooser lists every matching app; its title is an empty string.
                    startActivity(Intent.createChooser(intent, ""));
                }
            } catch (Exception ex) {}
        } else {
            if (file != null && file.exists() && file.isFile()) {
                // Before API 24 the file is opened with ACTION_VIEW and a plain file Uri instead
                // of being sent with ACTION_SEND.
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type));
            }
        }
    }

    private final boolean IsValidProject(File file) {
        return false;
    }


} // end of FileManager class declaration
