/*
 * Draws an aiming guide on a custom View, either as a plain rectangle outline or as a bank-shot
 * path: a line from start to end, a mirrored ray from the end to the nearest wall, and a second
 * mirrored ray off that wall. The first constructor sets the bounds for the path mode, and the
 * second sets simple mode. All coordinates are public fields that onDraw reads and also rewrites,
 * so clamping done in one draw carries into the next.
 */
package app.guideline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import com.dallalix.guidelinetool8ball.R;

public class GuideLineView extends View {
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int startX, startY, endX, endY, minX, minY, maxX, maxY;
    public boolean simpleMode = false;
    /**
     * This initializer runs after super(context), so getResources() is available; onDraw only ever
     * reads colors[13].
     */
    public int colors[] = new int[]{
            getResources().getColor(R.color.c1),
            getResources().getColor(R.color.c2),
            getResources().getColor(R.color.c3),
            getResources().getColor(R.color.c4),
            getResources().getColor(R.color.c5),
            getResources().getColor(R.color.c6),
            getResources().getColor(R.color.c7),
            getResources().getColor(R.color.c8),
            getResources().getColor(R.color.c9),
            getResources().getColor(R.color.c10),
            getResources().getColor(R.color.c11),
            getResources().getColor(R.color.c12),
            getResources().getColor(R.color.c13),
            getResources().getColor(R.color.c14),
            getResources().getColor(R.color.c15)
    };

    @Override
    public void onDraw(Canvas canvas) {
        // Simple mode uses (startX,startY) and (endX,endY) as opposite corners of a rectangle and
        // ignores the bounds.
        if (simpleMode) {
            paint.setColor(colors[13]);
            paint.setStrokeWidth(6);
            canvas.drawLine(startX, startY, endX, startY, paint);
            canvas.drawLine(startX, startY, startX, endY, paint);
            canvas.drawLine(endX, endY, startX, endY, paint);
            canvas.drawLine(endX, endY, endX, startY, paint);
        } else {
            paint.setColor(colors[13]);
            // The clamping below writes back into the fields themselves, so the stored points stay
            // inside [minX,maxX] x [minY,maxY] afterwards.
            paint.setStrokeWidth(4);
            //Keep start and end within bounds
            if (startX < minX) startX = minX;
            else if (startX > maxX) startX = maxX;
            if (startY < minY) startY = minY;
            else if (startY > maxY) startY = maxY;
            if (endX < minX) endX = minX;
            else if (endX > maxX) endX = maxX;
            if (endY < minY) endY = minY;
            else if (endY > maxY) endY = maxY;

            //Snap the end to the top or bottom wall
            if (endX > minX && endX < maxX && (endY < (minY + maxY) / 2))
                endY = minY;
            else if (endX > minX && endX < maxX && endY > (minY + maxY) / 2)
                endY = maxY;
            // After snapping, an end strictly between minX and maxX sits on the top or bottom
            // wall. With minY=0 and maxY=100, endY 30 becomes 0, 70 becomes 100, and exactly 50 is
            // left as is.
            canvas.drawLine(startX, startY, endX, endY, paint);
            double angle = Math.atan2((endY - startY), (endX - startX));
            angle = Math.toDegrees(angle);
            // Negating the angle leaves cos unchanged and flips sin. Stepping +cos/+sin therefore
            // keeps the x direction and reverses y (a bounce off a horizontal wall), while
            // -cos/-sin reverses x and keeps y (a bounce off a side wall). For example, start
            // (100,100) and end (200,0) give 45 degrees, so the point becomes about (2321,2121),
            // moving right and downward.
            angle *= -1;
            double straightLineX;
            double straightLineY;
            if (endX == maxX || endX == minX) {
                straightLineX = endX - (Math.cos(Math.toRadians(angle)) * 3000.0);
                straightLineY = endY - (Math.sin(Math.toRadians(angle)) * 3000.0);
            } else {
                straightLineX = endX + (Math.cos(Math.toRadians(angle)) * 3000.0);
                straightLineY = endY + (Math.sin(Math.toRadians(angle)) * 3000.0);
            }
            // The 3000-pixel point is pulled back to the wall it crossed. X is clipped first, then
            // Y, so a point beyond a corner can be clipped twice.
            if (straightLineX < minX) {
                //Left Wall
                Point2 intersectionPoint = findIntersection(minX, minY, minX, maxY, straightLineX, straightLineY, endX, endY);
                straightLineX = intersectionPoint.x;
                straightLineY = intersectionPoint.y;
            } else if (straightLineX > maxX) {
                //Right Wall
                Point2 intersectionPoint = findIntersection(maxX, minY, maxX, maxY, straightLineX, straightLineY, endX, endY);
                straightLineX = intersectionPoint.x;
                straightLineY = intersectionPoint.y;
            }
            if (straightLineY < minY) {
                //Top Wall
                Point2 intersectionPoint = findIntersection(minX, minY, maxX, minY, straightLineX, straightLineY, endX, endY);
                straightLineX = intersectionPoint.x;
                straightLineY = intersectionPoint.y;
            } else if (straightLineY > maxY) {
                //Bottom Wall
                Point2 intersectionPoint = findIntersection(minX, maxY, maxX, maxY, straightLineX, straightLineY, endX, endY);
                straightLineX = intersectionPoint.x;
                straightLineY = intersectionPoint.y;
            }
            //Draw the line up to the wall
            canvas.drawLine(endX, endY, (float) straightLineX, (float) straightLineY, paint);
            // This is the direction of the first bounce ray in degrees, in the range -180 to 180,
            // and it selects a correction band below.
            angle = Math.atan2((straightLineY - endY), (straightLineX - endX));
            angle = Math.toDegrees(angle);
            Log.d("GuideTool Lines Angle", "" + angle);
            //ReflectionAngle
            double additionalAngle;
            // Each band maps |angle| linearly onto a 0-4 degree correction. For example, 160 gives
            // angleFraction(180,150,160) = 20/30*4, about 2.67, which is negated to -2.67 because
            // it is above 90. An angle of exactly 0 gets no correction.
            if (Math.abs(angle) <= 180 && Math.abs(angle) > 150) {
                additionalAngle = angleFraction(180, 150, Math.abs(angle));
                additionalAngle *= -1;
            } else if (Math.abs(angle) <= 150 && Math.abs(angle) > 130) {
                additionalAngle = inverseAngleFraction(150, 130, Math.abs(angle));
                additionalAngle *= -1;
            } else if (Math.abs(angle) <= 130 && Math.abs(angle) > 110) {
                additionalAngle = angleFraction(130, 110, Math.abs(angle));
                additionalAngle *= -1;
            } else if (Math.abs(angle) <= 110 && Math.abs(angle) > 90) {
                additionalAngle = inverseAngleFraction(110, 90, Math.abs(angle));
                additionalAngle *= -1;
            } else if (Math.abs(angle) <= 90 && Math.abs(angle) > 70) {
                additionalAngle = angleFraction(90, 70, Math.abs(angle));
            } else if (Math.abs(angle) <= 70 && Math.abs(angle) > 50) {
                additionalAngle = inverseAngleFraction(70, 50, Math.abs(angle));
            } else if (Math.abs(angle) <= 50 && Math.abs(angle) > 30) {
                additionalAngle = angleFraction(50, 30, Math.abs(angle));
            } else if (Math.abs(angle) <= 30 && Math.abs(angle) > 0) {
                additionalAngle = inverseAngleFraction(30, 0, Math.abs(angle));
            } else {
                additionalAngle = 0;
            }
            //Adjust sign of additionalAngle
            if (angle < 0) {
                additionalAngle *= -1;
            }
            // The sign of the correction is flipped once for a downward ray and again when the end
            // point lies on a side wall.
            if (endX >= maxX || endX <= minX)
                additionalAngle *= -1;

            angle = -angle;
            Log.d("GuideTool add Angle", additionalAngle + "");
            //new Line
            double reflectedX;
            double reflectedY;
            // The same mirror rule as the first ray applies: a bounce point on a side wall
            // reverses x, and any other bounce point reverses y. The correction is subtracted from
            // the mirrored angle, and the ray is drawn a full 3000 pixels without clipping.
            if (straightLineX >= maxX || straightLineX <= minX) {
                reflectedX = straightLineX - (Math.cos(Math.toRadians(angle - additionalAngle)) * 3000.0);
                reflectedY = straightLineY - (Math.sin(Math.toRadians(angle - additionalAngle)) * 3000.0);
            } else {
                reflectedX = straightLineX + (Math.cos(Math.toRadians(angle - additionalAngle)) * 3000.0);
                reflectedY = straightLineY + (Math.sin(Math.toRadians(angle - additionalAngle)) * 3000.0);
            }
            canvas.drawLine((float) straightLineX, (float) straightLineY, (float) reflectedX, (float) reflectedY, paint);
        }
    }

