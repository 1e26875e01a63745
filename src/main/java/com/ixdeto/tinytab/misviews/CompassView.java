/*
 * Draws a square compass dial with several layers. The bottom layer is a gradient disk. On top of
 * it sit a fixed ring of direction letters and ticks, and a heading arrow turned by the bearing.
 * There is also an optional artificial horizon, whose fill and pitch ladder follow pitch and are
 * turned by roll. Last is an optional radar of routes drawn by a shared RutaTracker, turned by the
 * bearing and clipped to the inner circle. onMeasure builds all size-dependent geometry, paints
 * and shaders, and onDraw draws nothing until that has happened with a non-zero size. Setters
 * other than horizon and radar only store values, so the view shows them at its next redraw.
 */
package com.ixdeto.tinytab.misviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.ixdeto.tinytab.R;
import com.ixdeto.tinytab.actividades.AppStatus;
import com.ixdeto.tinytab.mapas.RutaTracker;
import com.ixdeto.tinytab.utilidades.StringUtilities;

/**
 * CompassView shows the user's bearing on a compass ring together with an
 * artificial horizon (pitch and roll) and, optionally, the tracked routes
 * drawn as a radar in the middle.
 */
public class CompassView extends View {


    /**
     * Circle box inset by textHeight + 6 from the outer box; it holds the horizon and roll scale,
     * and stays null until onMeasure runs with a non-zero size, which onDraw checks before drawing
     * anything.
     */
    private RectF innerBoundingBox;

    /**
     * Square of side 2 * radius around the centre, used for the outer disk, the outer ticks and
     * the direction letters.
     */
    private RectF boundingBox;

    private Point center;

    /**
     * Half the square side less 2 px, e.g. 198 for a 400 px view.
     */
    private int radius;

    /**
     * Width in pixels of "yY" in textPaint, used as the vertical room for labels and as part of
     * the ring inset.
     */
    private int textHeight;

    /**
     * Angle in degrees subtracted from the rotation of the roll scale, the heading arrow and the
     * direction letters; set by setRollDef.
     */
    private float defInclLat;

    /**
     * Paint objects for the various elements to display
     */
    private Paint circlePaint;

    private Paint textPaint;

    private Paint markerPaint;

    private Paint skyPaint;

    private int skyHorizonColorFrom;

    private int skyHorizonColorTo;

    private Paint groundPaint;

    private int groundHorizonColorFrom;

    private int groundHorizonColorTo;

    /**
     * Degrees; the heading arrow and the radar are both turned by its negative, while the letters
     * stay fixed.
     */
    private float bearing;

    /**
     * Degrees; the horizon arc sweeps 180 + 2 * pitch, so values from -90 to 90 give sweeps from 0
     * to 360.
     */
    private float pitch = 0.0f;

    /**
     * Degrees of clockwise canvas rotation applied to the horizon fill, the ladder and the roll
     * arrow.
     */
    private float roll = 0.0f;

    /**
     * Triangle pointing up just inside the inner circle's top; it is shared by the roll indicator
     * and the heading marker, so any temporary offset must be undone after drawing.
     */
    private Path rollArrow;

    /**
     * Fill for the outer disk; its sweep gradient is rebuilt around the new centre in onMeasure.
     */
    private Paint pgb;

    /**
     * Fill for both arrows; its colour is switched for the heading marker and set back to black.
     */
    private Paint pgb2;

    private RutaTracker rt;

    /**
     * Centre offset passed to the tracker; setCentro stores the caller's array itself, so later
     * changes to that array show up in the next frame. Needs at least two elements (x, y).
     */
    private int[] res = new int[2];

    /**
     * Zoom compensation from setNivelZoom, added to res.
     */
    private int[] resInc = new int[2];

    private Path clip = new Path();

    private Paint routePaint = new Paint();

    /**
     * Scale applied to the radar about the canvas origin.
     */
    private float zoom = 1f;

    private boolean horizon = true;

    private boolean radar = true;

    /**
     * Each constructor creates pgb before initCompassView; pgb2 is replaced there by an
     * anti-aliased paint.
     */
    public CompassView(Context context) {
        super(context);
        pgb = new Paint();
        pgb2 = new Paint();
        initCompassView();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pgb = new Paint();
        pgb2 = new Paint();
        initCompassView();
    }

    public CompassView(Context context, AttributeSet ats, int defaultStyle) {
        super(context, ats, defaultStyle);
        pgb = new Paint();
        pgb2 = new Paint();
        initCompassView();

    }

    /**
     * @param _bearing The bearing (direction) to display on the compass
     */
    public void setBearing(float _bearing) {
        bearing = _bearing;
    }

