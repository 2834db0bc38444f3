/*
 * Draws a filled circle with an optional icon centred in it, and adds that button to a container
 * in an activity. Builder gathers the colour, icon, gravity, margins, diameter (56 dp by default)
 * and starting visibility. create() then builds the view, writes the paint colour and icon
 * straight into its private fields, and adds it to the ViewGroup found by parentId as a
 * size-by-size child. onDraw works from the view's real width and height at draw time, so the
 * circle always fits the smaller side. A button created hidden appears through
 * showFloatingActionButton.
 */
package ru.quametix.armcassa.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Круглая плавающая кнопка с иконкой. Создаётся через Builder и добавляется в ViewGroup
 * активности с id parentId; скрытая кнопка занимает своё место, пока её не покажут.
 */
public class FloatingActionButton extends View {

    /**
     * Fill style is set in the constructor and the colour only in Builder.create, so a button
     * built without the Builder draws in the Paint's default colour.
     */
    private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * May stay null, and onDraw then draws the circle alone.
     */
    private Drawable mDrawable;

    public FloatingActionButton(Context context) {
        super(context);
        mButtonPaint.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    public void showFloatingActionButton() {
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // The radius is half the smaller side, so a 168×120 px view gets a circle of radius 60
        // centred at (84, 60) that is not clipped.
        canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mButtonPaint);
        if (mDrawable != null) {
            // иконка - половина диаметра, по центру круга
            int half = Math.min(w, h) / 4;
            // For a 168 px square, half = 42 and the bounds run 42..126 on both axes, giving an 84
            // px icon.
            mDrawable.setBounds(w / 2 - half, h / 2 - half, w / 2 + half, h / 2 + half);
            mDrawable.draw(canvas);
        }
    }

    public static class Builder {
        private final Activity activity;
        private Drawable drawable;
        private int color = Color.WHITE;
        /**
         * Defaults to the bottom-right corner; it takes effect where the parent honours
         * FrameLayout gravity.
         */
        private int gravity = Gravity.BOTTOM | Gravity.RIGHT;
        /**
         * Margins are pixels passed as-is to setMargins and default to 0.
         */
        private int marginLeft, marginTop, marginRight, marginBottom;
        private int size;
        private boolean visible = true;

        /**
         * Density scales dp to pixels and the cast truncates: density 3.0 gives 168 px, and 1.5
         * gives 84 px.
         */
        public Builder(Activity context) {
            this.activity = context;
            // 56dp - обычный размер кнопки
            this.size = (int) (56 * context.getResources().getDisplayMetrics().density);
        }

        public Builder withDrawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        public Builder withButtonColor(int color) {
            this.color = color;
            return this;
        }

        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder withMargins(int left, int top, int right, int bottom) {
            this.marginLeft = left;
            this.marginTop = top;
            this.marginRight = right;
            this.marginBottom = bottom;
            return this;
        }

        // размер (диаметр) кнопки в пикселях
        public Builder withButtonSize(int size) {
            this.size = size;
            return this;
        }

        public Builder withVisibility(boolean visible) {
            this.visible = visible;
            return this;
        }

        /**
         * parentId must name a ViewGroup in the activity's current layout. Each call makes and
         * adds a new button, so calling it twice leaves two buttons.
         */
        public FloatingActionButton create(int parentId) {
            FloatingActionButton button = new FloatingActionButton(activity);
            button.mButtonPaint.setColor(color);
            button.mDrawable = drawable;
            // INVISIBLE, а не GONE: кнопка проходит разметку, и getX()/getY() верны до показа
            button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            // Width and height are both size, so the view is square and the circle fills it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, gravity);
            params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
            ViewGroup root = (ViewGroup) activity.findViewById(parentId);
            root.addView(button, params);
            return button;
        }
    }
}
