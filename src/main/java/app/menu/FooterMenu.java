package app.menu;

import android.graphics.Bitmap;

import app.common.UrlBuilder;

/**
 * One tab of the footer menu. With flag bit 1 set its icons are the downloaded bitmaps,
 * otherwise the drawables iconRes1 (selected) and iconRes2 (unselected).
 */
public class FooterMenu {
    private String code;
    private String name;
    private String url;
    private String iconUrl;
    private String iconUnselUrl;
    private String label;
    private int flag;
    private int iconRes1;
    private int iconRes2;
    private Bitmap selectedBitmap;
    private Bitmap unselectedBitmap;

    public FooterMenu() {
    }

    public FooterMenu(String name, String code, String url, int unselectedResId, int selectedResId) {
        this.name = name;
        this.code = code;
        this.url = url;
        this.iconRes2 = unselectedResId;
        this.iconRes1 = selectedResId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The full page URL: url itself when absolute, else built against the base URL.
     */
    public String getSiteUrl() {
        return url.startsWith("http") ? url : UrlBuilder.buildUrl(url);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUnselUrl() {
        return iconUnselUrl;
    }

    public void setIconUnselUrl(String iconUnselUrl) {
        this.iconUnselUrl = iconUnselUrl;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setIconRes1(int resId) {
        this.iconRes1 = resId;
    }

    public void setIconRes2(int resId) {
        this.iconRes2 = resId;
    }

    public int getSelectedResId() {
        return iconRes1;
    }

    public int getUnselectedResId() {
        return iconRes2;
    }

    public Bitmap getSelectedBitmap() {
        return selectedBitmap;
    }

    public void setSelectedBitmap(Bitmap bitmap) {
        this.selectedBitmap = bitmap;
    }

    public Bitmap getUnselectedBitmap() {
        return unselectedBitmap;
    }

    public void setUnselectedBitmap(Bitmap bitmap) {
        this.unselectedBitmap = bitmap;
    }
}