    public float getBearing() {
        return bearing;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getRoll() {
        return roll;
    }

    public void setRoll(float roll) {
        this.roll = roll;
    }

    public void setCentro(int[] centro) {
        res = centro;
    }

    /**
     * Sets up everything that does not depend on size; anything tied to the centre or radius waits
     * for onMeasure. textHeight comes from the text paint's default size, so a later size change
     * leaves the inset and label spacing as they were.
     */
    protected void initCompassView() {
        setFocusable(true);

        Resources r = this.getResources();

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(3);
        circlePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.BLACK);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.LEFT);

        textHeight = (int) textPaint.measureText("yY");

        markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        markerPaint.setColor(Color.BLACK);
        markerPaint.setAlpha(200);
        markerPaint.setStrokeWidth(1);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setShadowLayer(2, 1, 1, r.getColor(R.color.shadow_color));

        pgb2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        pgb2.setColor(Color.BLACK);
        pgb2.setAlpha(200);
        pgb2.setStrokeWidth(2);
        pgb2.setStyle(Paint.Style.FILL_AND_STROKE);
        pgb2.setShadowLayer(2, 2, 2, Color.WHITE);

        skyHorizonColorFrom = r.getColor(R.color.horizon_sky_from);
        skyHorizonColorTo = r.getColor(R.color.horizon_sky_to);
        groundHorizonColorFrom = r.getColor(R.color.horizon_ground_from);
        groundHorizonColorTo = r.getColor(R.color.horizon_ground_to);

