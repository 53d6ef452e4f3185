/*
 * A fragment that stacks ad image views in one frame, shows only the current one, and marks it
 * with one dot per ad. setData must come after onCreateView, which finds the frame and dot row and
 * builds the gesture detector. Every move goes through setCurrentItem, whether it comes from a
 * fling, the wheel timer or setData. setCurrentItem wraps the target into range, toggles
 * visibility and dots, and tells the listener. Taps reach the click listener through the detector,
 * and the click reports the ad at the current position.
 */
package com.renvanex.display.und.views.cycleviewpager;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvanex.display.und.R;
import com.renvanex.display.und.vo.AdOrderInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one ad image at a time; swipes and the timer move between the ads and wrap around. With
 * several ads the views come padded as last, 1..n, first, and positions 1..n are the ads.
 */
public class CycleViewPager extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ImageView> imageViews = new ArrayList<>();
    private final List<ImageView> indicators = new ArrayList<>();
    private List<AdOrderInfo> infos = new ArrayList<>();
    private ImageCycleViewListener mImageCycleViewListener;
    private FrameLayout pager;
    private LinearLayout indicatorLayout;
    private GestureDetector gestureDetector;
    private boolean isCycle;
    private boolean isWheel;
    private int time = 5000;
    private int mCurrentPosition;

    /**
     * Reposts itself only while wheeling with two or more ads; once either condition fails the
     * chain ends until setWheel posts it again.
     */
    private final Runnable wheelRunnable = new Runnable() {
        @Override
        public void run() {
            if (isWheel && infos.size() > 1) {
                setCurrentItem(mCurrentPosition + 1);
                handler.postDelayed(this, time);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_cycle_viewpager, container, false);
        pager = view.findViewById(R.id.cycle_pager);
        indicatorLayout = view.findViewById(R.id.cycle_indicator);
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the view keep receiving the move and up events that
                // tap and fling detection need.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The touch listener consumes every event, so a tap is turned into a click here by
                // hand.
                return imageViews.get(mCurrentPosition).performClick();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A leftward fling (negative velocity) goes forward. With six padded ads, a
                // rightward fling from position 1 asks for 0, which wraps to 6.
                setCurrentItem(mCurrentPosition + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
        return view;
    }

    public void setData(List<ImageView> views, List<AdOrderInfo> list, ImageCycleViewListener listener,
                        int showPosition) {
        mImageCycleViewListener = listener;
        infos = list;
        imageViews.clear();
        imageViews.addAll(views);
        pager.removeAllViews();
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mImageCycleViewListener != null) {
                    mImageCycleViewListener.onImageClick(infos.get(adIndex(mCurrentPosition)), mCurrentPosition, v);
                }
            }
        };
        for (ImageView view : views) {
            view.setOnTouchListener(touchListener);
            view.setOnClickListener(clickListener);
            pager.addView(view);
        }
        indicatorLayout.removeAllViews();
        indicators.clear();
        for (int i = 0; i < list.size(); i++) {
            ImageView dot = new ImageView(getActivity());
            dot.setPadding(6, 0, 6, 0);
            indicators.add(dot);
            indicatorLayout.addView(dot);
        }
        // An out-of-range start falls back to the first ad; with padding, one is added to step
        // past the leading extra view.
        if (showPosition < 0 || showPosition >= views.size()) {
            showPosition = 0;
        }
        setCurrentItem(isPadded() ? showPosition + 1 : showPosition);
    }

    private boolean isPadded() {
        // Padding is detected by there being more views than ads, e.g. 8 views for 6 ads.
        return imageViews.size() > infos.size();
    }

    private int adIndex(int position) {
        return isPadded() ? position - 1 : position;
    }

    private void setCurrentItem(int position) {
        int count = infos.size();
        // With no ads, nothing changes and no listener call is made.
        if (count == 0) {
            return;
        }
        // Maps any position, even a negative one, to an ad index 0..count-1. With six ads, padded:
        // position 7 gives 6 % 6 = 0, and position 0 gives ((-1 % 6) + 6) % 6 = 5.
        int index = ((adIndex(position) % count) + count) % count;
        // So mCurrentPosition stays in 1..n when padded and 0..n-1 otherwise.
        mCurrentPosition = isPadded() ? index + 1 : index;
        for (int i = 0; i < imageViews.size(); i++) {
            imageViews.get(i).setVisibility(i == mCurrentPosition ? View.VISIBLE : View.GONE);
        }
        for (int i = 0; i < indicators.size(); i++) {
            indicators.get(i).setImageResource(i == index ? R.drawable.union_ad_dot_focused : R.drawable.union_ad_dot_normal);
        }
        if (mImageCycleViewListener != null) {
            mImageCycleViewListener.onImageSelected(infos.get(index), mCurrentPosition, imageViews.get(mCurrentPosition));
        }
    }

    public void setCycle(boolean isCycle) {
        this.isCycle = isCycle;
    }

    public boolean isCycle() {
        return isCycle;
    }

    /**
     * Turns the timer on or off; a wheeling pager counts as cycling.
     */
    public void setWheel(boolean isWheel) {
        this.isWheel = isWheel;
        isCycle = true;
        // Clearing first keeps repeated calls from running two timer chains.
        handler.removeCallbacks(wheelRunnable);
        if (isWheel) {
            // The period is read at each post, so setTime takes effect from the next step.
            handler.postDelayed(wheelRunnable, time);
        }
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setIndicatorCenter() {
        indicatorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public int getCurrentPostion() {
        return mCurrentPosition;
    }

    @Override
    public void onDestroy() {
        // The handler is bound to the main looper, which outlives the fragment, so the pending
        // step must be removed here.
        handler.removeCallbacks(wheelRunnable);
        super.onDestroy();
    }

    public interface ImageCycleViewListener {
        void onImageClick(AdOrderInfo info, int position, View imageView);

        void onImageSelected(AdOrderInfo info, int position, View imageView);
    }
}
