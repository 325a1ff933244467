/*
 * Supplies album rows for a list view: each row shows the album's cover, loaded by an ImageLoader,
 * under a placeholder image, plus the album name followed by its image count in parentheses. Rows
 * are inflated once and then reused through a ViewHolder kept in the view's tag.
 */
package ali.img;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvidor.box5.R;

import java.util.List;

public class AlbumAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
	private List<AlbumItem> items;
	static public class ViewHolder {
		public TextView      label;
		public ImageView     cover;
		public ViewHolder() {
		}
	}
	private ImageLoader imageLoader;
	public AlbumAdapter(Context context, List<AlbumItem> items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
		// The loader comes from a static getInstance call, so clearTasks below acts on whatever
		// loader that call returns, not on work owned only by this adapter.
		imageLoader = ImageLoader.getInstance(2, ImageLoader.Type.LIFO);
	}
	public void clearTasks() {
		imageLoader.clearTasks();
	}
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the backing list is reordered or
		// changed.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View v;
        AlbumItem item = items.get(position);
        final String coverPath = item.getCoverPath();

		// A null convertView means no row is being recycled, so one is inflated and its child
		// views are looked up once and cached in the tag for later reuse.
		if (convertView == null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.ld_list_album, parent, false);
			holder.cover = (ImageView)v.findViewById(R.id.albumView);
			holder.label = (TextView)v.findViewById(R.id.textView);

            v.setTag(holder);
		} else {
			v = convertView;
			holder = (ViewHolder) v.getTag();
    	}

		// The placeholder is set first so that a recycled row does not keep showing the previous
		// album's cover while the new one loads.
		holder.cover.setImageResource(R.drawable.pictures_no);

        imageLoader.displayImage(position, coverPath, holder.cover);

        final String label = item.getName();

        // For example, an album named "Trips" holding 12 images is shown as "Trips(12)".
        String labelText = label + "(" + Integer.toString(item.getImageCount()) + ")";
		holder.label.setText(labelText);

		return v;
	}

}
