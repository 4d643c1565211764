package nmas.chess;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

import t0.c_2;

/**
 * Chart popup for time-based x values. It shows x as a short date and time in the default locale,
 * and y with at most two decimals.
 */
public class TimeMarkerView extends q0.h_2 {

    private TextView contentView;
    int screenWidth = this.getResources().getDisplayMetrics().widthPixels;

    public TimeMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        contentView = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void a(r0.i_2 e, c_2 highlight) {
        // Handles data view popup so that user knows what data they are hovering. In this case this
        // popup is used for graphs which use time (in date format) as x and values as y.
        DecimalFormat dataFormat = new DecimalFormat();
        // Example: y = 3.14159 shows as 3.14. Grouping follows the default locale, so 12345.678
        // can show as 12,345.68.
        dataFormat.setMaximumFractionDigits(2);
        // Convert the x value to a short locale-dependent date and time
        long dateLong = (long) e.o();
        Date date = new Date(dateLong);
        DateFormat simpleDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        String dateFormat = simpleDateFormat.format(date);
        contentView.setText("X: " + dateFormat + ", Y: " + dataFormat.format(e.l()));

        super.a(e, highlight);
    }

    @Override
    public void b(Canvas canvas, float posX, float posY) {
        // Shift the popup left by its width when the distance to the screen's right edge
        // is smaller than the chart width
        final float TOUCH_OFFSET = canvas.getWidth();
        // Example: with a 1080 px screen, a 1000 px canvas and posX 200, the gap is 880 < 1000, so
        // the popup moves left by its width. screenWidth is read once at construction.
        if(screenWidth - posX < TOUCH_OFFSET) {
           posX = posX - contentView.getWidth();
        }
        super.b(canvas, posX, posY);
    }
}
