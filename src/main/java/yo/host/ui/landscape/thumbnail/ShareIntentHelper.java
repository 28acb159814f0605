/*
 * Builds what is needed to share a landscape with another app. createStreamBundle turns a
 * LandscapeInfo into a Bundle that holds EXTRA_STREAM when a file or content URI is known.
 * createShareIntent copies that bundle into an ACTION_SEND intent with a translated subject, plain
 * text and HTML text, then wraps it in a chooser.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

import rs.lib.mp.locale.Translator;

import yo.lib.gl.stage.landscape.LandscapeInfo;

public final class ShareIntentHelper {
    public static final Intent createShareIntent(Bundle bundleWithStreams) {
        String chooserTitle = Translator.translate("Share");
        String subject = Translator.translate("YoWindow Weather") + " | " + Translator.translate("Landscape");
        String text = Translator.translate("YoWindow Weather app required to open the landscape.") + "\n" + Translator.translate("Download YoWindow Weather") + " https://download.example/app\n";
        String html = Translator.translate("YoWindow Weather app required to open the landscape.") + "\n" + "<br/><a href=\"https://download.example/app\">Download YoWindow Weather</a>\n<br/>";

        Intent shareIntent = new Intent();
        // The bundle's extras go in first; an empty bundle yields a share that carries text only
        // and no stream.
        shareIntent.putExtras(bundleWithStreams);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.setType("application/yowindow");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, html);

        // NEW_TASK lets the share intent be started from a non-Activity context, such as an
        // application context.
        shareIntent.setFlags(shareIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent chooserIntent = Intent.createChooser(shareIntent, chooserTitle);
        // The chooser is what gets started, so it needs NEW_TASK too.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return chooserIntent;
    }

    public static final Bundle createStreamBundle(Context context, LandscapeInfo landscapeInfo) {
        Bundle result = new Bundle();
        Uri uri = null;
        String localPath = landscapeInfo.getLocalPath();
        if (localPath != null) {
            File file = new File(localPath);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(file);
            } else {
                uri = FileProvider.getUriForFile(context, "yo.app.fileprovider", file);
            }
        } else if (landscapeInfo.isContentUri()) {
            uri = landscapeInfo.getUri();
        }

        if (uri != null) {
            result.putParcelable(Intent.EXTRA_STREAM, uri);
        }
        return result;
    }
}
