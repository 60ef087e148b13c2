package com.zalterex.scannerapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * The pages of the document in docDir, one at a time, opening at page selPageNo.
 */
public class ImagePagerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty or missing page list gives a pager with no pages.
        final List<File> pages = FileUtils.readPageList(new File(getArguments().getString("docDir")));
        ViewPager pager = new ViewPager(getContext());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page's ImageView itself is the key that instantiateItem returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView pageView = new ImageView(container.getContext());
                // Pages load by path in list order, so the pager follows the stored page order.
                Glide.with(pageView).load(pages.get(position).getAbsolutePath()).into(pageView);
                container.addView(pageView);
                return pageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // This is set after the adapter so the position applies to the pages; a missing selPageNo
        // reads as 0.
        pager.setCurrentItem(getArguments().getInt("selPageNo"));
        return pager;
    }
}
