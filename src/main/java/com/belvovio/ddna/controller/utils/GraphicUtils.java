package com.belvovio.ddna.controller.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvovio.ddna.R;

/**
 * Drawing and measuring helpers: letter icons, tab looks, bar heights, list heights.
 */
public final class GraphicUtils {

    private static final int ICON_SIZE = 128;

    private GraphicUtils() {
    }

    /** A round icon of the given colour (a colour resource) with the text written in white. */
    public static Bitmap drawTextToBitmap(Context context, String text, int colorRes) {
        // Always 128×128 pixels, whatever the screen density.
        Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(colorRes));
        canvas.drawCircle(ICON_SIZE / 2f, ICON_SIZE / 2f, ICON_SIZE / 2f, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(ICON_SIZE * 0.55f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Centres the text vertically. Ascent is negative: with ascent -50 and descent 14 the
        // baseline is 64 + 18 = 82.
        float y = ICON_SIZE / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text.toUpperCase(), ICON_SIZE / 2f, y, paint);
        return bitmap;
    }

    /** Segmented-control look: the current tab filled with the primary colour, the others white. */
    public static void setTabhostGraphics(Context context, TabHost tabHost) {
        int primary = context.getResources().getColor(R.color.colorPrimary);
        int white = context.getResources().getColor(R.color.white);
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View tab = tabHost.getTabWidget().getChildAt(i);
            boolean current = i == tabHost.getCurrentTab();
            tab.setBackgroundColor(current ? primary : white);
            TextView title = tab.findViewById(android.R.id.title);
            // A tab without the standard title view only gets its background changed.
            if (title != null) title.setTextColor(current ? white : primary);
        }
    }

    /** The scale at which a page of that size fills the screen's width. */
    public static float calculateBitmapScaleByScreenDensity(Context context, int pageWidth, int pageHeight) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 600-wide page on a 1080-pixel-wide screen gives 1.8. A width of 0 or less gives 0
        // rather than dividing by it.
        return pageWidth <= 0 ? 0 : (float) metrics.widthPixels / pageWidth;
    }

    public static int statusBarHeight(Resources resources) {
        return dimension(resources, "status_bar_height");
    }

    public static int getNavigationBarHeight(Resources resources) {
        return dimension(resources, "navigation_bar_height");
    }

    public static boolean hasSoftNavigationBar(Resources resources) {
        // Looks up the framework's own resource by name. When it does not exist (id 0), no soft
        // bar is reported.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    private static int dimension(Resources resources, String name) {
        int id = resources.getIdentifier(name, "dimen", "android");
        // Gives 0 when the platform has no dimension of that name.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** Makes a list inside a scrolling screen as tall as all its rows. */
    public static void setListViewHeightBasedOnChildren(final ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        if (listView.getWidth() == 0) {
            // Not laid out yet (a new screen, or a list still hidden): rows measured against no
            // width come out as one-letter columns, so the rows are measured once it has a width.
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Layout passes before the list has a width are ignored, and the listener
                    // stays until one comes.
                    if (listView.getWidth() == 0) return;
                    // Removed before measuring, since setLayoutParams starts another layout pass
                    // that would call it again.
                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setListViewHeightBasedOnChildren(listView);
                }
            });
            return;
        }
        // AT_MOST lets each row wrap its text within the list's width.
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter only to be measured.
            View row = adapter.getView(i, null, listView);
            row.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: 3 rows of 100 with a 2-pixel divider give 304. An empty
        // adapter gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
