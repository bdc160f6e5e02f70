/*
 * Mat subclass whose release runs at most once, guarded by the released flag and synchronized.
 * Explicit release, close from try-with-resources and the finalizer can therefore all run without
 * freeing the data twice.
 */
package org.op.opencv;

import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class JMat extends Mat implements AutoCloseable {
	private boolean released = false;

	public JMat() {
		super();
	}

	public JMat(int rows, int cols, int type, Scalar s) {
		super(rows, cols, type, s);
	}

	/**
	 * Deep copy into a new buffer of the same size and type. The Mat(Mat, Rect) constructor below
	 * instead shares the source data as a region view.
	 */
	public JMat(Mat m) {
		super(m.size(), m.type());
		m.copyTo(this);
	}

	public JMat(Mat mat, Rect region) {
		super(mat, region);
	}

	public JMat(Size s, int type) {
		super(s, type);
	}

	public JMat(Size s, int type, Scalar initial) {
		super(s, type, initial);
	}

	@Override
	public JMat clone() {
		JMat mc = new JMat(size(), type());
		copyTo(mc);
		return mc;
	}

	@Override
	public void close() throws Exception {
		release();
	}

	@Override
	protected void finalize() throws Throwable {
		// The data is released here unless that was done before; Mat.finalize frees the header.
		if (released == false && (rows() > 0 || cols() > 0)) {
			release();
		}
		super.finalize();
	}

	@Override
	public synchronized void release() {
		if (!released) {
			super.release();
			released = true;
		}
	}
}
