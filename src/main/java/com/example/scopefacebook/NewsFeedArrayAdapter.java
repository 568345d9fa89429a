/*
 * Backs the feed list with posts whose type is not "newsfeed_id", kept in a filtered copy that is
 * rebuilt on each `notifyDataSetChanged`. `getCount` and `getView` read only that copy. Each row
 * is inflated by post type (photo, link or status), then filled with the poster line, source
 * colour, message and pictures. Pictures are decoded from bytes, and the decoded bitmaps are kept
 * by URL.
 */
package com.example.scopefacebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsFeedArrayAdapter extends ArrayAdapter<DataItem> {
	private final Context context;
	private ArrayList<DataItem> posts;
	/**
	 * Empty until the first `notifyDataSetChanged`, so the list shows no rows before then even if
	 * `posts` has items.
	 */
	private ArrayList<DataItem> cache = new ArrayList<DataItem>();
	
	/**
	 * Decoded pictures keyed by URL. This adapter only adds entries.
	 */
	public HashMap<String,Bitmap> bitmapCache = new HashMap<String,Bitmap>();
	
	public NewsFeedArrayAdapter(Context context, ArrayList<DataItem> posts) {
		super(context, R.layout.newsfeed_item, posts);
		this.context = context;
		this.posts = posts;
	}
	
	@Override
	public void notifyDataSetChanged(){
		// Rebuilt before calling super, so the list sees the new count when it redraws.
		cache.clear();
		for (DataItem post : posts){
			if (!post.post_type.equals("newsfeed_id")){
				this.cache.add(post);
			}
		}
		
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount(){
		return cache.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView;
		DataItem post = cache.get(position);
		rowView = inflater.inflate(R.layout.null_item, null);
		
		if (post.post_type.equals("newsfeed_id")){
			rowView.setVisibility(View.GONE);
		}
		else{
			if (post.post_type.equals("photo")){
				rowView = inflater.inflate(R.layout.newsfeed_item_photo, parent, false);
				// An empty message hides the text view of the photo layout.
				if (post.message.equals("")){
					rowView.findViewById(R.id.message).setVisibility(View.GONE);
				}
			}
			else if (post.post_type.equals("link")){
				rowView = inflater.inflate(R.layout.newsfeed_item_link, parent, false);
				ImageView linkPicture = (ImageView) rowView.findViewById(R.id.picture);
				// Link posts without a picture URL hide the picture view.
				if (post.picture_url.equals("")){
					linkPicture.setVisibility(View.GONE);
				}
				
				TextView name = (TextView) rowView.findViewById(R.id.name);
				if (post.name.equals("")){
					name.setVisibility(View.GONE);
				}
				else{
					name.setText(post.name);
				}
				
				TextView caption = (TextView) rowView.findViewById(R.id.caption);
				if (post.caption.equals("")){
					caption.setVisibility(View.GONE);
				}
				else{
					caption.setText(post.caption);
				}
				
				TextView link = (TextView) rowView.findViewById(R.id.link);
				// The link text is parsed as HTML, and `LinkMovementMethod` makes its links
				// tappable.
				link.setMovementMethod(LinkMovementMethod.getInstance());
				link.setText(Html.fromHtml(post.link));
			}
			else if (post.post_type.equals("status")){
				rowView = inflater.inflate(R.layout.newsfeed_item, parent, false);
			}
			else{
				// Types other than photo, link and status get a placeholder row with no text or
				// pictures.
				return rowView;
			}
			
			// Each of the three layouts must contain the `deviceName`, `newsFeedItem`, `message`
			// and `poster_and_story` views.
			rowView = addSharedPostInfo(post,rowView);
			
			rowView = setPicture(post.picture,post.picture_url,rowView,R.id.picture);
			rowView = setPicture(post.profile,post.profile_url,rowView,R.id.poster_pic);
		}

		return rowView;
	}
	
	private View addSharedPostInfo(DataItem post, View rowView){
		//Show user where post was downloaded from
		TextView deviceNameView = (TextView) rowView.findViewById(R.id.deviceName);
		deviceNameView.setText("via "+post.receivedFrom);
		
		//Color the background of the post item
		LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.newsFeedItem);
		// Sources 0, 1 and 2 use the same yellow, green and blue as the mode selector highlights.
		// Any other source gets the plain background.
		if (post.source == 0){
			ll.setBackground(context.getResources().getDrawable(R.drawable.background_with_shadow_yellow));
		}
		else if (post.source == 1){
			ll.setBackground(context.getResources().getDrawable(R.drawable.background_with_shadow_green));
		}
		else if (post.source == 2){
			ll.setBackground(context.getResources().getDrawable(R.drawable.background_with_shadow_blue));
		}
		else{
			ll.setBackground(context.getResources().getDrawable(R.drawable.background_with_shadow));
		}
		
		
		
		//Set Text
		TextView textView = (TextView) rowView.findViewById(R.id.message);
		textView.setText(post.message);
		
		TextView posterAndStoryView = (TextView) rowView.findViewById(R.id.poster_and_story);
				
		// Wall posts name the first recipient, so they need at least one entry in `to_names`.
		if (post.status_type.equals("wall_post")){
			posterAndStoryView.setText(Html.fromHtml("<b>"+post.from_name+"</b>"+"  &#9658;  "+"<b>"+post.to_names.get(0)+"</b>"));
		}
		else{
			// Instagram posts get a fixed phrase instead of the story text.
			if (post.application_name.equals("Instagram")){
				posterAndStoryView.setText(Html.fromHtml("<b>"+post.from_name+"</b>"+" interacted on Instagram."));
			}
			else{
				posterAndStoryView.setText(Html.fromHtml("<b>"+post.from_name+"</b>"+" "+post.story));
			}
		}
		
		return rowView;
	}
	
	private View setPicture(byte[] picture, String picture_url, View rowView, int viewId){
		// put image in imageView
		if (picture.length > 0 && !picture_url.equals("")){
			ImageView imageView = (ImageView) rowView.findViewById(viewId);
			
			//check if its in the cache and if not add to cache
			if (bitmapCache.containsKey(picture_url)){
				imageView.setImageBitmap(bitmapCache.get(picture_url));
			}
			else{
				Bitmap image = BytesToBitmap(picture);
				imageView.setImageBitmap(image);
				bitmapCache.put(picture_url, image);
			}
		}
		
		return rowView;
	}
	
	/**
	 * Empty input returns null, and `decodeByteArray` also returns null when the bytes cannot be
	 * decoded.
	 */
	public static Bitmap BytesToBitmap(byte[] bytes) {
		if (bytes.length > 0){
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		else{
			return null;
		}
	}
}
