package torrodex.edsgifcamera;

import android.app.Dialog;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Builds undimmed dialogs with a transparent window background, holding the caller's views on a
 * white panel that fades and scales in.
 */
final class DialogCreator 
{
	/**
	 * Returns a dialog box that is semi transparent, inside it the given views are added
	 * @param maximum_dialog_size - The width of the layout holding the views
	 */
	protected static final Dialog SemiTransparent(final FileManager context_wrapper, int maximum_dialog_size, OnDismissListener cancel_listener, final View... views)
	{
		// Builds scroll_view > content_layout > (exit row, dialog_view_layout > views + spacer).
		final ScrollView scroll_view = new ScrollView(context_wrapper);
		final Dialog dialog = new Dialog(context_wrapper, R.style.AppTheme);
		final Window window = dialog.getWindow();
		// Both sides take dialog_width_long, so the window is dialog_width_long square.
		int dialog_long = context_wrapper.dialog_width_long;
		int dialog_short = context_wrapper.dialog_width_long;
		
		//This is the background for the dialog
		LinearLayout content_layout = new LinearLayout(context_wrapper);
		LinearLayout dialog_view_layout = new LinearLayout(context_wrapper);
		LinearLayout dialog_button_layout = new LinearLayout(context_wrapper);
		
		ImageView exit_button = new ImageView(context_wrapper);
		LinearLayout exit_button_layout = new LinearLayout(context_wrapper);
		
		//Make background rounded
		GradientDrawable stroke_drawable = new GradientDrawable();
		
		exit_button_layout.setOrientation(LinearLayout.HORIZONTAL);
		exit_button_layout.setGravity(Gravity.END);
		
		//Format exit button
		exit_button.setBackgroundResource(R.drawable.close);
		// The exit button is a square 1/20 of maximum_display_size, e.g. 96 px for 1920.
		exit_button.setLayoutParams(new LayoutParams(context_wrapper.maximum_display_size / 20, context_wrapper.maximum_display_size / 20));
		
		//Remove title bar
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setLayout(dialog_long, dialog_short);
		
		//Remove dim so we can see the background window
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		//Draw a transparent window that lets colors through
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		content_layout.setOrientation(LinearLayout.VERTICAL);
		content_layout.setBackgroundColor(Color.WHITE);
		// This replaces the plain white background set above. The white now comes from
		// stroke_drawable's own colour.
		content_layout.setBackground(stroke_drawable);
		content_layout.setLayoutParams(new LayoutParams(dialog_long, LayoutParams.WRAP_CONTENT));
		content_layout.setGravity(Gravity.CENTER);
		
		dialog_view_layout.setOrientation(LinearLayout.VERTICAL);
		// This width can differ from content_layout's width of dialog_long.
		dialog_view_layout.setLayoutParams(new LayoutParams(maximum_dialog_size, LayoutParams.WRAP_CONTENT));
		
		dialog_button_layout.setOrientation(LinearLayout.HORIZONTAL);
		// An empty spacer the size of the exit button, added after the caller's views.
		dialog_button_layout.setLayoutParams(new LayoutParams(context_wrapper.maximum_display_size / 20, context_wrapper.maximum_display_size / 20));
		
		// The drawable is held by reference, so configuring it after setBackground still takes
		// effect.
		stroke_drawable.setColor(Color.WHITE);
		stroke_drawable.setCornerRadius(EDS_MainActivity.DIALOG_GRADIENT_CORNER_RADIUS);
		stroke_drawable.setStroke(EDS_MainActivity.DIALOG_GRADIENT_WIDTH, EDS_MainActivity.DIALOG_GRADIENT_DRAWABLE_STROKE_COLOR);
		
		// The scroll view lets content taller than the fixed window scroll.
		scroll_view.addView(content_layout);
		
		//Put the view together
		content_layout.addView(exit_button_layout);
		content_layout.addView(dialog_view_layout);
		
		// Views are added in the order given. Each must have no parent yet, since addView throws
		// otherwise.
		for(View def : views)
		{
			dialog_view_layout.addView(def);
		}
		dialog_view_layout.addView(dialog_button_layout);
		
		exit_button_layout.addView(exit_button);
		
		// Alpha and scale are set at once, so the content starts hidden and small and grows in
		// once shown.
		AnimateDialogIntro(content_layout);
		
		// This comes after requestWindowFeature, because requesting window features after content
		// is set throws.
		dialog.setContentView(scroll_view);
		
		exit_button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		// The listener runs on every dismissal, whether from the exit button, back or a touch
		// outside.
		dialog.setOnDismissListener(cancel_listener);
	
		// Callers receive a dialog that is already showing.
		dialog.show();
		return dialog;
	}
	
