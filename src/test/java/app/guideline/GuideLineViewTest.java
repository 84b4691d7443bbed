/*
 * Tests GuideLineView's drawing without a screen. draw hands onDraw a Canvas whose drawLine
 * records each segment and its paint colour, so a test can check the path segment by segment. The
 * six-argument constructor gives a rectangle outline. The nine-argument one takes a start point,
 * an aim point and the table bounds, and the expected values trace the aim line, its bounce off a
 * wall and the tilted last leg.
 */
package app.guideline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.dallalix.guidelinetool8ball.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideLineViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The lines that onDraw draws, as x1, y1, x2, y2, and the colours it draws them in. */
    private final List<float[]> lines = new ArrayList<>();
    /**
     * Both lists fill in drawing order and stay aligned by index; JUnit makes a new test instance
     * for each method, so every test starts with them empty.
     */
    private final List<Integer> colours = new ArrayList<>();

    private void draw(GuideLineView view) {
        // Only drawLine is captured; any other drawing call that onDraw makes is not recorded.
        view.onDraw(new Canvas() {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                lines.add(new float[]{x1, y1, x2, y2});
                colours.add(paint.getColor());
            }
        });
    }

    /**
     * Each coordinate must match within half a pixel, which absorbs float rounding in the bounce
     * maths and one-decimal expected values such as -2161.0.
     */
    private void assertLine(int index, double x1, double y1, double x2, double y2) {
        float[] line = lines.get(index);
        assertEquals(x1, line[0], 0.5);
        assertEquals(y1, line[1], 0.5);
        assertEquals(x2, line[2], 0.5);
        assertEquals(y2, line[3], 0.5);
    }

    @Test
    public void simpleModeOutlinesTheRectangle() {
        // Corners (50, 60) and (900, 850): the edges come as top, left, bottom and right, and the
        // last two start from the far corner.
        draw(new GuideLineView(app, 50, 60, 900, 850, true));
        assertEquals(4, lines.size());
        assertLine(0, 50, 60, 900, 60);
        assertLine(1, 50, 60, 50, 850);
        assertLine(2, 900, 850, 50, 850);
        assertLine(3, 900, 850, 900, 60);
        assertEquals(app.getResources().getColor(R.color.c14), (int) colours.get(0));
    }

    @Test
    public void aimAtASideWallBouncesBackAndOffTheBottomWithTheTilt() {
        // The end point (960, 260) + 40 lies on the right wall of the table 0..1000 x 0..500.
        draw(new GuideLineView(app, 600, 100, 960, 260, 0, 0, 1000, 500));
        // Three segments: the aim line, one wall bounce and a last leg after the bounce off the
        // bottom.
        assertEquals(3, lines.size());
        assertLine(0, 600, 100, 1000, 300);
        // Mirrored off the right wall, it meets the bottom wall at x 600.
        assertLine(1, 1000, 300, 600, 500);
        // Bounced off the bottom at 153.43 degrees, tilted by angleFraction(180, 150, 153.43) = 3.54.
        assertLine(2, 600, 500, -2161.0, -673.3);
        // The last leg uses c14, the colour the outline test checks on its first edge.
        assertEquals(app.getResources().getColor(R.color.c14), (int) colours.get(2));
    }

    @Test
    public void aimNearTheTopSnapsToItAndBouncesOffTheBottom() {
        // (700, 100) is above the middle, so the end snaps to the top wall.
        draw(new GuideLineView(app, 500, 400, 660, 60, 0, 0, 1000, 500));
        // The end x is 660 + 40, the same +40 shift as in the side-wall case, and y becomes the
        // top edge, 0.
        assertLine(0, 500, 400, 700, 0);
        // Mirrored off the top wall, it reaches the bottom at x 950, before the right wall.
        assertLine(1, 700, 0, 950, 500);
        // Bounced off the bottom at 63.43 degrees, tilted by inverseAngleFraction(70, 50, 63.43) = 2.69.
        assertLine(2, 950, 500, 2164.4, -2243.2);
    }

    @Test
    public void aimJustBelowTheMiddleOfALowerTableSnapsToTheBottom() {
        // The table 0..1000 x 200..500 has its middle at y 350, so (700, 400) snaps down.
        draw(new GuideLineView(app, 500, 300, 660, 360, 0, 200, 1000, 500));
        // x is again 660 + 40 = 700, and y takes the bottom edge, 500.
        assertLine(0, 500, 300, 700, 500);
    }

    @Test
    public void pointsOutsideTheTableAreClampedToIt() {
        // The start (-100, 700) clamps to (0, 500). The end x, 1200 + 40, clamps to 1000, while y,
        // 300 + 40 = 340, lies inside the table and stays.
        draw(new GuideLineView(app, -100, 700, 1200, 300, 0, 0, 1000, 500));
        assertLine(0, 0, 500, 1000, 340);
    }
}
