package nmas.chess;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

import java.text.DecimalFormat;

import t0.c_2;

/**
 * Chart popup for value-based charts. Both x and y show at most two decimals, formatted for the
 * default locale.
 */
public class ValueMarkerView extends q0.h_2 {

    private TextView contentView;
    int screenWidth = this.getResources().getDisplayMetrics().widthPixels;

    public ValueMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        //here you can get the resource elements from our custom layout
        contentView = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void a(r0.i_2 e, c_2 highlight) {
        // Handles data view popup so that user knows what data they are hovering. In this case this
        // popup is used only for graphs which use values as x and y.
        DecimalFormat dataFormat = new DecimalFormat();
        dataFormat.setMaximumFractionDigits(2);
        contentView.setText("X: " + dataFormat.format(e.o()) + ", Y: " + dataFormat.format(e.l()));
        super.a(e, highlight);
    }

    @Override
    public void b(Canvas canvas, float posX, float posY) {
        // Shift the popup left by its width when the distance to the screen's right edge
        // is smaller than the chart width
        final float TOUCH_OFFSET = canvas.getWidth();
        // screenWidth is the display width, but TOUCH_OFFSET is this canvas's width. Example: 1080
        // px screen, 1000 px canvas, posX 100 gives 980 < 1000, so the popup shifts.
        if(screenWidth - posX < TOUCH_OFFSET) {
            posX = posX - contentView.getWidth();
        }
        super.b(canvas, posX, posY);
    }
}
