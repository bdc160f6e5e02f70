package org.op.opencv.palette;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;

/******************************************************************************
 * Maps every pixel of a mat through a color map into a new mat.
 */
public class ColorReplacement {

	/**
	 * A null map yields a plain clone; otherwise each pixel is rebuilt through the map into a mat
	 * of the same size and type.
	 */
	public JMat replaceColors(final JMat source, final ColorMap colorMap) {

		if (colorMap == null)
			return CvTools.clone(source);

		final JMat sourceCopy = CvTools.createMat(source.size(), source.type());
		for (int col = 0; col < sourceCopy.cols(); col++)
			for (int row = 0; row < sourceCopy.rows(); row++)
				sourceCopy.put(row, col, colorMap.getArr(source.get(row, col)));

		return sourceCopy;
	}
}
