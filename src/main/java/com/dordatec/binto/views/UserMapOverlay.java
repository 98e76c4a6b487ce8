/*
 * Draws one user's marker on a Google Maps MapView at the user's coordinates and shows the user's
 * display name in a toast when the marker is tapped. The constructor converts degrees to the
 * integer microdegrees GeoPoint takes and fetches the avatar in the same thread, and any failure
 * leaves it null. The first draw picks the photo or number marker, scales it and caches it with
 * its size, and later draws reuse that cache. With an avatar, the photo is drawn first and the
 * frame over it. Without one, the user id is drawn as centred text with a lazily built paint.
 */
package com.dordatec.binto.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.dordatec.binto.R;
import com.dordatec.binto.objects.BintoUser;
import com.dordatec.binto.tasks.LoadImageTask;

public class UserMapOverlay extends Overlay {

	private Bitmap sign;
	private Bitmap avatar;
	private BintoUser user;
	private GeoPoint point;
	private Paint pen;
	private int height;
	private int width;
	/**
	 * Pixel inset of the avatar inside the marker frame.
	 */
	private int offset = 3;

	public UserMapOverlay(BintoUser user) {
		super();
		this.user = user;
		// Example: a latitude of 32.0853 becomes 32085300.
		int latitude = (int) (user.getLocationLat() * 1E6);
		int longitude = (int) (user.getLocationLong() * 1E6);
		point = new GeoPoint(latitude, longitude);
		try {
			avatar = LoadImageTask.getGenericImage(user
					.getProfileImageThumbnailUrl());
		} catch (Exception e) {
			avatar = null;
		}
	}

	public BintoUser getUser() {
		return user;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow);

		Point screenPts = new Point();
		mapView.getProjection().toPixels(point, screenPts);

		// Shrinks the marker resource, so a 100x120 bitmap becomes 70x84.
		float scale = 0.7f;

		if (sign == null) {

			if (avatar == null){
				sign = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.map_usernumber);
			} else{
				sign = BitmapFactory.decodeResource(mapView.getResources(), R.drawable.map_userphoto);
			}

			sign = Bitmap.createScaledBitmap(sign,
					(int) (sign.getWidth() * scale),
					(int) (sign.getHeight() * scale), true);

			// Cached for every later draw and for the avatar and text placement.
			height = sign.getHeight();
			width = sign.getWidth();

			if (avatar != null) {
				// Fits the avatar inside the frame, so a width of 70 with an offset of 3 gives 64
				// by 61 pixels.
				avatar = Bitmap.createScaledBitmap(avatar, width - offset * 2,
						width - offset * 3, true);

				canvas.drawBitmap(avatar, screenPts.x - width / 2 + offset,
						screenPts.y - height + offset, null);
			}

		}

		if (avatar != null) {
			canvas.drawBitmap(avatar, screenPts.x - width / 2 + offset,
					screenPts.y - height + offset, null);
		}

		// Drawn last and offset by half its width and its full height, so its bottom centre sits
		// on the geo point.
		canvas.drawBitmap(sign, screenPts.x - width / 2, screenPts.y - height, null);

		if (avatar == null) {

			if (pen == null) {

				pen = new Paint();
				pen.setColor(mapView.getResources().getColor(R.color.number));
				pen.setShadowLayer(1.5f, 0f, -2f, Color.BLACK);
				pen.setFakeBoldText(true);
				pen.setTextSize(sign.getWidth() * 0.6f);
				pen.setAntiAlias(true);
				pen.setTextAlign(Paint.Align.CENTER);

				// Ids of three or more digits get a smaller font, so a width of 70 gives size 35
				// instead of 42.
				if (user.getId() >= 100) {
					pen.setTextSize(sign.getWidth() * 0.5f);
				}

			}

			// With centre alignment, x is the marker's middle, and the baseline sits 0.7 of the
			// width below the marker's top.
			canvas.drawText(Integer.toString(user.getId()), screenPts.x, screenPts.y
					- height + width * 0.7f, pen);

		}

		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {

		boolean result = false;
		// Both points are turned into screen pixels, so the hit test uses the current zoom and
		// pan.
		Point tapPoint = mapView.getProjection().toPixels(p, null);
		Point mapPoint = mapView.getProjection().toPixels(point, null);

		// A tap counts only when it falls within 40 pixels to either side of and 0 to 50 pixels
		// above the anchor point, as the marker is drawn, and all other taps go to the superclass.
		if (Math.abs(tapPoint.x - mapPoint.x) <= 40) {
			// The hit box is a fixed size, whatever the scaled marker size is.
			if ((mapPoint.y - tapPoint.y >= 0) && (mapPoint.y - tapPoint.y <= 50)) {
				Toast.makeText(mapView.getContext(), user.getDisplayName(),
						Toast.LENGTH_SHORT).show();
				result = true;
			}
		}

		if (!result) {
			result = super.onTap(p, mapView);
		}

		return result;
	}

}
