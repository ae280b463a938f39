/*
 * Lists every catalogue theme whose file exists on disk, wallpapers first and then call themes,
 * each in catalogue order. themes and the adapter's names are filled side by side, so a row
 * position indexes both. A tap opens the wallpaper preview if the theme is in the wallpaper list,
 * else the caller preview, passing its id as "theme_id".
 */
package brivanor.system.theme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import brivanor.system.telephone.CallerPreviewActivity;
import brivanor.system.wallpaper.ui.AbstractActivity;

/**
 * The themes on disk, wallpapers then call themes; a tap opens the theme's preview.
 */
public class DownloadedThemeActivity extends AbstractActivity {
    /**
     * Kept parallel to the names shown; it is built once in onCreate, so a theme downloaded or
     * deleted later does not appear until the activity is created again.
     */
    private final List<ThemeObject> themes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded_theme);
        List<String> names = new ArrayList<>();
        List<ThemeObject> all = new ArrayList<>(ThemeManager.getWallpapers());
        all.addAll(ThemeManager.getCallThemes());
        for (ThemeObject theme : all) {
            if (ThemeManager.isThemeDownload(theme, this)) {
                themes.add(theme);
                names.add(theme.name);
            }
        }
        ListView list = findViewById(R.id.list_downloaded);
        // Shows the none-downloaded text while the list has no rows.
        list.setEmptyView(findViewById(R.id.tv_none_downloaded));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(themes.get(position));
            }
        });
    }

    private void open(ThemeObject theme) {
        Intent intent;
        // Decided by membership in the wallpaper list, so a theme found there opens the wallpaper
        // preview.
        if (ThemeManager.getWallpapers().contains(theme)) {
            intent = new Intent(this, WallpaperDownloadPreviewActivity.class);
        } else {
            intent = new Intent(this, CallerPreviewActivity.class);
        }
        startActivity(intent.putExtra("theme_id", theme.id));
    }
}
