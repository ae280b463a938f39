/*
 * Shows a preview screen for one theme, found through the "theme_id" intent extra, with a blurred
 * background, a remote snapshot image, cancel and return buttons, and a download button that opens
 * a full preview. onCreate sets the layout and resolves the theme before calling setupViews,
 * because setupViews looks up views in that layout and reads the theme. setupViews then starts
 * loading a native ad and shows the ad area when one arrives.
 */
package brivanor.system.theme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import brivanor.system.wallpaper.ad.AdLoader;
import brivanor.system.wallpaper.ad.AdSource;
import brivanor.system.wallpaper.commercial.AdConfig;
import brivanor.system.wallpaper.ui.AbstractActivity;
import brivanor.system.wallpaper.util.AppUtils;
import brivanor.system.wallpaper.util.ResourceUtils;
import brivanor.system.wallpaper.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class WallpaperDownloadPreviewActivity extends AbstractActivity {

    private String themeId;
    /**
     * Resolved once in onCreate from themeId and read by setupViews and the download click
     * handler.
     */
    private ThemeObject theme;

    private List<ThemeObject> themes = new ArrayList<>();

    private ImageView snapshotView;
    private ImageView blurBackgroundView;
    private View adContainer;
    private TextView downloadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_download_preview);

        // These two steps must run before setupViews, which uses theme for the button text, the
        // images and the click target.
        themeId = getIntent().getStringExtra("theme_id");
        theme = ThemeManager.getThemeObject(themeId);

        setupViews();
    }


    private void setupViews() {
        SystemUtils.setStatusBar(getWindow(), findViewById(R.id.status_bar));

        snapshotView = findViewById(R.id.image_wallpaper_snapshot);
        blurBackgroundView = findViewById(R.id.background_blur_image);
        adContainer = findViewById(R.id.layout_ad_view);
        downloadButton = findViewById(R.id.btn_download);

        // Once the theme is already downloaded, only the button label changes to the preview text;
        // the click handler below still opens the same preview either way.
        if (ThemeManager.isThemeDownload(theme, this)) {
            downloadButton.setText(ResourceUtils.getString(R.string.preview));
        }

        ThemeViewUtils.setBackgroundBlur(theme, this, blurBackgroundView);
        ThemeViewUtils.setRemoteImageView(snapshotView, theme, this);

        /**
         * click for cancel
         */
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel and the return layout both behave exactly like the system back action.
                onBackPressed();
            }
        });

        findViewById(R.id.layout_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        /**
         * click to open the preview matching the theme's type (type 3 uses the GDX preview)
         */
        findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // A theme of type 3 opens GDXPreviewActivity and any other type opens
                // WallpaperPreviewActivity; for example, type 1 goes to WallpaperPreviewActivity.
                // Both pass theme.id under the same "theme_id" key this activity reads.
                if (theme.type != 3) {
                    intent = new Intent(WallpaperDownloadPreviewActivity.this, WallpaperPreviewActivity.class);
                } else {
                    intent = new Intent(WallpaperDownloadPreviewActivity.this, GDXPreviewActivity.class);
                }
                intent.putExtra("theme_id", theme.id);
                startActivity(intent);
            }
        });


        loadNativeAds();


    }


    private void loadNativeAds() {
        // The listener supplies the native ad layout and a horizontal margin of 24dp, converted to
        // pixels by AppUtils.dp2Px.
        AdLoader adLoader = new AdLoader(getWindow().getDecorView(), new AdLoader.AdListener() {

            @Override
            public int getLayoutResId() {
                return R.layout.layout_native_download_preview;
            }

            @Override
            public void onAdLoaded(String adSource) {
                super.onAdLoaded(adSource);

                // Looks up the ad container by the same id as adContainer and shows it only from
                // this callback, after an ad has loaded.
                WallpaperDownloadPreviewActivity.this.findViewById(R.id.layout_ad_view).setVisibility(View.VISIBLE);
            }

            @Override
            public int getWidthMargin() {
                return AppUtils.dp2Px(24);
            }

            @Override
            public void onAdClick(String adSource) {
                super.onAdClick(adSource);
            }
        });

        // The Facebook source is added only when AdConfig enables it for "DWLPRV", queried with
        // true as the second argument; the other three sources are always added, in the order
        // listed.
        ArrayList<AdSource> adSources = new ArrayList<>();
        if (AdConfig.getFacebookEnabled("DWLPRV", true)) {
            adSources.add(new AdSource("facebook", "DWLPRV", "YOUR_FACEBOOK_PLACEMENT_ID"));
        }
        adSources.add(new AdSource("admob", "DWLPRV", "YOUR_ADMOB_AD_UNIT_ID"));
        adSources.add(new AdSource("dap", "DWLPRV", 0));
        adSources.add(new AdSource("mopub", ""));

        // The sources are set before loading starts, so startLoading sees the full list.
        adLoader.setAds(adSources);
        adLoader.startLoading();
    }

    @Override
    public void onBackPressed() {
        // Both the cancel and return clicks end up here, and it only calls the superclass.
        super.onBackPressed();
    }
}
