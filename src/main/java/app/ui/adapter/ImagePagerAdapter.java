package app.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import d.b.g0;
import d.c0.b.a;

import java.util.List;

/**
 * Each page's key object is its prebuilt view. That is why isViewFromObject compares identity and
 * destroyItem casts the object back to a View.
 */
public class ImagePagerAdapter extends a {

    public List<View> views;

    public ImagePagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public void destroyItem(@g0 ViewGroup container, int position, @g0 Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @g0
    @Override
    public Object instantiateItem(@g0 ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(@g0 View view, @g0 Object object) {
        return view == object;
    }
}
