/*
 * Shows a notification cleaning page and its settings page as two swipeable tabs. onCreate
 * inflates the layout and calls initViews, which links the TabLayout to the ViewPager, builds the
 * adapter from parallel fragment and title lists, and wires a close button back to the main
 * activity. The back key first returns to the first tab and only leaves the screen from there.
 */
package raltara.background.wallpaper.hd.wallpaper4k.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import raltara.background.wallpaper4k.colorphone.callerscreen.R;

import brivanor.system.wallpaper.util.ResourceUtils;
import brivanor.system.wallpaper.util.SystemUtils;
import brivanor.system.wallpaper.ui.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class NotifyCleanMainActivity extends AbstractActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a9);
        initViews();
    }

    private void initViews() {
        SystemUtils.setStatusBar(getWindow(), findViewById(R.id.qq));
        tabLayout = findViewById(R.id.r4);
        viewPager = findViewById(R.id.t5);

        // The tabs follow the pager, so page changes and tab taps stay in step.
        tabLayout.setupWithViewPager(viewPager);

        fragments = new ArrayList<>();

        fragments.add(new NCleanFragment().bind(this));
        fragments.add(new NCleanSettingFragment().bind(this));

        // Titles must be in the same order as fragments, since the adapter pairs them by index:
        // index 0 is the cleaning page, index 1 its settings.
        List<String> tabTitles = new ArrayList<>();
        tabTitles.add(ResourceUtils.getString(R.string.db));
        tabTitles.add(ResourceUtils.getString(R.string.f4));

        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());

        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles));

        findViewById(R.id.kc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main activity is started before this one finishes, so the user never lands
                // on an empty task.
                SystemUtils.backToMainAtivity(NotifyCleanMainActivity.this);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // From page 1 the first press only selects tab 0; a second press on page 0 then leaves.
        if (viewPager.getCurrentItem() == 0) {
            SystemUtils.backToMainAtivity(this);
            super.onBackPressed();
        } else {
            tabLayout.getTabAt(0).select();
        }
    }
}