    /**
     * Moves the end point by 40 in both axes before storing it, and leaves simpleMode false so
     * onDraw takes the bounded path branch.
     */
    public GuideLineView(Context context, int startX, int startY, int endX, int endY, int minX, int minY, int maxX, int maxY) {
        super(context);
        this.startX = startX;
        this.startY = startY;
        this.endX = endX + 40;
        this.endY = endY + 40;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    /**
     * Leaves all bounds at 0, which simple mode never reads.
     */
    public GuideLineView(Context context, int startX, int startY, int endX, int endY, boolean simple) {
        super(context);
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        simpleMode = simple;
    }

    /**
     * Maps angle linearly from max (giving 0) to min (giving 4). For example,
     * angleFraction(50,30,40) gives 2.
     */
    public final double angleFraction(double max, double min, double angle) {
        return (max - angle) * 100.0 / (max - min) * 4.0 / 100.0;
    }

    /**
     * This is the mirror image of angleFraction: max gives 4 and min gives 0, so
     * inverseAngleFraction(70,50,60) gives 2.
     */
    public final double inverseAngleFraction(double max, double min, double angle) {
        return 4.0 - (max - angle) * 100.0 / (max - min) * 4.0 / 100.0;
    }

    /**
     * A mutable pair of doubles that findIntersection uses to return its result.
     */
    public static class Point2 {
        public double x, y;

        public Point2(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Writes each line as a*x + b*y = c, with a = y2-y1, b = x1-x2, and c built from the first
     * point. It solves the pair by Cramer's rule, so the result is where the infinite lines meet,
     * not necessarily inside either segment. When the lines are parallel, it returns (x3,y3), so
     * the caller keeps its unclipped point.
     */
    private Point2 findIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        double const1 = ((y2 - y1) * x1) + ((x1 - x2) * y1);
        double const2 = ((y4 - y3) * x3) + ((x3 - x4) * y3);
        double determinant = ((y2 - y1) * (x3 - x4)) - ((y4 - y3) * (x1 - x2));
        if (determinant == 0) {
            //Lines Are Parallel
            return new Point2(x3, y3);
        } else {
            return new Point2(
                    ((x3 - x4) * const1 - (x1 - x2) * const2) / determinant,
                    ((y2 - y1) * const2 - (y4 - y3) * const1) / determinant);
        }
    }

}