        routePaint.setAntiAlias(true);
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setColor(AppStatus.getInstance().routeColor);
        routePaint.setStrokeWidth(2);
        rt = RutaTracker.getRutaTracker();
    }

    /**
     * Forces a square of the smaller side, then rebuilds every size-dependent object. Example: 400
     * wide by 300 high gives d = 300, centre (150, 150), radius 148.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int useWidth = measure(widthMeasureSpec);
        int useHeight = measure(heightMeasureSpec);

        int d = Math.min(useWidth, useHeight);

        setMeasuredDimension(d, d);

        // Radar drawing is clipped to the area inside the outer ring
        clip.reset();
        // Radius d / 2 - textHeight - 6, two pixels wider than the inner box radius (d / 2 - 2) -
        // (textHeight + 6).
        clip.addCircle(d / 2, d / 2, d / 2 - textHeight - 6, Path.Direction.CW);

        // Runs after setMeasuredDimension so the zoom offsets use the new size rather than the
        // previous or zero one.
        setNivelZoom(zoom);

        int measuredWidth = d;
        int measuredHeight = d;

        // With a zero size nothing is built, so innerBoundingBox keeps its previous value or stays
        // null.
        if (measuredWidth > 0) {
            float circleAdjust = textHeight + 6;
            int cx = measuredWidth / 2;
            int cy = measuredHeight / 2;

            center = new Point(cx, cy);
            radius = Math.min(cx, cy) - 2;

            boundingBox = new RectF(center.x - radius, center.y - radius,
                                    center.x + radius, center.y + radius);
            innerBoundingBox = new RectF(center.x - radius + circleAdjust,
                                         center.y - radius + circleAdjust,
                                         center.x + radius - circleAdjust,
                                         center.y + radius - circleAdjust);

            SweepGradient gradientSwp = new SweepGradient(cx, cy, new int[]{Color.WHITE, 0xFF9595FF,
                    Color.WHITE}, null);
            pgb.setShader(gradientSwp);

            // Both gradients run top to bottom over the inner box in canvas coordinates, so they
            // turn with the roll rotation applied when drawn.
            LinearGradient skyShader = new LinearGradient(center.x, innerBoundingBox.top,
                                                          center.x, innerBoundingBox.bottom,
                                                          skyHorizonColorFrom, skyHorizonColorTo,
                                                          Shader.TileMode.CLAMP);

            skyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            skyPaint.setShader(skyShader);

            LinearGradient groundShader = new LinearGradient(center.x, innerBoundingBox.top,
                                                             center.x, innerBoundingBox.bottom,
                                                             groundHorizonColorFrom,
                                                             groundHorizonColorTo,
                                                             Shader.TileMode.CLAMP);

            groundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            groundPaint.setShader(groundShader);

            // Triangle 20 px wide with its apex 10 px and its base 25 px below the inner box top;
            // the path closes back on its start so FILL_AND_STROKE fills it.
            rollArrow = new Path();
            rollArrow.moveTo(center.x - 10, (int) innerBoundingBox.top + 25);
            rollArrow.lineTo(center.x, (int) innerBoundingBox.top + 10);
            rollArrow.moveTo(center.x + 10, innerBoundingBox.top + 25);
            rollArrow.lineTo(center.x, innerBoundingBox.top + 10);
            rollArrow.lineTo(center.x - 10, (int) innerBoundingBox.top + 25);
        }
    }

    /**
     * UNSPECIFIED yields 200 px; EXACTLY and AT_MOST both take the whole offered size.
     */
    private int measure(int measureSpec) {
        int result = 0;

        // Decode the measurement specifications.
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.UNSPECIFIED) {
            // Return a default size of 200 if no bounds are specified.
            result = 200;
        } else {
            // As you want to fill the available space
            // always return the full available bounds.
            result = specSize;
        }
        return result;
    }

    /**
     * Offset factor (z - 1) / (2z) of the measured size. Example: z = 2 on a 400 px view gives
     * 0.25 * 400 = 100 px per axis; z = 1 gives 0. z must be non-zero. Before the first measure
     * the size is 0, so the offset stays 0 until onMeasure calls this again with the stored zoom.
     */
    public void setNivelZoom(float z) {
        this.zoom = z;
        // Offset that keeps the scaled drawing centred
        float temp = (z - 1f) / (2f * z);
        int x = (int) (temp * getMeasuredWidth());
        int y = (int) (temp * getMeasuredHeight());
        resInc[0] = x;
        resInc[1] = y;
    }


    public void horizon(boolean horizon) {
        this.horizon = horizon;
        invalidate();
    }

    public void radar(boolean radar) {
        this.radar = radar;
        invalidate();
    }


    /**
     * Paints back to front: disk, horizon fill, radar, pitch ladder and roll arrow, ring scale,
     * heading arrow, letters, outline and centre dot. Each rotated layer sits inside save and
     * restore so rotations do not add up between layers.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (innerBoundingBox != null) {
            float innerRad = innerBoundingBox.height() / 2;

            canvas.drawOval(boundingBox, pgb);

            // Last param is the pivot point for the rotation
            if (horizon) {

                Path tapa = new Path();
                // Arcs start at 3 o'clock and run clockwise, so this arc's chord lies innerRad *
                // sin(pitch) above the centre and the filled path covers the part below it. Pitch
                // 0 gives the lower half, pitch 30 raises the chord by half the radius, pitch 90
                // fills the whole circle.
                tapa.addArc(innerBoundingBox, (-pitch), 180 + 2 * pitch);

                canvas.save();
                canvas.rotate(roll, center.x, center.y);

                // Paint the ground/sky background
                canvas.drawOval(innerBoundingBox, groundPaint);
                canvas.drawPath(tapa, skyPaint);

                canvas.restore();
            }

            if (radar) {
                canvas.save();
                canvas.rotate(-1 * bearing, center.x, center.y);

                // Set after the rotation, which leaves a circle about the same centre unchanged,
                // but before the scale, so the clip stays in unscaled pixels at any zoom.
                canvas.clipPath(clip);

                // Scales about the canvas origin, not the centre, which is why resInc is added to
                // the offsets below.
                canvas.scale(zoom, zoom);

                rt.pintate(canvas, 1, -center.x + res[0] + resInc[0],
                           -center.y + res[1] + resInc[1], bearing);
                rt.pintate(canvas, 2, -center.x + res[0] + resInc[0],
                           -center.y + res[1] + resInc[1], bearing);

                canvas.restore();

            }

            if (horizon) {
                canvas.save();
                canvas.rotate(roll, center.x, center.y);

                int left1 = (radius / 3);
                int left2 = (radius / 4);
                int startX = (center.x - left1);
                int endX = (center.x + left1);
                int startX2 = (center.x - left2);
                int endX2 = (center.x + left2);

                // Same height as the horizon chord, so the ladder's zero line lies on the fill
                // boundary.
                double h = innerRad * Math.cos(Math.toRadians(90 - pitch));
                double pitch2XY = center.y - h;

                // 45 degrees span half the inner box height; a 300 px box gives 150 / 45, about
                // 3.3 px per degree. Marks are spaced linearly from the zero line.
                float ladder = innerBoundingBox.height() / 2;
                float extent = 45;
                float deltaYDegree = ladder / extent;
                int j = 10;
                // Pitch ladder: long marks every 20 degrees, short ones in between
                for (int i = 90; i >= -90; i = i - j) {

                    double ypos = pitch2XY + i * deltaYDegree;

                    if (ypos < innerBoundingBox.top + textHeight ||
                        ypos > innerBoundingBox.bottom - textHeight) {
                        continue;
                    }

                    // Multiples of 20, including 0, get the long mark 2 * radius / 3 wide; odd
                    // tens get the 2 * radius / 4 one. For -10, -1 % 2 is -1, so it is short.
                    if ((i / 10) % 2 == 0) {
                        canvas.drawLine(startX, (float) ypos, endX, (float) ypos, markerPaint);
                    } else {
                        canvas.drawLine(startX2, (float) ypos, endX2, (float) ypos, markerPaint);
                    }
                    // Only the zero line carries the current pitch, formatted by
                    // StringUtilities.df1 and centred 4 px above the line.
                    if (i == 0) {
                        String bearingLabelText = StringUtilities.df1.format(pitch);
                        float bearingLabelWidth = textPaint.measureText(bearingLabelText);
                        canvas.drawText(bearingLabelText,
                                        (int) (center.x - bearingLabelWidth / 2), (int) (ypos) - 4,
                                        textPaint);
                    }
                }

                // Draw the roll indicator
                canvas.drawPath(rollArrow, pgb2);

                // Restore canvas rotation to what it was when we started
                canvas.restore();

            }

            canvas.save();
            // With defInclLat 0, starting at 180 and adding 10 degrees over 36 passes puts label 0
            // at the top, 90 on the left, -90 on the right and 180 at the bottom, since labels
            // show the negated angle and rotations are clockwise.
            canvas.rotate(180.f - defInclLat, center.x, center.y);

            for (int i = -180; i < 180; i = i + 10) {
                // Draw roll details in the top of the horizon view.
                if (horizon) {
                    if (i % 30 == 0) {
                        String labelText = String.valueOf(i * -1);
                        float labelWidth = textPaint.measureText(labelText);

                        PointF c = new PointF(center.x - labelWidth / 2, innerBoundingBox.top + 1 +
                                                                         textHeight);
                        canvas.drawText(labelText, c.x, c.y, textPaint);
                    } else {
                        canvas.drawLine(center.x, (int) (innerBoundingBox.top), center.x,
                                        (int) (innerBoundingBox.top + 5), markerPaint);
                    }
                }
                // Among multiples of 10 only -180, -90, 0 and 90 are multiples of 45, so the outer
                // ring gets ticks at 32 of 36 positions, with gaps where N, E, S and W are drawn.
                if (i % 45 != 0) {
                    canvas.drawLine(center.x, (int) (boundingBox.top), center.x,
                                    (int) (boundingBox.top + 5), markerPaint);
                }
                // Rotate the canvas for next iteration
                canvas.rotate(10f, center.x, center.y);
            }

            canvas.restore();

            canvas.save();

            // Heading marker on the outer ring, reusing the roll arrow shape
            canvas.rotate(-bearing - defInclLat, center.x, center.y);
            // Shifting the shared path 25 px up puts its apex 15 px above the inner box top, in
            // the letter band. Both the colour and the shift are undone afterwards so the next
            // frame's roll arrow is black and in place.
            rollArrow.offset(0f, -25f);
            pgb2.setColor(0xFF0F00F0);
            canvas.drawPath(rollArrow, pgb2);
            pgb2.setColor(Color.BLACK);
            rollArrow.offset(0f, 25f);

            canvas.restore();

            // Draw the compass direction letters, rotating the canvas for each one
            canvas.save();
            canvas.rotate(-defInclLat, center.x, center.y);
            int increment;
            increment = 45;
            // Eight passes of 45 degrees; values()[i / 45] gives N, NE, ... NW clockwise from the
            // top, so the enum needs at least eight constants in this order.
            for (int i = 0; i < 360; i = i + increment) {
                String labelTitle = CompassDirection.values()[i / increment].toString();
                float labelWidth = textPaint.measureText(labelTitle);

                PointF tp = new PointF(center.x - labelWidth / 2, boundingBox.top + 1 +
                                                                  textHeight);
                if (i % increment == 0) {
                    canvas.drawText(labelTitle, tp.x, tp.y, textPaint);
                } else {
                    canvas.drawLine(center.x, (int) (boundingBox.top), center.x,
                                    (int) (boundingBox.top + 3), markerPaint);
                }

                canvas.rotate(increment, center.x, center.y);

            }
            canvas.restore();

            // Draw a circle around the compass
            canvas.drawOval(boundingBox, circlePaint);

            // Put the dot in the middle of the compass
            canvas.drawCircle(center.x, center.y, 4, markerPaint);
        }
    }

    /**
     * Stores the offset only; it takes effect at the next draw.
     */
    public void setRollDef(float defInclLat) {
        this.defInclLat = defInclLat;
    }

    /**
     * Order matters: onDraw indexes values() by 45-degree step, clockwise from the top.
     */
    private enum CompassDirection {
        N, NE, E, SE, S, SW, W, NW;
    }

}
