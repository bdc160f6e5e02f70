package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.track.Trans2D;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.JobAnalysisData;
import org.op.video.job.JobProgress;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

/**
 * One decoding pass over a video that fills the job's analysis data: the brightness histogram
 * with its auto levels (MinMax), the per-frame camera shake for stabilisation and the frame
 * timestamps. The shake of a frame is the deviation of the camera path (the summed frame-to-frame
 * motion, measured by tracking corners with optical flow) from the same path smoothed over
 * SMOOTH_RADIUS frames each side, in original-size pixels.
 */
public class VideoAnalyzer extends QpVideoFramesReaderBase {

	private static final int ANALYSIS_WIDTH = 640;
	private static final int SMOOTH_RADIUS = 15;

	public final List<JobProgress.JobProgressObserver> observersProgress = Collections.synchronizedList(new ArrayList<>());

	private final Job job;
	private final long[] hist = new long[256];
	private final List<double[]> motions = new ArrayList<>();
	private Mat prevGrey = null;
	private int framesTotal;
	private int framesDone = 0;

	public VideoAnalyzer(Job job) {
		this.job = job;
	}

	@Override
	protected boolean handleFrame(Image2Process frame) {
		Mat m = frame.getMat();
		long[] h = MinMax.histogram(m);
		for (int i = 0; i < h.length; i++)
			hist[i] += h[i];

		Mat grey = new Mat();
		Imgproc.cvtColor(m, grey, Imgproc.COLOR_BGR2GRAY);
		// The first frame has no predecessor and gets zero motion, so motions holds one entry per
		// frame and index i is frame i.
		motions.add(prevGrey == null ? new double[3] : measureMotion(prevGrey, grey));
		if (prevGrey != null)
			prevGrey.release();
		// Kept for the next frame; it is released there or at the end of process.
		prevGrey = grey;
		// The frame's Mat is released here, so it must not be used after handleFrame.
		m.release();

		framesDone++;
		if (framesDone % 10 == 0)
			notifyProgress(new JobProgress(framesDone, framesTotal));
		return !cancelled;
	}

	/**
	 * Motion from prev to cur as x, y (pixels) and angle (radians); no motion when too few corners
	 * can be followed.
	 */
	private double[] measureMotion(Mat prev, Mat cur) {
		MatOfPoint corners = new MatOfPoint();
		// Up to 200 corners in the previous frame, each at least 1% as strong as the strongest and
		// at least 20 pixels apart.
		Imgproc.goodFeaturesToTrack(prev, corners, 200, 0.01, 20);
		if (corners.rows() < 4)
			return new double[3];
		MatOfPoint2f prevPts = new MatOfPoint2f(corners.toArray());
		MatOfPoint2f curPts = new MatOfPoint2f();
		MatOfByte status = new MatOfByte();
		MatOfFloat err = new MatOfFloat();
		Video.calcOpticalFlowPyrLK(prev, cur, prevPts, curPts, status, err);
		Point[] p0 = prevPts.toArray();
		Point[] p1 = curPts.toArray();
		byte[] st = status.toArray();
		List<Point> good0 = new ArrayList<>();
		List<Point> good1 = new ArrayList<>();
		for (int i = 0; i < st.length; i++) {
			// Keep only the points the flow could follow (non-zero status), paired by index.
			if (st[i] != 0) {
				good0.add(p0[i]);
				good1.add(p1[i]);
			}
		}
		double[] motion = new double[3];
		if (good0.size() >= 4) {
			MatOfPoint2f from = new MatOfPoint2f();
			from.fromList(good0);
			MatOfPoint2f to = new MatOfPoint2f();
			to.fromList(good1);
			// This fits rotation, uniform scale and translation. The translation is the third
			// column, and atan2 of the first column gives the angle whatever the scale.
			Mat t = Calib3d.estimateAffinePartial2D(from, to);
			// When no fit is found, the result is empty and the motion stays zero.
			if (!t.empty()) {
				motion[0] = t.get(0, 2)[0];
				motion[1] = t.get(1, 2)[0];
				motion[2] = Math.atan2(t.get(1, 0)[0], t.get(0, 0)[0]);
			}
			from.release();
			to.release();
			t.release();
		}
		corners.release();
		prevPts.release();
		curPts.release();
		status.release();
		err.release();
		return motion;
	}

	private void notifyProgress(JobProgress p) {
		// Iterating a synchronizedList needs its own lock, or a concurrent add can throw
		// ConcurrentModificationException.
		synchronized (observersProgress) {
			for (JobProgress.JobProgressObserver o : observersProgress)
				o.invoke(p);
		}
	}

	/**
	 * Runs the pass in the calling thread and stores the results in the job's analysis data
	 * (nothing is stored when cancelled or when no frame could be read).
	 */
	public void process() {
		framesTotal = job.getFramesCount();
		Size size = getDecodeSize(job, ANALYSIS_WIDTH);
		Exception err = readFrames(job, null, 0, framesTotal, size);
		// Release the last grey frame kept by handleFrame.
		if (prevGrey != null)
			prevGrey.release();
		if (err != null)
			JavaApplication.log(err);
		// A cancelled pass stores nothing, not even the partial histogram.
		if (cancelled || motions.isEmpty())
			return;

		JobAnalysisData data = job.getAnalysisData();
		data.setHistogramHist(hist);
		data.setHistogramMinMax(MinMax.fromHistogram(hist));
		// Motion is measured at decode size, e.g. 1920 wide analysed at 640 gives a scale of 3.
		data.setFrameTransList(getShake(job.getOriginalSize().width / size.width));
		HashMap<Integer, Double> timestamps = new HashMap<>();
		for (int i = 0; i < motions.size(); i++)
			timestamps.put(i, getMsTimeStamp(i, job) / 1000.0);
		data.setFrameNumberTimestamps(timestamps);
		notifyProgress(new JobProgress(framesDone, framesTotal, true));
	}

	/**
	 * Per frame: camera path minus smoothed camera path, translations scaled to original size.
	 */
	private List<Trans2D> getShake(double scale) {
		int n = motions.size();
		double[][] path = new double[n][3];
		for (int i = 0; i < n; i++)
			for (int k = 0; k < 3; k++)
				path[i][k] = (i > 0 ? path[i - 1][k] : 0) + motions.get(i)[k];
		List<Trans2D> shake = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			double[] smooth = new double[3];
			int cnt = 0;
			// The window is clipped at the ends, so frame 0 averages 16 frames (0..15) and a
			// middle frame averages 31.
			for (int j = Math.max(0, i - SMOOTH_RADIUS); j <= Math.min(n - 1, i + SMOOTH_RADIUS); j++) {
				for (int k = 0; k < 3; k++)
					smooth[k] += path[j][k];
				cnt++;
			}
			// The angle isn't scaled, since rotation doesn't depend on image size.
			shake.add(new Trans2D((path[i][0] - smooth[0] / cnt) * scale, (path[i][1] - smooth[1] / cnt) * scale, path[i][2] - smooth[2] / cnt));
		}
		return shake;
	}
}
