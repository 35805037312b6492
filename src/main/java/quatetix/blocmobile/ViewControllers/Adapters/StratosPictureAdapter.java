/*
 * Shows pictures in a grid, each loaded by Glide, cropped to the centre and drawn as a circle, and
 * lets the user pick one as their profile picture. setPictures sorts the list it is given and asks
 * the grid to redraw. getView binds each cell to pictures.get(position) and attaches a tap
 * handler. The tap opens a Yes/No dialog, and Yes starts a Post_Select_Picture task with that
 * picture's Image value. The adapter holds the caller's list by reference, so later changes to
 * that list appear on the next redraw.
 */
package quatetix.blocmobile.ViewControllers.Adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import quatetix.blocmobile.API_Tasks.Post_Select_Picture;
import quatetix.blocmobile.Models.Image;
import quatetix.blocmobile.R;

public class StratosPictureAdapter extends BaseAdapter {
	
	/**
	 * Stays null until setPictures is called, and getCount reports 0 until then.
	 */
	private List<Image> pictures;
	private LayoutInflater mInflater;
	private FragmentActivity activity;
	
	public StratosPictureAdapter(FragmentActivity a){
		super();
		activity = a;
		mInflater = LayoutInflater.from(a);
	}
	
	public void setPictures(List<Image> pics){
		// Sorts the caller's list in place, newest CreatedAt first. A timestamp that fails to
		// parse counts as the oldest, so those pictures come last, in the order given.
		Collections.sort(pics, new Comparator<Image>() {
			@Override
			public int compare(Image lhs, Image rhs) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date lhsDate = new Date(0);
				Date rhsDate = new Date(0);
				try{ lhsDate = dateFormat.parse(lhs.CreatedAt); }catch(Exception ex){}
				try{ rhsDate = dateFormat.parse(rhs.CreatedAt); }catch(Exception ex){}
				// The arguments are swapped so the later date sorts first, which gives descending
				// order.
				return rhsDate.compareTo(lhsDate);
			}
		});
		
		pictures = pics;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return (pictures != null)? pictures.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return null and 0 for every position, so getView reads pictures
		// directly rather than going through them.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		// A recycled cell from convertView is reused, so the layout is inflated only for cells the
		// grid has not built yet.
		if (v == null) {
		    v = mInflater.inflate(R.layout.picture_grid_item, parent, false);
		}
				
		final Image image = pictures.get(position);
		
		final ImageView pictureView = (ImageView)v.findViewById(R.id.picture_view);
		// The avatar drawable shows while the bitmap loads and stays if the load fails.
		Glide.with(activity).load(image.Image).asBitmap().centerCrop().placeholder(R.drawable.avatar)
		.into(new BitmapImageViewTarget(pictureView) {
			    @Override
			    protected void setResource(Bitmap resource) {
			        // The loaded bitmap is wrapped in a circular RoundedBitmapDrawable, so the
			        // centre-cropped square shows as a circle.
			        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), resource);
			        circularBitmapDrawable.setCircular(true);
			        pictureView.setImageDrawable(circularBitmapDrawable);
			    }
			});
		
		// A new listener is set on every bind and replaces the one from the cell's previous
		// position, so a recycled cell opens the dialog for the picture it shows now.
		pictureView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				selectPhoto(image);
			}
		});
		
		return v;
	}
	
	/**
	 * Nothing is sent until the user confirms. Only the Yes button starts the request.
	 */
	private void selectPhoto(final Image image){
		new AlertDialog.Builder(activity)
		.setTitle("Confirm Selection")
		.setMessage("Use the selected image for your profile?")
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					// An exception while building or starting the task is caught and dropped, so
					// the dialog closes with no message.
					new Post_Select_Picture(activity, image.Image).execute();
				}catch(Exception ex){}
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			// The AlertDialog closes itself when a button is pressed, so No needs no further
			// action.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}

}
