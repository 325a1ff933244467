/*
 * Adapter that shows a list of image paths, each row with a photo and a check icon, and fills the
 * photos through the shared ImageLoader. getView reuses row views through ViewHolder, resets the
 * photo to a placeholder and asks the loader to fill it asynchronously; the loader's tag check
 * keeps a reused row from showing another path's image. The paths and selected lists are kept by
 * reference, so changes the caller makes show on the next getView.
 */
package ali.img;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvidor.box5.R;

import java.util.List;

public class PhotoAdapter extends BaseAdapter {

    private Context context;
    private List<String> paths;
    private LayoutInflater inflater;
    private ImageLoader loader;
    private List<Integer> selected;

    private int maxSelect = 9;

    public PhotoAdapter(Context context, List<String> paths,List<Integer> selected,int maxSelect) {
        this.context = context;
        this.paths = paths;
        this.selected = selected;
        this.maxSelect = maxSelect;
        inflater = LayoutInflater.from(context);
        // Two threads and LIFO order, so the rows requested last load first; the thread count is
        // ignored when the singleton already exists or the heap is large.
        loader = ImageLoader.getInstance(2, ImageLoader.Type.LIFO);
    }

    public void onDataChanged() {
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 存放列表项控件句柄
     */
    public static class ViewHolder {
        public ImageView photo;
        public ImageView checkBox;
    }

    @Override
    public View getView(int pos, View view, ViewGroup group) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.ld_photo_view,
                    group, false);
            holder.photo = (ImageView) view.findViewById(R.id.photoView);
            holder.checkBox = (ImageView) view.findViewById(R.id.photo_checkbox);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        // Placeholder first, so a reused row does not keep the previous photo while the new one
        // loads.
        holder.photo.setImageResource(R.drawable.pictures_no);
        // A maxSelect of 1 or less hides the check icon; otherwise the icon shows whether pos is
        // in selected, found by scanning the whole list.
        if (maxSelect > 1) {
            boolean isSelected = false;
            for (Integer i : selected) {
                if (i.intValue() == pos) {
                    isSelected = true;
                }
            }
            holder.checkBox.setImageResource(isSelected ? R.drawable.ld_photo_sel
                    : R.drawable.ld_photo_unsel);
            if (holder.checkBox.getVisibility() != View.VISIBLE) {
                holder.checkBox.setVisibility(View.VISIBLE);
            }
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }
        loader.displayImage(pos, paths.get(pos), holder.photo);
        return view;
    }
}
