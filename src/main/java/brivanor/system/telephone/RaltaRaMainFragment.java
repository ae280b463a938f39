package brivanor.system.telephone;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import brivanor.system.theme.ThemeManager;
import brivanor.system.theme.ThemeObject;
import brivanor.system.wallpaper.viewpage.AbstractFragment;
import flash.caller.app.R;

/**
 * The online call themes of the catalogue; a tap opens the theme's preview.
 */
public class RaltaRaMainFragment extends AbstractFragment {

    /** Whether the page sits in the caller-screen settings rather than the main screen. */
    public boolean isCallerMainActivity() {
        return getActivity() instanceof CallerScreenMainActivity;
    }

    @Override
    public int getContentViewId() {
        return R.layout.fragment_call_themes;
    }

    @Override
    protected void onFragmentCreated() {
        final List<ThemeObject> themes = ThemeManager.getCallThemes();
        List<String> names = new ArrayList<>();
        for (ThemeObject theme : themes) {
            names.add(theme.name);
        }
        ListView list = (ListView) findLocalViewById(R.id.list_call_themes);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), CallerPreviewActivity.class);
                intent.putExtra("theme_id", themes.get(position).id);
                startActivity(intent);
            }
        });
    }
}
