/*
 * Spaces out a three-column grid so that every cell keeps the same width with a fixed gap between
 * columns. Each cell gives up the same total horizontal offset, and its column decides how that
 * offset is split between left and right. Every row except the first also gets a top gap.
 */
package top.answer.assistant.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int spanCount;
    private boolean leftOfPair = false;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
        this.spanCount = 3;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With parent width 300 and spacing 12: width = (300 - 24) / 3 = 92 and marginStart = 100
        // - 92 = 8, so each cell sheds 8 pixels.
        int width = (int) ((parent.getWidth() - (spacing * (float) (spanCount - 1))) / spanCount);
        int marginStart = parent.getWidth() / spanCount - width;
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
        outRect.top = position < spanCount ? 0 : spacing;
        boolean shouldMarginStart = position % spanCount == 0;
        // With those numbers, the first column gets 0 left and 8 right, the last gets 8 left and 0
        // right, and the middle gets 4 and 4, which makes both gaps 12.
        if (shouldMarginStart) {
            leftOfPair = true;
            outRect.left = 0;
            outRect.right = marginStart;
        } else if ((position + 1) % spanCount == 0) {
            leftOfPair = false;
            outRect.left = marginStart;
            outRect.right = 0;
        } else {
            // Both branches set the same right offset. They differ only in the left offset, which
            // the column decides, so a middle cell laid out alone gets the same one.
            if (position % spanCount == 1) {
                leftOfPair = false;
                outRect.left = spacing - marginStart;
                boolean shouldExtraRightSpace = (position + 2) % spanCount != 0;
                outRect.right = shouldExtraRightSpace ? spacing / 2 : spacing - marginStart;
            } else {
                leftOfPair = false;
                outRect.left = spacing / 2;
                boolean shouldExtraRightSpace = (position + 2) % spanCount != 0;
                outRect.right = shouldExtraRightSpace ? spacing / 2 : spacing - marginStart;
            }
        }
        outRect.bottom = 0;
    }
}
