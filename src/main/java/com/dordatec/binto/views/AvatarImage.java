/*
 * A compound view that shows a user's avatar. The avatar is either the user's profile thumbnail
 * or, when the user has no thumbnail URL, the user's numeric id over a background drawable. The
 * constructor inflates the layout and looks up the image, number and progress bar views, and both
 * setUser methods then switch which of them is visible. A thumbnail is first looked up in the
 * file-system cache, and only on a cache miss is a LoadImageTask started with the image view,
 * progress bar and URL.
 */
package com.dordatec.binto.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordatec.binto.R;
import com.dordatec.binto.objects.BintoUser;
import com.dordatec.binto.tasks.LoadImageTask;
import com.dordatec.binto.utils.FileSystemUtils;
import com.dordatec.binto.utils.TextUtils;

public class AvatarImage extends RelativeLayout {

	private TextView numericText;
	private ImageView image;
	private ProgressBar progressbar;

	public AvatarImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_avatar, this, true);
		progressbar = (ProgressBar) findViewById(R.id.progressBar);
		numericText = (TextView) findViewById(R.id.chat_row_img_num);

		TextUtils.formatNumericFont(numericText);

		image = (ImageView) findViewById(R.id.chat_row_img);
		// Shows the number background until a setUser method is called.
		image.setImageResource(R.drawable.attenders_numberbg);
	}

	public void setUser(BintoUser user) {
		// Each call resets to the placeholder first, so a bitmap from an earlier call does not
		// stay on screen while the new one loads.
		image.setImageResource(R.drawable.attenders_numberbg);

		// A null or empty URL counts as no thumbnail, so a user with id 42 and no URL shows "42".
		if (android.text.TextUtils.isEmpty(user.getProfileImageThumbnailUrl())) {
			numericText.setVisibility(View.VISIBLE);
			progressbar.setVisibility(View.GONE);
			numericText.setText(Integer.toString(user.getId()));
		} else {
			numericText.setVisibility(View.GONE);

			final String imageUrl = user.getProfileImageThumbnailUrl();

			Bitmap cachedImage = FileSystemUtils.getImageFromFileSystem(imageUrl);

			// A null result means a cache miss, and the progress bar is handed to the task rather
			// than hidden here.
			if (cachedImage == null) {
				new LoadImageTask(image, progressbar, imageUrl).execute();
			} else {
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setImageBitmap(cachedImage);
				progressbar.setVisibility(View.GONE);

				// Detach the old background's callback
				if (image.getBackground() != null) {
					image.getBackground().setCallback(null);
				}

				// Records the shown URL on the view under the tag_image_url key.
				image.setTag(R.string.tag_image_url, imageUrl);
			}
		}
	}

	/**
	 * Same result as the no-thumbnail branch, for callers that only have an id.
	 */
	public void setUser(int userId) {
		image.setImageResource(R.drawable.attenders_numberbg);
		numericText.setVisibility(View.VISIBLE);
		progressbar.setVisibility(View.GONE);
		numericText.setText(Integer.toString(userId));
	}

}
