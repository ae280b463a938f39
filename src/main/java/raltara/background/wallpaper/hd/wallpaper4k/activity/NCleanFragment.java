/*
 * Page that shows the cleaner's log. Setup binds the list, its empty-state view and the clear
 * button. While the page is resumed it is registered on the EventBus. Every resume, CleanedEvent
 * or clear rebuilds the list's adapter from the JSON that NotifyCleanService stores, so the page
 * holds no copy of the log itself.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import raltara.background.wallpaper.hd.wallpaper4k.service.NotifyCleanService;
import raltara.background.wallpaper4k.colorphone.callerscreen.R;

import brivanor.system.wallpaper.viewpage.AbstractFragment;
import de.greenrobot.event.EventBus;

/**
 * The cleaner's first page: the notifications it removed, newest first (app and title), and a
 * button that clears the list.
 */
public class NCleanFragment extends AbstractFragment {

    @Override
    public int getContentViewId() {
        return R.layout.fragment_nclean;
    }

    @Override
    protected void onFragmentCreated() {
        // The empty view is shown by the ListView whenever the adapter has no rows, for example
        // right after clearing.
        ListView list = (ListView) findLocalViewById(R.id.list_cleaned);
        list.setEmptyView(findLocalViewById(R.id.tv_none_cleaned));
        // The clear button is the only bound view, so any onClick below means "clear".
        bindClickEventListener(R.id.btn_clear);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keep the pair balanced, so events
        // reach the page only while it is in front.
        EventBus.getDefault().register(this);
        // Rebuilding on resume picks up notifications that were cleaned while the page was paused,
        // because no events arrived then.
        showCleaned();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * By the greenrobot EventBus naming convention, this handler runs on the main thread, so it
     * may touch the ListView directly.
     */
    public void onEventMainThread(NotifyCleanService.CleanedEvent event) {
        showCleaned();
    }

    @Override
    public void onClick(View v) {
        // clearCleaned posts no event, so the list has to be rebuilt here by hand.
        NotifyCleanService.clearCleaned();
        showCleaned();
    }

    private void showCleaned() {
        JSONArray cleaned = NotifyCleanService.getCleaned();
        List<Map<String, String>> rows = new ArrayList<>();
        // Walks the stored list backwards because it is stored oldest first. For three entries at
        // indices 0, 1 and 2, the rows come out as 2, 1, 0, newest on top.
        for (int i = cleaned.length() - 1; i >= 0; i--) {
            Map<String, String> row = new HashMap<>();
            // Each stored entry must be a JSON array, as NotifyCleanService writes it, with the
            // app at index 0 and the title at index 1. A missing index yields an empty string.
            row.put("app", cleaned.optJSONArray(i).optString(0));
            row.put("title", cleaned.optJSONArray(i).optString(1));
            rows.add(row);
        }
        ((ListView) findLocalViewById(R.id.list_cleaned)).setAdapter(new SimpleAdapter(getActivity(), rows,
                android.R.layout.simple_list_item_2, new String[]{"app", "title"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
