/*
 * Describes a camera and lens: names, an optional sensor size, coverage, make, model and
 * calibration data, plus optional lists of known focals and sizes for matching. Identity is the
 * camera and lens names compared ignoring case, shared by equals and hashCode. Focals and sizes
 * are set after construction; until then hasFocal and hasSize return false.
 */
package org.op.opencv.profile;

import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.opencv.core.Size;

public class Camera {

	public static final String  LENS_CAM_DISPLAY_SEP = " ";
	/**
	 * Label text is looked up once, when the class loads.
	 */
	public static final String UNKNOWN           = JavaApplication.getLabel("cunkcam");

	private final String camera;
	private final String lens;

	private final Size sensorSize;

	/**
	 * Both stay null until their setters are called, and the lookups then report no match.
	 */
	private double[]      focals = null;
	private String[]      sizes  = null;

	private final double coverage;

	private final String make;
	private final String model;
	private final CalibData calibData;



	/**
	 * Variant without a sensor size: it stays null and prints as null in toString.
	 */
	public Camera(final String camera, final String lens, final double coverage, final String make, final String model, final CalibData calibData) {
		this.camera = camera;
		this.lens = lens;

		this.make = make;
		this.model = model;

		sensorSize = null;
		this.coverage = coverage;
		this.calibData = calibData;
	}

	public Camera(final String camera, final String lens, final Size sensorSize, final double coverage, final String make, final String model, final CalibData calibData) {
		this.camera = camera;
		this.lens = lens;
		this.sensorSize = sensorSize;

		this.make = make;
		this.model = model;

		this.coverage = coverage;
		this.calibData = calibData;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof Camera) {
			final Camera c = (Camera) o;
			// Only camera and lens take part, ignoring case; make, model, sensor size, coverage
			// and calibration data do not affect equality.
			if (c.getCamera().equalsIgnoreCase(camera) && c.getLens().equalsIgnoreCase(lens))
				return true;
		}
		return false;
	}

	/** **************************************************************************
	 * @return the calibration data
	 */
	public CalibData getCalibData() {
		return calibData;
	}

	/** **************************************************************************
	 * @return the camera
	 */
	public String getCamera() {
		return camera;
	}

	/** **************************************************************************
	 * @return the coverage
	 */
	public double getCoverage() {
		return coverage;
	}

	/** **************************************************************************
	 * @return the displayName
	 */
	public String getDisplayName() {
		// Built from make and model, not from the camera name; a null part shows as the text null.
		return make + " " + model;

	}

	/** **************************************************************************
	 * @return the lens
	 */
	public String getLens() {
		return lens;
	}

	/** **************************************************************************
	 * @return the sensorSize
	 */
	public Size getSensorSize() {
		return sensorSize;
	}

	/** **************************************************************************
	 * Checks whether a known focal lies within 1% of the given one.
	 */
	public boolean hasFocal(final double f) {
		if (focals != null)
			for (final double focal : focals)
				if (focal >= f * .99 && focal <= f * 1.01)
					return true;
		return false;
	}

	/** **************************************************************************
	 * return hash code
	 */
	@Override
	public int hashCode() {
		// Lower-cases both names to agree with the case-insensitive equals.
		return camera.toLowerCase().hashCode() + lens.toLowerCase().hashCode();
	}

	public boolean hasSize(final Size size) {
		// The size is formatted with StringTools.toSizeString and compared with each stored
		// string, trimmed and ignoring case, so stored sizes must use that same format.
		final String setting = StringTools.toSizeString(size.width, size.height);
		if (sizes != null)
			for (final String s : sizes)
				if (s.trim().equalsIgnoreCase(setting))
					return true;
		return false;
	}

	/** **************************************************************************
	 * @param focals
	 *          the focals to set
	 */
	public void setFocals(final double[] focals) {
		// The array is kept as given, so later changes by the caller affect hasFocal.
		this.focals = focals;
	}

	/** **************************************************************************
	 * @param sizes
	 *          the sizes to set
	 */
	public void setSizes(final String[] sizes) {
		// Kept as given; each entry is trimmed at lookup, so stray spaces are tolerated.
		this.sizes = sizes;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("Camera: ").append(camera)
				.append(", Lens: ").append(lens)
				.append(", Size: ").append(sensorSize)
				.toString();
	}
}
