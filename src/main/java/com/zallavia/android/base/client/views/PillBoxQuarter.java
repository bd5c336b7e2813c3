/*
 * Lays out one quarter of a circular pill box as a RelativeLayout whose children are PillView
 * pills placed in a square grid of pill-sized cells. On the first layout, onLayout builds the grid
 * from the view's size, keeping only cells that fit inside the quarter circle. It reserves one
 * cell for an overflow group and rotates the grid to face the quarter named by the XML attribute;
 * items added before then wait in a queue. addMedicineItem takes the first free cell and, once
 * none is left, sends items to the overflow group, which shows a count and up to three thumbnails.
 * clearItems frees cells and views so the quarter can be refilled.
 */
package com.zallavia.android.base.client.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallavia.android.base.dataobjects.ScheduleItem;
import com.zallavia.android.base.helpers.UIHelper;
import com.zallavia.android.client.R.styleable;
import com.zallavia.android.pain.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PillBoxQuarter extends RelativeLayout {

    /**
     * Names must match the XML quarter attribute after upper-casing; the value decides the grid's
     * rotation, the pill margins and the overflow group's place and id.
     */
    public enum QUARTER { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /**
     * Set through setPillCallback; pill taps report to it with isFromOverflowGroup false.
     */
    PillView.PillInteractionListener callback;

    /**
     * Side of one grid cell and of each pill view in pixels, read from the pill_size dimension.
     */
    int pillSize;

    private QUARTER quarterPos;
    private List<PillView> addedViews;
    private boolean isInitialized;
    /**
     * Square grid indexed [row][column], null until the first layout; each cell holds one of the
     * four constants below.
     */
    private int[][] placeMatrix;
    /**
     * INVALID cells lie outside the quarter circle or at the corner cell, FREE cells can take a
     * pill, FULL cells hold one, and the GROUP cell (at most one) is kept for the overflow group
     * or the pill shown in its place.
     */
    private static final int INVALID = 0;
    private static final int FREE = 1;
    private static final int FULL = 2;
    private static final int GROUP = 3;

    private ViewGroup overflowView;
    /**
     * Every item that found no free cell, in arrival order, including the one shown as a pill in
     * the group cell; its size is the count shown on the group.
     */
    private ArrayList<ScheduleItem> overFlowItemsArr;
    private ImageView overflowImgOne, overflowImgTwo, overflowImgThree;
    /**
     * Items added before the grid exists; onLayout drains and clears it.
     */
    private List<ScheduleItem> addQueue;
    /**
     * True once an item has been placed as a pill in the GROUP cell instead of showing the
     * overflow group; reset by clearItems.
     */
    private boolean pillInsteadOfOverflowUsed;
    private PillView pillInsteadOfOverflowView;

    private final String tag = "PillBoxQuarter";

    /**
     * Row of the GROUP cell before the grid is rotated; createOverflowView derives the group's
     * margins for each quarter from it.
     */
    private int overflowViewRowIndex;

    /**
     * Without attributes quarterPos stays null, so no background is set and pills keep zero
     * margins because no quarter branch matches.
     */
    public PillBoxQuarter(Context context) {
        super(context);
        addQueue = new ArrayList<>();
        addedViews = new ArrayList<>();
        overFlowItemsArr = new ArrayList<>();
        pillSize = (int) getResources().getDimension(R.dimen.pill_size);
        pillInsteadOfOverflowUsed = false;
        pillInsteadOfOverflowView = null;
        initBackground();
        initLayout();
    }

    public PillBoxQuarter(Context context, AttributeSet attrs) {
        super(context, attrs);
        addQueue = new ArrayList<>();
        addedViews = new ArrayList<>();
        overFlowItemsArr = new ArrayList<>();
        pillSize = (int) getResources().getDimension(R.dimen.pill_size);
        pillInsteadOfOverflowUsed = false;
        pillInsteadOfOverflowView = null;
        // The quarter must be read before initBackground, which sets a background only when
        // quarterPos is set.
        initQuarterPostition(context, attrs);
        initBackground();
        initLayout();
    }

    public PillBoxQuarter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addQueue = new ArrayList<>();
        addedViews = new ArrayList<>();
        overFlowItemsArr = new ArrayList<>();
        pillSize = (int) getResources().getDimension(R.dimen.pill_size);
        pillInsteadOfOverflowUsed = false;
        pillInsteadOfOverflowView = null;
        initQuarterPostition(context, attrs);
        initBackground();
        initLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The parent layout runs first so the view has its final bounds before the grid is sized
        // from them.
        super.onLayout(changed, l, t, r, b);
        // The grid is built only on the first layout that changes bounds; later size changes keep
        // that first grid.
        if (changed && !isInitialized) {
            //init matrix & circle properties
            initPlaces(r - l, b - t);
            // Items added before the grid existed are placed now, and measured and laid out in
            // this same pass, so their pills show in the first frame.
            for (ScheduleItem item : addQueue) {
                this.addMedicineItem(item);
            }
            // Cleared after the loop, since addMedicineItem stops queuing once isInitialized is
            // true.
            addQueue.clear();
            measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
            super.onLayout(changed, l, t, r, b);
        }
    }

    /**
     * A cell is FREE when its far corner, ((j+1)·pillSize, (i+1)·pillSize), lies within a circle
     * of radius min(width, height) centered on the top-left corner. Example: 300×300 with pillSize
     * 100 gives a 3×3 grid; (0,1) gives 200²+100²=50000 ≤ 90000, so it is free, while (0,2) gives
     * 100000 and stays INVALID, leaving (0,0), (0,1), (1,0) and (1,1) free.
     */
    private void initPlaces(int width, int height) {
        // In the layout editor no grid is built, so isInitialized stays false and added items stay
        // queued.
        if (isInEditMode()) return;
        int pillSize = (int) getResources().getDimension(R.dimen.pill_size);
        // Integer division drops cells that do not fit whole, e.g. 350 px at 100 px per pill gives
        // 3 cells.
        int size = Math.min(width, height) / pillSize;
        placeMatrix = new int[size][size];

        int radius = Math.min(width, height) + 0;
        int radius_squared = (radius) * (radius);
        int x, y;
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                x = (j * pillSize) + pillSize;
                y = (i * pillSize) + pillSize;
                if ((x + 0) * (x + 0) + (y + 0) * (y + 0) <= radius_squared) {
                    placeMatrix[i][j] = FREE;
                }
            }
        }

        resetPlaceMatrix();
        isInitialized = true;
    }

    /**
     * Marks (0,0) INVALID and the lowest row with a free cell in column 0 as GROUP, then rotates
     * clockwise once per step: none for BOTTOM_RIGHT, one for BOTTOM_LEFT, two for TOP_LEFT, three
     * for TOP_RIGHT. In the 3×3 example (2,0) is INVALID, so (1,0) becomes GROUP and
     * overflowViewRowIndex is 1, leaving (0,1) and (1,1) for pills. The INVALID corner ends at
     * top-right for BOTTOM_LEFT, bottom-right for TOP_LEFT and bottom-left for TOP_RIGHT.
     */
    private void resetPlaceMatrix() {
        placeMatrix[0][0] = INVALID;
        // The column count serves as the row count because the grid is square.
        for (int i = placeMatrix[0].length - 1; i >= 0; i--) {
            if (placeMatrix[i][0] == FREE) {
                placeMatrix[i][0] = GROUP;
                overflowViewRowIndex = i;
                break;
            }
        }
        if (quarterPos == QUARTER.BOTTOM_RIGHT) {
            //do nothing
        } else if (quarterPos == QUARTER.BOTTOM_LEFT) {
            placeMatrix = this.rotate90(placeMatrix);
        } else if (quarterPos == QUARTER.TOP_LEFT) {
            placeMatrix = this.rotate90(placeMatrix);
            placeMatrix = this.rotate90(placeMatrix);
        } else if (quarterPos == QUARTER.TOP_RIGHT) {
            placeMatrix = this.rotate90(placeMatrix);
            placeMatrix = this.rotate90(placeMatrix);
            placeMatrix = this.rotate90(placeMatrix);
        }
    }

    // rotates the square matrix 90 degrees clockwise
    private int[][] rotate90(int[][] mat) {
        // Cell (i, j) moves to (j, size-1-i); e.g. in a 3×3 grid the top-left cell (0,0) lands at
        // top-right (0,2).
        int[][] ret = new int[mat[0].length][mat[0].length];
        int size = mat[0].length;
        for (int i = 0, l = size - 1; i < size; i++, l--) {
            for (int j = 0, k = 0; j < size; j++, k++) {
                ret[k][l] = mat[i][j];
            }
        }
        return ret;
    }


    /**
     * Places one item in the first free cell if any, otherwise in the overflow group; queued items
     * are replayed by onLayout in the order they were added.
     */
    public void addMedicineItem(ScheduleItem medicine) {
        // Without a grid there is no place to put a pill, so the item is queued until onLayout.
        if (!isInitialized) {
            addQueue.add(medicine);
            return;
        }
        Point pillCoords = new Point();
        calcNewPillCoord(pillCoords, pillSize);

        // x is -1 only when no FREE cell remains.
        if (pillCoords.x != -1) {
            setMedicineView(medicine, pillCoords);
        } else {
            // The group view is created for the first item without a place and kept afterwards,
            // even across clearItems.
            if (overflowView == null) {
                createOverflowView(pillSize);
            }
            // The item is counted in the group even while shown as a pill, so when a second
            // overflow item arrives the group already counts both.
            addPillToOverflow(medicine);
            // the first item without a place is shown as a pill in the overflow group's place,
            // further items replace that pill with the overflow group
            if (!pillInsteadOfOverflowUsed) {
                pillInsteadOfOverflowUsed = true;
                overflowView.setVisibility(GONE);
                // add item to a place in which overflow should
                calcNewPillCoordPillInsteadOverflow(pillCoords, pillSize);
                setMedicineView(medicine, pillCoords);
                // setMedicineView appends to addedViews, so the last entry is the pill just
                // created.
                pillInsteadOfOverflowView = addedViews.get(addedViews.size() - 1);
            } else {
                if (pillInsteadOfOverflowView != null){
                    this.removeView(pillInsteadOfOverflowView);
                    pillInsteadOfOverflowView = null;
                }

                //set overflow
                if (overflowView == null) {
                    createOverflowView(pillSize);
                } else{
                    if (overflowView.getVisibility() != View.VISIBLE){
                        overflowView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Turns grid-space pixel offsets into margins: the grid sits at the top-left for BOTTOM_RIGHT
     * and is shifted by the width or height left after the whole cells for other quarters.
     * Example: width 350 with three 100 px cells gives emptyWidth 50, so in BOTTOM_LEFT the cell
     * at x 200 gets leftMargin 250.
     */
    private void setMedicineView(ScheduleItem medicine, Point plc_pnt) {
        PillView medicineView = new PillView(medicine, getContext());
        int emptyWidth = getWidth() - (pillSize * placeMatrix[0].length);
        int emptyHeight = getHeight() - (pillSize * placeMatrix[0].length);
        LayoutParams rp = new LayoutParams(pillSize, pillSize);
        int pillPadding = (int) getResources().getDimension(R.dimen.pill_padding);
        medicineView.setPadding(pillPadding, pillPadding, pillPadding, pillPadding);

        if (quarterPos == QUARTER.BOTTOM_RIGHT) {
            rp.leftMargin = plc_pnt.x;
            rp.topMargin = plc_pnt.y;
        } else if (quarterPos == QUARTER.BOTTOM_LEFT) {
            rp.leftMargin = emptyWidth + plc_pnt.x;
            rp.topMargin = plc_pnt.y;
        } else if (quarterPos == QUARTER.TOP_LEFT) {
            rp.leftMargin = emptyWidth + plc_pnt.x;
            rp.topMargin = emptyHeight + plc_pnt.y;
        } else if (quarterPos == QUARTER.TOP_RIGHT) {
            rp.leftMargin = plc_pnt.x;
            rp.topMargin = emptyHeight + plc_pnt.y;
        }

        medicineView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onPillClicked((PillView) view, false);
                }
            }
        });


        super.addView(medicineView, rp);

        // Pills added while the quarter is closed get half opacity at once; the zero duration
        // applies the alpha with no visible animation.
        if (!this.isSelected()){
            medicineView.animate().alpha(0.5f).setDuration(0);
        }

        addedViews.add(medicineView);
    }


    /**
     * Updates the group's count text and thumbnails for one more item; the missed marker is only
     * turned on here, so one missed item keeps it shown until clearItems.
     */
    private void addPillToOverflow(ScheduleItem item) {
        overFlowItemsArr.add(item);
        TextView desc = (TextView) overflowView.findViewById(R.id.overflow_group_count);
        desc.setText("+" + String.valueOf(overFlowItemsArr.size()));

        // if a new pill is missed take its status into consideration
        if (item.getStatus().toLowerCase(Locale.US).equals("missed".toLowerCase(Locale.US))){
            overflowView.findViewById(R.id.overflow_group_missed_status).setVisibility(View.VISIBLE);
        }

        Bitmap createdBitmap;
        // The first three items fill slots one to three in order. From the fourth on, slot one
        // takes the new item's bitmap and the older drawables shift one slot toward three,
        // dropping slot three's; e.g. after A, B, C, adding D shows D, A, B.
        if (overFlowItemsArr.size() == 1) {
            overflowImgOne.setVisibility(VISIBLE);
            createdBitmap = UIHelper.createPillBitmap(item.getGroup().getMedicine().getShape(),
                    item.getGroup().getMedicine().getColor(), getContext());
            overflowImgOne.setImageBitmap(createdBitmap);
        } else if (overFlowItemsArr.size() == 2) {
            overflowImgTwo.setVisibility(VISIBLE);
            createdBitmap = UIHelper.createPillBitmap(item.getGroup().getMedicine().getShape(),
                    item.getGroup().getMedicine().getColor(), getContext());
            overflowImgTwo.setImageBitmap(createdBitmap);
        } else if (overFlowItemsArr.size() == 3) {
            overflowImgThree.setVisibility(VISIBLE);
            createdBitmap = UIHelper.createPillBitmap(item.getGroup().getMedicine().getShape(),
                    item.getGroup().getMedicine().getColor(), getContext());
            overflowImgThree.setImageBitmap(createdBitmap);
        } else if (overFlowItemsArr.size() >= 4) {
            overflowImgThree.setImageDrawable(overflowImgTwo.getDrawable());
            overflowImgTwo.setImageDrawable(overflowImgOne.getDrawable());
            createdBitmap = UIHelper.createPillBitmap(item.getGroup().getMedicine().getShape(),
                    item.getGroup().getMedicine().getColor(), getContext());
            overflowImgOne.setImageBitmap(createdBitmap);
        }
    }

    public ViewGroup getOverflowGroupLayout() {
        return overflowView;
    }


    /**
     * Inflates the group without a parent, adds it as a direct child one cell in size, and places
     * it on the rotated GROUP cell: the margins match what setMedicineView gives that cell, e.g.
     * for BOTTOM_LEFT the cell (0, size-1-row) gets leftMargin width-(row+1)·pillSize. Thumbnails
     * and the missed marker start hidden until addPillToOverflow shows them.
     */
    private void createOverflowView(int pillSize) {
        overflowView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.pill_overflow_group, null);
        overflowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onOverflowGroupClicked(PillBoxQuarter.this);
            }
        });
        LayoutParams rp = new LayoutParams(pillSize, pillSize);
        if (quarterPos == QUARTER.BOTTOM_RIGHT) {
            rp.topMargin = (overflowViewRowIndex * pillSize);
            rp.leftMargin = 0;

            overflowView.setId(R.id.pillbox_hours_icon_noon);
        } else if (quarterPos == QUARTER.BOTTOM_LEFT) {
            rp.topMargin = 0;
            rp.leftMargin = getWidth() - (overflowViewRowIndex + 1) * pillSize;

            overflowView.setId(R.id.pillbox_hours_icon_evening);
        } else if (quarterPos == QUARTER.TOP_LEFT) {
            rp.topMargin = getHeight() - (overflowViewRowIndex + 1) * pillSize;
            rp.leftMargin = getWidth() - pillSize;

            overflowView.setId(R.id.pillbox_hours_icon_night);
        } else if (quarterPos == QUARTER.TOP_RIGHT) {
            rp.topMargin = getHeight() - pillSize;
            rp.leftMargin = overflowViewRowIndex * pillSize;

            overflowView.setId(R.id.pillbox_hours_icon_morning);
        }

        overflowImgOne = (ImageView) overflowView.findViewById(R.id.overflow_img_1);
        overflowImgTwo = (ImageView) overflowView.findViewById(R.id.overflow_img_2);
        overflowImgThree = (ImageView) overflowView.findViewById(R.id.overflow_img_3);
        overflowImgOne.setVisibility(View.GONE);
        overflowImgTwo.setVisibility(View.GONE);
        overflowImgThree.setVisibility(View.GONE);
        overflowView.findViewById(R.id.overflow_group_missed_status).setVisibility(View.GONE);

        super.addView(overflowView, rp);


        // The group gets full opacity when the quarter is opened and 0.4 when closed, the same
        // values setQuarterOpened and setQuarterClosed use.
        if (this.isSelected()){
            overflowView.animate().alpha(1f).setDuration(0);
        } else {
            overflowView.animate().alpha(0.4f).setDuration(0);
        }
    }


    /**
     * Scans rows, then columns, for the first FREE cell, claims it as FULL and writes its column
     * and row scaled to pixels into pillPos, or (-1, -1) when none is free.
     */
    private void calcNewPillCoord(Point pillPos, int pillSize) {
        pillPos.set(-1, -1);
        boolean done = false;
        for (int i = 0; !done && i < placeMatrix[0].length; i++) {
            for (int j = 0; !done && j < placeMatrix[0].length; j++) {
                if (placeMatrix[i][j] == FREE) {
                    pillPos.set(j, i);
                    placeMatrix[i][j] = FULL;
                    done = true;
                }
            }
        }
        if (pillPos.x != -1) {
            pillPos.set(pillPos.x * pillSize, pillPos.y * pillSize);
        }
    }

    /**
     * Finds the GROUP cell without claiming it, so it stays usable after clearItems; leaves (-1,
     * -1) when no cell is GROUP.
     */
    private void calcNewPillCoordPillInsteadOverflow(Point pillPos, int pillSize) {
        pillPos.set(-1, -1);
        boolean done = false;
        for (int i = 0; !done && i < placeMatrix[0].length; i++) {
            for (int j = 0; !done && j < placeMatrix[0].length; j++) {
                if (pillInsteadOfOverflowUsed && placeMatrix[i][j] == GROUP) {
                    pillPos.set(j, i);
                    done = true;
                }
            }
        }
        if (pillPos.x != -1) {
            pillPos.set(pillPos.x * pillSize, pillPos.y * pillSize);
        }
    }


    /**
     * The attribute is upper-cased and passed to QUARTER.valueOf, so "top_left" gives TOP_LEFT and
     * any text that matches no constant throws IllegalArgumentException; a missing attribute
     * leaves quarterPos null.
     */
    private void initQuarterPostition(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, styleable.pillbox_quarter);
        CharSequence s = a.getString(styleable.pillbox_quarter_quarter);
        if (s != null) {
            quarterPos = QUARTER.valueOf(s.toString().toUpperCase(Locale.ENGLISH));
        }
        a.recycle();
    }

    @SuppressLint("NewApi")
    private void initBackground() {
        if (quarterPos != null) {
            // On Lollipop and later this is replaced below by a RippleDrawable over
            // QuarterStateListDrawableRipple, tinted with sgRippleTintColor in all four states and
            // with no mask layer.
            setBackgroundDrawable(new QuarterStateListDrawable(quarterPos, getContext()));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setBackgroundDrawable(new QuarterStateListDrawable(quarterPos, getContext()));
            } else {
                ColorStateList colorStateList = new ColorStateList(
                        new int[][] {
                                QuarterStateListDrawableRipple.stateClosed,
                                QuarterStateListDrawableRipple.stateClosedPressed,
                                QuarterStateListDrawableRipple.stateOpenedPressed,
                                QuarterStateListDrawableRipple.stateOpened
                        },
                        new int[] {
                                getResources().getColor(R.color.sgRippleTintColor),
                                getResources().getColor(R.color.sgRippleTintColor),
                                getResources().getColor(R.color.sgRippleTintColor),
                                getResources().getColor(R.color.sgRippleTintColor)
                        }
                );
                Drawable rippleDrawable = new QuarterStateListDrawableRipple(quarterPos, getContext());
                setBackground(new RippleDrawable(colorStateList, rippleDrawable, null));
            }
        }
    }

    @SuppressLint("NewApi")
    private void initLayout(){
        // Fixed left-to-right so the left margins computed for pills and the group keep their
        // placement under right-to-left locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }
    }

    public void setPillCallback(PillView.PillInteractionListener callback) {
        this.callback = callback;
    }

    /**
     * Empties the quarter for refilling while keeping the grid and the group view: FULL cells go
     * back to FREE, while INVALID and GROUP cells keep their roles. The group is hidden, not
     * removed, and the next addPillToOverflow rewrites its count text.
     */
    public void clearItems() {
        if (!addQueue.isEmpty()) {
            addQueue.clear();
        }
        overFlowItemsArr.clear();

        if (overflowView != null) {
            overflowView.setVisibility(GONE);
            overflowImgOne.setVisibility(View.GONE);
            overflowImgTwo.setVisibility(View.GONE);
            overflowImgThree.setVisibility(View.GONE);
            overflowView.findViewById(R.id.overflow_group_missed_status).setVisibility(View.GONE);
        }

        for (PillView pillview : addedViews) {
            super.removeView(pillview);
        }

        addedViews.clear();

        pillInsteadOfOverflowUsed = false;
        pillInsteadOfOverflowView = null;

        // Before the first layout placeMatrix is null, so only the queue and views are cleared.
        if (isInitialized) {
            int size = placeMatrix[0].length;
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < size; j++) {
                    if (placeMatrix[i][j] == FULL) {
                        placeMatrix[i][j] = FREE;
                    }
                }
            }
        }
    }

    /**
     * Only the group's alpha changes here; pills keep the alpha given when they were added.
     */
    public void setQuarterOpened(){
        setSelected(true);
        if (overflowView != null){
            overflowView.animate().alpha(1f).setDuration(0);
        }
    }

    public void setQuarterClosed(){
        setSelected(false);
        if (overflowView != null){
            overflowView.animate().alpha(0.4f).setDuration(0);
        }
    }

    /**
     * Returns a new list, so callers can change it without touching addedViews.
     */
    public List<PillView> getPillsViews(){
        List<PillView> pillViews = new ArrayList<>();
        for (PillView view : addedViews){
            pillViews.add(view);
        }
        return pillViews;
    }


}
