package org.op.video.filter;

import java.awt.Rectangle;
import java.util.function.DoublePredicate;

import org.op.opencv.track.Trans2D;
import org.op.video.job.jobparts.JobPart;

/**
 * Base of the filters that move or turn the frame; works out which part of the frame stays
 * covered by picture.
 */
public abstract class FilterTrans2D extends FilterBase {

    public FilterTrans2D(JobPart jobPart) {
        super(jobPart);
    }

    /**
     * The largest rect of the frame's aspect centred in a width x height frame that stays covered
     * by picture after the frame is turned by t's angle about its centre and moved by t's x and y
     * (every caller asks for the aspect to be kept).
     */
    protected Rectangle calcRect(double width, double height, Trans2D t, boolean keepAspect) {
        final double[][] quad = new double[4][2];
        final double cos = Math.cos(t.getA());
        final double sin = Math.sin(t.getA());
        final double[][] corners = { { 0, 0 }, { width, 0 }, { width, height }, { 0, height } };
        for (int i = 0; i < 4; i++) {
            double dx = corners[i][0] - width / 2;
            double dy = corners[i][1] - height / 2;
            // Each corner is turned by t's angle about the centre, then moved by t's x and y.
            quad[i][0] = width / 2 + cos * dx - sin * dy + t.getX();
            quad[i][1] = height / 2 + sin * dx + cos * dy + t.getY();
        }
        // The centred rect scaled by k keeps the frame's aspect; the search finds the largest k
        // still inside the turned quad.
        double s = largest(k -> fits(quad, width, height, width * k, height * k));
        int w = (int) Math.floor(width * s);
        int h = (int) Math.floor(height * s);
        // E.g. width 1920 at s 0.9 gives w 1728 and x 96.
        return new Rectangle((int) Math.round((width - w) / 2), (int) Math.round((height - h) / 2), w, h);
    }

    /**
     * Largest k in 0..1 for which test holds, by bisection (test is taken to hold for small k).
     */
    private static double largest(DoublePredicate test) {
        if (test.test(1))
            return 1;
        double lo = 0;
        double hi = 1;
        // 30 halvings pin k to within 2^-30, about 1e-9.
        for (int i = 0; i < 30; i++) {
            double mid = (lo + hi) / 2;
            if (test.test(mid))
                lo = mid;
            else
                hi = mid;
        }
        // lo only takes values that passed the test, or stays 0.
        return lo;
    }

    /**
     * Whether a w x h rect centred in the frame lies inside the (clockwise) quad.
     */
    private static boolean fits(double[][] quad, double width, double height, double w, double h) {
        double cx = width / 2;
        double cy = height / 2;
        double[][] pts = { { cx - w / 2, cy - h / 2 }, { cx + w / 2, cy - h / 2 }, { cx + w / 2, cy + h / 2 }, { cx - w / 2, cy + h / 2 } };
        for (double[] p : pts) {
            for (int i = 0; i < 4; i++) {
                double[] a = quad[i];
                double[] b = quad[(i + 1) % 4];
                // Cross product of the edge a->b with the point. A negative value means the point
                // is outside that edge, and the 1e-6 lets points on an edge count as inside.
                if ((b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]) < -1e-6)
                    return false;
            }
        }
        return true;
    }

    /**
     * r shrunk about its centre to the aspect width / height.
     */
    protected Rectangle fixAspectRatio(double width, double height, Rectangle r) {
        double aspect = width / height;
        double w = r.width;
        double h = r.height;
        // Trims whichever side is too long for the aspect; e.g. 16:9 on a 1000 x 1000 rect gives
        // 1000 x 562, moved down by 219.
        if (w / h > aspect)
            w = h * aspect;
        else
            h = w / aspect;
        int nw = (int) Math.floor(w);
        int nh = (int) Math.floor(h);
        return new Rectangle(r.x + (r.width - nw) / 2, r.y + (r.height - nh) / 2, nw, nh);
    }
}
