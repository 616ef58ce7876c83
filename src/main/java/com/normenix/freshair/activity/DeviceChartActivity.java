/*
 * Shows a device's charts on two swipeable pages, a day view and a month view, each a
 * ChartDetailFragment given the device's city. The radio buttons and the pager keep each other in
 * step: a tap sets the current page, and a page change checks the button at the same index.
 * onCreate reads the device from the intent before initViews builds the fragment list that the
 * adapter set in initEvents serves.
 */
package com.normenix.freshair.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.normenix.freshair.R;
import com.normenix.freshair.common.BaseFragmentActivity;
import com.normenix.freshair.entity.AFDevice;
import com.normenix.freshair.fragment.ChartDetailFragment;
import com.normenix.freshair.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceChartActivity extends BaseFragmentActivity implements
        View.OnClickListener {

    private ChartDetailFragment dayChartFragment;
    private ChartDetailFragment monthChartFragment;
    private ImageView ivBackIamge;
    private TextView tvTitle;
    private RadioButton rbt_chart_day, rbt_chart_month;
    private ViewPager mViewpager;
    private RadioGroup rgpInformateMenu;
    private List<Fragment> fragments;
    private FragmentManager manager;
    private SharePreferenceUtil share;
    public AFDevice device;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry an AFDevice under the key device; initViews reads its
        // city right after.
        device = (AFDevice) getIntent().getSerializableExtra("device");
        setContentView(R.layout.activity_chart);
        share = new SharePreferenceUtil(this, "normenixFresshAirLocalCache");
        manager = this.getSupportFragmentManager();
        initViews();
        initEvents();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.rbt_chart_day:
            mViewpager.setCurrentItem(0);
            break;
        case R.id.rbt_chart_month:
            mViewpager.setCurrentItem(1);
            break;
        case R.id.win_left_icon:
            this.finish();
            break;
        }
    }

    @Override
    protected void initViews() {
        tvTitle = (TextView) findViewById(R.id.win_title);
        ivBackIamge = (ImageView) findViewById(R.id.win_left_icon);
        tvTitle.setText(R.string.chart_title_str);
        ivBackIamge.setBackgroundResource(R.drawable.icon_back);

        mViewpager = (ViewPager) findViewById(R.id.mviewpager);
        rgpInformateMenu = (RadioGroup) findViewById(R.id.rgp_informate);
        rbt_chart_day = (RadioButton) findViewById(R.id.rbt_chart_day);
        rbt_chart_month = (RadioButton) findViewById(R.id.rbt_chart_month);
        fragments = new ArrayList<Fragment>();

        dayChartFragment = new ChartDetailFragment();
        dayChartFragment.city = device.getCity();

        monthChartFragment = new ChartDetailFragment();
        // Type 1 marks the month page; the day fragment keeps the fragment's default type.
        monthChartFragment.setType(1);
        monthChartFragment.city = device.getCity();

        fragments.add(dayChartFragment);
        fragments.add(monthChartFragment);

        mViewpager.setCurrentItem(0);
        // With only two pages, a limit of 2 keeps both fragments attached, so switching tabs does
        // not rebuild either.
        mViewpager.setOffscreenPageLimit(2);
    }

    @Override
    protected void initEvents() {
        ivBackIamge.setOnClickListener(this);
        rbt_chart_day.setOnClickListener(this);
        rbt_chart_month.setOnClickListener(this);

        mViewpager.setOnPageChangeListener(new PagerChangeListener());
        // The adapter is attached last, after fragments is filled in initViews, since getCount
        // reads that list.
        mViewpager.setAdapter(new ViewpagerAdaper(manager));
    }

    private class PagerChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        /**
         * Assumes each child of the radio group is a RadioButton in page order, day at 0 and month
         * at 1.
         */
        @Override
        public void onPageSelected(int position) {

            ((RadioButton) rgpInformateMenu.getChildAt(position))
                    .setChecked(true);

        }
    }

    /**
     * Serves the activity's fragments list directly, so its size and order decide the pages.
     */
    private class ViewpagerAdaper extends FragmentPagerAdapter {
        public ViewpagerAdaper(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            return super.instantiateItem(container, position);

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            super.destroyItem(container, position, object);

        }

        /**
         * Number of upcoming getItemPosition calls that will still report POSITION_NONE.
         */
        private int mChildCount = 0;

        /**
         * Records the current page count before the pager refreshes, so getItemPosition answers
         * POSITION_NONE for that many calls.
         */
        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        /**
         * Answering POSITION_NONE makes the pager treat a page as gone and re-create it; with two
         * pages, the first two calls after notifyDataSetChanged return it, and later calls use the
         * default.
         */
        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }
    }
}
