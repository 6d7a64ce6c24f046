/*
 * Turns a list of Image results into list rows: each getView reuses or inflates the row layout,
 * sets the title, and starts a background download of that item's thumbnail. The thumbnail URL is
 * stored as the ImageView's tag and checked again in onPostExecute, so a recycled row only takes
 * the bitmap of the item it currently shows.
 */
package ralrono.imagefinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

// The rows of the result list: each image's thumbnail and title
public class ImageAdapter extends ArrayAdapter<Image> {

	/**
	 * Layout id of one row, kept because getView inflates rows itself.
	 */
	private int resource;

	public ImageAdapter(Context context, int resource, ArrayList<Image> images) {
		super(context, resource, images);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
		final String tbUrl = getItem(position).getTbUrl();
		((TextView) row.findViewById(R.id.title)).setText(getItem(position).getTitle());
		final ImageView thumbnail = (ImageView) row.findViewById(R.id.thumbnail);
		thumbnail.setTag(tbUrl);
		// Runs on the shared thread pool so several rows download at once rather than one after
		// another as execute would; a null or malformed URL, a network error or undecodable data
		// all end in null, which leaves the view untouched.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try (InputStream in = new URL(tbUrl).openStream()) {
					return BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// the row may show another image by now
				if (result != null && tbUrl.equals(thumbnail.getTag())) {
					thumbnail.setImageBitmap(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return row;
	}

}
