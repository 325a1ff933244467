/*
 * Holds the data for one footer tab: its code, name and page URL, the icon URLs and flag, and the
 * icons in two forms, drawable resource ids and bitmaps, each for the selected and unselected
 * state. The five-argument constructor fills the drawable form. The setters let callers fill the
 * fields one at a time and attach bitmaps later. getSiteUrl resolves the stored URL each time it
 * is read, so url must be set before it is called.
 */
package app.menu;

import android.graphics.Bitmap;

import app.common.UrlBuilder;

/**
 * One tab of the footer menu. With flag bit 1 set its icons are the downloaded bitmaps,
 * otherwise the drawables selectedResId (selected) and unselectedResId (unselected).
 */
public class FooterMenu {
    private String code;
    private String name;
    private String url;
    private String iconUrl;
    private String iconUnselUrl;
    private String label;
    private int flag;
    private int selectedResId;
    private int unselectedResId;
    private Bitmap selectedBitmap;
    private Bitmap unselectedBitmap;

    public FooterMenu() {
    }

    /**
     * The arguments are name, code and url, then the unselected id before the selected id; a
     * caller that swaps the two ids gets the states' icons reversed.
     */
    public FooterMenu(String name, String code, String url, int unselectedResId, int selectedResId) {
        this.name = name;
        this.code = code;
        this.url = url;
        this.unselectedResId = unselectedResId;
        this.selectedResId = selectedResId;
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
        // Any url starting with "http", "https" included, is returned as it is, while a relative
        // one such as "/news" goes through UrlBuilder.buildUrl. url must not be null here, or
        // startsWith throws a NullPointerException.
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

    public void setSelectedResId(int resId) {
        this.selectedResId = resId;
    }

    public void setUnselectedResId(int resId) {
        this.unselectedResId = resId;
    }

    public int getSelectedResId() {
        return selectedResId;
    }

    public int getUnselectedResId() {
        return unselectedResId;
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
