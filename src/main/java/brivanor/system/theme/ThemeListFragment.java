/*
 * A base page that turns a subclass's theme list into a list of names and starts the subclass's
 * preview activity for the tapped row. Subclasses supply the themes and the preview class. The
 * list is read once, when the fragment is created.
 */
package brivanor.system.theme;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import brivanor.system.wallpaper.viewpage.AbstractFragment;

/**
 * A page listing themes of the catalogue by name; a tap opens the theme's preview with its
 * "theme_id".
 */
public abstract class ThemeListFragment extends AbstractFragment {

    protected abstract List<ThemeObject> getThemes();

    /** The screen that previews a theme of this list. */
    protected abstract Class<?> getPreviewClass();

    @Override
    public int getContentViewId() {
        return R.layout.fragment_themes;
    }

    @Override
    protected void onFragmentCreated() {
        // Final so the click listener maps a row position back to the same list the names came
        // from; the two stay index-aligned.
        final List<ThemeObject> themes = getThemes();
        List<String> names = new ArrayList<>();
        for (ThemeObject theme : themes) {
            names.add(theme.name);
        }
        ListView list = (ListView) findLocalViewById(R.id.list_themes);
        // Rows show names only, in the list's own order.
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(getActivity(), getPreviewClass()).putExtra("theme_id", themes.get(position).id));
            }
        });
    }
}