	/**
	 * Returns a dialog box that is semi transparent, inside it the given views are added
	 */
	protected static final Dialog SemiTransparent(final EDS_MainActivity context_wrapper, OnDismissListener cancel_listener, final View... views)
	{
		final Dialog dialog = new Dialog(context_wrapper, R.style.AppTheme);
		final Window window = dialog.getWindow();
		
		//This is the background for the dialog
		LinearLayout content_layout = new LinearLayout(context_wrapper);
		ImageView exit_button = new ImageView(context_wrapper);
		LinearLayout exit_button_layout = new LinearLayout(context_wrapper);
		
		//Format exit button
		exit_button_layout.setOrientation(LinearLayout.HORIZONTAL);
		exit_button_layout.setGravity(Gravity.END);
		exit_button.setBackgroundResource(R.drawable.close);
		// 1/20 of minor_display_size, e.g. 54 px for 1080.
		exit_button.setLayoutParams(new LayoutParams(context_wrapper.minor_display_size / 20, context_wrapper.minor_display_size / 20));
		
		//Remove title bar
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 90% of the shorter display side, e.g. 972 px for 1080. Height follows the content.
		window.setLayout((int)(context_wrapper.minor_display_size * 0.9F), LayoutParams.WRAP_CONTENT);
		
		//Remove dim so we can see the background window
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		//Draw a transparent window that lets colors through
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		content_layout.setOrientation(LinearLayout.VERTICAL);
		content_layout.setBackgroundColor(Color.WHITE);
		
		// There is no scroll view here, so content taller than the screen is cut off.
		dialog.setContentView(content_layout);
		
		//Put the view together
		content_layout.addView(exit_button_layout);
		exit_button_layout.addView(exit_button);
		
		for(View def : views)
		{
			content_layout.addView(def);
		}
		
		AnimateDialogIntro(content_layout);
		
		exit_button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(cancel_listener);
	
		dialog.show();
		return dialog;
	}
	
	/**
	 * Returns a dialog box that is semi transparent, inside it the given views are added
	 */
	protected static final Dialog SemiTransparentNoExitButton(final EDS_MainActivity context_wrapper, final boolean cancelable, OnDismissListener cancel_listener, final View... views)
	{
		final Dialog dialog = new Dialog(context_wrapper, R.style.AppTheme);
		final Window window = dialog.getWindow();
		
		//This is the background for the dialog
		LinearLayout content_layout = new LinearLayout(context_wrapper);
		
		//Remove title bar
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// With no exit button, the dialog closes only through back, a touch outside or dismiss()
		// unless made non-cancelable below.
		window.setLayout(context_wrapper.progress_dialog_width, LayoutParams.WRAP_CONTENT);
		
		//Remove dim so we can see the background window
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		//Draw a transparent window that lets colors through
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		content_layout.setOrientation(LinearLayout.VERTICAL);
		content_layout.setBackgroundColor(Color.WHITE);
		
		dialog.setContentView(content_layout);

		for(View def : views)
		{
			content_layout.addView(def);
		}
		
		AnimateDialogIntro(content_layout);
		dialog.setOnDismissListener(cancel_listener);
		// When false, back and outside touches are ignored and only dismiss() closes it. When
		// true, the default is left as it is.
		if(!cancelable)
		{
			dialog.setCancelable(false);
		}
		dialog.show();
		return dialog;
	}
	
	/**
	 * Returns a dialog box that is semi transparent, inside it the given views are added
	 */
	protected static final Dialog SemiTransparentWideNoExitButton(final EDS_MainActivity context_wrapper, OnDismissListener cancel_listener, final View... views)
	{
		final Dialog dialog = new Dialog(context_wrapper, R.style.AppTheme);
		final Window window = dialog.getWindow();
		
		//This is the background for the dialog
		LinearLayout content_layout = new LinearLayout(context_wrapper);
		
		//Remove title bar
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Fixed width and height, unlike the other dialogs, which wrap their content's height.
		window.setLayout(context_wrapper.dialog_width_dual_pane, context_wrapper.dialog_height);
		
		//Remove dim so we can see the background window
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		//Draw a transparent window that lets colors through
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		content_layout.setOrientation(LinearLayout.VERTICAL);
		content_layout.setBackgroundColor(Color.WHITE);
		
		dialog.setContentView(content_layout);

		for(View def : views)
		{
			content_layout.addView(def);
		}
		
		AnimateDialogIntro(content_layout);

		dialog.setOnDismissListener(cancel_listener);
		
		dialog.show();
		return dialog;
	}
	
	/**
	 * Fades and scales the dialog content in
	 */
	private static void AnimateDialogIntro(final View view)
	{
		// The content starts invisible at 60% scale and reaches full opacity and size over 300 ms.
		view.setAlpha(0.0f);
	    view.setScaleX(EDS_MainActivity.DIALOG_INTRO_SCALE_SIZE);
	    view.setScaleY(EDS_MainActivity.DIALOG_INTRO_SCALE_SIZE);
	    view.animate().setDuration(EDS_MainActivity.DIALOG_INTRO_ANIMATION_DURATION).alpha(1.0f).scaleX(1.0f).scaleY(1.0F);
	}
	
	/**
	 * Fades the view in while sliding it into place
	 */
	protected static void AnimateViewExpansion(final EDS_MainActivity activity_wrapper, final View view)
	{
	    view.setAlpha(0.0f);
	    // The view starts offset by dialog_view_animation_distance and slides to its place over
	    // 800 ms while fading in.
	    view.setTranslationY(activity_wrapper.dialog_view_animation_distance);
	    view.animate().setDuration(EDS_MainActivity.DIALOG_VIEW_ANIMATION_DURATION).translationY(0).alpha(1.0f);
	}
}
