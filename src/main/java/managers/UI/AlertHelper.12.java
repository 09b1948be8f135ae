package managers.UI;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;
import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.parse.ParseObject;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import java.util.List;
import managers.data.PlayListsManager;
import managers.data.PlaylistArtHelper;
import objects.Constants;
import objects.PlayList;
import objects.Song;
import objects.StreamingPlaylistItem;
import org.json.JSONObject;
import view.containers.ExtraViewContainer;
import view.custom.CustomButton;

public class AlertHelper {

    private static String TAG = "managers.UI.AlertHelper";

    public static void showWebPlayerPromoDialog(Context context, ParseObject coupon) {
        try {
            if(coupon != null)
                Log.d(TAG, "showWebPlayerPromoDialog coupon: " + coupon.getObjectId());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();

            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_web_player_promo, null);
            alertDialog.setView(dialogView);

            CustomButton tryNow = dialogView.findViewById(R.id.btn_try_now);
            CustomButton later = dialogView.findViewById(R.id.btn_later);
            WebView webView = dialogView.findViewById(R.id.web_showcase_webview);
            loadShowcaseHtml(webView, "file:///android_asset/web_player_showcase.html");
            // Stops the showcase page when the dialog closes, so its content does not keep running
            // behind the screen.
            wireDialogDismissStopsWebView(alertDialog, webView);
            String url = context.getString(R.string.web_promo_url);
            bindPromoCoupon(context, dialogView, coupon, url);

            // A primaryColor of 0 means no theme color is set, and the button keeps its default
            // background.
            if(Constants.primaryColor != 0) {
                if (tryNow != null && tryNow.getBackground() != null)
                    tryNow.getBackground().setTint(Constants.primaryColor);
            }

            View closeButton = dialogView.findViewById(R.id.btn_close);
            if (closeButton != null) {
                closeButton.setOnClickListener(v -> alertDialog.dismiss());
            }

            tryNow.setOnClickListener(v -> {
                openUrlWithCustomTabs(context, context.getString(R.string.web_promo_url));
                alertDialog.dismiss();
            });

            later.setOnClickListener(v -> {
                alertDialog.dismiss();
            });

            // The window only exists after show(), so the full-screen size and transparent
            // background have to be set after this call to take effect.
            alertDialog.show();

            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                        android.view.WindowManager.LayoutParams.MATCH_PARENT);
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showChromeExtensionPromoDialog(Context context, ParseObject coupon) {
        try {
            if(coupon != null)
                Log.d(TAG, "showChromeExtensionPromoDialog coupon: " + coupon.getObjectId());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();

            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.dialog_chrome_extension_promo, null);
            alertDialog.setView(dialogView);

            CustomButton tryNow = dialogView.findViewById(R.id.btn_try_now);
            CustomButton later = dialogView.findViewById(R.id.btn_later);
            WebView webView = dialogView.findViewById(R.id.chrome_showcase_webview);
            loadShowcaseHtml(webView, "file:///android_asset/chrome_extension_showcase.html");
            wireDialogDismissStopsWebView(alertDialog, webView);
            String url = context.getString(R.string.chrome_promo_url);
            bindPromoCoupon(context, dialogView, coupon, url);

            if(Constants.primaryColor != 0) {
                if (tryNow != null && tryNow.getBackground() != null)
                    tryNow.getBackground().setTint(Constants.primaryColor);
            }

            View closeButton = dialogView.findViewById(R.id.btn_close);
            if (closeButton != null) {
                closeButton.setOnClickListener(v -> alertDialog.dismiss());
            }

            tryNow.setOnClickListener(v -> {
                openUrlWithCustomTabs(context, context.getString(R.string.chrome_promo_url));
                alertDialog.dismiss();
            });

            later.setOnClickListener(v -> {
                alertDialog.dismiss();
            });

            alertDialog.show();

            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                        android.view.WindowManager.LayoutParams.MATCH_PARENT);
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMoreDialog(final Context context) {

        // The flag is saved before the dialog is built, so it counts as shown even if building the
        // dialog fails afterwards.
        MusicService.localDataBase.putBoolean("more_message_shown", true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        final AlertDialog alertDialog = builder.create();

        // The cast requires the context to be a Main activity; any other context throws here.
        LayoutInflater inflater = ((Main)context).getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.view_more_products, null);

        CustomButton downLoad = (CustomButton) dialogView.findViewById(R.id.download);
        CustomButton downLoad2 = (CustomButton) dialogView.findViewById(R.id.download_2);
        AppCompatImageView close = dialogView.findViewById(R.id.close);

        if(Constants.primaryColor != 0){

            try {
                if(downLoad.getBackground() != null)
                    downLoad.getBackground().setTint(Constants.primaryColor);
                if(downLoad2.getBackground() != null)
                    downLoad2.getBackground().setTint(Constants.primaryColor);
            } catch (Exception e){}

        }

        downLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(getStringByVersion(context,R.string.mindala_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    context.startActivity(intent);
                }
            }
        });

        downLoad2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(getStringByVersion(context,R.string.extension_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    context.startActivity(intent);
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        // The view is attached before show(), so the layout is in place when the window is first
        // drawn.
        alertDialog.setView(dialogView);
        alertDialog.show();

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT,
                    android.view.WindowManager.LayoutParams.MATCH_PARENT);
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 72 dp gives 198 px. If the resources
     * cannot be read, the dp value is returned unchanged as a rough fallback.
     */
    private static int contextHeaderPx(Context context, int dp) {
        try {
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dp;
    }

    /**
     * Whitespace-only text is treated the same as null, so callers only need one check before
     * appending a part.
     */
    private static String contextHeaderText(String value) {
        try {
            if (value == null) {
                return null;
            }
            String trimmed = value.trim();
            return trimmed.length() > 0 ? trimmed : null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The title color is black or white depending on whether the theme color is light or dark, and
     * the subtitle uses the same color at alpha 179 of 255, which is about 70%. Without art, a
     * monogram is built from monogramText, so the header always gets some icon unless drawing
     * fails.
     */
    private static void applyContextHeader(LovelyChoiceDialog dialog, Context context, Bitmap art, String monogramText, String title, String subtitle) {
        try {
            if (dialog == null || context == null)
                return;

            dialog.setTopTitle(title != null ? title : "");
            dialog.setTopSubtitle(subtitle != null ? subtitle : "");

            int invertColor = ColorUtils.calculateLuminance(Constants.primaryColor) > 0.5 ? Color.BLACK : Color.WHITE;
            dialog.setTopTitleColor(invertColor);
            dialog.setTopSubtitleColor(ColorUtils.setAlphaComponent(invertColor, 179));

            Drawable artDrawable = art != null ? buildRoundedContextArt(context, art) : null;
            if (artDrawable == null) {
                Bitmap monogram = buildMonogramBitmap(context, monogramText);
                if (monogram != null)
                    artDrawable = new android.graphics.drawable.BitmapDrawable(context.getResources(), monogram);
            }
            if (artDrawable != null)
                dialog.setIcon(artDrawable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null on any failure, including running out of memory, so callers can fall back to a
     * monogram instead of crashing.
     */
    private static Drawable buildRoundedContextArt(Context context, Bitmap source) {
        try {
            if (context == null || source == null || source.isRecycled())
                return null;
            int size = contextHeaderPx(context, 72);
            Bitmap scaled = scaleCropSquare(source, size);
            if (scaled == null)
                return null;
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(context.getResources(), scaled);
            rounded.setCornerRadius(contextHeaderPx(context, 12));
            rounded.setAntiAlias(true);
            return rounded;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }
        return null;
    }

    private static Bitmap scaleCropSquare(Bitmap source, int size) {
        try {
            if (source == null || size <= 0)
                return null;
            int side = Math.min(source.getWidth(), source.getHeight());
            if (side <= 0)
                return null;
            // A non-square image is cut to its centered square first; a 200x100 source gives a
            // 100x100 crop starting at x = 50, y = 0. A square source is reused as is, without a
            // copy.
            Bitmap cropped = source.getWidth() != source.getHeight()
                    ? Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side)
                    : source;
            // When the crop already has the target size it is returned directly, so the result can
            // be the caller's own bitmap rather than a new one.
            if (cropped.getWidth() == size && cropped.getHeight() == size)
                return cropped;
            return Bitmap.createScaledBitmap(cropped, size, size, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }
        return null;
    }

    private static Bitmap buildMonogramBitmap(Context context, String text) {
        try {
            if (context == null)
                return null;
            int size = contextHeaderPx(context, 72);
            if (size <= 0)
                return null;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);

            android.graphics.Paint circlePaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            circlePaint.setColor(monogramColor(text));
            float radius = size / 2f;
            canvas.drawCircle(radius, radius, radius, circlePaint);

            android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            textPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
            textPaint.setTextSize(size * 0.44f);
            android.graphics.Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Moves the baseline so the glyph's vertical middle sits on the circle's center;
            // ascent is negative, so for ascent -30 and descent 8 on a radius of 36 the baseline
            // lands at 36 + 11 = 47.
            float baseline = radius - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(monogramLetter(text), radius, baseline, textPaint);

            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }
        return null;
    }

    private static int monogramColor(String text) {
        try {
            float[] hsv = new float[3];
            // The hue comes from the text's hash, so the same text always gets the same color; the
            // sign is dropped after the modulo because hashCode can be negative, which keeps the
            // hue within 0 to 359. Null text falls back to hue 0.
            hsv[0] = Math.abs((text != null ? text.hashCode() : 0) % 360);
            hsv[1] = 0.45f;
            hsv[2] = 0.8f;
            int color = Color.HSVToColor(hsv);
            // Blending 40% toward the theme color keeps monograms tinted like the app, and forcing
            // alpha to 255 afterwards stops a translucent theme color from producing a see-through
            // circle.
            color = ColorUtils.blendARGB(color, Constants.primaryColor, 0.4f);
            color = ColorUtils.setAlphaComponent(color, 255);
            // Each pass blends 15% toward black and forces full alpha; the loop stops at 8 passes
            // even if a contrast of 3.0 against white is still not reached, so very light hues can
            // stay below that ratio.
            int attempts = 0;
            // Darken step by step until white text is readable on it
            while (ColorUtils.calculateContrast(Color.WHITE, color) < 3.0 && attempts < 8) {
                color = ColorUtils.setAlphaComponent(ColorUtils.blendARGB(color, Color.BLACK, 0.15f), 255);
                attempts++;
            }
            return color;
        } catch (Exception ex) {
            ex.printStackTrace();
            return Constants.primaryColor;
        }
    }

    private static String monogramLetter(String text) {
        try {
            if (text != null) {
                String trimmed = text.trim();
                for (int i = 0; i < trimmed.length(); i++) {
                    char c = trimmed.charAt(i);
                    if (Character.isLetterOrDigit(c))
                        return String.valueOf(c).toUpperCase();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Used when the text is null, blank, or has no letter or digit, so the monogram is never
        // drawn empty.
        return "\u266A";
    }

    /**
     * The first call runs only for its side effect on the song and its result is ignored. An
     * Integer model means a resource id and not a loadable image, so null is returned and the
     * monogram stays.
     */
    private static Object contextSongArtModel(Song song) {
        try {
            if (song == null)
                return null;
            song.getAlbumArtForDisplay(false);
            Object model = song.getCleanAlbumArtForDisplay();
            if (model instanceof Integer)
                return null;
            return model;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static void loadContextHeaderArt(final LovelyChoiceDialog dialog, final Dialog shownDialog, final Context context, Object model) {
        try {
            if (dialog == null || context == null || model == null)
                return;
            // A blank string path is skipped to avoid a request that could only fail.
            if (model instanceof String && ((String)model).trim().length() == 0)
                return;
            final int size = contextHeaderPx(context, 72);
            Glide.with(context)
                    .asBitmap()
                    .load(model)
                    .override(size, size)
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>(size, size) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            try {
                                // The bitmap can arrive after the dialog has been closed; the icon
                                // is only set while the dialog is still showing and attached to a
                                // window.
                                if (shownDialog != null && shownDialog.isShowing() && shownDialog.getWindow() != null) {
                                    Drawable artDrawable = buildRoundedContextArt(context, resource);
                                    if (artDrawable != null)
                                        dialog.setIcon(artDrawable);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a line such as "Germany · MP3 · 128kbps · ★ 1,234", leaving out any empty part, and
     * adds separators only between parts that are present. Returns null when nothing is known.
     */
    private static String buildRadioSubtitle(StreamingPlaylistItem radioItem) {
        try {
            if (radioItem == null)
                return null;
            StringBuilder sb = new StringBuilder();
            JSONObject json = radioItem.getItemJson();
            if (json != null) {
                String country = contextHeaderText(json.optString("country"));
                if (country != null)
                    sb.append(country);
            }
            String extension = contextHeaderText(radioItem.getItemExtension());
            if (extension != null) {
                if (sb.length() > 0)
                    sb.append(" \u00B7 ");
                sb.append(extension.toUpperCase());
            }
            if (radioItem.getItemBitRate() > 0) {
                if (sb.length() > 0)
                    sb.append(" \u00B7 ");
                sb.append(radioItem.getItemBitRate()).append("kbps");
            }
            // Votes are parsed in their own try block so a non-numeric value drops only the vote
            // count and keeps the rest of the subtitle.
            try {
                String votes = contextHeaderText(radioItem.getItemVotes());
                if (votes != null) {
                    long voteCount = Long.parseLong(votes);
                    if (voteCount > 0) {
                        if (sb.length() > 0)
                            sb.append(" \u00B7 ");
                        // The count is grouped using the device locale, so 1234 shows as "1,234"
                        // or "1.234" depending on the locale.
                        sb.append("\u2605 ").append(String.format(java.util.Locale.getDefault(), "%,d", voteCount));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static void showPlayListContextMenu(final Context context, final ExtraViewContainer extraViewContainer, final PlayList playList){

        final ArrayAdapter<String> contextMenu = new ArrayAdapter<String>(context, R.layout.item_simple_text);

        Log.d(TAG, "showPlayListContextMenu: " + playList.getId());

        // The menu labels and the actions decoded below both come from this one list, so a
        // position always matches the string id at the same index.
        List<Integer> menuItems = ContextMenuComposer.playlistMenuItems(
                playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue())),
                playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue())),
                playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue())));

        for(Integer item : menuItems)
            contextMenu.add(getStringByVersion(context, item));

        String title = playList.getName();
        if(playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.FAVORITES.getValue())))
            title = context.getString(R.string.favourites).toUpperCase();
        if(playList.getId().equals(String.valueOf(Constants.PLAYLIST_IDS.RECENTS.getValue())))
            title = context.getString(R.string.recent_playlist).toUpperCase();

        final LovelyChoiceDialog contextMenuDialog = new LovelyChoiceDialog(context, getDialogTheme())
                .setTopColor(Constants.primaryColor)
                .setCancelable(true);

        contextMenuDialog.setItems(contextMenu, true, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int position, String item) {

                // A position outside the list maps to 0, which matches no action, so nothing
                // happens.
                int selectedAction = (position >= 0 && position < menuItems.size()) ?
                        menuItems.get(position) : 0;

            if(selectedAction == R.string.select_playlist){
                Constants.currentlySelectedPlayList = playList;
                PlayListsManager.enterPlaylist(context, Constants.currentlySelectedPlayList.getId(), true);
            }
            else if (selectedAction == R.string.add_folder_to_playlist){
                Constants.currentlySelectedPlayList = playList;
                extraViewContainer.initPlaylistCreationDialog(null, Constants.currentlySelectedPlayList, false);
            } else if(selectedAction == R.string.playlist_cover){
                AlertHelper.changePlaylistImageQuestion(context, playList);
            } else if(selectedAction == R.string.delete_playlist){
                AlertHelper.deletePlayList(context, playList.getName(), playList.getId(), true);
            } else if(selectedAction == R.string.clear_play_next){
                AlertHelper.clearNextPlaylist(context);
            } else if(selectedAction == R.string.clear_favorites){
                AlertHelper.clearFavorites(context);
            }

            }
        });

        Bitmap playlistArt = null;
        try {
            // A missing or unreadable cover leaves playlistArt null, and the header then shows the
            // monogram built from the title.
            String artPath = PlaylistArtHelper.getArtPath(context, playList.getId(), playList.getName());
            if(artPath != null)
                playlistArt = android.graphics.BitmapFactory.decodeFile(artPath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The title is passed both as the monogram source and as the header text, so favourites
        // and recents get their first letter from the localized name.
        applyContextHeader(contextMenuDialog, context, playlistArt, title, title, null);
        contextMenuDialog.show();
    }
}
