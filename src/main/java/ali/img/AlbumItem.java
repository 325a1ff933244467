package ali.img;

import java.util.ArrayList;

// One image bucket (folder) of the album: its id, name, cover image and image paths.
public class AlbumItem {

    private String bucketId;
    private String bucketName;
    private String cover;
    /**
     * Never null. An album starts with no paths.
     */
    private final ArrayList<String> paths = new ArrayList<String>();

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getName() {
        return bucketName;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getCoverPath() {
        return cover;
    }

    public void addPath(String path) {
        paths.add(path);
    }

    /**
     * This is the live list, not a copy, so changes made through it change this album.
     */
    public ArrayList<String> getPaths() {
        return paths;
    }

    // the image count is the number of paths, under both names the callers use
    public int getCount() {
        return paths.size();
    }

    public int getImageCount() {
        return paths.size();
    }
}
