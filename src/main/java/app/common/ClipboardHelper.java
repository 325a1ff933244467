package app.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.evvidor.box5.TycApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The system clipboard: copying text, and reading a shared effect id from it.
 */
public class ClipboardHelper {
    // a shared effect id in the clipboard: "box5effect:<id>", anywhere in the text
    private static final Pattern EFFECT = Pattern.compile("box5effect:([A-Za-z0-9_-]+)");

    private static ClipboardManager clipboard() {
        return (ClipboardManager) TycApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void copyToClipboard(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Takes a shared effect id from the clipboard into TycApplication.effectId and into the
     * first_pref key that MainActivity.checkEffect reads on later starts.
     */
    public static void checkClipboardShare() {
        Context ctx = TycApplication.getInstance();
        ClipData clip = clipboard().getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        // coerceToText also turns a Uri or intent item into text. Only the first item is read.
        Matcher m = EFFECT.matcher(clip.getItemAt(0).coerceToText(ctx));
        // find, not matches, so the id can sit inside longer text. For example "see
        // box5effect:ab_1 now" gives "ab_1".
        if (m.find()) {
            TycApplication.effectId = m.group(1);
            // The key is per channel. commit writes synchronously.
            ctx.getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit()
                    .putString("effectId_" + TycApplication.channelId, TycApplication.effectId).commit();
        }
    }
}
